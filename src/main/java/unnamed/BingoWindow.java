/*
 * Shows one player's bingo sheet in a fixed-size Swing frame, drawn by an animated Stage. Every
 * visual change is queued as an AnimationStep on a sprite rather than painted directly. The
 * constructor builds the board, the stones for each cell, a five-slot strip of recently drawn
 * numbers, a pager for the winning patterns, a chat panel and a sound toggle. markCell,
 * updateNumberHistory, setPatterns and showWinAnimation are called later to restyle the sheet as
 * the game goes on. Sprite clicks and the 500 ms timer ticks both arrive in actionPerformed, which
 * pages patterns, toggles sound, sends a clicked sprite's command to the channel, or closes the
 * window.
 */
package unnamed;

import ani.AnimationStep;
import ani.GroupSprite;
import ani.Sprite;
import ani.Stage;
import ani.TextPanelSprite;

import base.KImage;
import base.VoteBox;
import base.module.Channel;
import base.module.Server;

import bingo.BingoSheet$ArrayOutOfBoundsException;

import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

public final class BingoWindow extends JFrame implements ActionListener {
  private static final int OPAQUE = 255;
  /**
   * Alpha given to history numbers that are already marked or not on this sheet, roughly half of
   * OPAQUE.
   */
  private static final int DIM_ALPHA = 125;
  /**
   * Centre of the board image; the history box, bingo logo and overlay are also placed at this x.
   */
  private static final int CENTER_X = 226;
  private static final int CENTER_Y = 246;
  private static final String OVERLAY_PREFIX = "OverlayMessageBlock";
  
  private static final long serialVersionUID = 1L;
  private static final String CHAT_GROUP = "chat";
  private final Stage stage;
  private final long gameId;
  private final int size;
  private final String channelName;
  /**
   * Stone group per cell, keyed by Integer cell index; markCell replaces the entry and fades out
   * the group it held.
   */
  private final Map stoneSprites;
  /**
   * History strip: slot number (1 newest to 5 oldest) to the number sprite, group sprite and label
   * string currently in that slot. updateNumberHistory keeps the three maps in step.
   */
  private final Map textSprites;
  private final Map groupSprites;
  private final Map numberLabels;
  private final transient Sprite historyBox;
  private final transient Sprite historyLabel;
  private final transient Sprite bingoButton;
  private final transient Sprite titleLabel;
  private final transient Sprite nextButton;
  private final transient Sprite prevButton;
  private final transient Sprite background;
  private final transient Sprite boardSprite;
  private final transient Sprite chatBox;
  private final transient TextPanelSprite chatText;
  /**
   * Two-digit strings of numbers to draw dimmed in the history: numbers marked on the sheet, plus
   * every drawn number not on it. Synchronized because markCell and updateNumberHistory both write
   * it.
   */
  private final Set markedNumbers;
  private final Point boardOrigin;
  /**
   * Parallel per-pattern arrays set together by setPatterns: tile sprites in row-major order,
   * padded width in tiles, and the group sprite and "Muster" label for each pattern.
   */
  private List[] patternLists;
  private int[] patternSizes;
  private List patternSprites;
  /**
   * Index of the pattern shown large; -1 means none yet, which lets the first setActivePattern run
   * at once with no delay.
   */
  private int activePattern;
  private List musterLabels;
  public final transient BingoStateConstants stateConstants;
  private static final Pattern NUMBER_PATTERN;
  private transient Sprite overlay;
  private static final int PIECE_LAYER = 20;
  private static final int LABEL_LAYER = 30;
  private static final int BASE_LAYER = 0;
  private static final int BOARD_LAYER = 10;
  private static final int HISTORY_LAYER = 10;
  private static final int BUTTON_LAYER = 40;
  private static final int TITLE_LAYER = 50;
  private static final int PATTERN_LAYER = 30;
  private static final int CHAT_LAYER = 40;
  private static final int CHAT_TEXT_LAYER = 41;
  private static final int WIN_LAYER = 5000;
  private static final int OVERLAY_TEXT_LAYER = 5010;
  private static final int OVERLAY_BUTTON_LAYER = 5020;
  private final Channel channel;
  private final int[] numbers;
  /**
   * Two-digit strings of the numbers on the sheet at construction, used to tell on-sheet draws
   * from off-sheet ones.
   */
  private final Set initialNumbers;
  private final int patternY;
  private final int patternX;
  private final Server server;
  private final JPanel panel;
  private VoteBox voteBox;
  private transient Sprite fadeSprite;
  private final transient Sprite soundOnButton;
  private final transient Sprite soundOffButton;
  private final transient TextSprite statusLabel;
  private final transient ImageSprite roundBox;
  /**
   * Style tables indexed by history style (0 to 6), which equals the slot number for slots 1 to 5.
   * Entry 6 is the position an entry slides to as it leaves slot 5. xOffsets come out as 172, 172,
   * 202, 227, 252, 280, 305, with the three-pixel gap from slot 5 on.
   */
  private final float[] scales;
  private final String[] separators;
  private final Color[] colors;
  private final int[] xOffsets;
  private final int[] yOffsets;
  /**
   * Nine rows of four glow group sprites. Until showWinAnimation replaces them, every entry is the
   * same placeholder group.
   */
  private Vector glowSprites;
  public int idCounter = 0;
  private final int fontSize;
  private final Dimension boardSize;
  private Sprite[] reflectionSprites;
  private int currentRound;
  /**
   * Shared one-element arrays stored by reference: soundFlags[0] is the sound setting, which
   * setSoundState writes back; keepOpen[0] stops stray events from closing the window.
   */
  private final boolean[] soundFlags;
  private boolean soundEnabled;
  private final Sprite helpButton;
  /**
   * Repeating 500 ms timer whose ticks reach actionPerformed with the timer as source.
   */
  private final Timer animationTimer;
  private final boolean[] keepOpen;
  
  static {
    NUMBER_PATTERN = Pattern.compile("[0-9]+");
  }
  
  /**
   * Returns null instead of a window when construction throws
   * BingoSheet$ArrayOutOfBoundsException, so callers must check the result.
   */
  public static BingoWindow create(Server server, BingoStateConstants stateConstants, long gameId, int size, String channelName,
      Channel channel, int[] numbers, byte[] markStates, int[] patternWidths, byte[][] patternBytes, boolean[] reflections,
      String[] history, boolean[] soundFlags, boolean[] keepOpen) {
    try {
      return new BingoWindow(server, stateConstants, gameId, size, channelName, channel, numbers, markStates, patternWidths,
                      patternBytes, reflections, history, soundFlags, keepOpen);
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return null;
    }
  }
  
  private BingoWindow(Server server, BingoStateConstants stateConstants, long gameId, int size, String channelName, Channel channel,
      int[] numbers, byte[] markStates, int[] patternWidths, byte[][] patternBytes, boolean[] reflections, String[] history,
      boolean[] soundFlags, boolean[] keepOpen) {
    // The frame title is built before any field is set, so server must not be null.
    super("Channel: " + channelName + ", Nick: " + server.getNick() + ", Bingo-Blatt " + gameId);
    this.server = server;
    this.stateConstants = stateConstants;
    this.gameId = gameId;
    this.size = size;
    this.channelName = channelName;
    this.channel = channel;
    this.numbers = numbers;
    musterLabels = new ArrayList<Object>();
    // -1 makes the first setActivePattern call in setPatterns run with no delay and skip the
    // running-animation check.
    activePattern = -1;
    markedNumbers = Collections.synchronizedSet(new HashSet<Object>());
    overlay = null;
    initialNumbers = new HashSet<Object>();
    this.soundFlags = soundFlags;
    this.keepOpen = keepOpen;
    // Created here but given its listener and delay only at the end, once every sprite it may
    // touch exists.
    animationTimer = new Timer(0, null);
    
    setFocusTraversalKeysEnabled(false);
    scales = new float[] { 0.0F, 1.1F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F };
    separators = new String[] { "", "", ",", ",", ",", "..." };
    colors = new Color[] { new Color(239, 0, 0), new Color(239, 0, 0), new Color(60, 62, 55), new Color(99, 104, 97),
            new Color(117, 125, 122), new Color(144, 155, 154), new Color(144, 155, 154) };
    xOffsets = new int[7];
    yOffsets = new int[7];
    xOffsets[0] = 172;
    yOffsets[0] = 26;
    xOffsets[1] = xOffsets[0];
    yOffsets[1] = yOffsets[0];
    // History slots 2 to 6 sit 25 px apart. Slots 5 and 6 get 3 extra pixels, so slot 5 lands at
    // 152 + 125 + 3 = 280.
    for (int i = 2; i < 7; i++) {
      xOffsets[i] = 152 + 25 * i + (i >= 5 ? 3 : 0);
      yOffsets[i] = 27;
    }
    KImage image = loadImage("background.jpg");
    boardSize = new Dimension(704, 514);
    stage = new Stage(server, boardSize.width, boardSize.height);
    
    GroupSprite sprite = new GroupSprite("NO_GROUP");
    
    // Fills 9 rows of 4 with one placeholder group, so markCell can attach glow pieces before any
    // win animation has built real glow groups.
    glowSprites = new Vector<Object>();
    for (int i = 0; i < 9; i++) {
      Vector<Object> vector = new Vector<Object>();
      glowSprites.add(vector);
      for (int j = 0; j < 4; j++) {
        vector.add(sprite);
      }
    }
    stage.addSprite(sprite);
    patternX = 576;
    patternY = 122;
    boardSprite = createBoardSprite();
    stage.addSprite(boardSprite);
    // Must follow the assignment of size, which getBoardOffset switches on. getCellCenter relies
    // on boardOrigin being set before any markCell call.
    boardOrigin = getBoardOffset();
    // createBingoButton reads getGameId, so gameId has to be assigned before this line.
    bingoButton = createBingoButton();
    stage.addSprite(bingoButton);
    titleLabel = new TextSprite(TITLE_LAYER, "Bingo!", 18, 1, Color.white, Color.black);
    stage.addSprite(titleLabel);
    nextButton = createNextButton();
    stage.addSprite(nextButton);
    prevButton = createPrevButton();
    stage.addSprite(prevButton);
    stoneSprites = new HashMap<Object, Object>();
    textSprites = new HashMap<Object, Object>();
    groupSprites = new HashMap<Object, Object>();
    numberLabels = new HashMap<Object, Object>();
    historyBox = createHistoryBox();
    stage.addSprite(historyBox);
    historyLabel = new TextSprite(HISTORY_LAYER, "History: ", 18, 1);
    stage.addSprite(historyLabel);
    background = new ImageSprite(BASE_LAYER, image, null, null, null);
    stage.addSprite(background);
    stage.addGroup(CHAT_GROUP);
    chatBox = new ImageSprite(CHAT_LAYER, loadImage("chatbox.png"), null, null, null);
    chatBox.setGroupID(CHAT_GROUP);
    stage.addSprite(chatBox);
    chatText = new TextPanelSprite(CHAT_TEXT_LAYER, server, "chattext", 234, 249);
    chatText.setScrollSpeed(20);
    chatText.setBottomFollowingEnabled(true);
    chatText.setGroupID(CHAT_GROUP);
    stage.addSprite(chatText);
    soundOnButton = new ImageSprite(BUTTON_LAYER, loadImage("buttonSoundOn.png"), null, null, "soundOff");
    soundOffButton = new ImageSprite(BUTTON_LAYER, loadImage("buttonSoundOff.png"), null, null, "soundOn");
    stage.addSprite(soundOnButton);
    stage.addSprite(soundOffButton);
    statusLabel = new TextSprite(11, "", 16, 1);
    stage.addSprite(statusLabel);
    roundBox = new ImageSprite(HISTORY_LAYER, loadImage("roundbox.png"), null, null, null);
    stage.addSprite(roundBox);
    helpButton = new ImageSprite(BUTTON_LAYER, loadImage("buttonHelp.png"), null, null, "/help bingo");
    stage.addSprite(helpButton);
    
    // Positions must be queued before setPatterns, which hides or shows the pager buttons
    // according to the pattern count.
    layoutSprites();
    setPatterns(patternWidths, patternBytes, reflections, stateConstants);
    // fontSize is final and used by createFieldLabel through markCell, so it is fixed here from
    // the largest sheet number before any cell is drawn.
    int maxNumber = 0;
    for (int j = 0; j < numbers.length; j++) {
      maxNumber = Math.max(numbers[j], maxNumber);
    }
    // three-digit numbers need a smaller font
    if (maxNumber >= 100) {
      fontSize = 14;
    } else {
      fontSize = 15;
    }
    // Every cell starts with a fly-in and no extra delay. Its number is recorded as an on-sheet
    // number for the history dimming.
    for (int j = 0; j < numbers.length; j++) {
      markCell(j, numbers[j], markStates[j], false, true);
      initialNumbers.add(formatNumber(numbers[j]));
    }
    // History is replayed after the cells and initialNumbers exist, so drawn numbers already
    // marked or off the sheet come out dimmed.
    showHistory(history);
    stage.setActionListener(this);
    TintLayout tint = new TintLayout(18, -126, -13);
    panel = new JPanel(tint);
    panel.add(stage);
    panel.setSize(boardSize);
    panel.setPreferredSize(boardSize);
    panel.setMinimumSize(boardSize);
    panel.setMaximumSize(boardSize);
    setContentPane(panel);
    setResizable(false);
    pack();
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    animationTimer.addActionListener(this);
    animationTimer.setDelay(500);
    animationTimer.setRepeats(true);
    animationTimer.start();
  }
  
  /**
   * Top-left of the cell grid for each board size; each size up shifts the origin about 18 px,
   * half of one 36 px cell. Any size outside 5 to 10 uses the 10x10 origin.
   */
  private final Point getBoardOffset() {
    try {
      switch (size) {
        case 5:
          return new Point(113, 135);
        
        case 6:
          return new Point(96, 118);
        
        case 7:
          return new Point(78, 99);
        
        case 8:
          return new Point(60, 81);
        
        case 9:
          return new Point(42, 63);
        
        case 10:
          return new Point(24, 44);
      }
      return new Point(24, 44);
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return null;
    }
  }
  
  /**
   * Picks the board image matching size. Sizes outside 5 to 10 fall back to the 10x10 image, as in
   * getBoardOffset.
   */
  private final ImageSprite createBoardSprite() {
    try {
      switch (size) {
        case 5:
          return new ImageSprite(BOARD_LAYER, loadImage("board_5x5.jpg"), null, null, null);
        
        case 6:
          return new ImageSprite(BOARD_LAYER, loadImage("board_6x6.jpg"), null, null, null);
        
        case 7:
          return new ImageSprite(BOARD_LAYER, loadImage("board_7x7.jpg"), null, null, null);
        
        case 8:
          return new ImageSprite(BOARD_LAYER, loadImage("board_8x8.jpg"), null, null, null);
        
        case 9:
          return new ImageSprite(BOARD_LAYER, loadImage("board_9x9.jpg"), null, null, null);
        
        case 10:
          return new ImageSprite(BOARD_LAYER, loadImage("board_10x10.jpg"), null, null, null);
      }
      return new ImageSprite(BOARD_LAYER, loadImage("board_10x10.jpg"), null, null, null);
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return null;
    }
  }
  
  public void addSpriteAt(Point point, Sprite sprite) {
    try {
      addSpriteAt(point.x, point.y, sprite);
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return;
    }
  }
  
  /**
   * Queues an immediate, fully opaque move to (x, y) at scale 1 with no rotation.
   */
  public void addSpriteAt(int x, int y, Sprite sprite) {
    try {
      addAnimatedSprite(0, x, y, sprite, 1.0F, 0.0F, OPAQUE);
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return;
    }
  }
  
  public void addSpriteAt(int delay, Point point, Sprite sprite, int alpha) {
    try {
      addSpriteAt(delay, point.x, point.y, sprite, alpha);
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return;
    }
  }
  
  public void addSpriteAt(int delay, int x, int y, Sprite sprite, int alpha) {
    try {
      addAnimatedSprite(delay, x, y, sprite, 1.0F, 0.0F, alpha);
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return;
    }
  }
  
  /**
   * Appends one step to the sprite's queue; steps run one after another, each taking delay ms.
   * alpha is narrowed to a byte, so 255 is stored as -1. Returns the target point.
   */
  public Point addAnimatedSprite(int delay, int x, int y, Sprite sprite, float scale, float rotation, int alpha) {
    try {
      sprite.addAnimationStep(new AnimationStep(delay, x, y, scale, rotation, (byte) alpha, false));
      return new Point(x, y);
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return null;
    }
  }
  
  /**
   * Appends a step whose final flag is true. animateSprite adds it after a sprite's fade-out step.
   */
  public void clearAnimation(Sprite sprite) {
    try {
      sprite.addAnimationStep(new AnimationStep(0, 0, 0, 1.0F, 0.0F, 0, true));
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return;
    }
  }
  
  public void showNumbers(String text, int count, boolean animate) {
    try {
      updateNumberHistory(text, count, animate, false);
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return;
    }
  }
  
  /**
   * Slots run 1 (newest) to 5 (oldest). Going from 5 down to 1, each slot takes the label and
   * group of slot i-1 before slot i-1 is overwritten, so the strip shifts by one. With refresh,
   * each slot redraws its own label in place; this is used after a mark so the dimming updates.
   * Example: count 3 with labels 12, 40, 7 in slots 1 to 3. A new "51" moves 7 to slot 4, 40 to 3
   * and 12 to 2, and puts 51 in slot 1.
   */
  public void updateNumberHistory(String text, int count, boolean animate, boolean refresh) {
    try {
      currentRound = count;
      // Refreshes and non-animated replays move instantly; a new draw slides over 350 ms.
      int delay = (animate && !refresh) ? 350 : 0;
      
      statusLabel.setText(String.valueOf(count));
      for (int i = 5; i > 0; i--) {
        Integer slot = new Integer(i);
        Integer sourceSlot = refresh ? slot : new Integer(i - 1);
        
        int style = Math.max(Math.min(i, 5), 0);
        
        String label = (String) numberLabels.get(sourceSlot);
        // An empty source slot ends nothing above slot 1. Slot 1 takes the new text, and blank
        // text, as in refresh calls, adds nothing.
        if (label == null) {
          if (i > 1) {
            continue;
          }
          label = text.trim();
          if (label.length() == 0) {
            continue;
          }
        }
        // Reusing the source slot's group makes the group glide from the old slot's position to
        // the new one. A brand-new group starts at the previous style's position so it still
        // slides in.
        Sprite group = (Sprite) groupSprites.get(sourceSlot);
        if (group == null) {
          group = new GroupSprite("Group" + nextId() + System.currentTimeMillis());
          int previousStyle = Math.max(Math.min(style - 1, 4), 0);
          addAnimatedSprite(0, xOffsets[previousStyle], yOffsets[previousStyle], group, scales[previousStyle], 0.0F, OPAQUE);
          stage.addSprite(group);
        }
        // No separator for the slot equal to the draw count, the oldest number on the strip. Slot
        // 1's separator is empty anyway.
        Sprite numberSprite = createNumberSprite(label, i, style, i != count);
        Sprite oldNumberSprite = (Sprite) textSprites.put(slot, numberSprite);
        numberSprite.setGroupID(group.getID());
        Sprite oldGroup = (Sprite) groupSprites.put(slot, group);
        numberLabels.put(slot, label);
        addAnimatedSprite(0, 0, 0, numberSprite, 1.0F, 0.0F, 0);
        
        animateSprite(oldNumberSprite, delay, 0, 0, 0);
        stage.addSprite(numberSprite);
        // The group pushed out of slot 5 slides on to the style-6 position and fades out.
        if ((i == 5) && (oldGroup != null) && (oldGroup != group)) {
          animateSprite(oldGroup, delay, xOffsets[(style + 1)], yOffsets[(style + 1)], 0);
        }
        // Non-numeric labels become images. Slot 1 shows at full scale nudged 1 px right, and
        // opacity falls with slot: OPAQUE / i gives 255, 127, 85, 63, 51.
        if ((numberSprite instanceof ImageSprite)) {
          addAnimatedSprite(delay, xOffsets[style] + (i == 1 ? 1 : 0), yOffsets[style], group, i == 1 ? 1.0F : scales[style],
                          0.0F, OPAQUE);
          if (oldNumberSprite != null) {
            stage.removeSprite(oldNumberSprite);
          }
          addAnimatedSprite(0, -1, -1, numberSprite, 1.0F, 0.0F, OPAQUE / i);
          if (i != 1) {
            // Built from "0" only to get a TextSprite of the slot's style; its text is then
            // replaced by "..." in slot 5 or "," elsewhere.
            Sprite sprite = createNumberSprite("0", i, style, false);
            if ((sprite instanceof TextSprite)) {
              if (i == 5) {
                ((TextSprite) sprite).setText("...");
              } else {
                ((TextSprite) sprite).setText(",");
              }
              sprite.setGroupID(numberSprite.getID());
              sprite.addAnimationStep(new AnimationStep(11, 1));
              stage.addSprite(sprite);
            }
          }
        } else {
          addAnimatedSprite(delay, xOffsets[style], yOffsets[style], group, scales[style], 0.0F, OPAQUE);
          // numbers not on this sheet, or already marked, are drawn dimmed
          int alpha;
          // A drawn number not on this sheet is added to markedNumbers here, so later redraws find
          // it dimmed at the first check.
          if (markedNumbers.contains(label)) {
            alpha = DIM_ALPHA;
          } else if (!initialNumbers.contains(label)) {
            markedNumbers.add(label);
            alpha = DIM_ALPHA;
          } else {
            alpha = OPAQUE;
          }
          addAnimatedSprite(delay, 0, 0, numberSprite, 1.0F, 0.0F, alpha);
        }
      }
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return;
    }
  }
  
  /**
   * Text that is not all digits is treated as an image file name. If that image fails to load, the
   * sprite falls back to a TextSprite showing "BF". Layers run 12 to 16 by slot, and labels longer
   * than two characters use size 14 instead of 16.
   */
  private final Sprite createNumberSprite(String text, int slot, int style, boolean withSeparator) {
    try {
      KImage image = null;
      if (!NUMBER_PATTERN.matcher(text).matches()) {
        image = loadImage(text);
        text = "BF";
      }
      int layer = 11 + slot;
      Sprite sprite;
      if (image == null) {
        int textSize = text.length() > 2 ? 14 : 16;
        Color color = colors[style];
        String label = text + (withSeparator ? separators[style] : "");
        sprite = new TextSprite(layer, label, textSize, 1, color);
      } else {
        sprite = new ImageSprite(layer, "Image" + nextId() + "" + System.currentTimeMillis(), image, null, null, "/help bingoJoker");
      }
      return sprite;
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return null;
    }
  }
  
  /**
   * Pads single digits to two characters, so 7 becomes "07" while 42 and 100 stay as they are.
   * This must match the labels compared in markedNumbers and initialNumbers.
   */
  private final String formatNumber(int number) {
    String str = "" + number;
    if (number < 10) {
      str = "0" + str;
    }
    return str;
  }
  
  /**
   * Unique counter used to build sprite names; synchronized because sprites may be created from
   * more than one thread.
   */
  public int nextId() {
    int id;
    synchronized (this) {
      id = ++idCounter;
    }
    return id;
  }
  
  /**
   * Each pattern is a row-major byte array whose length must be a multiple of its width. Padded
   * arrays are written back into the caller's patterns array. All new sprites are built first. The
   * pattern lists are swapped under the lock, then the first pattern is activated and the previous
   * labels and groups are faded out.
   */
  public void setPatterns(int[] patternWidths, byte[][] patterns, boolean[] reflections, BingoStateConstants stateConstants) {
    int groupId = nextId();
    
    ArrayList labels = new ArrayList();
    List[] tileLists = new List[patternWidths.length];
    ArrayList groups = new ArrayList();
    int[] widths = new int[patternWidths.length];
    Sprite[] reflectionMarks = new Sprite[patternWidths.length];
    
    for (int j = 0; j < patternWidths.length; j++) {
      widths[j] = patternWidths[j];
    }
    for (int j = 0; j < widths.length; j++) {
      // Narrow patterns are widened so the frame has edge tiles on both sides. Width 1 [a, b]
      // becomes width 3 [F, a, F, F, b, F], where F is fieldAnyState. Width 2 rows become [F, x,
      // y, F], so width-2 arrays must have even length.
      switch (widths[j]) {
        case 1: {
          // pad a single column with free fields on both sides
          byte[] padded = new byte[patterns[j].length * 3];
          for (int k = 0; k < padded.length; k += 3) {
            padded[k] = stateConstants.fieldAnyState.byteValue();
            padded[(k + 1)] = patterns[j][(k / 3)];
            padded[(k + 2)] = stateConstants.fieldAnyState.byteValue();
          }
          patterns[j] = padded;
          widths[j] = 3;
          break;
        }
        
        case 2: {
          // pad two columns with free fields on both sides
          byte[] padded = new byte[patterns[j].length << 1];
          int k = 0;
          for (int m = 0; m < patterns[j].length; m += 2) {
            padded[(k++)] = stateConstants.fieldAnyState.byteValue();
            padded[(k++)] = patterns[j][m];
            padded[(k++)] = patterns[j][(m + 1)];
            padded[(k++)] = stateConstants.fieldAnyState.byteValue();
          }
          patterns[j] = padded;
          widths[j] = 4;
          break;
        }
        
        default:
          break;
      }
      
      // pad short patterns with a free row above and below
      if (patterns[j].length / widths[j] <= 2) {
        byte[] padded = new byte[patterns[j].length + 2 * widths[j]];
        int k;
        for (k = 0; k < widths[j]; k++) {
          padded[k] = stateConstants.fieldAnyState.byteValue();
        }
        for (; k < patterns[j].length + widths[j]; k++) {
          padded[k] = patterns[j][(k - widths[j])];
        }
        for (; k < padded.length; k++) {
          padded[k] = stateConstants.fieldAnyState.byteValue();
        }
        patterns[j] = padded;
      }
      
      String groupName = "PatternGroup_" + groupId + "_" + j;
      GroupSprite group = new GroupSprite(groupName);
      stage.addSprite(group);
      groups.add(group);
      tileLists[j] = new ArrayList<Object>();
      int width = widths[j];
      int length = patterns[j].length;
      // Offsets centre the tile grid on the group origin. For a 3x3 pattern, left = -24 and top =
      // -(16*9/3/2) = -24, so tiles run from -24 to +8 in 16 px steps.
      int left = -(16 * width / 2);
      int top = -(16 * length / width / 2);
      int topRight = width - 1;
      int bottomRight = length - 1;
      int bottomLeft = length - width;
      // Groups start invisible at the pattern centre; setActivePattern later moves each group and
      // its tiles into place.
      addAnimatedSprite(0, patternX, patternY, group, 1.0F, 0.0F, 0);
      
      for (int k = 0; k < length; k++) {
        int row = k / width;
        int column = k % width;
        
        KImage image = patternTileImage(width, topRight, bottomRight, bottomLeft, k,
                        stateConstants.fieldAnyState.byteValue() == patterns[j][k]);
        ImageSprite sprite = new ImageSprite(PATTERN_LAYER, image, null, null, null);
        sprite.setGroupID(groupName);
        addSpriteAt(left + 16 * column, top + 16 * row, sprite);
        stage.addSprite(sprite);
        tileLists[j].add(sprite);
      }
      if (reflections[j]) {
        ImageSprite reflection = new ImageSprite(31, loadImage("reflection.png"), null, null, "/help bingoReflection");
        reflection.setGroupID(groupName);
        addSpriteAt(left + 16 * (length / width) - 8, top + 16 * (length % width) - 8, reflection);
        stage.addSprite(reflection);
        reflectionMarks[j] = reflection;
      }
      String title;
      // Labels are numbered only when there is more than one pattern, e.g. "Muster (2/3):".
      if (tileLists.length > 1) {
        title = "Muster (" + (j + 1) + "/" + tileLists.length + "):";
      } else {
        title = "Muster:";
      }
      TextSprite label = new TextSprite(PATTERN_LAYER, title, 18, 1);
      stage.addSprite(label);
      addAnimatedSprite(0, patternX - 6, 31, label, 1.0F, 0.0F, 0);
      labels.add(label);
    }
    List oldGroups;
    List oldLabels;
    Sprite[] oldReflections;
    // The lists are swapped together under the lock that setActivePattern takes, so it never sees
    // sizes from one set and tiles from another. The pager buttons are shown only when there are
    // at least two patterns.
    synchronized (this) {
      oldGroups = patternSprites;
      oldLabels = musterLabels;
      oldReflections = reflectionSprites;
      patternSprites = groups;
      musterLabels = labels;
      patternSizes = widths;
      patternLists = tileLists;
      reflectionSprites = reflectionMarks;
      if (patternLists.length > 1) {
        setNextAlpha(OPAQUE);
        setPrevAlpha(OPAQUE);
      } else {
        setNextAlpha(0);
        setPrevAlpha(0);
      }
    }
    // Resetting to -1 makes the next call run even if the index is still 0, and skips the
    // running-animation wait and the 600 ms delay.
    activePattern = -1;
    setActivePattern(0);
    // Pass 0 fades the old labels at once; pass 1 shrinks the old groups toward the pattern centre
    // over 800 ms before clearing them.
    for (int j = 0; j < 2; j++) {
      Iterator iterator;
      int delay;
      switch (j) {
        case 1:
          iterator = (oldGroups == null ? Collections.EMPTY_LIST.iterator() : oldGroups.iterator());
          delay = 800;
          break;
        
        case 2:
          iterator = (oldReflections == null ? Collections.EMPTY_LIST.iterator() : Arrays.asList(oldReflections).iterator());
          delay = 800;
          break;
        
        default:
          iterator = (oldLabels == null ? Collections.EMPTY_LIST.iterator() : oldLabels.iterator());
          delay = 0;
      }
      while (iterator.hasNext()) {
        animateSprite((Sprite) iterator.next(), delay, patternX, patternY, 1);
      }
    }
  }
  
  /**
   * Corners are tested before edges so each corner gets its own image. Example, width 4 and 12
   * tiles: topRight 3, bottomLeft 8, bottomRight 11; index 5 is a centre tile, 4 a left edge and 9
   * a bottom edge. The _0 images are for free fields and _1 for required ones.
   */
  private final KImage patternTileImage(int width, int topRight, int bottomRight, int bottomLeft, int index, boolean free) {
    try {
      if (free) {
        if (index == 0) {
          return loadImage("pattern_TL_0.png");
        }
        if (index == topRight) {
          return loadImage("pattern_TR_0.png");
        }
        if (index == bottomRight) {
          return loadImage("pattern_BR_0.png");
        }
        if (index == bottomLeft) {
          return loadImage("pattern_BL_0.png");
        }
        if (index < width) {
          return loadImage("pattern_T_0.png");
        }
        if (index > bottomLeft) {
          return loadImage("pattern_B_0.png");
        }
        if (index % width == 0) {
          return loadImage("pattern_L_0.png");
        }
        if (index % width == topRight) {
          return loadImage("pattern_R_0.png");
        }
        return loadImage("pattern_C_0.png");
      }
      
      if (index == 0) {
        return loadImage("pattern_TL_1.png");
      }
      if (index == topRight) {
        return loadImage("pattern_TR_1.png");
      }
      if (index == bottomRight) {
        return loadImage("pattern_BR_1.png");
      }
      if (index == bottomLeft) {
        return loadImage("pattern_BL_1.png");
      }
      if (index < width) {
        return loadImage("pattern_T_1.png");
      }
      if (index > bottomLeft) {
        return loadImage("pattern_B_1.png");
      }
      if (index % width == 0) {
        return loadImage("pattern_L_1.png");
      }
      if (index % width == topRight) {
        return loadImage("pattern_R_1.png");
      }
      return loadImage("pattern_C_1.png");
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return null;
    }
  }
  
  /**
   * Out-of-range indexes wrap, so -1 picks the last pattern and length picks the first. While the
   * first group is still animating after the initial call, requests are dropped rather than
   * queued, which keeps rapid clicks from stacking moves.
   */
  public void setActivePattern(int index) {
    if (activePattern == index) {
      return;
    }
    synchronized (this) {
      if ((activePattern > -1) && (((Sprite) patternSprites.get(0)).isAnimationRunning())) {
        return;
      }
      if (index >= patternLists.length) {
        index = 0;
      } else if (index < 0) {
        index = patternLists.length - 1;
      }
      int delay = activePattern > -1 ? 600 : 0;
      int count = patternSprites.size();
      for (int j = 0; j < count; j++) {
        if ((j < musterLabels.size()) && (j != index)) {
          Sprite label = (Sprite) musterLabels.get(j);
          if (label != null) {
            addAnimatedSprite(delay, patternX - 6, 31, label, 1.0F, 0.0F, 0);
          }
        }
      }
      Sprite activeLabel = musterLabels.size() <= index ? null : (Sprite) musterLabels.get(index);
      if (activeLabel != null) {
        addAnimatedSprite(delay, patternX - 6, 31, activeLabel, 1.0F, 0.0F, OPAQUE);
      }
      for (int j = 0; j < count; j++) {
        Sprite group = (Sprite) patternSprites.get(j);
        
        float scale = 1.0F;
        // Patterns wider or taller than 7 tiles shrink to fit 7. A width of 10 gives 0.7, and a
        // 10x10 preview is then 0.7 * 0.26, about 0.18.
        if (patternSizes[j] > 7) {
          scale = Math.min(scale, 7.0F / patternSizes[j]);
        }
        if (patternLists[j].size() / patternSizes[j] > 7) {
          scale = Math.min(scale, 7.0F / (patternLists[j].size() / patternSizes[j]));
        }
        int x;
        int y;
        if (j == index) {
          x = patternX;
          y = patternY;
        } else {
          // inactive patterns are shown as small previews
          scale *= 0.26F;
          int slot;
          // Reduces index - j + count to the range 1..count, giving each inactive pattern a
          // preview slot counted from the active one. With 3 patterns and index 0, pattern 1 gets
          // slot 2 and pattern 2 gets slot 1.
          for (slot = index - j + count; slot > count; slot -= count) {}
          Point point = getPatternPosition(slot, patternLists.length);
          x = point.x;
          y = point.y;
        }
        addAnimatedSprite(delay, 0, 0, group, 1.0F, 0.0F, OPAQUE);
        layoutPattern(j, x, y, scale, delay);
      }
      activePattern = index;
    }
  }
  
  /**
   * Tile size is truncated to whole pixels: scale 0.26 gives 4 px, so a 3x3 preview spans 12 px
   * centred on (x, y).
   */
  private final void layoutPattern(int pattern, int x, int y, float scale, int delay) {
    int count = patternLists[pattern].size();
    int width = patternSizes[pattern];
    
    int tile = (int) (16.0F * scale);
    int left = -(tile * width / 2);
    int top = -(tile * count / width / 2);
    
    for (int i = 0; i < count; i++) {
      int row = i / width;
      int tileX = left + tile * (i % width) + x;
      int tileY = top + tile * row + y;
      addAnimatedSprite(delay, tileX, tileY, (ImageSprite) patternLists[pattern].get(i), scale, 0.0F, OPAQUE);
    }
    if (reflectionSprites[pattern] != null) {
      int markX = left + tile * (count / width) - tile / 2 + x;
      int markY = top + tile * (count % width) - tile / 2 + y;
      // The reflection mark stays visible only at full scale, so it is hidden on previews and on
      // shrunken large patterns.
      if (scale == 1.0F) {
        addAnimatedSprite(delay, markX, markY, reflectionSprites[pattern], scale, 0.0F, OPAQUE);
      } else {
        addAnimatedSprite(delay, markX, markY, reflectionSprites[pattern], scale, 0.0F, 0);
      }
    }
  }
  
  /**
   * Slots 1 to 4 form the upper preview row (y 75) and higher slots the lower row (y 162). Some
   * counts move one slot inward, e.g. with 2 patterns slot 1 sits at x 663 instead of 678.
   */
  public Point getPatternPosition(int slot, int count) {
    try {
      int x;
      switch (slot) {
        case 2:
        case 7:
          x = 645;
          break;
        
        case 3:
        case 6:
          x = 495;
          break;
        
        case 4:
        case 5:
          x = 455;
          break;
        
        default:
          x = 678;
      }
      if (((count == 2) && (slot == 1)) || ((count == 8) && (slot == 7))) {
        x = 663;
      } else if (((count == 4) && (slot == 3)) || ((count == 6) && (slot == 5))) {
        x = 476;
      }
      int y;
      if (slot < 5) {
        y = 75;
      } else {
        y = 162;
      }
      return new Point(x, y);
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return null;
    }
  }
  
  /**
   * number < 0 keeps the cell's stored number. A dead cell fades its current stone out. A
   * selected, not-selected or glowing cell gets a new stone group holding a piece and a label, and
   * the stone it replaces fades out after the delay. Any other state changes nothing except the
   * glow handling.
   */
  public void markCell(int cell, int number, byte state, boolean animated, boolean flyIn) {
    int delay = animated ? 500 : 0;
    if (number >= 0) {
      numbers[cell] = number;
    }
    boolean glowing = state == stateConstants.fieldGlowing.byteValue();
    boolean selected = state == stateConstants.fieldSelected.byteValue();
    boolean notSelected = state == stateConstants.fieldNotSelected.byteValue();
    boolean dead = state == stateConstants.fieldDead.byteValue();
    if (dead) {
      Point point = getCellCenter(cell);
      animateSprite(getSpriteFor(stoneSprites, cell), delay, point.x, point.y, 0);
    } else if ((selected) || (notSelected) || (glowing)) {
      GroupSprite stoneGroup = new GroupSprite("Stone_Group_" + nextId());
      // The piece's click command is "/bingo mark <gameId> <cell>". Selected and glowing cells
      // both use the selected image.
      ImageSprite piece = createPiece(selected || glowing, cell, "Field_" + number);
      Sprite label = createFieldLabel(numbers[cell], selected || glowing, dead, cell);
      label.setGroupID(stoneGroup.getID());
      piece.setGroupID(stoneGroup.getID());
      addSpriteAt(0, 0, 0, stoneGroup, 0);
      addSpriteAt(0, 0, 0, piece, OPAQUE);
      addAnimatedSprite(0, 1, -2, label, 1.0F, 0.0F, OPAQUE);
      stage.addSprite(stoneGroup);
      stage.addSprite(piece);
      stage.addSprite(label);
      if (number > 0) {
        piece.setClickable(piece.isClickable());
      }
      Point point = getCellCenter(cell);
      // Start coordinates are drawn from [-w/2, 3w/2) until they land outside the board on each
      // axis. The stone waits there nearly invisible for 400 ms, then flies to its cell over 800
      // ms.
      if (flyIn) {
        // start from a random point outside the visible area
        int startX = 1;
        int startY = 1;
        while ((startX >= 0) && (startX < boardSize.width)) {
          startX = new Random().nextInt(boardSize.width << 1) - boardSize.width / 2;
        }
        while ((startY >= 0) && (startY < boardSize.height)) {
          startY = new Random().nextInt(boardSize.height << 1) - boardSize.height / 2;
        }
        addSpriteAt(0, startX, startY, stoneGroup, 0);
        addSpriteAt(400, startX, startY, stoneGroup, 1);
        addSpriteAt(800, point.x, point.y, stoneGroup, OPAQUE);
      }
      addSpriteAt(0, point.x, point.y, stoneGroup, OPAQUE);
      animateSprite((Sprite) stoneSprites.put(new Integer(cell), stoneGroup), delay, point.x, point.y, 0);
      // Marking records the number and redraws the history in place, so that number's entry turns
      // dim.
      if (selected) {
        String str = formatNumber(number);
        markedNumbers.add(str);
        updateNumberHistory("", currentRound, true, true);
      }
    }
    // Adds one bingo piece at this cell to every glow group, up to 9 x 4 = 36 images, so the glow
    // bands have something to sweep over.
    if (glowing) {
      Vector rows = glowSprites;
      for (int k = 0; k < rows.size(); k++) {
        Vector<Object> vector = (Vector<Object>) rows.get(k);
        for (int m = 0; m < 4; m++) {
          if (m < vector.size()) {
            Sprite glowGroup = (Sprite) vector.get(m);
            ImageSprite glowPiece = new ImageSprite(21, loadImage("piece_bingo.png"), null, null, null);
            glowPiece.setGroupID(glowGroup.getID());
            Point point = getCellCenter(cell);
            addSpriteAt(0, point.x, point.y, glowPiece, OPAQUE);
            stage.addSprite(glowPiece);
          }
        }
      }
    }
  }
  
  /**
   * Queues a move or fade to (x, y, alpha), then a clearing step. Null sprites are ignored, so
   * callers can pass a missing map entry directly.
   */
  private final void animateSprite(Sprite sprite, int delay, int x, int y, int alpha) {
    if (sprite != null) {
      addAnimatedSprite(delay, x, y, sprite, 1.0F, 0.0F, alpha);
      clearAnimation(sprite);
    }
  }
  
  /**
   * Returns null for a null map, a negative index or a missing entry.
   */
  public Sprite getSpriteFor(Map map, int index) {
    try {
      if ((map == null) || (index < 0)) {
        return null;
      }
      return (Sprite) map.get(new Integer(index));
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return null;
    }
  }
  
  private final ImageSprite createHistoryBox() {
    try {
      KImage image = loadImage("historybox.png");
      return new ImageSprite(HISTORY_LAYER, image, null, null, null);
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return null;
    }
  }
  
  /**
   * The draw count is the number of all-digit entries. Only the last five entries are replayed,
   * oldest first, so each shift leaves them in slots 5 to 1. Example: six numeric entries give
   * count 6, and entries 1 to 5 are shown.
   */
  private final void showHistory(String[] history) {
    try {
      int nonNumberCount = 0;
      for (int k = 0; k < history.length; k++) {
        if (!NUMBER_PATTERN.matcher(history[k]).matches()) {
          nonNumberCount++;
        }
      }
      for (int k = Math.max(0, history.length - 5); k < history.length; k++) {
        showNumbers(history[k], history.length - nonNumberCount, false);
      }
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return;
    }
  }
  
  private final Sprite createPrevButton() {
    try {
      KImage image = loadImage("buttonL.png");
      KImage hoverImage = loadImage("buttonL_hover.png");
      KImage pressedImage = loadImage("buttonL_press.png");
      return new ImageSprite(BUTTON_LAYER, image, hoverImage, pressedImage, "prev");
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return null;
    }
  }
  
  private final Sprite createNextButton() {
    try {
      KImage image = loadImage("buttonR.png");
      KImage hoverImage = loadImage("buttonR_hover.png");
      KImage pressedImage = loadImage("buttonR_press.png");
      return new ImageSprite(BUTTON_LAYER, image, hoverImage, pressedImage, "next");
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return null;
    }
  }
  
  /**
   * Cell centres are 36 px apart, offset 40 px right and 41 px down from boardOrigin. On a 5x5
   * board, cell 7 (column 2, row 1) is at (113+40+72, 135+41+36) = (225, 212).
   */
  private final Point getCellCenter(int cell) {
    try {
      int column = cell % size;
      int row = cell / size;
      return new Point(boardOrigin.x + 22 + 18 + (36 * column), boardOrigin.y + 23 + 18 + 36 * row);
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return null;
    }
  }
  
  /**
   * Runs once from the constructor, when stoneSprites is still empty, so the stone loop places
   * nothing. The chat group is placed at (567, 316), and the chat box and text are positioned
   * inside it.
   */
  private final void layoutSprites() {
    addSpriteAt(CENTER_X, CENTER_Y, boardSprite);
    for (int i = 0; i < stoneSprites.size(); i++) {
      Point point = getCellCenter(i);
      Sprite sprite = (Sprite) stoneSprites.get(new Integer(i));
      addSpriteAt(point.x, point.y, sprite);
    }
    placeTitle(OPAQUE);
    setPrevAlpha(OPAQUE);
    setNextAlpha(OPAQUE);
    addSpriteAt(114, yOffsets[2], historyLabel);
    addSpriteAt(CENTER_X, 25, historyBox);
    addSpriteAt(352, 257, background);
    addSpriteAt(336, yOffsets[2] - 1, statusLabel);
    addSpriteAt(336, 24, roundBox);
    addSpriteAt(567, 316, stage.getSprite(CHAT_GROUP));
    addSpriteAt(0, 0, chatBox);
    addSpriteAt(-3, 0, chatText);
    // Starting soundEnabled opposite to the flag forces updateSound to place the sound buttons the
    // first time.
    soundEnabled = !soundFlags[0];
    updateSound();
    addSpriteAt(662, 498, helpButton);
  }
  
  /**
   * Acts only when the shared flag differs from what is shown. Because it runs on every
   * paintComponents call, a change to soundFlags[0] made elsewhere shows up on the next repaint.
   */
  public void updateSound() {
    try {
      if (soundEnabled == soundFlags[0]) {
        return;
      }
      setSoundState(soundFlags[0]);
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return;
    }
  }
  
  /**
   * Exactly one of the two buttons sits at x 686 and is opaque; the other is parked at -686 with
   * alpha 0. The button shown while sound is on carries the "soundOff" command.
   */
  private final void setSoundState(boolean enabled) {
    int onX = enabled ? 686 : -686;
    int offX = enabled ? -686 : 686;
    soundFlags[0] = enabled;
    soundEnabled = enabled;
    addSpriteAt(0, onX, 498, soundOnButton, enabled ? OPAQUE : 0);
    addSpriteAt(0, offX, 498, soundOffButton, enabled ? 0 : OPAQUE);
  }
  
  @Override
  public void paintComponents(Graphics graphics) {
    try {
      updateSound();
      super.paintComponents(graphics);
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return;
    }
  }
  
  /**
   * The title sits lower on boards of 8 or more. An alpha outside 0..255, such as -1 from
   * showOverlay, only computes the point and moves nothing.
   */
  private final Point placeTitle(int alpha) {
    Point point;
    if (size < 8) {
      point = new Point(228, 424);
    } else {
      point = new Point(228, 480);
    }
    if ((alpha >= 0) && (alpha <= OPAQUE)) {
      addSpriteAt(0, point, bingoButton, alpha);
      addSpriteAt(0, point, titleLabel, alpha);
    }
    return point;
  }
  
  private final void setNextAlpha(int alpha) {
    try {
      addSpriteAt(0, 663, 117, nextButton, alpha);
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return;
    }
  }
  
  private final void setPrevAlpha(int alpha) {
    try {
      addSpriteAt(0, 476, 117, prevButton, alpha);
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return;
    }
  }
  
  /**
   * Unselected pieces get hover and pressed images and selected ones do not; both stay clickable
   * and send the mark command.
   */
  public ImageSprite createPiece(boolean selected, int cell, String id) {
    KImage image = selected ? loadImage("piece_selected.png") : loadImage("piece.png");
    KImage hoverImage = selected ? null : loadImage("hoverlight.png");
    KImage pressedImage = selected ? null : loadImage("piece_clicked.png");
    String command = "/bingo mark " + String.valueOf(getGameId()) + " " + String.valueOf(cell);
    ImageSprite sprite = new ImageSprite(PIECE_LAYER, id, image, hoverImage, pressedImage, command);
    sprite.setClickable(true);
    return sprite;
  }
  
  public Sprite createFieldLabel(int number, boolean selected, boolean dead, int cell) {
    try {
      return new TextSprite(LABEL_LAYER, formatNumber(number), fontSize, 1, Color.black);
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return null;
    }
  }
  
  /**
   * Its command "close" is sent to the channel through actionPerformed like any other image
   * sprite's.
   */
  public Sprite createCloseButton() {
    try {
      KImage image = loadImage("bingobutton.png");
      KImage hoverImage = loadImage("bingobutton_hover.png");
      KImage pressedImage = loadImage("bingobutton_press.png");
      return new ImageSprite(OVERLAY_BUTTON_LAYER, image, hoverImage, pressedImage, "close");
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return null;
    }
  }
  
  /**
   * The command carries this sheet's game id, e.g. "/bingo bingo 42".
   */
  public Sprite createBingoButton() {
    try {
      KImage image = loadImage("bingobutton.png");
      KImage hoverImage = loadImage("bingobutton_hover.png");
      KImage pressedImage = loadImage("bingobutton_press.png");
      String command = "/bingo bingo " + String.valueOf(getGameId());
      return new ImageSprite(BUTTON_LAYER, image, hoverImage, pressedImage, command);
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return null;
    }
  }
  
  /**
   * Every image name resolves under pics/bingo/ through TextSprite.getImage.
   */
  private final KImage loadImage(String name) {
    try {
      return TextSprite.getImage("pics/bingo/" + name);
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return null;
    }
  }
  
  /**
   * The pager and sound buttons are matched by identity before the general ImageSprite case, so
   * they never send their commands to the channel. Any other image sprite sends its action
   * command, and one inside an overlay block (group ID starting with OVERLAY_PREFIX) also closes
   * the window. Remaining sources, including the animation timer, dispose the window unless
   * keepOpen[0] is true.
   */
  @Override
  public void actionPerformed(ActionEvent event) {
    try {
      Object source = event.getSource();
      if (source == prevButton) {
        setActivePattern(activePattern + 1);
      } else if (source == nextButton) {
        setActivePattern(activePattern - 1);
      } else if (source == soundOnButton) {
        setSoundState(false);
      } else if (source == soundOffButton) {
        setSoundState(true);
      } else if ((source instanceof ImageSprite)) {
        channel.sendMsg(event.getActionCommand(), false, true);
        String groupId = ((ImageSprite) source).getGroupID();
        if ((groupId != null) && (groupId.startsWith(OVERLAY_PREFIX))) {
          dispose();
        }
      } else if (!keepOpen[0]) {
        dispose();
      }
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return;
    }
  }
  
  public long getGameId() {
    return gameId;
  }
  
  /**
   * Each element must be a GameMessageEntry; its text is appended to the chat panel in list order.
   */
  public void printMessages(List messages) {
    try {
      for (int i = 0; i < messages.size(); i++) {
        chatText.print(((GameMessageEntry) messages.get(i)).getText());
      }
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return;
    }
  }
  
  /**
   * The vote box is always inserted at index 0 ahead of the stage, so with more than one
   * component, index 0 is the previous box and is removed first. Passing null only removes.
   * Synchronized on panel so two callers cannot interleave the remove and the add.
   */
  public void setVoteBox(VoteBox box) {
    synchronized (panel) {
      if (panel.getComponentCount() > 1) {
        panel.remove(0);
        voteBox = null;
      }
      voteBox = box;
      if (voteBox != null) {
        panel.add(voteBox, 0);
        SwingUtil.refreshLayout(panel);
        panel.repaint();
      }
      return;
    }
  }
  
  public void clearVoteBox() {
    try {
      setVoteBox(null);
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return;
    }
  }
  
  public VoteBox getVoteBox() {
    return voteBox;
  }
  
  public String getChannelName() {
    return channelName;
  }
  
  /**
   * Fades out any earlier gray fade and rebuilds all glow groups, removing the old ones (at first
   * the placeholder). On bingo or jackpot it also starts the glow sweep and the logo animation
   * carrying the overlay. Active or winning sheets keep the title visible. Inactive, ended and
   * no-bingo-possible sheets get a gray fade, a hidden title and an overlay. Other states only
   * reset the glow.
   */
  public void showWinAnimation(byte state, String text, String buttonLabel, String buttonCommand) {
    boolean active = state == stateConstants.sheetActive.byteValue();
    boolean ended = (state == stateConstants.sheetInactive.byteValue())
                    || (state == stateConstants.sheetGameEnd.byteValue());
    boolean jackpot = state == stateConstants.sheetJackpot.byteValue();
    boolean bingo = (state == stateConstants.sheetBingo.byteValue()) || jackpot;
    boolean noBingo = state == stateConstants.sheetNoBingoPossible.byteValue();
    animateSprite(fadeSprite, 0, 0, 0, 0);
    Vector oldRows = glowSprites;
    glowSprites = new Vector<Object>();
    for (int j = 0; j < oldRows.size(); j++) {
      Vector oldRow = (Vector) oldRows.get(j);
      Vector<Object> newRow = new Vector<Object>();
      glowSprites.add(newRow);
      // Each old row must hold at least four entries, since oldRow.get(k) is read for k 0 to 3.
      for (int k = 0; k < 4; k++) {
        GroupSprite glowGroup = new GroupSprite("Glowing_" + nextId());
        
        glowGroup.addAnimationStep(new AnimationStep(-1, 0));
        stage.addSprite(glowGroup);
        newRow.add(glowGroup);
        stage.removeSprite((Sprite) oldRow.get(k));
      }
    }
    if (active || bingo) {
      if (bingo) {
        buildGlowAnimation(glowSprites.size());
        
        GroupSprite bingoGroup = new GroupSprite("BINGO_GROUP" + nextId());
        addSpriteAt(0, 0, 0, bingoGroup, 0);
        KImage image = jackpot ? loadImage("jackpot!-logo.gif") : loadImage("bingo!-logo.gif");
        ImageSprite logo = new ImageSprite(WIN_LAYER, image, null, null, null);
        logo.setGroupID(bingoGroup.getID());
        addSpriteAt(300, CENTER_X, CENTER_Y, logo, OPAQUE);
        stage.addSprite(bingoGroup);
        // The overlay is attached to the logo group, so its text and button move and blink with
        // the logo.
        showOverlay(text, buttonLabel, buttonCommand, bingoGroup);
        stage.addSprite(logo);
        // slide in, wobble, blink three times, then slide out
        addSpriteAt(0, -200, 0, bingoGroup, 0);
        addSpriteAt(1500, 7, 0, bingoGroup, OPAQUE);
        addSpriteAt(150, -3, 0, bingoGroup, OPAQUE);
        addSpriteAt(100, 2, 0, bingoGroup, OPAQUE);
        addSpriteAt(100, 0, 0, bingoGroup, OPAQUE);
        addSpriteAt(300, 0, 0, bingoGroup, OPAQUE);
        for (int k = 0; k < 3; k++) {
          addSpriteAt(0, 0, 0, bingoGroup, 0);
          addSpriteAt(300, 0, 0, bingoGroup, 1);
          addSpriteAt(0, 0, 0, bingoGroup, OPAQUE);
          addSpriteAt(300, 0, 0, bingoGroup, OPAQUE);
        }
        addSpriteAt(600, 0, 0, bingoGroup, OPAQUE);
        addSpriteAt(1500, getWidth() - CENTER_X, 0, bingoGroup, 0);
        clearAnimation(bingoGroup);
      }
      placeTitle(OPAQUE);
    } else if (ended || noBingo) {
      fadeSprite = createFadeSprite();
      placeTitle(0);
      showOverlay(text, buttonLabel, buttonCommand, null);
    }
  }
  
  /**
   * Each row gets four bands 30, 24, 18 and 12 px high, stacked 3 px apart, each with its own
   * alpha. A band first moves from its row's share of the board height to below the board in time
   * proportional to the remaining distance, then makes 20 full 20000 ms sweeps from the top. With
   * 9 rows, row 3 starts at y 514*3/9 = 171 and takes 13333 ms for its first leg.
   */
  private final void buildGlowAnimation(int rows) {
    try {
      Dimension[] bands = new Dimension[4];
      bands[0] = new Dimension(boardSize.width, 30);
      bands[1] = new Dimension(boardSize.width, 24);
      bands[2] = new Dimension(boardSize.width, 18);
      bands[3] = new Dimension(boardSize.width, 12);
      Rectangle[] topRects = new Rectangle[4];
      Rectangle[] bottomRects = new Rectangle[4];
      for (int m = 0; m < 4; m++) {
        topRects[m] = new Rectangle(0, m * 3, bands[m].width, bands[m].height);
        bottomRects[m] = new Rectangle(0, boardSize.height + m * 3, bands[m].width,
                        bands[m].height);
      }
      byte[] alphas = new byte[4];
      alphas[0] = 76;
      alphas[1] = Byte.MAX_VALUE;
      alphas[2] = -65;
      alphas[3] = -1;
      
      for (int m = 0; m < rows; m++) {
        Vector row = (Vector) glowSprites.get(m);
        for (int n = 0; n < 4; n++) {
          Sprite sprite = (Sprite) row.get(n);
          int y = boardSize.height * m / rows;
          Rectangle start = new Rectangle(0, y + n * 3, bands[n].width, bands[n].height);
          
          byte alpha = alphas[n];
          sprite.addAnimationStep(new AnimationStep(0, 0, 0, 1.0F, 0.0F, alpha, false, start));
          sprite.addAnimationStep(new AnimationStep(20000 * (rows - m) / rows, 0, 0, 1.0F, 0.0F, alpha, false,
                          bottomRects[n]));
          // then sweep from top to bottom repeatedly
          for (int i = 0; i < 20; i++) {
            sprite.addAnimationStep(
                            new AnimationStep(0, 0, 0, 1.0F, 0.0F, alpha, false, topRects[n]));
            
            sprite.addAnimationStep(new AnimationStep(20000, 0, 0, 1.0F, 0.0F, alpha, false, bottomRects[n]));
          }
        }
      }
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return;
    }
  }
  
  /**
   * A single gray pixel scaled by 704 to cover the frame, faded from 0 to alpha 170 over 250 ms.
   */
  private final Sprite createFadeSprite() {
    try {
      ImageSprite fade = new ImageSprite(WIN_LAYER, KImage.GRAY_PIXEL, null, null, null);
      addAnimatedSprite(0, 0, 0, fade, 704.0F, 0.0F, 0);
      
      addAnimatedSprite(250, 0, 0, fade, 704.0F, 0.0F, 170);
      stage.addSprite(fade);
      return fade;
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return null;
    }
  }
  
  /**
   * At most one overlay exists: the previous block is faded out first. Nothing new is shown unless
   * there is text, or both a button label and a command. With a parent, the block follows the
   * parent's animation.
   */
  public void showOverlay(String text, String buttonLabel, String buttonCommand, Sprite parent) {
    int middleX = getWidth() / 2;
    int middleY = getHeight() / 2;
    if (overlay != null) {
      animateSprite(overlay, 0, middleX, middleY, 0);
      overlay = null;
    }
    if ((text == null) && ((buttonLabel == null) || (buttonCommand == null))) {
      return;
    }
    Sprite block = new GroupSprite(OVERLAY_PREFIX + System.currentTimeMillis());
    if (parent != null) {
      block.setGroupID(parent.getID());
    }
    addSpriteAt(0, middleX, middleY, block, 0);
    stage.addSprite(block);
    if (text != null) {
      TextPanelSprite textPanel = new TextPanelSprite(OVERLAY_TEXT_LAYER, server, "overlayText", middleX + 40, middleY + 40);
      
      textPanel.setGroupID(block.getID());
      addSpriteAt(0, 0, 0, textPanel, OPAQUE);
      stage.addSprite(textPanel);
      textPanel.print(text);
    }
    // The button's y is middleY / 2 + 77 shifted by the title position relative to 480. On a large
    // board that is middleY / 2 + 77; boards under 8 put it 56 px higher.
    if (buttonLabel != null) {
      Point point = placeTitle(-1);
      int y = middleY / 2 + 77 + point.y - 480;
      
      KImage image = loadImage("bingobutton.png");
      KImage hoverImage = loadImage("bingobutton_hover.png");
      KImage pressedImage = loadImage("bingobutton_press.png");
      ImageSprite button = new ImageSprite(OVERLAY_BUTTON_LAYER, image, hoverImage, pressedImage, buttonCommand);
      
      button.setGroupID(block.getID());
      addSpriteAt(0, 0, y, button, OPAQUE);
      stage.addSprite(button);
      
      TextSprite label = new TextSprite(5021, buttonLabel, 18, 1, Color.white, Color.black);
      
      addSpriteAt(0, 0, y, label, OPAQUE);
      stage.addSprite(label);
      label.setGroupID(block.getID());
    }
    // The block appears at x 0, then moves to the board centre, fully opaque.
    addSpriteAt(0, 0, middleY, block, 0);
    addSpriteAt(0, CENTER_X, middleY, block, OPAQUE);
    overlay = block;
  }
  
  /**
   * The timer is stopped and detached so no later tick reaches actionPerformed and calls dispose
   * again. The stage is killed before the frame itself is disposed.
   */
  @Override
  public void dispose() {
    try {
      setVisible(false);
      getContentPane().removeAll();
      removeAll();
      animationTimer.stop();
      animationTimer.removeActionListener(this);
      stage.kill();
      super.dispose();
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return;
    }
  }
  
  /**
   * Queues the clip with no delay on the stage, keyed by the clip's toString.
   */
  public void playSound(AudioClip clip) {
    try {
      stage.addSound(clip, 0L, clip.toString());
    } catch (BingoSheet$ArrayOutOfBoundsException e) {
      return;
    }
  }
}
