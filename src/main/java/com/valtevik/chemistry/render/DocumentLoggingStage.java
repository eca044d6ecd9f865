/*
 * Reads the whole document from the source's character reader, writes it to the log between two
 * banner lines that carry the label, and returns a new source over the same text with the same
 * system id. The logged copy can be pretty-printed, but the returned text is always the text that
 * was read. The stage is needed because reading consumes the original reader.
 */
package com.valtevik.chemistry.render;

import java.io.Reader;
import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.basic.io.IOUtil;
import ro.sync.ecss.css.csstopdf.facade.PrettyPrinterFacade;

/**
 * Logs the document.
 */
public class DocumentLoggingStage implements com.valtevik.chemistry.render.DocumentSlicer {
  /**
   * Logger for logging.
   */
  private static final Logger LOG = LogManager.getLogger(DocumentLoggingStage.class);

  /**
   * Enable pretty print formatting.
   */
  private boolean prettyPrint;
  
  /**
   * Label.
   */
  private String label;
  
  /**
   * Constructor.
   * @param label Label.
   * @param prettyPrint Enable pretty print formatting. 
   */
  public DocumentLoggingStage(String label, boolean prettyPrint) {
    this.label = label;
    this.prettyPrint = prettyPrint;
  }
  
  @Override
  public StreamSource slice(StreamSource source) throws SlicingException {
    // Only the character reader is used, so a source that carries only a byte stream is rejected.
    Reader sourceReader = source.getReader();
    if (sourceReader == null) {
      throw new SlicingException("Cannot process null input", null);
    }
    String systemId = source.getSystemId();
    CharSequence out = null;
    try {
      // Reads the reader to its end, which leaves it consumed; that is why a fresh source is built
      // below.
      out = IOUtil.read(sourceReader);
      LOG.info("=============={}==============", label);

      if (prettyPrint) {
        // Pretty printing works on its own copy of the text, so formatting only changes what is
        // logged.
        LOG.info("\n{}", PrettyPrinterFacade.prettyPrint(new StringReader(out.toString()), systemId));
      } else {
        LOG.info("\n{}", out);
      }
      LOG.info("=============/{}/=============", label);
    } catch (Exception e) {
      // Any failure in reading or pretty printing is wrapped, keeping the original message and
      // cause.
      throw new SlicingException(e.getMessage(), e);
    } 
    // Built from the unformatted text, so this stage leaves the document unchanged for the next
    // stage.
    StreamSource res = new StreamSource(new StringReader(out.toString()));
    res.setSystemId(systemId);
    return res;
  }

}
