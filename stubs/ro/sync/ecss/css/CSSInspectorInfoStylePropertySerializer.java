/*
 * Stand-in for the CSS engine (outside code that cannot be had): serializes computed values.
 */
package ro.sync.ecss.css;

/**
 * Serializes computed values as CSS.
 */
public class CSSInspectorInfoStylePropertySerializer {
  /**
   * @param propertyName The property.
   * @param value A computed value: a number (written without a fraction when it is whole) or a colour.
   * @return The CSS text of the value.
   */
  public static String getCSSValueRepr(String propertyName, Object value, boolean flag1, boolean flag2) {
    if (value instanceof Number && ((Number) value).doubleValue() == Math.rint(((Number) value).doubleValue())) {
      return String.valueOf(((Number) value).longValue());
    }
    return String.valueOf(value);
  }
}
