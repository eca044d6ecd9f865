/*
 * Stand-in for the CSS engine (outside code that cannot be had): the document model.
 */
package ro.sync.ecss.extensions.api;

import javax.swing.text.BadLocationException;
import javax.swing.text.Segment;

import ro.sync.ecss.extensions.api.node.AttrValue;
import ro.sync.ecss.extensions.api.node.AuthorDocument;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;

/**
 * Edits a document at offsets: an element's start and end take one offset each, a character one.
 */
public interface AuthorDocumentController {
  AuthorElement createElement(String qName);

  boolean deleteNode(AuthorNode node);

  AuthorDocument getAuthorDocumentNode();

  void getChars(int offset, int length, Segment segment) throws BadLocationException;

  AuthorUndoManager getUndoManager();

  void insertElement(int offset, AuthorElement element);

  void insertText(int offset, String text);

  void setAttribute(String attrName, AttrValue value, AuthorElement element);
}
