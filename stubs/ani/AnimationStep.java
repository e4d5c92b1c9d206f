// Stand-in for the chat client's sprite engine: one step of a sprite's animation, the place, scale
// and alpha it reaches after its delay; the remove flag takes the sprite off the stage. The
// stand-in draws neither a rotation nor a clip.
package ani;

import java.awt.Rectangle;

public class AnimationStep {
  private final int delay;
  private final int x;
  private final int y;
  private final float scale;
  private final int alpha;
  private final boolean remove;
  long due;

  public AnimationStep(final int delay, final int x, final int y, final float scale, final float rotation,
      final int alpha, final boolean remove) {
    this.delay = delay;
    this.x = x;
    this.y = y;
    this.scale = scale;
    this.alpha = alpha & 0xFF;
    this.remove = remove;
  }

  public AnimationStep(final int delay, final int x, final int y, final float scale, final float rotation,
      final int alpha, final boolean remove, final Rectangle clip) {
    this(delay, x, y, scale, rotation, alpha, remove);
  }

  public AnimationStep(final int x, final int y) {
    this(0, x, y, 1.0F, 0.0F, 255, false);
  }

  int getDelay() {
    return delay;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public float getScale() {
    return scale;
  }

  public int getAlpha() {
    return alpha;
  }

  boolean isRemove() {
    return remove;
  }
}
