/*
 * Stand-in for the CSS engine (outside code that cannot be had): the document model.
 */
package ro.sync.ecss.extensions.api.node;

import ro.sync.ecss.extensions.api.AuthorElementBaseInterface;

/**
 * The document.
 */
public interface AuthorDocument {
  AuthorElementBaseInterface getElementById(String id);

  AuthorElement getRootElement();
}
