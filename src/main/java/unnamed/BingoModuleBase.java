/*
 * Receives typed protocol messages from a server and keeps one BingoWindow per sheet id in a
 * table, creating windows on BINGO_INIT, feeding them field, pattern, message and history updates,
 * changing sheet state, and applying vote box commands to every registered window. A swing Timer
 * started in init calls refreshWindows every 100 ms, and each handled message also triggers
 * refreshWindows. The two one-element flag arrays are handed by reference to every window it
 * creates, so a change to their first slot is seen by all of them. init must run before treat,
 * because the window table and settings stay null until then; kill stops the timer and disposes
 * every window.
 */
package unnamed;

import base.AdvancedChannelElementsSetting;
import base.GroupChat;
import base.GroupFrame;
import base.VoteBox;
import base.module.Channel;
import base.module.Module;
import base.module.Protocol;
import base.module.Server;

import bingo.BingoModuleIntern$IOException;

import java.applet.AudioClip;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;

public class BingoModuleBase implements Module, WindowListener, ActionListener {
  private String moduleId;

  private Server server;

  private Channel channel;
  
  /**
   * Maps a Long sheet id, which is also the window's game id, to its BingoWindow; iteration mostly
   * goes through the snapshot from getWindowList.
   */
  private Hashtable sheetWindows;

  private AdvancedChannelElementsSetting settings;

  /**
   * Set true in init and false in kill; createSheet disposes a new window instead of showing it
   * when this is false.
   */
  private final boolean[] visibleFlag;

  private final boolean[] soundEnabledFlag;
  
  /**
   * Created with zero delay and no listener; init sets the 100 ms repeating delay and registers
   * this module before starting it.
   */
  private final Timer updateTimer;
  
  public BingoModuleBase() {
    this.updateTimer= new Timer(0, null);
    this.visibleFlag= new boolean[1];
    this.soundEnabledFlag= new boolean[1];
  }
  
  public String getModuleID(){
    return this.moduleId;
  }

  public boolean ignoreForReuseWindowCount() {
    return false;
  }

  /**
   * Always returns true; until this runs, sheetWindows and settings are null and handleProtocol
   * cannot be used.
   */
  public boolean init(final String moduleId, final Server server, final Channel targetChannel, Protocol init, Hashtable params) {
    try {
      // If the system look and feel cannot be set, every failure is swallowed and Swing keeps its
      // current look and feel.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (UnsupportedLookAndFeelException e) {
    } catch (ClassNotFoundException e) {
    } catch (InstantiationException e) {
    } catch (IllegalAccessException e) {}
    
    this.moduleId= moduleId;
    this.server= server;
    this.channel= targetChannel;
    this.sheetWindows= new Hashtable();
    this.settings= AdvancedChannelElementsSetting.newDefaultSetting();
    this.visibleFlag[0]= true;
    this.soundEnabledFlag[0]= true;
    // From here on, actionPerformed calls refreshWindows on each tick.
    this.updateTimer.addActionListener(this);
    this.updateTimer.setDelay(100);
    this.updateTimer.setRepeats(true);
    this.updateTimer.start();
    
    server.loadResources(getClass());
    
    return true;
  }

  /**
   * Stops the timer first so refreshWindows no longer fires, clears the visible flag so a later
   * BINGO_INIT does not show its window, then empties the table.
   */
  public void kill() {
    try {
      this.updateTimer.stop();
      this.updateTimer.removeActionListener(this);
      this.visibleFlag[0]= false;
      // Repeats until the table is empty, because entries are removed by each window's game id
      // rather than through the snapshot being iterated.
      while (!this.sheetWindows.isEmpty()){
        Iterator iterator= this.getWindowList().iterator();
        while (iterator.hasNext()) {
          BingoWindow window= (BingoWindow)iterator.next();
          disposeWindow(window);
          if (window != null){
            Long windowKey= new Long(window.getGameId());
            disposeWindow((BingoWindow)(this.sheetWindows.remove(windowKey)));
          }  
        }
      }  
      
    } catch (final BingoModuleIntern$IOException ioe) {
      return;
    }
    
  }

  public void treat(Protocol protocol) {
    try{
      this.handleProtocol(protocol);
    } catch (final BingoModuleIntern$IOException ioe) {
      return;
    }
  }
  
  
  /**
   * Dispatches on the message type; an unrecognised type throws a RuntimeException that the catch
   * below does not handle, so it propagates to the caller, and treat does not catch it either.
   */
  public void handleProtocol(final Protocol protocol) {
    try{
      if (protocol.isType("BINGO_INIT")) {
        this.createSheet(protocol);
      } else if (protocol.isType("BINGO_UPDATE")) {
        this.updateSheets(protocol);
      } else if (protocol.isType("BINGO_SET_STATE")) {
        this.setSheetState(protocol);
      }else if (protocol.isType("FINALIZE_VOTEBOX")) {
        finalizeVoteBoxes();
      } else if (protocol.isType("UPDATE_VOTEBOX") || protocol.isType("UPDATE_VOTEBOX_TIMEOUT") || protocol.isType("SET_VOTEBOX_LOG") || protocol.isType("VOTEBOX_IMAGE_CLICKED_SUCCESS")) {
        this.updateVoteBoxes(protocol);
      } else if (protocol.isType("REMOVE_VOTEBOX")) {
        this.removeVoteBox();
      } else if (protocol.isType("SHOW_VOTEBOX")) {
        this.showVoteBox(protocol);
      } else if (protocol.isType("VOTEBOX_SETTINGS")) {
        this.settings.setVoteBoxSetting(protocol);
      } else if (protocol.isType("PLAY_SOUND")) {
        final String filename= protocol.getString("FILENAME");
        // Sound plays only when a file name is given, sound is enabled and at least one window
        // exists.
        if ( (filename != null) && this.soundEnabledFlag[0] && !this.sheetWindows.isEmpty()) {
            // Hashtable enumeration order decides which single window plays the clip.
            final BingoWindow window= (BingoWindow)this.sheetWindows.elements().nextElement();
          if (window != null){
            final AudioClip sound= this.server.getSound(filename);
            if (sound != null){
              window.playSound(sound);
            }
          }
        }
      } else {
        throw new RuntimeException("Unknown protocol type: " + protocol.getTypeName());
      }
      
      // Runs after every recognised type, so windows update their sound state straight away rather
      // than waiting for the next timer tick.
      this.refreshWindows();
    } catch (final BingoModuleIntern$IOException ioe) {
      return;
    }
  }
  
  /**
   * Calls updateSound on every registered window; it runs both from the timer and after each
   * protocol message.
   */
  private final void refreshWindows(){
    try{
      final Iterator windowsIterator= this.sheetWindows.values().iterator();
      while (windowsIterator.hasNext()) {
        ((BingoWindow)windowsIterator.next()).updateSound();
      }
    } catch (final BingoModuleIntern$IOException ioe) {
      return;
    }
  }

  /**
   * Applies a new sheet state to one window; an unknown sheet id is ignored.
   */
  private final void setSheetState(final Protocol protocol){
    final long sheetId= protocol.getLong("BINGO_SHEET_ID");
    final byte sheetState= protocol.getConstAsOrdinal("BINGO_SHEET_STATE_CONST");
    final String activeText= getProtocolText(protocol, "BINGO_ACTIVE_TEXT");
    final String activeButtonLabel= getProtocolText(protocol, "BINGO_ACTIVE_BUTTON_LABEL"); 
    final String activeButtonCommand= getProtocolText(protocol, "BINGO_ACTIVE_BUTTON_COMMAND");
    final BingoWindow window= (BingoWindow)this.sheetWindows.get(new Long(sheetId));
    if (window != null) {
      window.showWinAnimation(sheetState, activeText, activeButtonLabel, activeButtonCommand);
      // On game end the window closes itself, stops reporting to this module and leaves the table,
      // so later updates and kill no longer reach it.
      if (sheetState == window.stateConstants.sheetGameEnd.byteValue()){
        window.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        window.removeWindowListener(this);
        this.sheetWindows.remove(new Long(sheetId));
      }
    }
  }

  /**
   * Returns the TEXT string nested under the given label, or null when the label is absent.
   */
  private final String getProtocolText(final Protocol protocol, final String label){
    try{
      final Protocol textLabelProtocol= protocol.get(label);
      if (textLabelProtocol == null){
        return null;
      } else {
        return textLabelProtocol.getString("TEXT");
      }  
    } catch (final BingoModuleIntern$IOException ioe){
      return null;     
    }    
  }
  
  /**
   * Each window receives its own VoteBox built from the same protocol; the server must be a
   * GroupChat, or the cast throws ClassCastException.
   */
  private final void showVoteBox(final Protocol protocol) {
    Iterator iterator= this.getWindowList().iterator();
    while ( iterator.hasNext()) {
      BingoWindow window= (BingoWindow)iterator.next();
      VoteBox voteBox= new VoteBox((GroupChat)this.server, this.channel, protocol, this.settings);
      if (window != null){
        window.setVoteBox(voteBox);
      }  
    }
  }

  private final void removeVoteBox() {
    Iterator iterator= this.getWindowList().iterator();
    while ( iterator.hasNext()) {
      BingoWindow window= (BingoWindow)iterator.next();
      if (window != null){
        window.clearVoteBox();
      }  
    }
  }

  /**
   * Only windows for which GroupFrame.updateVoteBox reports true are laid out again and repainted.
   */
  private final void updateVoteBoxes(final Protocol protocol) {
    Iterator iterator= this.getWindowList().iterator();
 
    while ( iterator.hasNext()) {
      BingoWindow window= (BingoWindow)iterator.next();
      if (window != null && GroupFrame.updateVoteBox(protocol, window.getVoteBox())){
        SwingUtil.revalidateAll(window.getContentPane());
        window.getContentPane().repaint();
      }  
    }
  }

  /**
   * Calls makeFinal on the vote box of each window that has one.
   */
  private final void finalizeVoteBoxes() {
    final Iterator iterator= this.getWindowList().iterator();
 
    while ( iterator.hasNext()) {
      final BingoWindow window= (BingoWindow)iterator.next();
      if (window != null){
        final VoteBox voteBox= window.getVoteBox();
        if (voteBox != null){
          voteBox.makeFinal();
        }
      }  
    }
  }
  
  /**
   * Returns a fixed-size copy of the windows, so callers can remove or dispose windows while
   * iterating; before init it returns an empty list.
   */
  private final List getWindowList(){
    final Map windowMap= this.sheetWindows;
    if (windowMap == null) {
      return Collections.EMPTY_LIST;
    }
    
    List result;
    // Locking the Hashtable takes the same monitor its own methods use, so no put or remove runs
    // during the copy.
    synchronized (windowMap) {
      result= Arrays.asList(windowMap.values().toArray());
    }
    return result;
  }
  
  /**
   * Collects per-sheet and broadcast messages into messageTable first, so each window's messages
   * can be sorted by id together and printed in one call; for example, per-sheet id 5 and
   * broadcast id 3 print as 3 then 5.
   */
  private final void updateSheets(final Protocol protocol){
    protocol.getString("CHANNEL_NAME");
    
    final Vector bingoSheetUpdates= protocol.getArray("BINGO_SHEET_UPDATE");
    
    final Map messageTable= new HashMap();
    
    if (bingoSheetUpdates != null){
      final Iterator bingoSheetUpdateIterator= bingoSheetUpdates.iterator();
      while(bingoSheetUpdateIterator.hasNext()){
        final Protocol sheetUpdateProtocol= (Protocol)bingoSheetUpdateIterator.next();
        final long sheetId= sheetUpdateProtocol.getLong("BINGO_SHEET_ID");
        final Vector fieldUpdates= sheetUpdateProtocol.getArray("BINGO_FIELD_UPDATE");
        final Vector messageArray= sheetUpdateProtocol.getArray("BINGO_GAME_MESSAGE");
        final BingoWindow window= (BingoWindow)this.sheetWindows.get(new Long(sheetId));
        // Updates for a sheet without a window are skipped, including its messages.
        if (window == null){
          continue;
        }
        if  (fieldUpdates != null){
          final Iterator fieldUpdateIterator= fieldUpdates.iterator();
          while (fieldUpdateIterator.hasNext()){
            final Protocol fieldUpdateProtocol= (Protocol)fieldUpdateIterator.next();
            final int fieldPosition = fieldUpdateProtocol.getInt("INDEX");
            final short fieldNumber = fieldUpdateProtocol.getShort("BINGO_FIELD");
            final byte fieldState = fieldUpdateProtocol.getByte("BINGO_FIELD_STATES");
            window.markCell(fieldPosition, fieldNumber, fieldState,true, false);
          }  
        }
       
        if ( messageArray != null) {
          for (int i= 0; i < messageArray.size(); i++) {
            final Protocol entryProtocol = (Protocol) messageArray.get(i);
            final int messageId = entryProtocol.getInt("MES_ID");
            final String nachricht = entryProtocol.getString("TEXT");
            this.addMessage(messageTable, sheetId, new GameMessageEntry(messageId, nachricht));
          }
        }
      }
    }
    
    // A non-empty pattern list replaces the patterns on every window; a null entry becomes an
    // empty pattern of width 0, the same way createSheet handles it.
    final Vector bingoPatterns= protocol.getArray("BINGO_PATTERN");
    if (bingoPatterns != null && !bingoPatterns.isEmpty()){
      final int patternCount= bingoPatterns.size();
      final byte[][] patternMatrixArray= new byte[patternCount][];
      final int[] widthArray= new int[patternCount];
      final boolean[] reflectedArray= new boolean[patternCount];
      for (int i= 0; i < patternCount; i++) {
        final Protocol pattern= (Protocol)bingoPatterns.get(i);
        if (pattern == null){
          widthArray[i]= 0;
          patternMatrixArray[i]= new byte[0];
          reflectedArray[i]= false;
          
        } else {  
          widthArray[i]= pattern.getByte("BINGO_PATTERN_ROW_WIDTH");
          final Vector fieldStates = pattern.getArray("BINGO_FIELD_STATES");
          patternMatrixArray[i] = new byte[fieldStates.size()];
          for (int fieldIndex= 0; fieldIndex < fieldStates.size(); fieldIndex++) {
            patternMatrixArray[i][fieldIndex]= ((Byte)fieldStates.get(fieldIndex)).byteValue();
          }
          reflectedArray[i]= pattern.getBoolean("BINGO_PATTERN_REFLECTED");
        }
      }
      final Iterator windowsIterator= this.getWindowList().iterator();
      while (windowsIterator.hasNext()) {
        ((BingoWindow)windowsIterator.next()).setPatterns(widthArray, patternMatrixArray, reflectedArray, new BingoStateConstants(protocol));
      }  
    }
    
    
    
    // Broadcast messages are added to every window's list, and the same entry object is shared
    // between those lists.
    final Vector messageArray= protocol.getArray("BINGO_GAME_MESSAGE");
    if (messageArray != null){
      for (int i= 0; i < messageArray.size(); i++) {
        final Protocol entryProtocol= (Protocol)messageArray.get(i);
        final int messageId= entryProtocol.getInt("MES_ID");
        final String nachricht= entryProtocol.getString("TEXT");
        final GameMessageEntry message= new GameMessageEntry(messageId, nachricht);
        final Iterator windowsIterator= this.getWindowList().iterator();
        while (windowsIterator.hasNext()) {
          this.addMessage(messageTable, ((BingoWindow)windowsIterator.next()).getGameId(), message);
        }
      }
    } 
    
    final Vector historyUpdateVector = protocol.getArray("BINGO_HISTORY_UPDATE");
    if (historyUpdateVector != null){
      // Held for the whole loop so the table cannot change while history entries are looked up by
      // sheet id.
      synchronized (this.sheetWindows) {
        for (int i = 0; i < historyUpdateVector.size(); i++) {
          final Protocol historyProtocol = (Protocol)historyUpdateVector.get(i);
          final String calledNumer = historyProtocol.getString("BINGO_CALLED_NUMBER");
          final long targetSheetId= historyProtocol.getLong("BINGO_SHEET_ID");
          final int round= historyProtocol.getInt("BINGO_ROUND");
          final BingoWindow window= (BingoWindow)this.sheetWindows.get(new Long(targetSheetId));
          if (window != null) {
            window.showNumbers(calledNumer, round, true);
          }
        }
      }  
    }  
    
    // Only windows that have at least one collected message get printMessages, with the list
    // sorted in ascending id order.
    for (Iterator windwIterator= this.getWindowList().iterator(); windwIterator.hasNext();) {
      final BingoWindow window= (BingoWindow)windwIterator.next();
      final List messageList= (List)messageTable.get(new Long(window.getGameId()));
      if (messageList != null) {
        Collections.sort(messageList);
        window.printMessages(messageList);
      } 
    }  
  }

  /**
   * When a sheet has no list yet, the method stores an empty ArrayList and calls itself once,
   * which then finds the list and appends; e.g. the first message for sheet 4 creates the list,
   * and the second call adds to it.
   */
  private final void addMessage(final Map messageTable, final long sheetid, final Object message) {
    try {
      Object list= messageTable.get(new Long(sheetid));
      if (list == null) {
        messageTable.put(new Long(sheetid), new ArrayList());
        this.addMessage(messageTable, sheetid, message);
        return;
      }

      ((ArrayList)list).add(message);
      return;
    } catch (final BingoModuleIntern$IOException ioe) {
      return;
    }
  }

  /**
   * Converts the sheet, pattern and called-number arrays into plain arrays, with any missing array
   * becoming empty, then creates the window; if BingoWindow.create returns null, nothing is
   * registered.
   */
  private final void createSheet(final Protocol protocol){
    final String channelname= protocol.getString("CHANNEL_NAME");
    final Protocol sheet= protocol.get("BINGO_SHEET");
    final Vector patternArray= protocol.getArray("BINGO_PATTERN");
    final Vector calledNumbers= protocol.getArray("BINGO_CALLED_NUMBER");
    
    final long sheetId= sheet.getLong("BINGO_SHEET_ID");
    final byte gameState= sheet.getConstAsOrdinal("BINGO_SHEET_STATE_CONST");
    final byte gameWidthAndHeight= sheet.getByte("BINGO_SHEET_MATRIX_SIZE");
    final Vector fields= sheet.getArray("BINGO_FIELD");
    final Vector fieldStates= sheet.getArray("BINGO_FIELD_STATES");
    
    final int[] fieldArray;
    if (fields == null) {
      fieldArray= new int[0];
    } else {
      fieldArray= new int[fields.size()];
      for (int i= 0; i < fields.size(); i++) {
        // Each field number arrives as a Short and is widened to int.
        fieldArray[i]= ((Short)fields.get(i)).shortValue();
      }
    }
    final byte[] fieldStateArray;
    if (fieldStates == null) {
      fieldStateArray= new byte[0];
    } else {
      fieldStateArray= new byte[fieldStates.size()];
      for (int i= 0; i < fieldStates.size(); i++) {
        fieldStateArray[i]= ((Byte)fieldStates.get(i)).byteValue();
      }
    }
    
    
    final int[] widthArray;
    final byte[][] patternMatrixArray;
    final boolean[] reflectedArray;
    if (patternArray == null) {
      patternMatrixArray= new byte[0][0];
      widthArray= new int[0];
      reflectedArray= new boolean[0];
    } else {
      final int patternCount= patternArray.size();
      patternMatrixArray= new byte[patternCount][];
      widthArray= new int[patternCount];
      reflectedArray= new boolean[patternCount];
      for (int i= 0; i < patternCount; i++) {
        final Protocol pattern= (Protocol)patternArray.get(i);
        if (pattern == null){
          widthArray[i]= 0;
          patternMatrixArray[i]= new byte[0];
          reflectedArray[i]= false;
        } else {
          
          widthArray[i]= pattern.getByte("BINGO_PATTERN_ROW_WIDTH");
          final Vector patternFieldStates = 
            pattern.getArray("BINGO_FIELD_STATES");
          patternMatrixArray[i] = new byte[patternFieldStates.size()];
          for (int fieldIndex= 0; fieldIndex < patternFieldStates.size(); fieldIndex++) {
            patternMatrixArray[i][fieldIndex]= ((Byte)patternFieldStates.get(fieldIndex)).byteValue();
          }  
          reflectedArray[i] = pattern.getBoolean("BINGO_PATTERN_REFLECTED");
        }
      }
    }
    final String[] calledNumberArray;
    if (calledNumbers == null){
      calledNumberArray= new String[0];
    } else {
      final int calledNumCount= calledNumbers.size();
      calledNumberArray= new String[calledNumCount];  
      for (int i= 0; i < calledNumCount; i++) {
        // Every entry must be a String, or the cast throws ClassCastException.
        calledNumberArray[i]= (String)calledNumbers.get(i);
      }  
    }

    BingoWindow window= BingoWindow.create(this.server, new BingoStateConstants(protocol), sheetId, gameWidthAndHeight, channelname,
                          this.channel, fieldArray, fieldStateArray, widthArray, patternMatrixArray, reflectedArray,
                          calledNumberArray, this.soundEnabledFlag, this.visibleFlag);
    if (window == null) {
      return;
    }

    window.addWindowListener(this);
    // put returns the window previously stored under this sheet id, if any.
    final Object oldWindow= this.sheetWindows.put(new Long(sheetId), window);
    // A replaced window passes its screen position to the new one and is then disposed; each step
    // has its own try, so a failure in one does not block the other.
    if (oldWindow != null && oldWindow instanceof BingoWindow) {
      try {
        window.setLocation(((BingoWindow)oldWindow).getLocation());
      } catch (Exception e) {
        e.printStackTrace();
      }
      
      try {
        disposeWindow((BingoWindow)oldWindow);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
        

    // Shows the initial sheet state without any text or button.
    window.showWinAnimation(gameState, null, null, null);
    
    
    
    // After kill, a late window is disposed at once but stays in the table.
    if (this.visibleFlag[0]) {
      window.setVisible(true);
    } else {
      window.dispose();
    }
  }

  public boolean makesLayoutChanges(){
    return false;
  }
  
  public void setConnected(boolean flag){};
  
  public void windowActivated(WindowEvent e) {}
  public void windowClosed(WindowEvent e) {}
  /**
   * Removes the entry by game id; if the table held a different window under that id, that one is
   * disposed too, and then the closing window itself is disposed.
   */
  public void windowClosing(WindowEvent e) {
    if (e.getWindow() instanceof BingoWindow) {
      BingoWindow window= ((BingoWindow)e.getWindow());
      BingoWindow transferedWindow= (BingoWindow)sheetWindows.remove(new Long(window.getGameId()));
      if (transferedWindow != window) {
        disposeWindow(transferedWindow);
      }
      disposeWindow(window);
    } 
  }  
  
  /**
   * Null is ignored; every BingoModuleBase listener is removed before hiding, so disposal sends no
   * further callbacks here, and the content pane is replaced with an empty panel before dispose.
   */
  public void disposeWindow(BingoWindow window) {
    if (window == null) {
      return;
    }
    final WindowListener[] windowListenerArray= window.getWindowListeners();
    for (int i= 0; i < windowListenerArray.length; i++) {
      if (windowListenerArray[i] instanceof BingoModuleBase) {
        window.removeWindowListener(windowListenerArray[i]);
      }
    }

    window.setVisible(false);
    window.setContentPane(new JPanel());
    window.dispose();
  }  
  
  public void windowDeactivated(WindowEvent e) {}
  public void windowDeiconified(WindowEvent e) {}
  public void windowIconified(WindowEvent e) {}
  public void windowOpened(WindowEvent e) {}

  /**
   * Called by updateTimer on each 100 ms tick.
   */
  public void actionPerformed(ActionEvent e) {
    this.refreshWindows();
  }
}
