// Stand-in for the chat client's sprite engine: a thing on a stage. Its steps run one after
// another, each taking its delay; it is drawn in its layer at the last step it has reached.
package ani;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Sprite {
  private static final AtomicInteger COUNT = new AtomicInteger();
  private final int layer;
  private final String id;
  private String groupID;
  private final List<AnimationStep> steps = new ArrayList<>();

  protected Sprite(final int layer, final String id) {
    this.layer = layer;
    this.id = id == null ? "Sprite" + COUNT.incrementAndGet() : id;
  }

  public String getID() {
    return id;
  }

  public String getGroupID() {
    return groupID;
  }

  public void setGroupID(final String groupID) {
    this.groupID = groupID;
  }

  public int getLayer() {
    return layer;
  }

  public synchronized void addAnimationStep(final AnimationStep step) {
    final long start = steps.isEmpty() ? 0 : steps.get(steps.size() - 1).due;
    step.due = Math.max(System.currentTimeMillis(), start) + step.getDelay();
    steps.add(step);
  }

  /** The last step it has reached, or null before the first. */
  synchronized AnimationStep getStep() {
    final long now = System.currentTimeMillis();
    while (steps.size() > 1 && steps.get(1).due <= now) {
      steps.remove(0);
    }
    return steps.isEmpty() || steps.get(0).due > now ? null : steps.get(0);
  }

  public synchronized boolean isAnimationRunning() {
    return !steps.isEmpty() && steps.get(steps.size() - 1).due > System.currentTimeMillis();
  }

  public boolean isClickable() {
    return false;
  }

  public String getCommand() {
    return null;
  }

  /** Its size before scaling. */
  public abstract Dimension getSize();

  /** Draws it with its top left corner at 0, 0. */
  public abstract void paint(Graphics2D graphics);
}
