// Stand-in for the chat client's module interface: what the client calls on a module it has loaded.
package base.module;

import java.util.Hashtable;

public interface Module {
  String getModuleID();

  boolean ignoreForReuseWindowCount();

  boolean init(String moduleId, Server server, Channel channel, Protocol init, Hashtable params);

  void kill();

  void treat(Protocol protocol);

  boolean makesLayoutChanges();

  void setConnected(boolean flag);
}
