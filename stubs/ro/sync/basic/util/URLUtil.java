/*
 * Stand-in for the engine's URL helper (outside code that cannot be had).
 */
package ro.sync.basic.util;

import java.util.regex.Pattern;

/**
 * URL helpers.
 */
public class URLUtil {
  /**
   * The user info of a URL that carries a password: scheme://user:password@.
   */
  private static final Pattern USER_PASSWORD = Pattern.compile("([a-zA-Z][a-zA-Z0-9+.-]*://[^/@:\\s]*):[^/@\\s]*@");

  /**
   * Masks the passwords of the URLs found in a text.
   *
   * @param text The text.
   * @return The text, with every "user:password@" shown as "user:***@".
   */
  public static String filterPasswords(String text) {
    return text == null ? null : USER_PASSWORD.matcher(text).replaceAll("$1:***@");
  }
}
