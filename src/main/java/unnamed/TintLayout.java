package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

/**
 * The layout of a sheet's panel: its last component, the stage, fills it; a component before it,
 * the vote box, lies over the stage at its preferred size, at most the panel's less the margin on
 * each side, centred on the panel's centre moved by the offsets.
 */
public final class TintLayout implements LayoutManager {
  private final int margin;
  private final int offsetX;
  private final int offsetY;

  public TintLayout(final int margin, final int offsetX, final int offsetY) {
    this.margin = margin;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
  }

  public void addLayoutComponent(final String name, final Component component) {}

  public void removeLayoutComponent(final Component component) {}

  public Dimension preferredLayoutSize(final Container parent) {
    return parent.getSize();
  }

  public Dimension minimumLayoutSize(final Container parent) {
    return parent.getSize();
  }

  public void layoutContainer(final Container parent) {
    final int count = parent.getComponentCount();
    for (int i = 0; i < count; i++) {
      final Component component = parent.getComponent(i);
      if (i == count - 1) {
        component.setBounds(0, 0, parent.getWidth(), parent.getHeight());
      } else {
        final Dimension size = component.getPreferredSize();
        final int width = Math.min(size.width, parent.getWidth() - 2 * margin);
        final int height = Math.min(size.height, parent.getHeight() - 2 * margin);
        component.setBounds((parent.getWidth() - width) / 2 + offsetX, (parent.getHeight() - height) / 2 + offsetY,
            width, height);
      }
    }
  }
}
