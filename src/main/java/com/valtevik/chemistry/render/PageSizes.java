/*
 * Holds a fixed table of named page sizes and turns a CSS page size value, given as a chain of
 * lexical units, into a PageSize with name, width, height and orientation. parsePageSize accepts
 * one or two lengths, or a size name that may be preceded or followed by an orientation keyword,
 * and then reads a trailing orientation keyword. Widths and heights are kept as strings that
 * include their unit. The class has no instance state, and the table is shared and read-only after
 * class initialization.
 */
package com.valtevik.chemistry.render;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.css.sac.LexicalUnit;

import ro.sync.ecss.css.csstopdf.facade.LexicalUnitFacade;

/**
 * Available page sizes in CSS.
 */
public class PageSizes {
  /**
   * Default width.
   */
  private static final String DEFAULT_WIDTH = "8.5in";
  /**
   * Default height.
   */
  private static final String DEFAULT_HEIGHT  = "11.0in";
  /**
   * Keys are upper case, and lookups upper-case the given name, so "a4" finds the "A4" entry.
   */
  private static final Map<String, PageSize> SIZES;
  static {
    // Each entry stores its name both as the key and inside the PageSize, with width first and
    // height second.
    Map<String, PageSize> availableSizes = new HashMap<>(45);
    // All entries use the three-argument constructor, so each table size has the orientation
    // "portrait".
    availableSizes.put("A0", new PageSize("A0", "33.1in", "46.8in"));
    availableSizes.put("A1", new PageSize("A1", "23.4in", "33.1in"));
    availableSizes.put("A2", new PageSize("A2", "16.5in", "23.4in"));
    availableSizes.put("A3", new PageSize("A3", "11.7in", "16.5in"));
    availableSizes.put("A4", new PageSize("A4", "8.27in", "11.69in"));
    availableSizes.put("A5", new PageSize("A5", "5.83in", "8.27in"));
    availableSizes.put("A6", new PageSize("A6", "4.13in", "5.83in"));
    availableSizes.put("A7", new PageSize("A7", "2.91in", "4.13in"));
    availableSizes.put("A8", new PageSize("A8", "2.05in", "2.91in"));
    availableSizes.put("A9", new PageSize("A9", "1.46in", "2.05in"));
    availableSizes.put("A10",new PageSize("A10", "1.02in", "1.46in"));
    availableSizes.put("B0", new PageSize("B0", "39.4in", "55.7in"));
    availableSizes.put("B1", new PageSize("B1", "27.8in", "39.4in"));
    availableSizes.put("B2", new PageSize("B2", "19.7in", "27.8in"));
    availableSizes.put("B3", new PageSize("B3", "13.9in", "19.7in"));
    availableSizes.put("B4", new PageSize("B4", "9.84in", "13.9in"));
    availableSizes.put("B5", new PageSize("B5", "6.93in", "9.84in"));
    availableSizes.put("B6", new PageSize("B6", "4.92in", "6.93in"));
    availableSizes.put("B7", new PageSize("B7", "3.46in", "4.92in"));
    availableSizes.put("B8", new PageSize("B8", "2.44in", "3.46in"));
    availableSizes.put("B9", new PageSize("B9", "1.73in", "2.44in"));
    availableSizes.put("B10",new PageSize("B10", "1.22in", "1.73in"));
    availableSizes.put("C0", new PageSize("C0", "36.1in", "51.1in"));
    availableSizes.put("C1", new PageSize("C1", "25.5in", "36.1in"));
    availableSizes.put("C2", new PageSize("C2", "18.0in", "25.5in"));
    availableSizes.put("C3", new PageSize("C3", "12.8in", "18.0in"));
    availableSizes.put("C4", new PageSize("C4", "9.02in", "12.8in"));
    availableSizes.put("C5", new PageSize("C5", "6.38in", "9.02in"));
    availableSizes.put("C6", new PageSize("C6", "4.49in", "6.38in"));
    availableSizes.put("C7", new PageSize("C7", "3.19in", "4.49in"));
    availableSizes.put("C8", new PageSize("C8", "2.24in", "3.19in"));
    availableSizes.put("C9", new PageSize("C9", "1.57in", "2.24in"));
    availableSizes.put("C10", new PageSize("C10", "1.10in", "1.57in"));
    // LETTER, US-LETTER and ANSI-A hold the same dimensions; the default size is taken from the
    // US-LETTER entry.
    availableSizes.put("LETTER", new PageSize("LETTER", "8.5in", "11.0in"));
    availableSizes.put("US-LETTER", new PageSize("US-LETTER", "8.5in", "11.0in"));
    availableSizes.put("US-LEGAL", new PageSize("US-LEGAL", "8.5in", "14.0in"));
    /**US-EXECUTIVE Paper size in inches.*/
    availableSizes.put("US-EXECUTIVE", new PageSize("US-EXECUTIVE", "7.25in", "10.5in"));
    availableSizes.put("US-FOLIO", new PageSize("US-FOLIO", "8.5in", "13.0in"));
    availableSizes.put("US-GOVERNMENT", new PageSize("US-GOVERNMENT", "8.0in", "11.0in"));
    // Width is larger than height here, and the value is stored as written with the orientation
    // still "portrait".
    availableSizes.put("US-LEDGER", new PageSize("US-LEDGER", "17.0in", "11.0in"));
    availableSizes.put("US-TABLOID", new PageSize("US-TABLOID", "11.0in", "17.0in"));
    availableSizes.put("US-STATEMENT", new PageSize("US-STATEMENT", "5.5in", "8.5in"));
    availableSizes.put("ANSI-A", new PageSize("ANSI-A", "8.5in", "11.0in"));
    // These values have no decimal part; the strings are returned exactly as written.
    availableSizes.put("ANSI-B", new PageSize("ANSI-B", "11in", "17in"));
    availableSizes.put("ANSI-C", new PageSize("ANSI-C", "17in", "22in"));
    availableSizes.put("ANSI-D", new PageSize("ANSI-D", "22in", "34in"));
    availableSizes.put("ANSI-E", new PageSize("ANSI-E", "34in", "44in"));
    // Wrapped so the shared table cannot be changed through SIZES.
    SIZES = Collections.unmodifiableMap(availableSizes);
  }
  /**
   * Default page size.
   */
  private static final PageSize DEFAULT_SIZE;
  static {
    // Static blocks run in textual order, so SIZES is already filled when this lookup runs; moving
    // this block above the table would leave the default null.
    DEFAULT_SIZE = SIZES.get("US-LETTER");
  }
  
  /**
   * Parse a page size.
   * 
   * @param units Lexical unit list.
   * 
   * @return Page size.
   */
  public PageSize parsePageSize(LexicalUnit units) {
    // Walks the chain one unit at a time; whatever unit current is left on is then checked for an
    // orientation keyword.
    LexicalUnit current = units;
    String width = null;
    String height = null;
    String name = null;
    String orientation = null;
    if (current != null) {
      // Length path. For example, the value 210 with unit text "mm" gives "210.0mm", because the
      // float is concatenated with the unit text.
      if (LexicalUnitFacade.isLength(current)) {
        width = current.getFloatValue() + current.getDimensionUnitText();
        current = current.getNextLexicalUnit();
        if (current != null) {
          if (LexicalUnitFacade.isLength(current)) {
            height = current.getFloatValue() + current.getDimensionUnitText();
            current = current.getNextLexicalUnit();
          } else {
            // The second unit is not a length, so the page is square, and current stays on that
            // unit so the orientation check can read it.
            height = width;
          }
        } else {
          // A single length also gives a square page.
          height = width;
        }
      } else if (current.getLexicalUnitType() == LexicalUnit.SAC_IDENT
          || current.getLexicalUnitType() == LexicalUnit.SAC_STRING_VALUE) {
        // Name path, used for both an identifier and a quoted string.
        String sizeName = current.getStringValue();
        // A leading orientation keyword stays the current unit, so the check below reads it; the
        // size name follows it, and without one the page has the default size.
        boolean orientationFirst = "landscape".equalsIgnoreCase(sizeName) || "portrait".equalsIgnoreCase(sizeName);
        // For "landscape A4", sizeUnit is the A4 unit while current stays on "landscape". For "A4
        // landscape", sizeUnit is current itself.
        LexicalUnit sizeUnit = orientationFirst ? current.getNextLexicalUnit() : current;
        // An orientation keyword with nothing after it is treated as "auto", which yields the
        // default size.
        sizeName = sizeUnit == null ? "auto" : sizeUnit.getStringValue();
        // For an unknown name such as "foo" the lookup gives null, and unless the name is "auto"
        // the name, width and height all stay null.
        PageSize ps = PageSizes.SIZES.get(sizeName.toUpperCase());
        if (ps == null) {
          // "auto", in any case, selects the default size.
          if ("auto".equalsIgnoreCase(sizeName)) {
            ps = DEFAULT_SIZE;
          }
        }
        // Copies name and dimensions only when a size was resolved.
        if (ps != null) {
          width = ps.width;
          height = ps.height;
          name = ps.name;
        }
        // Steps past the size name so that a following orientation keyword is read; when the
        // orientation came first, current already points at it.
        if (!orientationFirst) {
          current = current.getNextLexicalUnit();
        }
      }
    }
  
    // Only an identifier is read here. When no unit remains or the unit is not an identifier,
    // orientation stays null rather than "portrait".
    if (current != null) {
      if (current.getLexicalUnitType() == LexicalUnit.SAC_IDENT) {
        if ("landscape".equalsIgnoreCase(current.getStringValue())) {
          // Any other identifier, including one that is not an orientation word, gives "portrait".
          orientation = "landscape";
        } else {
          // portrait is the default orientation.
          orientation = "portrait";
        }
      }
    }
  
    // Length input always gives a null name; an unresolved size name gives null name, width and
    // height.
    return new PageSize(name, width, height, orientation);
  }

  /**
   * 
   * Contain page size info.
   *
   */
  public static class PageSize {

    /**
     * Name of page size.
     */
    private String name;
    
    /**
     * Orientation.
     */
    private String orientation;
    
    /**
     * Width of CSS Property like 100mm 
     */
    private String width;

    /**
     * height of CSS Property like 100mm 
     */
    private String height;
    
    /**
     * Constructor.
     * 
     * @param name Name.
     * @param width Page width.
     * @param height Page height.
     */
    public PageSize(String name, String width, String height) {
      // The default orientation applies only to sizes built with this constructor, such as the
      // table entries.
      this(name, width, height, "portrait");
    }

    /**
     * Constructor.
     * 
     * @param name Name.
     * @param width Page width.
     * @param height Page height.
     * @param orientation Orientation.
     */
    public PageSize(String name, String width, String height, String orientation) {
      super();
      // The name, width and height may be null when they come from parsePageSize.
      this.name = name;
      this.width = width;
      this.height = height;
      this.orientation = orientation;
    }
    
    /**
     * @return the height
     */
    public String getHeight() {
      return height;
    }
    
    /**
     * @return the width
     */
    public String getWidth() {
      // Includes the unit, for example "8.27in" for the A4 entry.
      return width;
    }
    
    /**
     * @return Page size name.
     */
    public String getName() {
      return name;
    }
    
    /**
     * @return Orientation
     */
    public String getOrientation() {
      // Null when the parsed value had no trailing orientation identifier.
      return orientation;
    }
  }
}
