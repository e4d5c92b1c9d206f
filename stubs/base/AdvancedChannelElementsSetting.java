// Stand-in for the chat client's settings of channel elements: here the colour of new vote boxes.
package base;

import base.module.Protocol;

import java.awt.Color;

public class AdvancedChannelElementsSetting {
  private Color voteBoxColor = Color.white;

  public static AdvancedChannelElementsSetting newDefaultSetting() {
    return new AdvancedChannelElementsSetting();
  }

  public void setVoteBoxSetting(final Protocol protocol) {
    voteBoxColor = Color.decode(protocol.getString("COLOR"));
  }

  Color getVoteBoxColor() {
    return voteBoxColor;
  }
}
