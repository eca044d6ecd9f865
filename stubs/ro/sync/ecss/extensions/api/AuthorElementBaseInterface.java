/*
 * Stand-in for the CSS engine (outside code that cannot be had): the document model.
 */
package ro.sync.ecss.extensions.api;

/**
 * An element or a pseudo-element.
 */
public interface AuthorElementBaseInterface {
  /**
   * @return The qualified name.
   */
  String getName();
}
