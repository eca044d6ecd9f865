/*
 * Stand-in for the engine's HiDPI detector (outside code that cannot be had).
 */
package ro.sync.ui.hidpi;

/**
 * Holds the detector of HiDPI screens in force.
 */
public abstract class RetinaDetector {
  private static RetinaDetector instance;

  public static void setInstance(RetinaDetector detector) {
    instance = detector;
  }
}
