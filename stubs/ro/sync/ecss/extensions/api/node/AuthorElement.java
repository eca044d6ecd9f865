/*
 * Stand-in for the CSS engine (outside code that cannot be had): the document model.
 */
package ro.sync.ecss.extensions.api.node;

import java.util.List;
import java.util.Map;

import ro.sync.ecss.extensions.api.AuthorElementBaseInterface;

/**
 * An element of the document.
 */
public interface AuthorElement extends AuthorNode, AuthorElementBaseInterface {
  AttrValue getAttribute(String name);

  List<AuthorNode> getContentNodes();

  String getLocalName();

  AuthorElement getParentElement();

  void removeAttribute(String name);

  void setAttribute(String name, AttrValue value);

  void setAttributesNoNSUpdate(Map<String, AttrValue> attributes);
}
