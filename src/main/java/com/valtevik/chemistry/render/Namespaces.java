package com.valtevik.chemistry.render;

/**
 * A collection of namespaces used by the plugin.
 */
public interface Namespaces {

  /**
   * The CSS namespace.
   */
  String CSS_NS = "http://www.w3.org/1998/CSS";

  /**
   * Prefix paired with CSS_NS; the page sequences, synthetic and page-break attributes all live in
   * that namespace.
   */
  public static final String CSS_PREFIX = "css";
  
  /**
   * The SVG namespace 
   */
  String SVG_NS = "http://www.w3.org/2000/svg";
  
  /**
   * MathML namespace 
   */
  String MATHML_NS = "http://www.w3.org/1998/Math/MathML";
    
}
