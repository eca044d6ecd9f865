/*
 * Stand-in for the licence library (outside code that cannot be had): it refuses every key, and
 * licence checking is never switched off.
 */
package com.valtevik.ZYL.c;

/**
 * Validates licence keys. This stand-in accepts none.
 */
public class v {
  private final l licenseInfo;

  /**
   * The licence accepted by {@link #b(String, String, String[])}; there never is one.
   */
  private g licence;

  public v(l licenseInfo) {
    this.licenseInfo = licenseInfo;
  }

  /**
   * Validates a key for a version and components.
   *
   * @throws b_2 When the key is for another version.
   */
  public void b(String licenseKey, String requiredVersion, String[] components) throws b_2 {
    throw new SecurityException("the key is not valid for " + licenseInfo.b(java.util.Arrays.asList(components)) + ".");
  }

  /**
   * @return The accepted licence.
   */
  public g c() {
    return licence;
  }
}
