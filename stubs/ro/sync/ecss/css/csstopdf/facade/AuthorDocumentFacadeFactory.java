/*
 * Stand-in for the CSS engine (outside code that cannot be had): builds the styled document model.
 */
package ro.sync.ecss.css.csstopdf.facade;

import java.io.File;
import java.net.URL;
import java.util.function.Supplier;

import javax.xml.transform.stream.StreamSource;

import ro.sync.ecss.component.CSSInputSource;
import ro.sync.ecss.css.Styles;

/**
 * Builds the styled document model.
 */
public class AuthorDocumentFacadeFactory {
  /**
   * @param input The XML document.
   * @param cssSources The stylesheets, in cascade order.
   * @param stylesFactory Makes the objects that hold computed styles.
   * @param workingDir The folder that relative references resolve against when the document has
   *        no location.
   * @return The document with its styles.
   * @throws Exception The document cannot be read.
   */
  public AuthorDocumentFacade createFacade(StreamSource input, CSSInputSource[] cssSources,
      Supplier<? extends Styles> stylesFactory, File workingDir) throws Exception {
    URL base = input.getSystemId() != null ? new URL(input.getSystemId())
        : (workingDir != null ? workingDir : new File(".")).toURI().toURL();
    StyleSheets sheets = new StyleSheets(cssSources);
    return new AuthorDocumentFacade(DocumentModel.parse(input, base), sheets, new StyleEngine(sheets, stylesFactory, base));
  }
}
