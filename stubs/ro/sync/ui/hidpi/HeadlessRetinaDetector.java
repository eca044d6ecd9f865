/*
 * Stand-in for the engine's HiDPI detector for runs without a screen (outside code that cannot be had).
 */
package ro.sync.ui.hidpi;

/**
 * The detector for runs without a screen: there is no HiDPI screen to scale for.
 */
public class HeadlessRetinaDetector extends RetinaDetector {
}
