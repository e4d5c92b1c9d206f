/*
 * Declares an unchecked exception type with no fields or constructors of its own.
 */
package bingo;

public class BingoModule$ParseException extends RuntimeException {
}
