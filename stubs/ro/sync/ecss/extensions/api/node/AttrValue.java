/*
 * Stand-in for the CSS engine (outside code that cannot be had).
 */
package ro.sync.ecss.extensions.api.node;

/**
 * An attribute value: the normalized value and the text as written.
 */
public class AttrValue {
  private final String value;
  private final String rawValue;

  public AttrValue(String value, String rawValue) {
    this.value = value;
    this.rawValue = rawValue;
  }

  public String getValue() {
    return value;
  }

  public String getRawValue() {
    return rawValue;
  }
}
