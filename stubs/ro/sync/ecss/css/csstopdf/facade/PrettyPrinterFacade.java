/*
 * Stand-in for the engine's XML pretty printer (outside code that cannot be had).
 */
package ro.sync.ecss.css.csstopdf.facade;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Indents XML for the log.
 */
public class PrettyPrinterFacade {
  /**
   * @return The indented XML, or the text as it was when it is not well-formed.
   */
  public static String prettyPrint(String xml) {
    try {
      return prettyPrint(new StringReader(xml), null);
    } catch (Exception e) {
      return xml;
    }
  }

  public static String prettyPrint(Reader xml, String systemId) throws Exception {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    StringWriter out = new StringWriter();
    transformer.transform(new StreamSource(xml, systemId), new StreamResult(out));
    return out.toString();
  }
}
