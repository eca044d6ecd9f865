/*
 * Stand-in for the license library (outside code that cannot be had): it refuses every key, and
 * license checking is never switched off.
 */
package com.valtevik.ZYL.c;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Base of a license checker.
 */
public class d {
  /**
   * Collects the errors of a check.
   */
  public interface _b {
    /** A check starts. */
    void b();

    void b(String message);

    /** @return true when the check failed. */
    boolean c();

    void c(String message);

    /** A check ends. */
    void d();

    void d(String message);
  }

  /**
   * The error collector of the checker.
   */
  protected _b b;

  /**
   * @return The version a key must be for: the major version of the program.
   */
  protected String c() {
    Properties properties = new Properties();
    try (InputStream in = d.class.getClassLoader().getResourceAsStream("project.properties")) {
      if (in != null) {
        properties.load(in);
      }
    } catch (IOException e) {
      // No version known.
    }
    return properties.getProperty("project.version", "").split("\\.")[0];
  }

  /**
   * @return Whether license checking is switched off: never.
   */
  protected boolean d() {
    return false;
  }
}
