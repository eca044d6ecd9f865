/*
 * Stand-in for the engine's detector of the stylesheets a document links (outside code that cannot
 * be had).
 */
package ro.sync.ecss.css.csstopdf.facade;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;

import ro.sync.basic.io.IOUtil;

/**
 * Finds the CSS that a document links: xml-stylesheet instructions, HTML link and style elements.
 */
public class CSSDetectorFacade {
  private static final Pattern LINKS = Pattern.compile(
      "<\\?xml-stylesheet\\s([^?]*)\\?>|<link\\s([^>]*)>|<style(?:\\s[^>]*)?>(.*?)</style\\s*>",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'=<>`]+))");

  /**
   * @param input The document (its start is enough).
   * @return The stylesheet URLs, the embedded ones as data:text/css;base64, URIs, in document order.
   * @throws IOException When the document cannot be read.
   */
  public String[] detectCSS(InputSource input) throws IOException {
    Reader reader = input.getCharacterStream();
    String text = reader == null ? "" : IOUtil.read(reader).toString();
    List<String> result = new ArrayList<>();
    Matcher m = LINKS.matcher(text);
    while (m.find()) {
      if (m.group(3) != null) {
        result.add("data:text/css;base64,"
            + Base64.getEncoder().encodeToString(m.group(3).getBytes(StandardCharsets.UTF_8)));
        continue;
      }
      String pi = m.group(1);
      String type = attribute(m.group(1) != null ? pi : m.group(2), "type");
      String rel = attribute(m.group(2), "rel");
      String href = attribute(pi != null ? pi : m.group(2), "href");
      boolean css = pi != null ? (type == null || type.contains("css"))
          : (rel != null && rel.toLowerCase().contains("stylesheet"));
      if (css && href != null) {
        result.add(input.getSystemId() == null ? href : new URL(new URL(input.getSystemId()), href).toString());
      }
    }
    return result.toArray(new String[0]);
  }

  private static String attribute(String attributes, String name) {
    if (attributes != null) {
      Matcher m = ATTRIBUTE.matcher(attributes);
      while (m.find()) {
        if (m.group(1).equalsIgnoreCase(name)) {
          return m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
        }
      }
    }
    return null;
  }
}
