/*
 * Stand-in for the CSS engine (outside code that cannot be had).
 */
package ro.sync.exml.view.graphics;

/**
 * A size in pixels.
 */
public class Rectangle {
  public int width;
  public int height;

  public Rectangle(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
