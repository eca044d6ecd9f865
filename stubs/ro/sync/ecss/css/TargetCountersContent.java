/*
 * Stand-in for the CSS engine (outside code that cannot be had): generated content of a pseudo-element.
 */
package ro.sync.ecss.css;

/**
 * target-counters(url, name, delimiter, style).
 */
public class TargetCountersContent extends StaticContent {
  private final String urlFragment;
  private final String counterName;
  private final String delimiter;
  private final String counterStyle;

  public TargetCountersContent(String urlFragment, String counterName, String delimiter, String counterStyle) {
    super(TARGET_COUNTERS);
    this.urlFragment = urlFragment;
    this.counterName = counterName;
    this.delimiter = delimiter;
    this.counterStyle = counterStyle;
  }

  public String getUrlFragment() {
    return urlFragment;
  }

  public String getCounterName() {
    return counterName;
  }

  public String getDelimiter() {
    return delimiter;
  }

  public String getCounterStyle() {
    return counterStyle;
  }
}
