/*
 * Shared constants used when producing PDF: names of elements, attributes and values in the
 * intermediate markup, the hyphenation directory name, and two small XSLT 2.0 stylesheets held as
 * strings. Many names come in pairs, a bare name and a variant built by prepending CSS_PREFIX.
 * Interface fields are implicitly public, static and final, and all of these are compile-time
 * constants, so classes that use them compile the values in.
 */
package com.valtevik.chemistry.render;

/**
 * Various constants considered useful when rendering PDF documents.
 */
public interface PdfConstants {
  /**
   * Prefix which marks a tag generated from CSS property.
   */
  String CSS_PREFIX = "css:";
  
  /**
   * Name of directory containing configuration files
   */
  String CONFIG = "config";
  
  /**
   * Directory containing hyphenation patterns
   */
  String HYPHEN_DIR = "hyph";
  
  /**
   * Copies context content to output.
   */
  String COPY_XSL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
      + "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" "
      + "   xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" "
      + "   exclude-result-prefixes=\"xs\" "
      + "   version=\"2.0\">"
      + "      <xsl:template match='/'><xsl:copy-of select='.'/></xsl:template>"
      + "</xsl:stylesheet>";

  /**
   * Outputs the context's value to output.
   */
  String VALUE_XSL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
      + "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" "
      + "   xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" "
      + "   exclude-result-prefixes=\"xs\" "
      + "   version=\"2.0\">"
      + "      <xsl:template match='/'><xsl:value-of select='.'/></xsl:template>"
      + "</xsl:stylesheet>";
  /*
   * CSS2FO tags
   */
  String DEFAULT_CSS2FO = "css2fo-default";
  
  /*
   * FO tags
   */
  String PAGE_SEQUENCE = "page-sequence";
  /**
   * Evaluates to "css:page-sequence"; changing CSS_PREFIX changes every prefixed constant built
   * from it.
   */
  String CSS_PAGE_SEQUENCE = CSS_PREFIX + PAGE_SEQUENCE;
  /**
   * Has no prefixed form among these constants.
   */
  String INITIAL_PAGE_NUMBER = "initial-page-number";
  
  String SYNTHETIC = "synthetic";
  /**
   * Same pattern: the prefix joined to the bare name gives "css:synthetic".
   */
  String CSS_SYNTHETIC =  CSS_PREFIX + SYNTHETIC;
  
  /**
   * Only the prefixed form exists for column-span.
   */
  String CSS_COLUMN_SPAN = CSS_PREFIX + "column-span";
  
  String ROOT = "root";
  /**
   * Built from the literal "root" rather than from ROOT, so changing ROOT does not change this
   * value.
   */
  String CSS_ROOT = CSS_PREFIX + "root";
  /**
   * Stays a separate string with no prefix.
   */
  String CDATA = "CDATA";
  
  String REFERENCE_ORIENTATION_CONTAINER = "reference-orientation-container";
  /**
   * Evaluates to "css:reference-orientation-container".
   */
  String CSS_REFERENCE_ORIENTATION_CONTAINER = CSS_PREFIX + REFERENCE_ORIENTATION_CONTAINER;
  /**
   * Adds the "-pmb" suffix to the prefixed name, giving "css:reference-orientation-container-pmb".
   */
  String CSS_REFERENCE_ORIENTATION_CONTAINER_PMB = CSS_PREFIX + REFERENCE_ORIENTATION_CONTAINER + "-pmb";
  
  /**
   * Has no prefixed form among these constants.
   */
  String REFERENCE_ORIENTATION = "reference-orientation";

  /*
   * CSS tags
   */
  String VALUE = "value";
  /**
   * Paired with VALUE above as names without a prefix.
   */
  String NAME = "name";
  
  /**
   * Has no prefix.
   */
  String IMPORTANT = "important";
  
  /**
   * Evaluates to "css:property".
   */
  String CSS_PROPERTY = CSS_PREFIX + "property";
  
  /**
   * These three are prefixed names with no bare counterpart here.
   */
  String CSS_PAGE = CSS_PREFIX + "page";
  String CSS_COUNTER_RESET = CSS_PREFIX + "counter-reset";
  String CSS_PAGES = CSS_PREFIX + "pages";

  /**
   * Bare names for extracted image sizes; the four prefixed versions follow.
   */
  String EXTRACTED_BACKGROUND_IMAGE_WIDTH = "extracted-background-image-width";
  String EXTRACTED_BACKGROUND_IMAGE_HEIGHT = "extracted-background-image-height";
  String EXTRACTED_LIST_STYLE_IMAGE_WIDTH = "extracted-list-style-image-width";
  String EXTRACTED_LIST_STYLE_IMAGE_HEIGHT = "extracted-list-style-image-height";
  /**
   * Each prefixed version is CSS_PREFIX joined to the bare name above, for example
   * "css:extracted-background-image-width".
   */
  String CSS_EXTRACTED_BACKGROUND_IMAGE_WIDTH = CSS_PREFIX + EXTRACTED_BACKGROUND_IMAGE_WIDTH;
  String CSS_EXTRACTED_BACKGROUND_IMAGE_HEIGHT = CSS_PREFIX + EXTRACTED_BACKGROUND_IMAGE_HEIGHT;
  String CSS_EXTRACTED_LIST_STYLE_IMAGE_WIDTH = CSS_PREFIX + EXTRACTED_LIST_STYLE_IMAGE_WIDTH;
  String CSS_EXTRACTED_LIST_STYLE_IMAGE_HEIGHT = CSS_PREFIX + EXTRACTED_LIST_STYLE_IMAGE_HEIGHT;
  /**
   * These two have no prefixed versions among these constants.
   */
  String EXTRACTED_IMAGE_HEIGHT = "extracted-image-height";
  String EXTRACTED_IMAGE_WIDTH = "extracted-image-width";
  /**
   * Has no prefix.
   */
  String PATTERN = "pattern";
  
  /**
   * Content attribute. 
   */
  String SOURCE = "source";
  /**
   * The names from here to TEXT have no prefix.
   */
  String URL_FRAGMENT = "url-fragment";
  String FORMAT = "format";
  String PAGE = "page";
  String PAGES = "pages";
  String POSITION = "position";
  String URI = "uri";
  String LABEL = "label";
  String FORM_CONTROL = "form-control";
  String COUNTER = "counter";
  String LEADER = "leader";
  String TARGET_COUNTER = "target-counter";
  String TEXT = "text";
  /**
   * Evaluates to "css:text".
   */
  String CSS_TEXT = CSS_PREFIX + TEXT;
  /**
   * Written with the literal "content" instead of CONTENT, so the two are separate literals with
   * the same text.
   */
  String CSS_CONTENT = CSS_PREFIX + "content";
  String CONTENT = "content";
  /**
   * Has no prefixed form among these constants.
   */
  String CONTENT_ON_ELEMENT = "content-on-element";
  /**
   * The prefixed forms that follow mirror the bare names defined above.
   */
  String CSS_STRING = CSS_PREFIX + "string";
  String CSS_URI = CSS_PREFIX + URI;
  String CSS_LABEL = CSS_PREFIX + LABEL;
  String CSS_FORM_CONTROL = CSS_PREFIX + FORM_CONTROL;
  String CSS_COUNTER = CSS_PREFIX + COUNTER;
  String CSS_LEADER = CSS_PREFIX + LEADER;
  String CSS_TARGET_COUNTER = CSS_PREFIX + TARGET_COUNTER;
  
  /**
   * Paired with its prefixed form below.
   */
  String STRING_SET = "string-set";
  /**
   * Has no prefix.
   */
  String OXY_PDF_META = "oxy-pdf-meta";
  /**
   * Evaluates to "css:string-set".
   */
  String CSS_STRING_SET = CSS_PREFIX + STRING_SET;
  
  /**
   * Prefixed names with no bare counterpart here.
   */
  String CSS_DISPLAY = CSS_PREFIX + "display";
  String CSS_PAGE_START = CSS_PREFIX + "page-start";
  String CSS_PAGE_END = CSS_PREFIX + "page-end";
  /**
   * Evaluates to "css:page-start-propagated-from-child".
   */
  String CSS_PAGE_START_PROPAGATED_FROM_CHILD = CSS_PREFIX + "page-start-propagated-from-child";

  /**
   * Has no bare counterpart here.
   */
  String CSS_OXY_PAGE_GROUP = CSS_PREFIX + "oxy-page-group";
  
  /**
   * Marks a table row.
   */
  String CSS_TABLE_ROW = CSS_PREFIX + "table-row";
  /**
   * Marks a table column.
   */
  String CSS_TABLE_COLUMN = CSS_PREFIX + "table-column";
  
  /**
   * An int, unlike the string constants around it.
   */
  int NONE = -1;
  
  String CSS_BEFORE = CSS_PREFIX + "before";
  /**
   * Paired with CSS_BEFORE, both built on CSS_PREFIX.
   */
  String CSS_AFTER = CSS_PREFIX + "after";
  
  /**
   * Held as the string "true", not as a boolean.
   */
  String TRUE_VALUE = "true";
}
