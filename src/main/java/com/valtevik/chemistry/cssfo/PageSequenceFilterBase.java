package com.valtevik.chemistry.cssfo;

import org.apache.fop.layoutmgr.ChemistryExtensions;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Base class for a page sequence filter.
 */
public abstract class PageSequenceFilterBase extends CssFilterBase
{
  /**
   * Logger.
   */
	private static final Logger LOGGER = LogManager.getLogger(PageSequenceFilterBase.class);
  
  /**
   * Constructor.
   * @param reader The parent XMLReader.
   */
  protected PageSequenceFilterBase(XMLReader reader) {
    super(reader);
  }
  
  /**
   * Opens a page-sequence element.
   * @param pageName The page name.
   * @param initialPageNumber The initial page number.
   * @param isTrailPageSeq True to mark the sequence with the rest-of-sequence extension attribute.
   * @throws SAXException In case of error.
   */
  protected void openPageSequence(String pageName, int initialPageNumber, boolean isTrailPageSeq) throws SAXException {
    LOGGER.debug("Open page sequence for {} with initial page number {}", pageName, initialPageNumber);
	 // The values auto, null and empty all mean the default page css2fo-default.
	 if ("auto".equals(pageName) || pageName == null || "".equals(pageName)) {
	  pageName = "css2fo-default";
    }
    String psUri = "http://www.w3.org/1998/CSS";
    String psLocalName = "page-sequence";
    String psQName = "css:page-sequence";
    AttributesImpl attrs = new AttributesImpl();
    attrs.addAttribute("", "page", "page", "CDATA", pageName);
	// -1 means no counter-reset, so the attribute is omitted.
	if (initialPageNumber != -1) {
      attrs.addAttribute("", "initial-page-number", "initial-page-number", "CDATA", Integer.toString(initialPageNumber));
    }
    if (isTrailPageSeq) {
      attrs.addAttribute("http://www.valtevik.com/chemistry/extensions/fop", 
          ChemistryExtensions.ATT_QNAME_REST_OF_SEQUENCE.getLocalName(), 
          ChemistryExtensions.ATT_QNAME_REST_OF_SEQUENCE.toString(), "CDATA", "rest");
    }
    writeStart(psUri, psLocalName, psQName, attrs);
  }
  
  /**
   * Closes an open page-sequence element.
   * @throws SAXException
   */
  protected void closePageSequence() throws SAXException {
    String psUri = "http://www.w3.org/1998/CSS";
    String psLocalName = "page-sequence";
    String psQName = "css:page-sequence";
    writeEnd(psUri, psLocalName, psQName);
  }
  
  /**
   * Reads the CSS initial page number from a set of attributes of an element.
   * @param attrs Attributes
   * @return Page number or -1 if none present.
   */
  protected int readInitialPageNumber(Attributes attrs) {
    int initialPageNumber = -1;
    int resetIdx = attrs.getIndex("http://www.w3.org/1998/CSS", "counter-reset");
    if (resetIdx != -1) {
      initialPageNumber = parsePageNumber(attrs.getValue(resetIdx));
    }
    return initialPageNumber;
  }
  
  /**
   * Parses the page number and returns it. Returns -1 if no resetting of the page counter.
   * Only the page counter is looked up; a page counter without a valid number gives zero.
   * @param value Value of the counter-reset CSS property.
   * @return -1 or the page number.
   */
  public static int parsePageNumber(String value) {
    int pageNumber = -1;
    // Splitting on whitespace: "chapter page 5" gives 5, "page" alone gives 0, "page x" gives 0,
    // and no page gives -1.
    String[] parts = value.split("\\s+");
    for (int i = 0; i < parts.length; i++) {
      if ("page".equals(parts[i])) {
        try {
          if (i < parts.length - 1) {
            pageNumber = Integer.parseInt(parts[i+1]);
          } else {
            pageNumber = 0;
          }
        } catch (NumberFormatException e) {
          pageNumber = 0;
        }
        break;
      }
    }
    return pageNumber;
  }
  
  @Override
  public void startDocument() throws SAXException {
    super.startDocument();
    this.startPrefixMapping("css", "http://www.w3.org/1998/CSS");
  }
  
  @Override
  public void endDocument() throws SAXException {
    this.endPrefixMapping("css");
    super.endDocument();
  }
}
