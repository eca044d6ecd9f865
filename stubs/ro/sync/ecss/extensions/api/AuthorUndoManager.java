/*
 * Stand-in for the CSS engine (outside code that cannot be had): the document model.
 */
package ro.sync.ecss.extensions.api;

/**
 * The edits made to a document.
 */
public interface AuthorUndoManager {
  /**
   * Forgets the edits made so far.
   */
  void discardAllEdits();
}
