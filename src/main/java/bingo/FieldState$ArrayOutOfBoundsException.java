/*
 * Declares an unchecked exception type with no fields or constructors of its own.
 */
package bingo;

public class FieldState$ArrayOutOfBoundsException extends RuntimeException {
}
