package com.valtevik.chemistry.render;

/**
 * Normalize the link name.
 */
public class LinkNameNormalizer {

  /**
   * Hidden constructor.
   */
  private LinkNameNormalizer() {
    // Nothing
  }

  /**
   * Normalize the link name.
   * 
   * @param value The name.
   * 
   * @return The normalized name.
   */
  public static String normalizeLinkName(String value) {
    // Both "-oxy-link" and "link-url" map to "link"; any other name loses one leading '-'. A null
    // value throws.
    if ("-oxy-link".equals(value)) {
      value = "link";
    } else if ("link-url".equals(value)) {
      value = "link";
    } else if (value.startsWith("-")) {
      value = value.substring(1);
    }
    return value;
  }
}
