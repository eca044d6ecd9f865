/*
 * Stand-in for the CSS engine (outside code that cannot be had): generated content of a pseudo-element.
 */
package ro.sync.ecss.css;

/**
 * A string.
 */
public class StringContent extends StaticContent {
  private final String value;

  public StringContent(String value) {
    super(STRING);
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
