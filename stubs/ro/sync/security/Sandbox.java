/*
 * Stand-in for the engine's sandbox (outside code that cannot be had).
 */
package ro.sync.security;

import java.security.PrivilegedExceptionAction;

/**
 * Runs actions on behalf of the program.
 */
public class Sandbox {
  /**
   * Runs the action; connections it opens are checked by the {@link SecurityChecker} in force.
   *
   * @param message What the action is about.
   * @param action The action.
   * @return What the action returns.
   * @throws Exception What the action throws.
   */
  public static Object runWithConnectConfirmation(String message, PrivilegedExceptionAction<?> action) throws Exception {
    return action.run();
  }
}
