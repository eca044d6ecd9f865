/*
 * Stand-in for the CSS engine (outside code that cannot be had): generated content of a pseudo-element.
 */
package ro.sync.ecss.css;

/**
 * target-counter(url, name, style).
 */
public class TargetCounterContent extends StaticContent {
  private final String urlFragment;
  private final String counterName;
  private final String counterStyle;

  public TargetCounterContent(String urlFragment, String counterName, String counterStyle) {
    super(TARGET_COUNTER);
    this.urlFragment = urlFragment;
    this.counterName = counterName;
    this.counterStyle = counterStyle;
  }

  public String getUrlFragment() {
    return urlFragment;
  }

  public String getCounterName() {
    return counterName;
  }

  public String getCounterStyle() {
    return counterStyle;
  }
}
