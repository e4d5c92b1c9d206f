package unnamed;

import java.awt.event.ActionListener;

import javax.swing.Timer;

public final class TimerFactory {
  public static Timer createTimer(final int delay, final ActionListener listener) {
    return new Timer(delay, listener);
  }
}
