package com.valtevik.chemistry.render;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import ro.sync.ecss.css.csstopdf.facade.CatalogResolverFacade;

/**
 * Creates the XML readers of the pipeline.
 */
public class ReaderFactory {
  /**
   * @param options The options: -disable-xinclude and -disable-xxe.
   * @return A namespace-aware reader that expands XIncludes unless they are disabled, loads no
   *         external entities and DTDs when XXE is disabled, and resolves entities through the
   *         catalogs.
   * @throws SAXException The reader cannot be created.
   */
  public static XMLReader createXmlReader(OxygenPDFChemistryOptions options) throws SAXException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    // XInclude is on unless -disable-xinclude is given.
    factory.setXIncludeAware(!options.isDisabledXInclude());
    try {
      XMLReader reader = factory.newSAXParser().getXMLReader();
      // These turn off external general entities, external parameter entities and external DTD
      // loading; the third is a Xerces feature name. Any of them can throw
      // SAXNotRecognizedException on another parser.
      if (options.isDisabledXXE()) {
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      }
      // With no catalog resolver, the parser's default entity resolution is left in place.
      if (CatalogResolverFacade.getResolver() != null) {
        reader.setEntityResolver(CatalogResolverFacade.getResolver());
      }
      return reader;
    } catch (ParserConfigurationException e) {
      // Wrapped so that callers deal with a single exception type.
      throw new SAXException(e);
    }
  }
}
