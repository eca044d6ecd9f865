/*
 * Runs the XSLT stage that turns the styled document into XSL-FO. Its stylesheet gets two boolean
 * parameters, whether to generate named destinations and whether to drop block margins at page
 * boundaries, both read from the options each time the parameters are requested.
 */
package com.valtevik.chemistry.render;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import java.util.Arrays;
import java.util.List;

/**
 * Transforms the styled document to XSL-FO.
 */
public class XmlToFoStage extends XsltStage {
  /**
   * Options.
   */
  private OxygenPDFChemistryOptions options;

  /**
   * Constructor.
   * 
   * @param options The options.
   */
  public XmlToFoStage(OxygenPDFChemistryOptions options) {
    super("xmltofo.xsl", options);
    this.options = options;
  }

  @Override
  protected List<StylesheetParameter> getParameters() throws SlicingException {
    return Arrays.asList(
        new StylesheetParameter("generate-named-destinations", options.isGeneratingNamedDestinations()),
        new StylesheetParameter("drop-block-margins-at-page-boundary", options.isDropBlockMarginsAtPageBoundary()));
  }
}
