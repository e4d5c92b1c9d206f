// Stand-in for the chat client's sprite engine: a sprite that draws nothing; the sprites whose
// group id is its id are placed relative to it.
package ani;

import java.awt.Dimension;
import java.awt.Graphics2D;

public class GroupSprite extends Sprite {
  public GroupSprite(final String id) {
    super(0, id);
  }

  public Dimension getSize() {
    return new Dimension();
  }

  public void paint(final Graphics2D graphics) {}
}
