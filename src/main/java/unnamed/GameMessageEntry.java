/*
 * Pairs a message id with its text; ordering uses the id alone, so Collections.sort puts messages
 * in ascending id order, while equality also needs equal text.
 */
package unnamed;

import bingo.GameMessage$ParseException;

public final class GameMessageEntry implements Comparable{
  private final long id;
  
  private final String text;

  public GameMessageEntry(long id, String text) {
    this.id= id;
    this.text= text;
  }

  public long getId() {
    return this.id;
  }

  public String getText() {
    return this.text;
  }

  /**
   * Compares ids numerically; any object that is not a GameMessageEntry compares as 0.
   */
  public int compareTo(Object o) {
    try{
      if (o instanceof GameMessageEntry){
        return new Long(this.id).compareTo(new Long(((GameMessageEntry)o).getId()));
      } else {
        return 0;
      }
    } catch (final GameMessage$ParseException pe){
      return 0;
    } 
  }

  /**
   * Two entries with the same id but different texts compare as 0 yet are not equal.
   */
  public boolean equals(Object obj) {
    if (obj instanceof GameMessageEntry){
      return new Long(this.id).equals(new Long(((GameMessageEntry)obj).getId())) && this.text.equals(((GameMessageEntry)obj).text); 
    } else {
      return super.equals(obj);
    }
  }
  
  public int hashCode() {
    // equals and hashCode both dereference text, so it must not be null.
    return new Long(this.id).hashCode() * 31 + this.text.hashCode();
  }
  
}
