// Stand-in for the chat client's channel frame: it hands vote box updates on.
package base;

import base.module.Protocol;

public class GroupFrame {
  public static boolean updateVoteBox(final Protocol protocol, final VoteBox box) {
    if (box == null) {
      return false;
    }
    box.update(protocol);
    return true;
  }
}
