/*
 * Drives a BingoModule as a client would: each test feeds it JSON lines through treat, which
 * parses them into a Protocol and hands them to module.treat inside invokeAndWait on the event
 * thread, then inspects the open BingoWindow frames, the sprites on each window's Stage and the
 * commands collected in sent. The init line comes from stubs/game.jsonl, and the module is killed
 * after every test. Many checks first sleep, because a sprite has no placement until its first
 * step's delay has passed. Helpers paint the stage into an image for pixel checks and dispatch
 * synthetic clicks at the placements of sprites.
 */
package bingo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;
import ani.TextPanelSprite;

import base.GroupChat;
import base.VoteBox;
import base.module.Protocol;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.BingoWindow;
import unnamed.GameMessageEntry;
import unnamed.ImageSprite;
import unnamed.TextSprite;

/** Drives the module as the chat client does, with the messages of the README's example. */
class BingoModuleTest {
  /**
   * Milliseconds to wait after an init before reading texts or placements, so that the sprites'
   * delayed steps have been reached; getPlacement gives null for a sprite whose first step is not
   * yet due.
   */
  private static final int FLY_IN = 1300;
  /**
   * Compared exactly against pixels painted by pixel() at 118, 140, before a game end and after
   * it.
   */
  private static final Color BOARD = new Color(200, 170, 120);
  private static final Color SELECTED_PIECE = new Color(80, 200, 80);
  /**
   * Each message the module passes to its channel, in call order; the quiet and command flags are
   * dropped, so only the text is compared.
   */
  private final List<String> sent = new ArrayList<>();
  /**
   * JUnit creates a new test instance for each test method by default, so every test gets a fresh
   * module and an empty sent list.
   */
  private final BingoModule module = new BingoModule();
  private String init;

  @BeforeEach
  void start() throws Exception {
    // The first line that does not start with "#" is taken; get throws if the file holds only
    // comment lines.
    init = Files.readAllLines(Path.of("stubs/game.jsonl")).stream().filter(line -> !line.startsWith("#")).findFirst()
        .get();
    // The module gets a GroupChat as its server, a channel that records into sent, no init
    // protocol and empty params; no sheet exists until treat(init).
    onEventThread(() -> module.init("bingo", new GroupChat(), (message, quiet, command) -> sent.add(message), null,
        new Hashtable()));
  }

  @AfterEach
  void stop() throws Exception {
    onEventThread(module::kill);
  }

  @Test
  void opensSheetWithBoardPatternsAndCalledNumbers() throws Exception {
    treat(init);
    Thread.sleep(FLY_IN);
    final BingoWindow sheet = sheets().get(0);
    // GroupChat gives the user.name system property as the nick, so the title depends on the
    // account that runs the tests.
    assertEquals("Channel: Bingo, Nick: " + System.getProperty("user.name") + ", Bingo-Blatt 1", sheet.getTitle());
    final List<String> texts = texts(sheet, 1);
    // Of the two patterns, only the first is shown after an init, so its heading carries the
    // counter (1/2).
    assertTrue(texts.containsAll(List.of("03", "18", "41", "75", "Muster (1/2):", "38", "22,", "3")), texts.toString());
    assertFalse(texts.contains("Muster (2/2):"));
  }

  @Test
  void secondInitReplacesSheetAtItsPlace() throws Exception {
    treat(init);
    final BingoWindow first = sheets().get(0);
    // Xvfb has no window manager, and AWT may keep a stale location for a window that it has just shown:
    // the place is read from the screen, once the first window has settled.
    Thread.sleep(FLY_IN);
    // The first window is moved before the second init, so the check below shows that the new
    // sheet takes over that moved place.
    onEventThread(() -> first.setLocation(120, 40));
    treat(init);
    // The replaced window is disposed and only the new one remains displayable.
    assertFalse(first.isDisplayable());
    assertEquals(1, sheets().size());
    // Gives the Stage timer, which repaints every 40 ms, time to put the new window on screen
    // before Robot reads it.
    Thread.sleep(400);
    final Robot screen = new Robot();
    // The stage's top left pixel, painted off screen, must appear on the real screen at 120, 40
    // and not at 119, 39, which puts the new sheet's drawing exactly at that point.
    final Color corner = pixel(sheets().get(0), 0, 0);
    assertEquals(corner, screen.getPixelColor(120, 40));
    assertNotEquals(corner, screen.getPixelColor(119, 39));
  }

  @Test
  void updateMarksFieldsPrintsMessagesInOrderAndPushesNumbers() throws Exception {
    treat(init);
    // org.json accepts single quoted strings, so these lines parse as they are written.
    treat("{'BINGO_UPDATE': {'BINGO_SHEET_UPDATE': [{'BINGO_SHEET_ID': 1,"
        + " 'BINGO_FIELD_UPDATE': [{'INDEX': 7, 'BINGO_FIELD': 38, 'BINGO_FIELD_STATES': 'SELECTED'}],"
        + " 'BINGO_GAME_MESSAGE': [{'MES_ID': 2, 'TEXT': 'two'}]}],"
        + " 'BINGO_GAME_MESSAGE': [{'MES_ID': 3, 'TEXT': 'three'}, {'MES_ID': 1, 'TEXT': 'one'}],"
        + " 'BINGO_PATTERN': [{'BINGO_PATTERN_ROW_WIDTH': 1, 'BINGO_FIELD_STATES': ['SELECTED', 'SELECTED']}],"
        + " 'BINGO_HISTORY_UPDATE': [{'BINGO_SHEET_ID': 1, 'BINGO_CALLED_NUMBER': '55', 'BINGO_ROUND': 4},"
        + " {'BINGO_SHEET_ID': 1, 'BINGO_CALLED_NUMBER': '99', 'BINGO_ROUND': 5}]}}");
    final BingoWindow sheet = sheets().get(0);
    // Checked straight after the update with no sleep, so the mark must be drawn without waiting
    // for any delay.
    assertEquals(SELECTED_PIECE, pixel(sheet, 225 + 13, 212 + 13));
    // Messages from the sheet level and from the top level end up ordered by MES_ID, 1, 2, 3,
    // whatever order they arrive in.
    assertEquals(List.of("one", "two", "three"), ((TextPanelSprite) stage(sheet).getSprite("chattext")).getLines());
    // Two entries with equal id and text count as one in a HashSet, so equals and hashCode compare
    // contents.
    assertEquals(1, new HashSet<>(List.of(new GameMessageEntry(1, "one"), new GameMessageEntry(1, "one"))).size());
    Thread.sleep(400);
    final List<String> texts = texts(sheet, 1);
    // With only one pattern left, the heading shows no counter.
    assertTrue(texts.contains("Muster:"));
    assertFalse(texts.contains("Muster (1/2):"));
    // 38 is marked now and 99 is not on the sheet: both dimmed; 55 is on the sheet
    assertTrue(texts.containsAll(List.of("99", "55,", "38,")), texts.toString());
    // A threshold of 255 keeps only fully opaque texts, which filters out the dimmed numbers that
    // the threshold of 1 above still lists.
    final List<String> bright = texts(sheet, 255);
    assertTrue(bright.contains("55,"));
    assertFalse(bright.contains("99") || bright.contains("38,"));
  }

  @Test
  void bingoShowsLogoTextAndButton() throws Exception {
    treat(init);
    treat("{'BINGO_SET_STATE': {'BINGO_SHEET_ID': 1, 'BINGO_SHEET_STATE_CONST': 'BINGO',"
        + " 'BINGO_ACTIVE_TEXT': {'TEXT': 'You won!'}, 'BINGO_ACTIVE_BUTTON_LABEL': {'TEXT': 'Next game'},"
        + " 'BINGO_ACTIVE_BUTTON_COMMAND': {'TEXT': '/bingo next'}}}");
    final List<Sprite> sprites = stage(sheets().get(0)).getSprites();
    // The logo is found as an image sprite whose group id starts with BINGO_GROUP; it is never
    // matched by its own id.
    assertTrue(sprites.stream().anyMatch(sprite -> sprite instanceof ImageSprite
        && sprite.getGroupID() != null && sprite.getGroupID().startsWith("BINGO_GROUP")));
    assertTrue(sprites.stream().anyMatch(sprite -> sprite instanceof TextPanelSprite
        && ((TextPanelSprite) sprite).getLines().equals(List.of("You won!"))));
    // The button is found by its command alone, whatever kind of sprite carries it.
    assertTrue(sprites.stream().anyMatch(sprite -> "/bingo next".equals(sprite.getCommand())));
  }

  @Test
  void endedSheetIsGreyedTakesNoUpdatesAndClosesByItsButton() throws Exception {
    treat(init);
    final BingoWindow sheet = sheets().get(0);
    assertEquals(BOARD, pixel(sheet, 118, 140));
    treat("{'BINGO_SET_STATE': {'BINGO_SHEET_ID': 1, 'BINGO_SHEET_STATE_CONST': 'GAME_END',"
        + " 'BINGO_ACTIVE_TEXT': {'TEXT': 'Game over'}, 'BINGO_ACTIVE_BUTTON_LABEL': {'TEXT': 'Again'},"
        + " 'BINGO_ACTIVE_BUTTON_COMMAND': {'TEXT': '/bingo again'}}}");
    // History sent after GAME_END must not reach the sheet: 77 stays absent below.
    treat("{'BINGO_UPDATE': {'BINGO_HISTORY_UPDATE': [{'BINGO_SHEET_ID': 1, 'BINGO_CALLED_NUMBER': '77',"
        + " 'BINGO_ROUND': 4}]}}");
    Thread.sleep(400);
    assertNotEquals(BOARD, pixel(sheet, 118, 140));
    assertTrue(texts(sheet, 1).contains("Again"));
    assertFalse(texts(sheet, 1).contains("77"));
    // find keeps the last matching sprite in drawing order, so this clicks the topmost sprite in
    // layer 5020.
    click(sheet, find(sheet, sprite -> sprite.getLayer() == 5020));
    assertEquals(List.of("/bingo again"), sent);
    // The same click that sends the command also disposes the sheet.
    assertFalse(sheet.isDisplayable());
  }

  @Test
  void voteBoxComesIntoEverySheetChangesTurnsFinalAndGoes() throws Exception {
    treat(init);
    // The literal replace only hits if the file writes exactly "BINGO_SHEET_ID": 1 with that
    // spacing; otherwise no second sheet opens and the size check fails.
    treat(init.replace("\"BINGO_SHEET_ID\": 1", "\"BINGO_SHEET_ID\": 2"));
    // The colour is set before the box is shown, and each new box takes its colour from that
    // setting.
    treat("{'VOTEBOX_SETTINGS': {'COLOR': '#ffe0a0'}}");
    treat("{'SHOW_VOTEBOX': {'TEXT': 'Again?'}}");
    treat("{'UPDATE_VOTEBOX': {'TEXT': 'Again? 3 yes'}}");
    treat("{'FINALIZE_VOTEBOX': {}}");
    assertEquals(2, sheets().size());
    for (final BingoWindow sheet : sheets()) {
      // The vote box is the content pane's first component and the stage its last, which is how
      // stage() finds the stage.
      final VoteBox box = (VoteBox) ((JPanel) sheet.getContentPane()).getComponent(0);
      final JLabel label = (JLabel) box.getComponent(0);
      assertEquals("Again? 3 yes", label.getText());
      assertFalse(label.isEnabled());
      assertEquals(new Color(0xffe0a0), box.getBackground());
      assertTrue(box.isShowing());
    }
    treat("{'REMOVE_VOTEBOX': {}}");
    for (final BingoWindow sheet : sheets()) {
      // After removal only the stage is left in each pane.
      assertEquals(1, ((JPanel) sheet.getContentPane()).getComponentCount());
    }
  }

  @Test
  void soundButtonTurnsSoundOffAndOn() throws Exception {
    treat(init);
    final String sound = "{'PLAY_SOUND': {'FILENAME': 'ding.wav'}}";
    // GroupChat's sound clips print "sound: " and the name instead of playing, so played() can
    // read them.
    assertEquals("sound: ding.wav", played(sound));
    // The first click on this point turns sound off and the second turns it back on.
    click(sheets().get(0), new Point(686, 498));
    assertEquals("", played(sound));
    click(sheets().get(0), new Point(686, 498));
    assertEquals("sound: ding.wav", played(sound));
  }

  @Test
  void clicksSendThePlayersCommands() throws Exception {
    treat(init);
    // A called number given as an image name makes the module add an image sprite, which is
    // clicked further down.
    treat("{'BINGO_UPDATE': {'BINGO_HISTORY_UPDATE': [{'BINGO_SHEET_ID': 1,"
        + " 'BINGO_CALLED_NUMBER': 'reflection.png', 'BINGO_ROUND': 3}]}}");
    Thread.sleep(FLY_IN);
    final BingoWindow sheet = sheets().get(0);
    click(sheet, find(sheet, sprite -> sprite.getID().equals("Field_41")));
    click(sheet, new Point(228, 424));
    click(sheet, new Point(662, 498));
    click(sheet, find(sheet, sprite -> sprite.getID().startsWith("Image")));
    click(sheet, find(sheet, sprite -> sprite.getLayer() == 31));
    // The expected commands line up one to one with the five clicks above, in the same order.
    assertEquals(List.of("/bingo mark 1 12", "/bingo bingo 1", "/help bingo", "/help bingoJoker",
        "/help bingoReflection"), sent);
  }

  @Test
  void patternButtonsBrowseWrappingRound() throws Exception {
    treat(init);
    final BingoWindow sheet = sheets().get(0);
    click(sheet, new Point(663, 117));
    // Gives the change of pattern time to reach its final step before the headings are read.
    Thread.sleep(700);
    assertTrue(texts(sheet, 1).contains("Muster (2/2):"));
    assertFalse(texts(sheet, 1).contains("Muster (1/2):"));
    click(sheet, new Point(476, 117));
    Thread.sleep(700);
    assertTrue(texts(sheet, 1).contains("Muster (1/2):"));
  }

  @Test
  void closedSheetIsDroppedKillClosesTheRestUnknownTypeRaises() throws Exception {
    treat(init);
    final BingoWindow closed = sheets().get(0);
    // Dispatched on the event thread like a real close button, so the window's listeners run just
    // as they would for a user.
    onEventThread(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
    assertFalse(closed.isDisplayable());
    // With its only sheet closed, a sound message prints nothing.
    assertEquals("", played("{'PLAY_SOUND': {'FILENAME': 'ding.wav'}}"));
    treat(init.replace("\"BINGO_SHEET_ID\": 1", "\"BINGO_SHEET_ID\": 2"));
    // onEventThread rethrows the module's own RuntimeException, so assertThrows sees it with its
    // original message.
    assertEquals("Unknown protocol type: FOO", assertThrows(RuntimeException.class, () -> treat("{'FOO': {}}"))
        .getMessage());
    onEventThread(module::kill);
    assertTrue(sheets().isEmpty());
  }

  private void treat(final String line) throws Exception {
    // Parsing also runs inside the runnable, so a malformed line fails through the same path as a
    // module error.
    onEventThread(() -> module.treat(Protocol.parse(line)));
  }

  private static void onEventThread(final Runnable runnable) throws Exception {
    try {
      // invokeAndWait wraps anything the runnable throws in an InvocationTargetException;
      // unwrapping gives the tests the original exception.
      SwingUtilities.invokeAndWait(runnable);
    } catch (final InvocationTargetException e) {
      throw (Exception) e.getCause();
    }
  }

  /** What the sounds played by the message print. */
  private String played(final String line) throws Exception {
    // System.out is global, so anything printed by any thread during the window is captured; the
    // finally block restores it even when treat throws.
    final PrintStream out = System.out;
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      treat(line);
      // Stage.addSound plays the clip from a one-shot Swing Timer after its delay, so only sounds
      // due within 300 ms are captured.
      Thread.sleep(300);
    } finally {
      System.setOut(out);
    }
    // trim drops println's line end, and nothing played gives "".
    return printed.toString().trim();
  }

  private static List<BingoWindow> sheets() {
    // getFrames also lists frames that have been disposed, so isDisplayable filters them out.
    return Arrays.stream(Frame.getFrames()).filter(frame -> frame instanceof BingoWindow && frame.isDisplayable())
        .map(frame -> (BingoWindow) frame).collect(Collectors.toList());
  }

  private static Stage stage(final BingoWindow sheet) {
    final JPanel panel = (JPanel) sheet.getContentPane();
    return (Stage) panel.getComponent(panel.getComponentCount() - 1);
  }

  /** The texts drawn on the sheet at the alpha given or more. */
  private static List<String> texts(final BingoWindow sheet, final int alpha) {
    final Stage stage = stage(sheet);
    // Placement is null for a sprite whose first step is not yet due or that has been removed, so
    // such texts are left out; a threshold of 1 drops only invisible ones.
    return stage.getSprites().stream().filter(sprite -> sprite instanceof TextSprite).filter(sprite -> {
      final AnimationStep place = stage.getPlacement(sprite);
      return place != null && place.getAlpha() >= alpha;
    }).map(sprite -> ((TextSprite) sprite).getText()).collect(Collectors.toList());
  }

  private static Color pixel(final BingoWindow sheet, final int x, final int y) {
    // TYPE_INT_RGB has no alpha, so each pixel is the opaque result of the painted layers; getRGB
    // throws for points outside 704 by 514.
    final BufferedImage image = new BufferedImage(704, 514, BufferedImage.TYPE_INT_RGB);
    stage(sheet).paint(image.getGraphics());
    return new Color(image.getRGB(x, y));
  }

  private static Point find(final BingoWindow sheet, final Predicate<Sprite> which) {
    final Stage stage = stage(sheet);
    // getSprites sorts by layer with a stable sort, so the last match is the topmost one; get
    // throws if nothing matches.
    final Sprite sprite = stage.getSprites().stream().filter(which).reduce((first, last) -> last).get();
    final AnimationStep place = stage.getPlacement(sprite);
    // Stage centres a sprite's bounds on its placement, so for a sprite of nonzero size this point
    // lies inside it; a sprite without a placement yet throws here.
    return new Point(place.getX(), place.getY());
  }

  private static void click(final BingoWindow sheet, final Point point) throws Exception {
    final Stage stage = stage(sheet);
    // Sent straight to the stage's mouse listener, which hands the click to the topmost visible
    // clickable sprite under the point.
    onEventThread(() -> stage.dispatchEvent(new MouseEvent(stage, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
        0, point.x, point.y, 1, false, MouseEvent.BUTTON1)));
  }
}
