// Stand-in for the chat client's sprite engine: the component that shows sprites, without
// tweening. Each sprite is drawn in layer order at the place, scale and alpha of the last step it
// has reached, relative to the sprite whose id is its group id (none whose group is gone); a click
// on the topmost visible clickable sprite goes to the action listener.
package ani;

import base.module.Server;

import java.applet.AudioClip;
import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.Timer;

public class Stage extends JComponent {
  private final List<Sprite> sprites = new ArrayList<>();
  private final Timer timer;
  private ActionListener listener;

  public Stage(final Server server, final int width, final int height) {
    setPreferredSize(new Dimension(width, height));
    // the parent repaints, so that a component over the stage stays on top
    timer = new Timer(40, event -> (getParent() == null ? this : getParent()).repaint());
    timer.start();
    addMouseListener(new MouseAdapter() {
      public void mouseClicked(final MouseEvent event) {
        click(event.getPoint());
      }
    });
  }

  public synchronized void addSprite(final Sprite sprite) {
    sprites.add(sprite);
  }

  public synchronized void removeSprite(final Sprite sprite) {
    sprites.remove(sprite);
  }

  public void addGroup(final String id) {
    addSprite(new GroupSprite(id));
  }

  public synchronized Sprite getSprite(final String id) {
    for (final Sprite sprite : sprites) {
      if (sprite.getID().equals(id)) {
        return sprite;
      }
    }
    return null;
  }

  public void setActionListener(final ActionListener listener) {
    this.listener = listener;
  }

  public synchronized void kill() {
    timer.stop();
    sprites.clear();
  }

  public void addSound(final AudioClip clip, final long delay, final String name) {
    final Timer sound = new Timer((int) delay, event -> clip.play());
    sound.setRepeats(false);
    sound.start();
  }

  /** The sprites on the stage in drawing order, after those that a step took off have gone. */
  public synchronized List<Sprite> getSprites() {
    sprites.removeIf(sprite -> {
      final AnimationStep step = sprite.getStep();
      return step != null && step.isRemove();
    });
    final List<Sprite> ordered = new ArrayList<>(sprites);
    ordered.sort(Comparator.comparingInt(Sprite::getLayer));
    return ordered;
  }

  /** Where the sprite is drawn on the stage, as a step, or null where it isn't drawn. */
  public synchronized AnimationStep getPlacement(final Sprite sprite) {
    final AnimationStep step = sprite.getStep();
    if (step == null || step.isRemove()) {
      return null;
    }
    if (sprite.getGroupID() == null) {
      return step;
    }
    final Sprite group = getSprite(sprite.getGroupID());
    final AnimationStep base = group == null ? null : getPlacement(group);
    return base == null ? null : new AnimationStep(0, base.getX() + step.getX(), base.getY() + step.getY(),
        base.getScale() * step.getScale(), 0.0F, base.getAlpha() * step.getAlpha() / 255, false);
  }

  private static Rectangle getBounds(final Sprite sprite, final AnimationStep place) {
    final Dimension size = sprite.getSize();
    return new Rectangle(place.getX() - size.width / 2, place.getY() - size.height / 2,
        Math.round(size.width * place.getScale()), Math.round(size.height * place.getScale()));
  }

  protected void paintComponent(final Graphics graphics) {
    for (final Sprite sprite : getSprites()) {
      final AnimationStep place = getPlacement(sprite);
      if (place != null && place.getAlpha() > 0) {
        final Graphics2D spriteGraphics = (Graphics2D) graphics.create();
        final Rectangle bounds = getBounds(sprite, place);
        spriteGraphics.translate(bounds.x, bounds.y);
        spriteGraphics.scale(place.getScale(), place.getScale());
        spriteGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, place.getAlpha() / 255F));
        sprite.paint(spriteGraphics);
        spriteGraphics.dispose();
      }
    }
  }

  private void click(final Point point) {
    final List<Sprite> ordered = getSprites();
    for (int i = ordered.size() - 1; i >= 0; i--) {
      final Sprite sprite = ordered.get(i);
      final AnimationStep place = getPlacement(sprite);
      if (sprite.isClickable() && place != null && place.getAlpha() > 0 && getBounds(sprite, place).contains(point)) {
        listener.actionPerformed(new ActionEvent(sprite, ActionEvent.ACTION_PERFORMED, sprite.getCommand()));
        return;
      }
    }
  }
}
