package com.valtevik.chemistry.cssfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Turns a stream of CSS-styled elements into page sequences. A new sequence starts at the first
 * element, at an oxy-page-group of "start", or where an initial page number is given.
 */
public class PageSequenceFilter extends PageSequenceFilterBase {

  /**
   * Logger.
   */
  private static final Logger logger = LogManager.getLogger(PageSequenceFilter.class);

  /**
   * Create pagesequences from what's found in the CSS.
   * 
   * @param xmlReader XML reader.
   */
  public PageSequenceFilter(XMLReader xmlReader) {
    super(xmlReader);
  }


  @Override
  public void endElement(
      String uri, 
      String localName, 
      String qName) throws SAXException {
    // The end tag is written before the stack is touched, so the closing css:root always follows
    // the last element's end.
    writeEnd(uri, localName, qName);
    // The popped record is the element just closed; the stack keeps only still-open ancestors
    // for later re-opening.
    elementStack.pop();
    // An empty stack here means the element just closed was the document root.
    if(elementStack.isEmpty()) {
      logger.debug("No element left, closing the page sequence and root.");
      closePageSequence();
      // Close root too as it's where the initial page sequence was opened.
      writeEnd("http://www.w3.org/1998/CSS", "root", "css:root");
    }
  }

  /**
   * Start element. Opens a new page sequence when the element requires it.
   * 
   * @param uri The namespace URI.
   * @param localName The local name.
   * @param qName The qualified name.
   * @param attr The element attributes.
   * 
   * @exception SAXException Wrapping another exception.
   */
  @Override
  public void startElement(
      String uri,
      String localName,
      String qName,
      Attributes attr) throws SAXException {
    // Display value describes if the current node generates a block, inline etc.
    String displayValue = attr.getValue("http://www.w3.org/1998/CSS", "display");
    // Record properties of the current node. Helpful for lookahead.
    ElementRecord currentRecord = new ElementRecord(uri, localName, qName, attr);
    logger.debug("===================================================");
    logger.debug("Start element {}", currentRecord);
    // A null parent marks the document root, which always opens the first page sequence and the
    // css:root wrapper.
    ElementRecord parentRecord = elementStack.isEmpty() ? null : elementStack.peek();
    
    if(parentRecord == null) {
      // Open a root element, so the result will be well formed XML fragment.
      writeStart("http://www.w3.org/1998/CSS", "root", "css:root", new AttributesImpl());
    }
    // Once inside a table, every descendant stays in the table, so its blocks never split a page
    // sequence.
    currentRecord.inTable =  parentRecord != null && parentRecord.inTable || "table".equals(displayValue);
    // Certain block types start (flush) a page sequence.
    // Starting a page sequence only on these block types avoids creating page sequences for 
    // tables incorrectly.
    if(parentRecord == null
        || !parentRecord.inTable
            && ("table".equals(displayValue) || "block".equals(displayValue) || "inline".equals(displayValue))) {
      // Stays null for the root when it has no page attribute; openPageSequence gets the record's
      // page name, which an element without a page attribute takes from its parent.
      String pageName = null;
      int pageAttrIndex = currentRecord.attributes.getIndex("http://www.w3.org/1998/CSS", "page");
      if(pageAttrIndex != -1) {
        // The index comes from the record's copy of the attributes but is read from attr; the two
        // match only while nothing has been removed yet, so this read must stay before any
        // removal.
        pageName = attr.getValue(pageAttrIndex);
        logger.debug("Page {} for {}", pageName, currentRecord);
        // And remove this to not be transfered to result.
        currentRecord.attributes.removeAttribute(pageAttrIndex);
        currentRecord.pageName = pageName;
      } else if(parentRecord != null) {
        // Compute page name based on parent. Non-matching children shouldn't be assigned
        // page names, which wold end up in different page sequences.
        currentRecord.pageName = parentRecord.pageName;
      }
      
      // Read from the rest-of-sequence attribute and passed only to openPageSequence, so it
      // matters only when a new sequence opens here.
      boolean flushRestOfSequence = false;
      
      // Check for oxy-page-group extension property.
      boolean startNewPageGroup = false;
      // Each removal shifts later indexes, so every lookup is done again on the current attributes
      // rather than reusing an earlier index.
      int pageGroupIndex = currentRecord.attributes.getIndex("http://www.w3.org/1998/CSS", "oxy-page-group");
      if(pageGroupIndex != -1) {
        startNewPageGroup = "start".equals(currentRecord.attributes.getValue(pageGroupIndex));
        // And remove this to not be transfered to result.
        currentRecord.attributes.removeAttribute(pageGroupIndex);
      } 
      
      // Check if page sequence should be flushed, but the items belong to the same
      // page sequence. Similar in spirit with the page group, but the effect is on FOP instead.
      int flushRestOfSequenceAttrIndex = 
          currentRecord.attributes.getIndex("http://www.valtevik.com/chemistry/extensions/fop", "rest-of-sequence");
      if(flushRestOfSequenceAttrIndex != -1) {
        flushRestOfSequence = "rest".equals(currentRecord.attributes.getValue(flushRestOfSequenceAttrIndex));
        // Remove this to not be transfered to result.
        currentRecord.attributes.removeAttribute(flushRestOfSequenceAttrIndex);
      }
      
      // -1 means no initial page number; any other value forces a new page sequence.
      int initialPageNumber = readInitialPageNumber(attr);
      
      // A page name alone does not open a sequence; only the root, a page group start or an
      // initial page number do.
      if(parentRecord == null || startNewPageGroup || initialPageNumber != -1) {
        // Open ancestors are closed first so the old sequence ends well formed. The return value
        // says whether they must be opened again inside the new sequence.
        boolean reopenParents = closeOpenElements();
        // At the root nothing is open yet and there is no earlier sequence to close.
        if(!elementStack.isEmpty()) {
          // Open a new page sequence after closing the previous elements.
          closePageSequence();
        }
        openPageSequence(currentRecord.pageName, initialPageNumber, flushRestOfSequence);
        if(reopenParents) {
          reopenElements();
        }
        
      }
    } 

    // Written after any sequence switch, so the element lands inside the new sequence, with the
    // page, page group and rest-of-sequence attributes stripped.
    writeStart(uri, localName, qName, currentRecord.attributes);
    elementStack.push(currentRecord);
  }

}
