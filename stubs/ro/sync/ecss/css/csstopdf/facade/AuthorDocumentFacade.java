/*
 * Stand-in for the CSS engine (outside code that cannot be had). Signatures only so far: styling
 * XML and HTML input is not there yet.
 */
package ro.sync.ecss.css.csstopdf.facade;

import java.io.Reader;
import java.util.List;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.node.AuthorDocument;
import ro.sync.exml.view.FontLoadInfo;

/**
 * The styled document model and its services.
 */
public abstract class AuthorDocumentFacade {
  public abstract AuthorDocumentController getController();

  public abstract CountersManagerFacade getCountersManagerFacade();

  public abstract AuthorDocument getDocument();

  public abstract Reader getDocumentReader();

  public abstract List<FontLoadInfo> getFontFaces();

  public abstract StyleSheetFacade getStylesheetFacade();

  public abstract TableLogicalLayoutFacade getTableLogicalLayoutFacade();
}
