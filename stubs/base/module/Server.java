// Stand-in for the chat client as a module sees it.
package base.module;

import java.applet.AudioClip;

public interface Server {
  String getNick();

  void loadResources(Class owner);

  AudioClip getSound(String name);
}
