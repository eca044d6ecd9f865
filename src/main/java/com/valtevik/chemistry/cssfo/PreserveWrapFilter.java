package com.valtevik.chemistry.cssfo;

import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Splits the content of blocks that preserve line feeds and wrap
 * (white-space: pre or linefeed-treatment: preserve, together with wrap-option: wrap).
 * 
 * <p>
 * Every line of such a block is emitted in its own block.
 * </p>
 */
public class PreserveWrapFilter extends CssFilterBase implements LexicalHandler
{
  /**
   * LOGGER.
   */
  private static final Logger LOGGER = LogManager.getLogger(PreserveWrapFilter.class);
  
  /**
   * Qualified name of an FO block.
   */
  private static final String FO_BLOCK_QNAME = "fo:block";

  /**
   * Name of the block element.
   */
  private static final String FO_BLOCK_LOCAL_NAME = "block";
  
  /**
   * The FO namespace.
   */
  private static final String FO_NAMESPACE = "http://www.w3.org/1999/XSL/Format";
  
  /**
   * Tracks if we're currently in a block whose lines are split.
   */
  private boolean inPreformatted = false;
  
  /**
   * Number of elements nested inside the split block.
   */
  private int depth = 0;
  
  /**
   * Stack of currently open elements.
   */
  private Stack<ElementRecord> openElements = new Stack<>();
  
  /**
   * Indicates that the current artificial block has some content in it.
   */
  private boolean hasContent;

  /**
   * A single space character.
   */
  private static final char[] SPACE_CHARS = new char[] {' '};
  
  /**
   * Constructor.
   * 
   * @param reader The parent XMLReader, typically an XML parser.
   */
  public PreserveWrapFilter(XMLReader reader)
  {
	  // Reopened elements are not marked as synthetic.
    super(reader);
    synthetic = false;
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // openElements mirrors every open element and is popped first so the matching entry leaves
    // before the split state is checked.
    LOGGER.debug("End element {} at depth {}", localName, depth);
    if (!openElements.isEmpty()) {
      openElements.pop();
    }
    // While splitting, elementStack holds only the elements opened inside the split block, so
    // closeOpenElements and reopenElements touch just those when a line ends.
    if (inPreformatted) {
      if (!this.elementStack.isEmpty()) {
        // Pop the element that must match in the split stack
        ElementRecord popped = this.elementStack.pop();
        LOGGER.debug(" Pop from split stack {}", popped.localName);
      }
      // Depth zero means this end tag belongs to the block that started the split, so the
      // artificial block is closed before the real one.
      if (depth == 0) {
        LOGGER.debug("   Close final, on parent {}, stack {}", localName, elementStack);
        super.endElement(FO_NAMESPACE, FO_BLOCK_LOCAL_NAME, FO_BLOCK_QNAME);
        this.inPreformatted = false;
      } else {
        this.depth--;
      }
    }
    // The original end tag always goes out last, after any artificial block it enclosed.
    super.endElement(uri, localName, qName);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
  {
    LOGGER.debug("Start element {}", localName);
    // Pushing before the preserve-wrap check keeps the block itself off the split stack: only its
    // descendants are reopened on each line.
    super.startElement(uri, localName, qName, attributes);
    ElementRecord element = new ElementRecord(uri, localName, qName, attributes);
    openElements.push(element);
    if (inPreformatted) {
      this.elementStack.push(element);
      LOGGER.debug(" Push on split stack {}", localName);
      depth++;
    }
    // The parent is read at size()-2 because the current element was just pushed; a block that is
    // the first element would throw here.
    if (!inPreformatted && ! "block-container".equals(localName) && FO_BLOCK_LOCAL_NAME.equals(localName)) {
      // Either the block itself or its direct parent may carry the preserve-wrap properties.
      if (matchesPreserveWrap(this.openElements.get(openElements.size()-2).attributes)
          || matchesPreserveWrap(element.attributes)) {
        inPreformatted = true;
        depth = 0;
        // The first artificial block opens inside the real block, so every line, including the
        // first, sits in its own block.
        openBlock();
      }
    }
  }
  
  /**
   * True if the attributes represent an element that keeps line feeds and wraps.
   * 
   * @param attributes The attributes to check.
   * @return The result of the check.
   */
  private boolean matchesPreserveWrap(AttributesImpl attributes) {
    // Both parts are required: a line-feed-preserving mode and wrap-option wrap. For example,
    // white-space pre with wrap-option no-wrap is not split.
    return ("pre".equals(attributes.getValue("white-space"))
        || "preserve".equals(attributes.getValue("linefeed-treatment")))
      && "wrap".equals(attributes.getValue("wrap-option"));
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (inPreformatted) {
      // mark is the start of the text not yet emitted. For ch = "ab\ncd" it is 3 after the line
      // feed, so "ab" ends one block and "cd" starts the next.
      int mark = start;
      int i;
      for (i = start; i < start + length; i++) {
        // The line feed itself is never emitted; the block boundary replaces it.
        if (ch[i] == '\n') {
          super.characters(ch, mark, i - mark);
          mark = i + 1;
          // Inner elements close before the block and reopen after the new one, so the nesting
          // stays well formed across the split.
          closeOpenElements();
          closeBlock();
          openBlock();
          reopenElements();
        } else {
          hasContent = true;
        }
      }
      // Trailing text after the last line feed is emitted only if nonempty.
      if (i != mark) {
        super.characters(ch, mark, i - mark);
      }
    } else {
      super.characters(ch, start, length);
    }
  }

  /**
   * Starts a block.
   * 
   * <p>Also resets the content 'flag' for the current block being emitted.</p>
   * 
   * @throws SAXException If it fails.
   */
  private void openBlock() throws SAXException {
    super.startElement(FO_NAMESPACE, FO_BLOCK_LOCAL_NAME, FO_BLOCK_QNAME, new AttributesImpl());
    // The flag is cleared only after the start tag, so text emitted later decides whether
    // closeBlock pads the block.
    hasContent = false;
  }
  
  /**
   * Close the currently open block.
   * 
   * @throws SAXException If it fails.
   */
  private void closeBlock() throws SAXException {
    // A block without content receives a single space.
    if (!hasContent) {
      // An empty line still yields a block with one space, so blank lines keep their height
      // instead of collapsing.
      super.characters(SPACE_CHARS, 0, SPACE_CHARS.length);
    }
    super.endElement(FO_NAMESPACE, FO_BLOCK_LOCAL_NAME, FO_BLOCK_QNAME);
  }

  
  // =====================================================
  // LexicalHandler implementation
  // =====================================================
  
  @Override
  public void startDTD(String name, String publicId, String systemId) throws SAXException {
    // Nothing to do.
  }

  @Override
  public void endDTD() throws SAXException {
    // Nothing to do.
  }

  @Override
  public void startEntity(String name) throws SAXException {
    // Delegate only if needed.
    if (this.getContentHandler() instanceof LexicalHandler) {
      ((LexicalHandler)getContentHandler()).startEntity(name);
    }
  }

  @Override
  public void endEntity(String name) throws SAXException {
    // Delegate only if needed.
    if (this.getContentHandler() instanceof LexicalHandler) {
      ((LexicalHandler)getContentHandler()).endEntity(name);
    }
  }

  @Override
  public void startCDATA() throws SAXException {
    // Delegate only if needed.
    if (this.getContentHandler() instanceof LexicalHandler) {
      ((LexicalHandler)getContentHandler()).startCDATA();
    }
  }

  @Override
  public void endCDATA() throws SAXException {
    // Delegate only if needed.
    if (this.getContentHandler() instanceof LexicalHandler) {
      ((LexicalHandler)getContentHandler()).endCDATA();
    }
  }

  @Override
  public void comment(char[] ch, int start, int length) throws SAXException {
    // Delegate only if needed.
    if (this.getContentHandler() instanceof LexicalHandler) {
      ((LexicalHandler)getContentHandler()).comment(ch, start, length);
    }
  }
}
