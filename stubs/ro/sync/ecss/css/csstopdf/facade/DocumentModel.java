/*
 * Stand-in for the CSS engine (outside code that cannot be had): the document model, built from the
 * input XML, edited at offsets and written back as XML.
 */
package ro.sync.ecss.css.csstopdf.facade;

import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.text.BadLocationException;
import javax.swing.text.Segment;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.AuthorElementBaseInterface;
import ro.sync.ecss.extensions.api.AuthorUndoManager;
import ro.sync.ecss.extensions.api.node.AttrValue;
import ro.sync.ecss.extensions.api.node.AuthorDocument;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;

/**
 * A document and its controller. Offsets: an element's start and end take one offset each, every
 * character one.
 */
class DocumentModel implements AuthorDocument, AuthorDocumentController, AuthorUndoManager {
  /**
   * The namespaces of the prefixes the stages write.
   */
  static final Map<String, String> KNOWN_PREFIXES = Map.of(
      "css", "http://www.w3.org/1998/CSS", "chfox", "http://www.valtevik.com/chemistry/extensions/fop");

  private ElementNode root;

  /**
   * The location of the document, which its relative references resolve against.
   */
  URL base;

  /**
   * Set when an edit moved the offsets; they are computed again on the next read.
   */
  private boolean offsetsStale = true;

  /**
   * Parses an XML document.
   */
  static DocumentModel parse(StreamSource input, URL base) throws Exception {
    DocumentModel doc = new DocumentModel();
    doc.base = base;
    InputSource source = new InputSource(input.getSystemId());
    source.setCharacterStream(input.getReader());
    source.setByteStream(input.getInputStream());
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    // This parse keeps only elements and text: comments and processing instructions are dropped
    // and CDATA sections become plain text, so serialize never writes them back. The Author
    // document model, unlike this stub, also holds comment, processing-instruction and CDATA
    // nodes.
    factory.newSAXParser().parse(source, new DefaultHandler() {
      private ElementNode current;
      private final Map<String, AttrValue> declarations = new LinkedHashMap<>();

      @Override
      public void startPrefixMapping(String prefix, String uri) {
        declarations.put(prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix, new AttrValue(uri, uri));
      }

      @Override
      public void startElement(String uri, String localName, String qName, Attributes atts) {
        ElementNode e = new ElementNode(doc, qName, localName, uri);
        e.attributes.putAll(declarations);
        declarations.clear();
        for (int i = 0; i < atts.getLength(); i++) {
          e.attributes.put(atts.getQName(i), new AttrValue(atts.getValue(i), atts.getValue(i)));
        }
        if (current == null) {
          doc.root = e;
        } else {
          current.append(e);
        }
        current = e;
      }

      @Override
      public void endElement(String uri, String localName, String qName) {
        current = current.parent;
      }

      @Override
      public void characters(char[] ch, int start, int length) {
        current.appendText(new String(ch, start, length));
      }
    });
    return doc;
  }

  /**
   * Gives every node its offsets, when an edit made them stale.
   */
  void updateOffsets() {
    if (offsetsStale) {
      offsetsStale = false;
      root.assignOffsets(0);
    }
  }

  void changed() {
    offsetsStale = true;
  }

  @Override
  public AuthorElement getRootElement() {
    return root;
  }

  @Override
  public AuthorElementBaseInterface getElementById(String id) {
    return root.findById(id);
  }

  @Override
  public AuthorElement createElement(String qName) {
    int colon = qName.indexOf(':');
    String prefix = colon == -1 ? "" : qName.substring(0, colon);
    return new ElementNode(this, qName, qName.substring(colon + 1), KNOWN_PREFIXES.get(prefix));
  }

  @Override
  public boolean deleteNode(AuthorNode node) {
    Node n = (Node) node;
    changed();
    return n.parent != null && n.parent.children.remove(n);
  }

  @Override
  public AuthorDocument getAuthorDocumentNode() {
    return this;
  }

  @Override
  public void getChars(int offset, int length, Segment segment) throws BadLocationException {
    StringBuilder all = new StringBuilder();
    root.appendChars(all);
    if (offset < 0 || offset + length > all.length()) {
      throw new BadLocationException("Outside the document", offset);
    }
    char[] chars = all.substring(offset, offset + length).toCharArray();
    segment.array = chars;
    segment.offset = 0;
    segment.count = chars.length;
  }

  @Override
  public AuthorUndoManager getUndoManager() {
    return this;
  }

  @Override
  public void discardAllEdits() {
    // No edit is kept for undoing.
  }

  @Override
  public void insertElement(int offset, AuthorElement element) {
    insert(offset, (Node) element);
  }

  @Override
  public void insertText(int offset, String text) {
    insert(offset, new TextNode(this, text));
  }

  /**
   * Puts a node so that it starts at the offset: in the innermost element that holds the offset,
   * before the child at it, splitting a text that the offset falls into.
   */
  private void insert(int offset, Node node) {
    updateOffsets();
    ElementNode parent = root.innermostHolding(offset);
    int index = 0;
    while (index < parent.children.size() && parent.children.get(index).end < offset) {
      index++;
    }
    if (index < parent.children.size()) {
      Node child = parent.children.get(index);
      if (child instanceof TextNode && child.start < offset) {
        TextNode text = (TextNode) child;
        int split = offset - text.start;
        TextNode tail = new TextNode(this, text.text.substring(split));
        text.text.setLength(split);
        tail.parent = parent;
        parent.children.add(index + 1, tail);
        index++;
      } else if (child.start < offset) {
        index++;
      }
    }
    if (node instanceof TextNode && index > 0 && parent.children.get(index - 1) instanceof TextNode) {
      ((TextNode) parent.children.get(index - 1)).text.append(((TextNode) node).text);
    } else {
      node.parent = parent;
      parent.children.add(index, node);
    }
    changed();
  }

  @Override
  public void setAttribute(String attrName, AttrValue value, AuthorElement element) {
    element.setAttribute(attrName, value);
  }

  /**
   * @return The document as XML.
   */
  Reader serialize() {
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    root.write(sb);
    return new StringReader(sb.toString());
  }

  static String escape(String text, boolean attribute) {
    StringBuilder sb = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append(attribute ? "&quot;" : "\""); break;
        case '\n': sb.append(attribute ? "&#10;" : "\n"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * A node of the document.
   */
  abstract static class Node implements AuthorNode {
    final DocumentModel doc;
    ElementNode parent;
    int start;
    int end;

    Node(DocumentModel doc) {
      this.doc = doc;
    }

    @Override
    public AuthorNode getParent() {
      return parent;
    }

    @Override
    public int getStartOffset() {
      doc.updateOffsets();
      return start;
    }

    @Override
    public int getEndOffset() {
      doc.updateOffsets();
      return end;
    }

    /**
     * @return The offset after the node.
     */
    abstract int assignOffsets(int from);

    abstract void appendChars(StringBuilder sb);

    abstract void write(StringBuilder sb);
  }

  /**
   * A text node; its end offset is that of its last character.
   */
  static final class TextNode extends Node {
    final StringBuilder text;

    TextNode(DocumentModel doc, String text) {
      super(doc);
      this.text = new StringBuilder(text);
    }

    @Override
    public int getType() {
      return NODE_TYPE_TEXT;
    }

    @Override
    public String getNamespace() {
      return "";
    }

    @Override
    public String getTextContent() {
      return text.toString();
    }

    @Override
    int assignOffsets(int from) {
      start = from;
      end = from + text.length() - 1;
      return from + text.length();
    }

    @Override
    void appendChars(StringBuilder sb) {
      sb.append(text);
    }

    @Override
    void write(StringBuilder sb) {
      sb.append(escape(text.toString(), false));
    }
  }

  /**
   * An element.
   */
  static final class ElementNode extends Node implements AuthorElement {
    final String qName;
    final String localName;
    final String namespace;
    final Map<String, AttrValue> attributes = new LinkedHashMap<>();
    final List<Node> children = new ArrayList<>();

    ElementNode(DocumentModel doc, String qName, String localName, String namespace) {
      super(doc);
      this.qName = qName;
      this.localName = localName;
      this.namespace = namespace == null ? "" : namespace;
    }

    void append(Node child) {
      child.parent = this;
      children.add(child);
      doc.changed();
    }

    void appendText(String text) {
      if (!children.isEmpty() && children.get(children.size() - 1) instanceof TextNode) {
        ((TextNode) children.get(children.size() - 1)).text.append(text);
      } else {
        append(new TextNode(doc, text));
      }
    }

    @Override
    public int getType() {
      return NODE_TYPE_ELEMENT;
    }

    @Override
    public String getName() {
      return qName;
    }

    @Override
    public String getLocalName() {
      return localName;
    }

    @Override
    public String getNamespace() {
      return namespace;
    }

    @Override
    public AuthorElement getParentElement() {
      return parent;
    }

    @Override
    public AttrValue getAttribute(String name) {
      return attributes.get(name);
    }

    @Override
    public void setAttribute(String name, AttrValue value) {
      attributes.put(name, value);
    }

    @Override
    public void removeAttribute(String name) {
      attributes.remove(name);
    }

    @Override
    public void setAttributesNoNSUpdate(Map<String, AttrValue> newAttributes) {
      attributes.putAll(newAttributes);
    }

    @Override
    public List<AuthorNode> getContentNodes() {
      return new ArrayList<>(children);
    }

    @Override
    public String getTextContent() {
      StringBuilder sb = new StringBuilder();
      for (Node child : children) {
        if (child instanceof TextNode) {
          sb.append(((TextNode) child).text);
        } else {
          sb.append(((ElementNode) child).getTextContent());
        }
      }
      return sb.toString();
    }

    /**
     * @return The elements that are children of this one.
     */
    List<ElementNode> childElements() {
      List<ElementNode> result = new ArrayList<>();
      for (Node child : children) {
        if (child instanceof ElementNode) {
          result.add((ElementNode) child);
        }
      }
      return result;
    }

    ElementNode findById(String id) {
      AttrValue value = attributes.containsKey("id") ? attributes.get("id") : attributes.get("xml:id");
      if (value != null && id.equals(value.getValue())) {
        return this;
      }
      for (ElementNode child : childElements()) {
        ElementNode found = child.findById(id);
        if (found != null) {
          return found;
        }
      }
      return null;
    }

    ElementNode innermostHolding(int offset) {
      for (ElementNode child : childElements()) {
        if (child.start < offset && offset <= child.end) {
          return child.innermostHolding(offset);
        }
      }
      return this;
    }

    @Override
    int assignOffsets(int from) {
      start = from;
      int next = from + 1;
      for (Node child : children) {
        next = child.assignOffsets(next);
      }
      end = next;
      return next + 1;
    }

    @Override
    void appendChars(StringBuilder sb) {
      sb.append('\0');
      for (Node child : children) {
        child.appendChars(sb);
      }
      sb.append('\0');
    }

    @Override
    void write(StringBuilder sb) {
      sb.append('<').append(qName);
      for (Map.Entry<String, AttrValue> attribute : attributes.entrySet()) {
        sb.append(' ').append(attribute.getKey()).append("=\"")
            .append(escape(attribute.getValue().getValue(), true)).append('"');
      }
      if (children.isEmpty()) {
        sb.append("/>");
      } else {
        sb.append('>');
        for (Node child : children) {
          child.write(sb);
        }
        sb.append("</").append(qName).append('>');
      }
    }

    @Override
    public String toString() {
      return qName;
    }
  }
}
