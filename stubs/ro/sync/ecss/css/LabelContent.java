/*
 * Stand-in for the CSS engine (outside code that cannot be had): generated content of a pseudo-element.
 */
package ro.sync.ecss.css;

import java.util.Map;

/**
 * A label: its "text" and "styles" properties.
 */
public class LabelContent extends StaticContent {
  private final Map<String, Object> properties;

  public LabelContent(Map<String, Object> properties) {
    super(LABEL);
    this.properties = properties;
  }

  public Map<String, Object> getProperties() {
    return properties;
  }
}
