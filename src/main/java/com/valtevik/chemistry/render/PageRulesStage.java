package com.valtevik.chemistry.render;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import ro.sync.ecss.css.csstopdf.facade.StyleSheetFacade;

/**
 * Adds the page definitions built from the @page rules to the styled document.
 */
public class PageRulesStage extends XsltStage {
  /**
   * Gives the @page rules.
   */
  private PageRuleProvider pageRuleProvider;

  /**
   * The styles of the document.
   */
  private StyleSheetFacade styleSheetFacade;

  /**
   * Creates the attribute values.
   */
  private AttrValueFactory valueFactory;

  /**
   * Constructor.
   * 
   * @param pageRuleProvider Gives the @page rules.
   * @param styleSheetFacade The styles of the document.
   * @param valueFactory Creates the attribute values.
   * @param options The options.
   */
  public PageRulesStage(PageRuleProvider pageRuleProvider, StyleSheetFacade styleSheetFacade,
      AttrValueFactory valueFactory, OxygenPDFChemistryOptions options) {
    super("xmltofo-page-rules.xsl", options);
    this.pageRuleProvider = pageRuleProvider;
    this.styleSheetFacade = styleSheetFacade;
    this.valueFactory = valueFactory;
  }
}
