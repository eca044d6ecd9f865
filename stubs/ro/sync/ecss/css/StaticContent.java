/*
 * Stand-in for the CSS engine (outside code that cannot be had): generated content of a pseudo-element.
 */
package ro.sync.ecss.css;

/**
 * One item of a `content` value.
 */
public abstract class StaticContent {
  public static final int STRING = 0;
  public static final int URI = 1;
  public static final int COUNTER = 2;
  public static final int COUNTERS = 3;
  public static final int FORM_CONTROL = 4;
  public static final int LABEL = 5;
  public static final int LEADER = 6;
  public static final int TARGET_COUNTER = 7;
  public static final int TARGET_COUNTERS = 8;
  public static final int CONTENT = 9;
  public static final int STRING_FUNCTION = 10;

  private final int type;

  protected StaticContent(int type) {
    this.type = type;
  }

  /**
   * @return One of the type codes above.
   */
  public int getType() {
    return type;
  }
}
