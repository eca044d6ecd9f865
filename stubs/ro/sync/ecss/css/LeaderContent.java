/*
 * Stand-in for the CSS engine (outside code that cannot be had): generated content of a pseudo-element.
 */
package ro.sync.ecss.css;

/**
 * leader(pattern).
 */
public class LeaderContent extends StaticContent {
  private final String pattern;

  public LeaderContent(String pattern) {
    super(LEADER);
    this.pattern = pattern;
  }

  public String getPattern() {
    return pattern;
  }
}
