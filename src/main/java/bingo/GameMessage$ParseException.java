/*
 * Unchecked exception that GameMessageEntry.compareTo catches, answering zero in that case.
 */
package bingo;

public class GameMessage$ParseException extends RuntimeException {
}
