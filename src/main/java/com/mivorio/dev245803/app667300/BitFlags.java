/*
 * Reports whether the bit with value 8 is set in an integer flag word.
 */
package com.mivorio.dev245803.app667300;

public final class BitFlags {
  public static boolean isFlagSet(final int flags) {
    return (flags & 8) != 0;
  }
}
