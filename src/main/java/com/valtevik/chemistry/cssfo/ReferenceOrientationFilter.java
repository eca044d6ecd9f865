package com.valtevik.chemistry.cssfo;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Wraps rotated tables and blocks in a css:reference-orientation-container carrying the matching
 * FO reference orientation.
 */
public class ReferenceOrientationFilter extends XMLFilterImpl
{
	/**
	 * LOGGER.
	 */
  private static final Logger LOGGER = LogManager.getLogger(ReferenceOrientationFilter.class);

  /**
   * Stack used to track if the previous element was rotated.
   */
  private Deque<Boolean> rotationStack = new ArrayDeque<>();
  
  /**
   * Map for translation between the CSS rotation angle and the required reference orientation.
   */
  private static final Map<String, String> ANGLE_MAP = new TreeMap<>();
  static {
    ANGLE_MAP.put("0", "0");
    // CSS rotates clockwise and FO reference-orientation counter-clockwise, so 90 maps to 270 and
    // 270 maps to 90.
    ANGLE_MAP.put("90", "270");
    ANGLE_MAP.put("180", "180");
    ANGLE_MAP.put("270", "90");
    // Negative angles
    ANGLE_MAP.put("0", "0");
    // Negative angles turn the other way: -90 maps to 90, while -270 maps to 270.
    ANGLE_MAP.put("-90", "90");
    ANGLE_MAP.put("-180", "180");
    ANGLE_MAP.put("-270", "270");
  }

  public ReferenceOrientationFilter(XMLReader reader) {
    super(reader);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes oldAttrs)
      throws SAXException
  {
	  boolean rotated = false;
    String display = oldAttrs.getValue("http://www.w3.org/1998/CSS", "display");
    Attributes attrs = oldAttrs;
    
    // Only tables and blocks can be rotated.
    if ("table".equals(display) || "block".equals(display)) {
      // The rotation attribute is removed from the element and moved to the container, so it is
      // not applied twice.
      int idx = oldAttrs.getIndex("http://www.w3.org/1998/CSS", "transform-rotation");
      String refOrient = idx == -1 ? null : mapRotationAngle(oldAttrs.getValue(idx));
      // An unmapped angle leaves the element unrotated.
      if (refOrient != null) {
        // Put an artifical container
        AttributesImpl containerAtts = new AttributesImpl();
        containerAtts.addAttribute("", "reference-orientation", "reference-orientation", "CDATA", refOrient);
        super.startElement(
            "http://www.w3.org/1998/CSS",
            "reference-orientation-container",
            "css:reference-orientation-container",
            containerAtts);
        rotated = true;
        AttributesImpl newAttrs = new AttributesImpl(oldAttrs);
        newAttrs.removeAttribute(idx);
        attrs = newAttrs;
      }
    }
    // Every start tag pushes an entry, rotated or not, so endElement can pop exactly one entry per
    // end tag.
    this.rotationStack.push(rotated);
    super.startElement(uri, localName, qName, attrs);
  }
  
  /**
   * Maps the rotation angle of the CSS to the reference orientation value of the FO.
   * @param cssValue The CSS value.
   * @return The FO value.
   */
  public final static String mapRotationAngle(String cssValue) {
    String foValue = ANGLE_MAP.get(cssValue);
    if (foValue == null) {
      LOGGER.warn("Unsupported rotation angle: '{}'. Supporting ony: {}", cssValue, ANGLE_MAP.keySet());
    }
    return foValue;
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    super.endElement(uri, localName, qName);
    // The container closes after the element it wraps, mirroring the order of startElement.
    if (Boolean.TRUE.equals(this.rotationStack.pop())) {
      super.endElement("http://www.w3.org/1998/CSS", "reference-orientation-container", "css:reference-orientation-container");
    }
  }
}
