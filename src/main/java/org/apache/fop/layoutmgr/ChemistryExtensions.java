package org.apache.fop.layoutmgr;

import org.apache.fop.fo.FObj;
import org.apache.xmlgraphics.util.QName;

/**
 * Some extensions specific for chemistry documents.
 * <br/>
 * Some extensions have the following form.
 * <pre>
 * &lt;namespace prefix="chfox" uri="{@value #CH_FOX}"/&gt;
 * </pre>
 */
public interface ChemistryExtensions {

  /**
   * Access to the foreign attributes extensions.
   * 
   * @param fObj The formatting object
   * @return The NodeID of the element that generated the area.
   */
  public static String getNdID(FObj fObj) {
    // Returns null when the element has no nd-id attribute, so callers must allow for a missing
    // node ID. The cast assumes the foreign attribute map holds String values; any other value
    // type would throw ClassCastException here. The constant ATT_QNAME_ND_ID is declared further
    // down the interface, but it is initialised before this method can run.
    return (String) fObj.getForeignAttributes().get(ATT_QNAME_ND_ID);
  }
 
  /**
   * To fill the layout manager to the width of the parent box.
   * 
   * @param fo The FO to see if should be filled.
   * @return True if the box should be filled.
   */
  public static boolean isFill(FObj fo) {
    // Calling equals on the literal also covers a missing attribute: a null value gives false
    // instead of throwing. The match is exact and case-sensitive. Only the string "yes" turns
    // filling on, so values such as "Yes", "true" or " yes" all give false.
    return "yes".equals(fo.getForeignAttributes().get(ATT_QNAME_FILL));
  }
  
  /** 
   * The namespace prefix.
   */
  public static final String CH_FOX_PREFIX = "chfox";
  
  /** 
   * The namespace.
   */
  public static final String CH_FOX = "http://www.valtevik.com/chemistry/extensions/fop";
  
  /** 
   * Increase the height to wrap all the childrens inside.
   */
  public static final String ATT_INCREASE_HEIGHT_TO_WRAP_CHILDREN = "inch";
  /** 
   * @see #ATT_INCREASE_HEIGHT_TO_WRAP_CHILDREN.
   */
  public static final QName ATT_QNAME_INCREASE_HEIGHT_TO_ACCOMODATE_CHILDREN = new QName(CH_FOX, CH_FOX_PREFIX, ATT_INCREASE_HEIGHT_TO_WRAP_CHILDREN);
  
  /**
   * Flag to indicate that should break the rest of all lines sequence.
   */
  public static final String ATT_REST_OF_SEQUENCE = "rest-of-sequence";
  /**
   * @see #ATT_REST_OF_SEQUENCE.
   */
  public static final QName ATT_QNAME_REST_OF_SEQUENCE = new QName(CH_FOX, CH_FOX_PREFIX, ATT_REST_OF_SEQUENCE);
  /**
   * @see #ATT_REST_OF_SEQUENCE.
   */
  public static final String ATT_VALUE_REST = "rest";

  /**
   * Attribute used to specify the computed value for the width of a table with width auto.
   */
  public static final String ATT_HTML_TABLE_WIDTH_POLICY = "html-table-width-policy";
  /**
   * @see #ATT_HTML_TABLE_WIDTH_POLICY.
   */
  public static final QName ATT_QNAME_HTML_TABLE_WIDTH_POLICY = new QName(CH_FOX, CH_FOX_PREFIX, ATT_HTML_TABLE_WIDTH_POLICY);
  
  /**
   * Attribute holding the NodeID of the element that generated the area.
   */
  public static final String ATT_ND_ID = "nd-id";
  /**
   * @see #ATT_ND_ID.
   */
  public static final QName ATT_QNAME_ND_ID = new QName(CH_FOX, CH_FOX_PREFIX, ATT_ND_ID);
  
  /**
   * Attribute marking a box to be filled; its value is "yes" when set.
   */
  public static final String ATT_FILL = "fill";
  /**
   * @see #ATT_FILL.
   */
  public static final QName ATT_QNAME_FILL = new QName(CH_FOX, CH_FOX_PREFIX, ATT_FILL);

  /**
   * Name of the left margin extension attribute.
   */
  public static final String ATT_MARGIN_LEFT = "margin-left";
  /**
   * @see #ATT_MARGIN_LEFT.
   */
  public static final QName ATT_QNAME_MARGIN_LEFT = new QName(CH_FOX, CH_FOX_PREFIX, ATT_MARGIN_LEFT);

  /**
   * Name of the right margin extension attribute.
   */
  public static final String ATT_MARGIN_RIGHT = "margin-right";
  /**
   * @see #ATT_MARGIN_RIGHT.
   */
  public static final QName ATT_QNAME_MARGIN_RIGHT = new QName(CH_FOX, CH_FOX_PREFIX, ATT_MARGIN_RIGHT);

  /**
   * Name of the overflow wrap extension attribute.
   */
  public static final String ATT_OVERFLOW_WRAP = "overflow-wrap";
  
  /**
   * @see #ATT_OVERFLOW_WRAP.
   */
  public static final QName ATT_QNAME_OVERFLOW_WRAP = new QName(CH_FOX, CH_FOX_PREFIX, ATT_OVERFLOW_WRAP);
 
}
