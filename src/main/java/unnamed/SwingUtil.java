package unnamed;

import java.awt.Component;
import java.awt.Container;

public final class SwingUtil {
  /** Lays the container out again after any of its components, at any depth, has changed. */
  public static void revalidateAll(final Container container) {
    for (final Component component : container.getComponents()) {
      if (component instanceof Container) {
        revalidateAll((Container) component);
      }
      component.invalidate();
    }
    refreshLayout(container);
  }

  /** Lays the container out again after a component has come or gone. */
  public static void refreshLayout(final Container container) {
    container.invalidate();
    container.validate();
  }
}
