/*
 * Stand-in for the CSS engine (outside code that cannot be had): the styled document model and
 * its services.
 */
package ro.sync.ecss.css.csstopdf.facade;

import java.io.Reader;
import java.util.List;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.node.AuthorDocument;
import ro.sync.exml.view.FontLoadInfo;

/**
 * The document, its controller and the style services over it.
 */
public class AuthorDocumentFacade {
  private final DocumentModel document;
  private final StyleSheets sheets;
  private final StyleEngine engine;
  private final Counters counters;
  private final TableLayouts tables;

  AuthorDocumentFacade(DocumentModel document, StyleSheets sheets, StyleEngine engine) {
    this.document = document;
    this.sheets = sheets;
    this.engine = engine;
    this.counters = new Counters(engine, (DocumentModel.ElementNode) document.getRootElement());
    this.tables = new TableLayouts(engine);
  }

  public AuthorDocumentController getController() {
    return document;
  }

  public CountersManagerFacade getCountersManagerFacade() {
    return counters;
  }

  public AuthorDocument getDocument() {
    return document;
  }

  /**
   * @return The document as XML, with the edits made so far.
   */
  public Reader getDocumentReader() {
    return document.serialize();
  }

  public List<FontLoadInfo> getFontFaces() {
    return sheets.fontFaces;
  }

  public StyleSheetFacade getStylesheetFacade() {
    return engine;
  }

  public TableLogicalLayoutFacade getTableLogicalLayoutFacade() {
    return tables;
  }
}
