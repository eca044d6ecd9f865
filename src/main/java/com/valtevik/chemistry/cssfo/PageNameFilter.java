package com.valtevik.chemistry.cssfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A filter that injects page-sequence elements.
 * <p>The existing elements may have CSS page: attributes already. They're used to
 * make breaks between page sequences. The ancestor inheritance is applied on the
 * fly by this filter.</p>
 */
public class PageNameFilter extends PageSequenceFilterBase
{
	/**
	 * LOGGER.
	 */
	private static final Logger LOGGER = LogManager.getLogger(PageNameFilter.class);
  
  /**
   * Constructor.
   * @param parent The parent XMLReader.
   */
  public PageNameFilter(XMLReader parent) {
    super(parent);
  }

  @Override
  public void endElement(String uri, String localName, String qName)
      throws SAXException
  {
    // The end tag is written before the pop, so a page change below reopens only the remaining
    // ancestors.
    writeEnd(uri, localName, qName);
    
    ElementRecord endedElement = this.elementStack.pop();
    // The last closed element is the document root: the sequence and the synthetic css:root are
    // closed here.
    if (this.elementStack.isEmpty()) {
      LOGGER.debug("No element left, closing the page sequence and root.");
      this.closePageSequence();
      writeEnd("http://www.w3.org/1998/CSS", "root", "css:root");
    } else {
      // Check for page changes
      String parentPageName = currentPageName();
      // Leaving a child with a different page name switches back to the parent's page with a new
      // sequence that continues the page numbering.
      if (parentPageName != null && !endedElement.pageName.equals(parentPageName)) {
        LOGGER.debug("Closing elements because parent has different page name.");
        if (this.closeOpenElements()) {
          this.closePageSequence();
          this.openPageSequence(parentPageName, -1, false);
          this.reopenElements();
        }
      }
    }
  }

  @Override
  public void startElement(String uri, String localName, String qName,
      Attributes attrs) throws SAXException
  {
	LOGGER.debug("===================================================");
	LOGGER.debug("Start element {}", localName);
	LOGGER.debug("Current page is {}", currentPageName());
	
    String disp = attrs.getValue("http://www.w3.org/1998/CSS", "display");
    ElementRecord rec = new ElementRecord(uri, localName, qName, attrs);
    
    ElementRecord parentRecord = null;
    if (!this.elementStack.isEmpty()) {
      parentRecord = this.elementStack.peek();
    }
    // Only the first element has no parent, so css:root is written once, before any page sequence.
    if (parentRecord == null) {
      String rootUri = "http://www.w3.org/1998/CSS";
      String rootLocalName = "root";
      String rootQName = "css:root";
      writeStart(rootUri, rootLocalName, rootQName, new AttributesImpl());
    }
    
    // We check here if we are in a table.
    // The info is carried down to the children.
    
    rec.inTable = (parentRecord != null && parentRecord.inTable) || "table".equals(disp);
    // Important: always add page-sequences around blocks and tables, never inside a line.
    if (parentRecord == null || (!parentRecord.inTable && ("table".equals(disp) || "block".equals(disp)))) {
      int pageIdx = rec.attributes.getIndex("http://www.w3.org/1998/CSS", "page");
      if (pageIdx != -1) {
	  // The page attribute is consumed here and removed so it does not reach the output element.
	  rec.pageName = attrs.getValue(pageIdx);
	  rec.attributes.removeAttribute(pageIdx);
      }
      if (rec.pageName == null) {
        if (parentRecord != null) {
          rec.pageName = parentRecord.pageName;
        } else {
          // The root falls back to the default page when it names none; children inherit the
          // parent's page.
          rec.pageName = "css2fo-default";
        }
      }
      LOGGER.debug("Page for {} is {} with parent {}", localName, rec.pageName, parentRecord);
      int initialPageNumber = readInitialPageNumber(attrs);
      // A new sequence starts on the root, on a page change, or on any counter-reset of page, even
      // with the same page name.
      if ((parentRecord == null || !rec.pageName.equals(parentRecord.pageName)) || initialPageNumber != -1) {
        boolean hadOpenElements =this.closeOpenElements();
        // A root element has no sequence to close yet; with a parent, the current sequence is
        // always closed before a new one opens.
        if (parentRecord != null && parentRecord.pageName != null) {
          this.closePageSequence();
        }
        this.openPageSequence(rec.pageName, initialPageNumber, false);
        if (hadOpenElements) {
          this.reopenElements();
        }
      }
    } else {
      // Inline and other non-block content, and everything inside tables, keeps the parent's
      // page, with the page attribute left as it is.
      rec.pageName = parentRecord.pageName;
    }
    writeStart(uri, localName, qName, rec.attributes);
    // The record is pushed after the sequence switch, so reopenElements restores only the
    // ancestors and not this element.
    this.elementStack.push(rec);
  }

  /**
   * Returns current page name, as determined by the current stack of elements.
   * @return the current page name.
   */
  private String currentPageName() {
    String pageName = null;
    if (!this.elementStack.isEmpty()) {
      pageName = this.elementStack.peek().pageName;
    }
    return pageName;
  }
}
