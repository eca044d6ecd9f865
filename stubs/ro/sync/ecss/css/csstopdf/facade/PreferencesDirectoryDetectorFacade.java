/*
 * Stand-in for the engine's preferences directory detector (outside code that cannot be had).
 */
package ro.sync.ecss.css.csstopdf.facade;

/**
 * Holds the name of the folder, under the user's home, where the engine keeps its preferences.
 */
public class PreferencesDirectoryDetectorFacade {
  /**
   * The stand-in keeps no preferences, so it does not keep the name either.
   */
  public static void setPreferencesDirectoryName(String name) {
  }

}
