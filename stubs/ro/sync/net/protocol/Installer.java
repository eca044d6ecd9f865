/*
 * Stand-in for the engine's URL protocol installer (outside code that cannot be had).
 */
package ro.sync.net.protocol;

import ro.sync.security.SecurityChecker;

/**
 * Installs the program's handling of URL connections: each one asks the {@link SecurityChecker}
 * in force before it connects.
 */
public class Installer {
  public static void installProtocols() {
    SecurityChecker.guardConnections();
  }
}
