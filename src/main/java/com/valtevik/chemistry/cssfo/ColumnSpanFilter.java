package com.valtevik.chemistry.cssfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Handles the column-span:all property.
 */
public class ColumnSpanFilter extends CssFilterBase
{
	/**
	 * Indicates that the open elements are being reopened around an element spanning all columns.
	 */
	private boolean inColumnSpan;
	
	/**
	 * Set of CSS properties that are stripped from the elements reopened around a spanning element.
	 */
	private static Set<String> SPAN_STRIPPED_PROPERTIES = new HashSet<>(
	    Arrays.asList(new String[] {
	      "border-bottom-color",
	      "border-bottom-style",
	      "border-bottom-width",
	      "border-left-color",
	      "border-left-style",
	      "border-left-width",
	      "border-right-color",
	      "border-right-style",
	      "border-right-width",
        "border-top-color",
        "border-top-style",
        "border-top-width",
        "padding-left",
        "padding-right",
        "padding-top",
        "padding-bottom",
        "margin-left",
        "margin-right",
        "margin-bottom",
        "margin-top",
        "min-height",
        "height"
	})); 

	/**
	 * Constructor.
	 * @param reader The parent XMLReader.
	 */
  public ColumnSpanFilter(XMLReader reader) {
    super(reader);
  }
  
  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    // CSS-namespace elements other than before and after are tracked by the base class only and
    // never take part in spanning.
    if ("http://www.w3.org/1998/CSS".equals(uri)
        && !localName.equals("before")
        && !localName.equals("after"))
    {
      super.endElement(uri, localName, qName);
    } else {
      writeEnd(uri, localName, qName);
      ElementRecord rec = this.elementStack.pop();
      if (!this.elementStack.isEmpty()) {
        // After a spanning element ends, the ancestors are closed and reopened so the content that
        // follows goes back to column flow.
        if (rec.spanAll && closeOpenElements()) {
          reopenElements();
        }
      }
    }
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes oldAtts)
      throws SAXException
  {
    if ("http://www.w3.org/1998/CSS".equals(uri)
        && !localName.equals("before")
        && !localName.equals("after"))
    {
      super.startElement(uri, localName, qName, oldAtts);
    } else {
        String disp = oldAtts.getValue("http://www.w3.org/1998/CSS", "display");
        
        ElementRecord rec = new ElementRecord(uri, localName, qName, oldAtts);
        ElementRecord parentRecord = null;
        if (!this.elementStack.isEmpty()) {
          parentRecord = this.elementStack.peek();
        }
        
        rec.inTable = (parentRecord != null && parentRecord.inTable) || "table".equals(disp);
        // Only blocks and tables outside of tables can span all columns.
        if (parentRecord == null || (!parentRecord.inTable && ("table".equals(disp) || "block".equals(disp)))) {
          int spanIdx = rec.attributes.getIndex("http://www.w3.org/1998/CSS", "column-span");
          if (spanIdx != -1) {
            rec.spanAll = "all".equals(rec.attributes.getValue(spanIdx));
            rec.attributes.removeAttribute(spanIdx);
          }
          if (rec.spanAll) {
            // The flag only lasts for the reopen, and finally clears it even if the reopen throws.
            this.inColumnSpan = true;
            try {
              // The ancestors are closed and reopened before the spanning element, so it starts in
              // a fresh set of ancestors.
              if (this.closeOpenElements()) {
                this.reopenElements();
              }
            } finally {
              this.inColumnSpan = false;
            }
          }
        }
        writeStart(uri, localName, qName, rec.attributes);
        this.elementStack.push(rec);
    }
  }

  @Override
  protected AttributesImpl adjustAttributes(int i, AttributesImpl putativeAtts)
  {
    //No need to strip ids here. done by the parent.
    AttributesImpl result = super.adjustAttributes(i, putativeAtts);
    if (this.inColumnSpan) {
      // Only the outermost reopened element, at index 0, gets column-span all; all of them lose
      // box properties, so borders and spacing are not repeated.
      if (i == 0) {
        result = new AttributesImpl(result);
        result.addAttribute("http://www.w3.org/1998/CSS", "column-span", "css:column-span", "CDATA", "all");
      }
      removeBoxProperties(result);
    }
    // A reopened copy continues its element, so it does not break the page again.
    int breakIdx = result.getIndex("http://www.w3.org/1998/CSS", "page-break-before");
    if (breakIdx != -1) {
      result.removeAttribute(breakIdx);
    }
    return result;
  }

  /**
   * Removes the CSS box properties listed in SPAN_STRIPPED_PROPERTIES.
   * @param attrs The attributes to change.
   */
  private void removeBoxProperties(AttributesImpl attrs) {
    // Going backwards keeps the indexes valid while attributes are removed.
    for (int i = attrs.getLength()-1; i >= 0; i--) {
      String localName = attrs.getLocalName(i);
      if ("http://www.w3.org/1998/CSS".equals(attrs.getURI(i)) && SPAN_STRIPPED_PROPERTIES.contains(localName)) {
        attrs.removeAttribute(i);
      }
    }
  }
}
