/*
 * Stand-in for the engine's I/O utilities (outside code that cannot be had): only the members the
 * project calls.
 */
package ro.sync.basic.io;

import java.io.IOException;
import java.io.Reader;

/**
 * I/O helpers.
 */
public class IOUtil {
  /**
   * Reads the whole content of a reader and closes it.
   *
   * @param reader The reader.
   * @return The characters read.
   * @throws IOException When reading fails.
   */
  public static StringBuilder read(Reader reader) throws IOException {
    StringBuilder sb = new StringBuilder();
    try (Reader r = reader) {
      char[] buf = new char[8192];
      int n;
      while ((n = r.read(buf)) != -1) {
        sb.append(buf, 0, n);
      }
    }
    return sb;
  }
}
