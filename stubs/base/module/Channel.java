// Stand-in for a chat channel as a module sees it: where the module's command lines go.
package base.module;

public interface Channel {
  void sendMsg(String message, boolean quiet, boolean command);
}
