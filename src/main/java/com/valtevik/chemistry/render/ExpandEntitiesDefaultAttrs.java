package com.valtevik.chemistry.render;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

/**
 * Resolve default attributes entities.
 */
public class ExpandEntitiesDefaultAttrs extends XsltStage {

  /**
   * Constructor.
   * 
   * @param options The oPc options.
   */
  public ExpandEntitiesDefaultAttrs(OxygenPDFChemistryOptions options) {
    // The stage runs the named XSLT with the given options.
    super("xmltofo-expand-entities-default-attrs.xsl", options);
  }

}
