/*
 * Draws one image as a sprite at its own origin, sized to that image, and holds an optional
 * command string that never changes. It starts clickable only when a command is given, and
 * setClickable can change that later.
 */
package unnamed;

import ani.Sprite;

import base.KImage;

import java.awt.Dimension;
import java.awt.Graphics2D;

/** An image; one with a command is clickable, and a click on it hands the command on. */
public final class ImageSprite extends Sprite {
  private final KImage image;
  private final String command;
  private boolean clickable;

  public ImageSprite(final int layer, final KImage image, final KImage hoverImage, final KImage pressedImage,
      final String command) {
    // Passes a null id on to the full constructor.
    this(layer, null, image, hoverImage, pressedImage, command);
  }

  public ImageSprite(final int layer, final String id, final KImage image, final KImage hoverImage,
      final KImage pressedImage, final String command) {
    super(layer, id);
    this.image = image;
    this.command = command;
    this.clickable = command != null;
  }

  public void setClickable(final boolean clickable) {
    this.clickable = clickable;
  }

  public boolean isClickable() {
    return clickable;
  }

  public String getCommand() {
    return command;
  }

  public Dimension getSize() {
    // The size is read from the image on each call, not stored.
    return new Dimension(image.getImage().getWidth(), image.getImage().getHeight());
  }

  public void paint(final Graphics2D graphics) {
    graphics.drawImage(image.getImage(), 0, 0, null);
  }
}
