/*
 * Stand-in for the engine's security exception (outside code that cannot be had).
 */
package ro.sync.security;

/**
 * Thrown when a security checker refuses a thread.
 */
public class UntrustedThreadException extends Exception {
  public UntrustedThreadException(String message) {
    super(message);
  }
}
