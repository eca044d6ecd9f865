/*
 * Stand-in for the engine's XML helper (outside code that cannot be had).
 */
package ro.sync.basic.xml;

import javax.xml.XMLConstants;

/**
 * XML name helpers.
 */
public class BasicXmlUtil {
  /**
   * @return true if the name is a qualified XML name: an optional prefix, a colon and a local name.
   */
  public static boolean isValidQName(String name) {
    if (name == null || name.isEmpty() || name.startsWith(XMLConstants.XMLNS_ATTRIBUTE + ":")) {
      return false;
    }
    int colon = name.indexOf(':');
    return colon == -1 ? isNCName(name) : isNCName(name.substring(0, colon)) && isNCName(name.substring(colon + 1));
  }

  private static boolean isNCName(String s) {
    if (s.isEmpty() || !(Character.isLetter(s.charAt(0)) || s.charAt(0) == '_')) {
      return false;
    }
    for (int i = 1; i < s.length(); i++) {
      char c = s.charAt(i);
      if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.')) {
        return false;
      }
    }
    return true;
  }
}
