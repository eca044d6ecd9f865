/*
 * Stand-in for the engine's equality helper (outside code that cannot be had).
 */
package ro.sync.basic.util;

import java.util.Arrays;

/**
 * Null-safe equality.
 */
public class Equaler {
  /**
   * @return true when both are null or equal; arrays are compared deeply.
   */
  public static boolean verifyEquals(Object o1, Object o2) {
    return Arrays.deepEquals(new Object[] {o1}, new Object[] {o2});
  }
}
