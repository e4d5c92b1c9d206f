/*
 * Reads, once per protocol, the ordinals of the named field states and sheet states, so code can
 * compare received state bytes against named fields instead of fixed numbers.
 */
package unnamed;

import base.module.Protocol;

public final class BingoStateConstants {

  /**
   * Ordinals looked up in the BINGO_FIELD_STATES constant group.
   */
  public final Byte fieldAnyState;
  public final Byte fieldNotSelected;
  public final Byte fieldSelected;
  public final Byte fieldDead;
  public final Byte fieldGlowing;
  
  /**
   * The sheet fields use the BINGO_SHEET_STATE_CONST group; setSheetState compares a received
   * state with sheetGameEnd to decide whether a window leaves the table.
   */
  public final Byte sheetActive;
  
  public final Byte sheetInactive;
  
  public final Byte sheetBingo;
  
  public final Byte sheetNoBingoPossible;
  
  public final Byte sheetJackpot;
  
  public final Byte sheetGameEnd;
  
  public BingoStateConstants(final Protocol protocol){
    this.fieldAnyState= protocol.getConstOrdinal("BINGO_FIELD_STATES", "ANY_STATE");
    this.fieldNotSelected= protocol.getConstOrdinal("BINGO_FIELD_STATES", "NOT_SELECTED");
    this.fieldSelected= protocol.getConstOrdinal("BINGO_FIELD_STATES", "SELECTED");
    this.fieldDead= protocol.getConstOrdinal("BINGO_FIELD_STATES", "DEAD");
    this.fieldGlowing= protocol.getConstOrdinal("BINGO_FIELD_STATES", "GLOWING");
    this.sheetActive= protocol.getConstOrdinal("BINGO_SHEET_STATE_CONST", "ACTIVE");
    this.sheetInactive= protocol.getConstOrdinal("BINGO_SHEET_STATE_CONST", "INACTIVE");
    this.sheetBingo= protocol.getConstOrdinal("BINGO_SHEET_STATE_CONST", "BINGO");
    this.sheetNoBingoPossible= protocol.getConstOrdinal("BINGO_SHEET_STATE_CONST", "NO_BINGO_POSSIBLE");
    this.sheetJackpot= protocol.getConstOrdinal("BINGO_SHEET_STATE_CONST", "JACKPOT");
    this.sheetGameEnd= protocol.getConstOrdinal("BINGO_SHEET_STATE_CONST", "GAME_END");
  }
}
