package unnamed;

import javax.swing.JFrame;

public class ChatFrame extends JFrame {
  private static final long serialVersionUID = 1L;

  public ChatFrame(final String title) {
    super(title);
  }
}
