// Stand-in for the chat client, and the start: it loads the bingo module as the client does, hands
// it the messages of the files named as arguments and then of standard input, one JSON line each,
// and prints each line that the module sends to the channel. Sounds are printed, not played.
package base;

import base.module.Module;
import base.module.Protocol;
import base.module.Server;

import java.applet.AudioClip;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import javax.swing.SwingUtilities;

public class GroupChat implements Server {
  public String getNick() {
    return System.getProperty("user.name");
  }

  public void loadResources(final Class owner) {
    // nothing to load: the module's images come from its own classpath
  }

  public AudioClip getSound(final String name) {
    return new AudioClip() {
      public void play() {
        System.out.println("sound: " + name);
      }

      public void loop() {
        play();
      }

      public void stop() {}
    };
  }

  public static void main(final String[] args) throws Exception {
    final Module module = (Module) Class.forName("bingo.BingoModule").getDeclaredConstructor().newInstance();
    final GroupChat client = new GroupChat();
    SwingUtilities.invokeAndWait(() -> module.init("bingo", client,
        (message, quiet, command) -> System.out.println(message), null, new Hashtable()));
    for (final String file : args) {
      try (BufferedReader reader = Files.newBufferedReader(Path.of(file))) {
        read(reader, module);
      }
    }
    read(new BufferedReader(new InputStreamReader(System.in)), module);
    SwingUtilities.invokeAndWait(module::kill);
    System.exit(0);
  }

  private static void read(final BufferedReader reader, final Module module) throws Exception {
    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
      if (line.isBlank() || line.startsWith("#")) {
        continue;
      }
      final String message = line;
      SwingUtilities.invokeAndWait(() -> {
        try {
          module.treat(Protocol.parse(message));
        } catch (final RuntimeException e) {
          System.out.println(e.getMessage());
        }
      });
    }
  }
}
