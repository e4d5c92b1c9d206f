/*
 * Draws a single line of text in a sans-serif font of the given size and style. When a shadow
 * colour is set, the shadow is drawn one pixel right and down, beneath the text. The size is
 * measured on a shared offscreen graphics, so it is known before any painting. The text can be
 * replaced at any time, but the font and colours are fixed. A static helper loads classpath images
 * as KImage.
 */
package unnamed;

import ani.Sprite;

import base.KImage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;

import javax.imageio.ImageIO;

/** A line of text in its size and style, in its colour, with the shadow colour behind it when one is given. */
public final class TextSprite extends Sprite {
  /**
   * A one-pixel offscreen graphics shared by every instance, used only to get font metrics in
   * getSize.
   */
  private static final Graphics2D MEASURE = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
  private final Font font;
  private final Color color;
  private final Color shadow;
  private String text;

  public TextSprite(final int layer, final String text, final int size, final int style) {
    this(layer, text, size, style, Color.black);
  }

  public TextSprite(final int layer, final String text, final int size, final int style, final Color color) {
    this(layer, text, size, style, color, null);
  }

  public TextSprite(final int layer, final String text, final int size, final int style, final Color color,
      final Color shadow) {
    super(layer, null);
    this.text = text;
    this.font = new Font(Font.SANS_SERIF, style, size);
    this.color = color;
    this.shadow = shadow;
  }

  public void setText(final String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public Dimension getSize() {
    final FontMetrics metrics = MEASURE.getFontMetrics(font);
    // The extra pixel in each dimension matches the shadow's one-pixel offset: metrics giving
    // width 40 and height 15 yield 41 by 16.
    return new Dimension(metrics.stringWidth(text) + 1, metrics.getHeight() + 1);
  }

  public void paint(final Graphics2D graphics) {
    graphics.setFont(font);
    // Setting the baseline at the ascent puts the top of the text at y 0.
    final int baseline = graphics.getFontMetrics().getAscent();
    if (shadow != null) {
      graphics.setColor(shadow);
      graphics.drawString(text, 1, baseline + 1);
    }
    graphics.setColor(color);
    graphics.drawString(text, 0, baseline);
  }

  /** The image resource at the path on the classpath, or null where there is none. */
  public static KImage getImage(final String path) {
    final URL url = TextSprite.class.getClassLoader().getResource(path);
    // A missing resource gives null, while a failed read is rethrown unchecked.
    if (url == null) {
      return null;
    }
    try {
      return new KImage(ImageIO.read(url));
    } catch (final IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
