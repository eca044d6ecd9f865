package com.valtevik.chemistry.license;

/**
 * The license is not valid.
 */
public class LicenseException extends Exception {
  /**
   * Constructor.
   * 
   * @param message Why the license is not valid.
   */
  public LicenseException(String message) {
    // Only the message is kept; no cause is chained.
    super(message);
  }
}
