/*
 * Stand-in for the CSS engine (outside code that cannot be had). Signatures only so far: styling
 * XML and HTML input is not there yet.
 */
package ro.sync.ecss.css;

/**
 * Serializes computed values.
 */
public class CSSInspectorInfoStylePropertySerializer {
  public static String getCSSValueRepr(String propertyName, Object value, boolean flag1, boolean flag2) {
    throw new UnsupportedOperationException("The CSS engine stand-in does not style documents yet.");
  }
}
