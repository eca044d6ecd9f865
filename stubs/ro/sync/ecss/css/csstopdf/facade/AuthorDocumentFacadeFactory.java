/*
 * Stand-in for the CSS engine (outside code that cannot be had). Signatures only so far: styling
 * XML and HTML input is not there yet.
 */
package ro.sync.ecss.css.csstopdf.facade;

import java.io.File;
import java.util.function.Supplier;

import javax.xml.transform.stream.StreamSource;

import ro.sync.ecss.component.CSSInputSource;
import ro.sync.ecss.css.Styles;

/**
 * Builds the styled document model.
 */
public class AuthorDocumentFacadeFactory {
  public AuthorDocumentFacade createFacade(StreamSource input, CSSInputSource[] cssSources,
      Supplier<? extends Styles> stylesFactory, File workingDir) throws Exception {
    throw new UnsupportedOperationException("The CSS engine stand-in does not style documents yet.");
  }
}
