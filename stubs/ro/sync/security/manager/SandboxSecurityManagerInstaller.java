/*
 * Stand-in for the engine's security manager installer (outside code that cannot be had).
 */
package ro.sync.security.manager;

import ro.sync.security.SecurityChecker;

/**
 * Puts the network under the {@link SecurityChecker} in force.
 */
public class SandboxSecurityManagerInstaller {
  public static void installSecurityManager() {
    SecurityChecker.guardConnections();
  }
}
