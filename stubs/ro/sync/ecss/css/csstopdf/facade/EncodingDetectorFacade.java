/*
 * Stand-in for the engine's encoding detector (outside code that cannot be had).
 */
package ro.sync.ecss.css.csstopdf.facade;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens a reader with the encoding of the resource: its byte order mark, else its XML
 * declaration, else UTF-8.
 */
public class EncodingDetectorFacade {
  private static final Pattern XML_DECLARATION = Pattern.compile("^<\\?xml[^>]*encoding\\s*=\\s*[\"']([A-Za-z0-9._-]+)[\"']");

  public static Reader createReader(URL url) throws IOException {
    InputStream in = new BufferedInputStream(url.openStream());
    in.mark(1024);
    byte[] head = in.readNBytes(1024);
    in.reset();
    Charset charset = StandardCharsets.UTF_8;
    int bom = 0;
    if (head.length >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
      bom = 3;
    } else if (head.length >= 2 && (head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF) {
      charset = StandardCharsets.UTF_16BE;
      bom = 2;
    } else if (head.length >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE) {
      charset = StandardCharsets.UTF_16LE;
      bom = 2;
    } else {
      Matcher m = XML_DECLARATION.matcher(new String(head, StandardCharsets.ISO_8859_1));
      if (m.find() && Charset.isSupported(m.group(1))) {
        charset = Charset.forName(m.group(1));
      }
    }
    in.skip(bom);
    return new InputStreamReader(in, charset);
  }
}
