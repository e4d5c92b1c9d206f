/*
 * Unchecked exception that BingoModuleBase catches in its handlers, which then return quietly.
 */
package bingo;

public class BingoModuleIntern$IOException extends RuntimeException {
}
