/*
 * Stand-in for the CSS engine (outside code that cannot be had).
 */
package ro.sync.exml.view.graphics;

/**
 * A computed colour, serialized as #rrggbb.
 */
public class Color {
  private final int red;
  private final int green;
  private final int blue;

  public Color(int red, int green, int blue) {
    this.red = red;
    this.green = green;
    this.blue = blue;
  }

  @Override
  public String toString() {
    return String.format("#%02x%02x%02x", red, green, blue);
  }
}
