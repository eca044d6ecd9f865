/*
 * Stand-in for the CSS engine (outside code that cannot be had): generated content of a pseudo-element.
 */
package ro.sync.ecss.css;

/**
 * string(name, position).
 */
public class StringFunctionContent extends StaticContent {
  /**
   * Which assignment of the named string on the page is used.
   */
  public enum Position {
    FIRST, START, LAST, FIRST_EXCEPT
  }

  private final String name;
  private final Position position;

  public StringFunctionContent(String name, Position position) {
    super(STRING_FUNCTION);
    this.name = name;
    this.position = position;
  }

  public String getName() {
    return name;
  }

  public Position getPosition() {
    return position;
  }
}
