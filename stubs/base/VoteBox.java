// Stand-in for the chat client's vote box: a panel that shows the vote's text.
package base;

import base.module.Channel;
import base.module.Protocol;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class VoteBox extends JPanel {
  private final JLabel label;

  public VoteBox(final GroupChat client, final Channel channel, final Protocol protocol,
      final AdvancedChannelElementsSetting setting) {
    label = new JLabel(protocol.getString("TEXT"));
    add(label);
    setBackground(setting.getVoteBoxColor());
  }

  void update(final Protocol protocol) {
    final String text = protocol.getString("TEXT");
    if (text != null) {
      label.setText(text);
    }
  }

  public void makeFinal() {
    label.setEnabled(false);
  }
}
