/*
 * Final module class that inherits all of its behaviour unchanged from BingoModuleBase.
 */
package bingo;

import unnamed.BingoModuleBase;

public final class BingoModule extends BingoModuleBase {
}
