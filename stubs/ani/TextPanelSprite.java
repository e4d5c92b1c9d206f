// Stand-in for the chat client's sprite engine: a panel of text lines that shows the newest lines
// that fit its size; it doesn't scroll.
package ani;

import base.module.Server;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

public class TextPanelSprite extends Sprite {
  private final Dimension size;
  private final List<String> lines = new ArrayList<>();

  public TextPanelSprite(final int layer, final Server server, final String id, final int width, final int height) {
    super(layer, id);
    size = new Dimension(width, height);
  }

  public void setScrollSpeed(final int speed) {}

  public void setBottomFollowingEnabled(final boolean enabled) {}

  public synchronized void print(final String text) {
    lines.add(text);
  }

  public synchronized List<String> getLines() {
    return new ArrayList<>(lines);
  }

  public Dimension getSize() {
    return size;
  }

  public synchronized void paint(final Graphics2D graphics) {
    final int lineHeight = graphics.getFontMetrics().getHeight();
    final int shown = Math.min(lines.size(), size.height / lineHeight);
    graphics.setColor(Color.black);
    for (int i = 0; i < shown; i++) {
      graphics.drawString(lines.get(lines.size() - shown + i), 2, (i + 1) * lineHeight);
    }
  }
}
