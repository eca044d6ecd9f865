/*
 * Stand-in for the CSS engine (outside code that cannot be had): generated content of a pseudo-element.
 */
package ro.sync.ecss.css;

/**
 * counter(name, style) or counters(name, separator, style); the value is looked up at render time.
 */
public class CounterContent extends StaticContent {
  private final String counterName;
  private final String listStyleType;
  private final String separator;

  public CounterContent(String counterName, String separator, String listStyleType) {
    super(separator == null ? COUNTER : COUNTERS);
    this.counterName = counterName;
    this.separator = separator;
    this.listStyleType = listStyleType;
  }

  public String getCounterName() {
    return counterName;
  }

  public String getListStyleType() {
    return listStyleType;
  }

  /**
   * @return The separator of counters(), null for counter().
   */
  public String getSeparator() {
    return separator;
  }
}
