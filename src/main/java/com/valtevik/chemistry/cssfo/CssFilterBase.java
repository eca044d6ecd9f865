package com.valtevik.chemistry.cssfo;

import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Base class for filters that track the open elements and can close and reopen them.
 */
public abstract class CssFilterBase extends XMLFilterImpl
{
	/**
	 * Logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger(CssFilterBase.class);
  
  /**
   * Record on the element stack.
   */
  protected static class ElementRecord 
  { 
    protected final AttributesImpl attributes;
    protected final String localName;
    protected final String uri;
    protected final String qName;
    protected boolean spanAll;
    protected boolean inTable;
    protected String pageName;
    
    /**
     * Constructor.
     * @param uri Namespace URI.
     * @param localName Local name.
     * @param qName Qualified name.
     * @param attributes Attributes.
     */
    protected ElementRecord(String uri, String localName, String qName, Attributes attributes)
    {
      this.uri = uri;
      this.localName = localName;
      this.qName = qName;
      this.attributes = new AttributesImpl(attributes);
    }
    
    @Override
    public String toString() {
      return this.localName;
    }
  }

  /**
   * Stack of open elements. Top of stack is the deepest level element.
   */
  protected final Stack<ElementRecord> elementStack = new Stack<ElementRecord>();
  
  /**
   * True if all elements reopened by the specialized processing steps should
   * be marked as synthetic.
   */
  protected boolean synthetic = true;
  
  /**
   * Default constructor.
   */
  protected CssFilterBase() {
  }
  
  /**
   * Constructor.
   * @param parent The parent XMLReader.
   */
  protected CssFilterBase(XMLReader parent)
  {
    super(parent);
  }

  /**
   * Closes all the open elements.
   * @return true if there were any open elements.
   * @throws SAXException
   */
  protected boolean closeOpenElements() throws SAXException {
    boolean hadOpenElements = false;
    LOGGER.debug("Closing ");
    LOGGER.debug("======");
    // Closing runs from the top of the stack down, so the deepest element closes first; the stack
    // itself is left unchanged for reopenElements.
    for (int i = elementStack.size()-1; i >= 0; i--) {
      ElementRecord record = elementStack.get(i);
      this.writeEnd(record.uri, record.localName, record.qName);
      hadOpenElements = true;
    }
    LOGGER.debug("-------");
    return hadOpenElements;
  }
  
  @Override
  public void endDocument() throws SAXException {
    this.endPrefixMapping("css");
    super.endDocument();
  }

  /**
   * Emits a start element event.
   * @param uri Element namespace URI.
   * @param localName Element local name.
   * @param qName Element qName.
   * @param attrs Element attributes.
   */
  public void writeStart(String uri, String localName, String qName, Attributes attrs) 
    throws SAXException
  {
    LOGGER.debug("<{}>", localName);
    super.startElement(uri, localName, qName, attrs);
  }
  
  /**
   * Emits an end element event.
   * @param uri Element namespace URI.
   * @param localName Element local name.
   * @param qName Element qName.
   */
  public void writeEnd(String uri, String localName, String qName) 
      throws SAXException
    {
    LOGGER.debug("</{}>", localName);
    super.endElement(uri, localName, qName);
    }

  /**
   * Removes all ID attributes, both declared as ID type or using a
   * HTML style ID attribute.
   * @param attrs Input attributes.
   * @return New set of attributes.
   */
  protected static AttributesImpl stripIds(Attributes attrs) {
    // The copy is changed and the input is not; going backwards keeps the indexes valid while
    // removing.
    AttributesImpl newAtts = new AttributesImpl(attrs);
    for (int i = attrs.getLength()-1; i >= 0; i--) {
      String type = newAtts.getType(i);
      // Attributes typed ID and any attribute named id in any case are removed, so a reopened
      // element does not repeat an ID.
      if ("ID".equals(type) || "id".equalsIgnoreCase(newAtts.getLocalName(i))) {
        newAtts.removeAttribute(i);
      }
    }
    return newAtts;
  }

  /**
   * Reopens the elements closed by closeOpenElements.
   * @throws SAXException 
   */
  protected void reopenElements() throws SAXException {
    LOGGER.debug("Reopen ");
    LOGGER.debug("======");
    // Reopening runs from the bottom of the stack up, the reverse of closeOpenElements, so the
    // nesting is rebuilt in order.
    for (int i = 0, len = elementStack.size(); i < len; i++) {
      ElementRecord record = elementStack.get(i);
      AttributesImpl newAtts = adjustAttributes(i, record.attributes);  
      this.writeStart(record.uri, record.localName, record.qName, newAtts);
    }
    LOGGER.debug("-------");
  }
  
  /**
   * Strips IDs and, when enabled, marks the reopened element as synthetic.
   * @param i Index of the element in the stack.
   * @param attrs Attributes of the element.
   * @return The attributes to use when reopening the element.
   */
  protected AttributesImpl adjustAttributes(int i, AttributesImpl attrs)
  {
    AttributesImpl result = stripIds(attrs);
    // The synthetic marker is added only once; EmptyPageSequenceFilter uses it to tell reopened
    // elements from real content.
    if (this.synthetic && result.getIndex("http://www.w3.org/1998/CSS", "synthetic") == -1) {
      result.addAttribute("http://www.w3.org/1998/CSS", "synthetic", "css:synthetic", "CDATA", "true");
    }
    return result;
  }

  @Override
  public void startDocument() throws SAXException {
    super.startDocument();
    this.startPrefixMapping("css", "http://www.w3.org/1998/CSS");
  }
}
