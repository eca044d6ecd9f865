package com.valtevik.chemistry.render;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.stream.StreamSource;

import ro.sync.basic.io.IOUtil;

/**
 * Writes what passes to a file and hands the same content on.
 */
public class FileDumpingStreamProcessor implements DocumentSlicer {
  /**
   * The file to write to.
   */
  private File dumpFile;

  /**
   * If the content is added to the end of the file instead of replacing it.
   */
  private boolean append;

  /**
   * Constructor.
   * 
   * @param dumpFile The file to write to.
   * @param append If the content is added to the end of the file instead of replacing it.
   */
  public FileDumpingStreamProcessor(File dumpFile, boolean append) {
    this.dumpFile = dumpFile;
    this.append = append;
  }

  @Override
  public StreamSource slice(StreamSource in) throws SlicingException {
    try {
      // A reader can be read only once, so the whole content is held in memory and used both for
      // the file and for the returned source.
      String content = IOUtil.read(in.getReader()).toString();
      // The file is always written as UTF-8, whatever encoding the input declared.
      try (Writer out = new OutputStreamWriter(new FileOutputStream(dumpFile, append), StandardCharsets.UTF_8)) {
        out.write(content);
      }
      StreamSource result = new StreamSource(new StringReader(content));
      // The system id is carried over so that later stages still resolve relative references
      // against the input's location.
      result.setSystemId(in.getSystemId());
      return result;
    } catch (IOException e) {
      throw new SlicingException("Cannot write to " + dumpFile + ": " + e.getMessage(), e);
    }
  }
}
