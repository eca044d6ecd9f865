/*
 * Stand-in for the license library (outside code that cannot be had): it refuses every key, and
 * license checking is never switched off.
 */
package com.valtevik.ZYL.c;

/**
 * Validates license keys. This stand-in accepts none.
 */
public class v {
  private final l licenseInfo;

  public v(l licenseInfo) {
    this.licenseInfo = licenseInfo;
  }

  /**
   * Refuses the key: throws a SecurityException that names the product and components it is not
   * valid for.
   */
  public void b(String licenseKey, String requiredVersion, String[] components) throws b_2 {
    throw new SecurityException("the key is not valid for " + licenseInfo.b(java.util.Arrays.asList(components)) + ".");
  }

  /**
   * @return The accepted license: none.
   */
  public g c() {
    return null;
  }
}
