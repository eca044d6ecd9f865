/*
 * Stand-in for the license library (outside code that cannot be had): it refuses every key, and
 * license checking is never switched off.
 */
package com.valtevik.ZYL.c;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a license key file.
 */
public class o {
  /**
   * @return The key: the file's lines that are not blank, trimmed and joined by new lines; null when
   *         there is none.
   */
  public static String b(InputStream in) throws IOException {
    StringBuilder key = new StringBuilder();
    for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
      if (!line.trim().isEmpty()) {
        key.append(key.length() == 0 ? "" : "\n").append(line.trim());
      }
    }
    return key.length() == 0 ? null : key.toString();
  }
}
