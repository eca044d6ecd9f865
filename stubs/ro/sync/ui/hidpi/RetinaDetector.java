/*
 * Stand-in for the engine's HiDPI detector (outside code that cannot be had).
 */
package ro.sync.ui.hidpi;

/**
 * Holds the detector of HiDPI screens in force.
 */
public abstract class RetinaDetector {
  /**
   * Nothing asks this stand-in for the detector, so it is not kept.
   */
  public static void setInstance(RetinaDetector detector) {
  }
}
