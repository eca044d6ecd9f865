/*
 * Stand-in for the engine's security exception (outside code that cannot be had).
 */
package ro.sync.security;

/**
 * Thrown when a security checker refuses a file.
 */
public class UntrustedFileException extends Exception {
  public UntrustedFileException(String message) {
    super(message);
  }
}
