/*
 * Stand-in for the CSS engine (outside code that cannot be had): the document model.
 */
package ro.sync.ecss.extensions.api.node;

import javax.swing.text.BadLocationException;

/**
 * A node of the document.
 */
public interface AuthorNode {
  int NODE_TYPE_ELEMENT = 0;
  int NODE_TYPE_TEXT = 1;

  int getType();

  String getNamespace();

  AuthorNode getParent();

  int getStartOffset();

  int getEndOffset();

  String getTextContent() throws BadLocationException;
}
