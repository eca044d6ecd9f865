/*
 * Stand-in for the engine's security exception (outside code that cannot be had).
 */
package ro.sync.security;

/**
 * Thrown when a security checker refuses a host.
 */
public class UntrustedHostException extends Exception {
  public UntrustedHostException(String message) {
    super(message);
  }
}
