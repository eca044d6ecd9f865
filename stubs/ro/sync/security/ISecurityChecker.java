/*
 * Stand-in for the engine's security checker interface (outside code that cannot be had).
 */
package ro.sync.security;

/**
 * Decides which hosts, files and threads the program may use.
 */
public interface ISecurityChecker {
  void verifyHost(String host, String origin, boolean confirm) throws UntrustedHostException;

  void verifyFile(String file, String origin) throws UntrustedFileException;

  void verifyThread(String threadName, String origin) throws UntrustedThreadException;
}
