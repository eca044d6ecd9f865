package com.valtevik.chemistry.render;

import java.io.InputStream;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.jaxp.TransformerImpl;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.lib.StandardErrorListener;
import net.sf.saxon.s9api.MessageListener;
import net.sf.saxon.s9api.XdmNode;

import org.apache.logging.log4j.LogManager;

public class SaxonTransformers {
  
  private static final org.apache.logging.log4j.Logger logger = LogManager.getLogger(SaxonTransformers.class);

  /**
   * Routes Saxon diagnostics to log4j by severity; unknown levels are logged as errors.
   */
  private static Logger messageLogger = new Logger() {
    @Override
    public void println(String s, int severity) {
      switch (severity) {
      case Logger.INFO:
        logger.info(s);
        break;
      case Logger.WARNING:
        logger.warn(s);
        break;
      case Logger.ERROR:
        logger.error(s);
        break;
      case Logger.DISASTER:
        logger.fatal(s);
        break;
      default:
        logger.error(s);
        break;
      }
    }
    
    @Override
    public StreamResult asStreamResult() {
      // No stream is offered, so output should go only through println.
      return null;
    }
  };
  
  /**
   * Create and return a new transformer.
   * @param xsltInputStream XSLT stylesheet stream.
   * @param xsltBaseURL Base URL for transformer creation.
   * 
   * @return The newly created transformer.
   * 
   * @throws SlicingException Cannot create transformer, because.
   */
  public static Transformer newTransformer(InputStream xsltInputStream, String xsltBaseURL) throws SlicingException {
    try {
      // The cast assumes the factory from createTransformerFactory, which is always Saxon's
      // TransformerFactoryImpl.
      TransformerImpl transformerImpl = (TransformerImpl) createTransformerFactory()
          .newTransformer(new StreamSource(xsltInputStream, xsltBaseURL));
      
      configureErrorHandling(transformerImpl);
      
      return transformerImpl;
    } catch (TransformerConfigurationException e) {
      throw new SlicingException("Cannot create transformer, because: " + e, e);
    }
  }
  
  /**
   * Create and return a new templates.
   * @param xsltInputStream XSLT stylesheet stream.
   * @param xsltBaseURL Base URL for templates creation.
   * 
   * @return The newly created templates.
   * 
   * @throws SlicingException Cannot create templates, because.
   */
  public static Templates newTemplates(InputStream xsltInputStream, String xsltBaseURL) throws SlicingException {
    try {
      // Templates get no custom error handling; each transformer created from them uses the
      // defaults.
      return createTransformerFactory()
          .newTemplates(new StreamSource(xsltInputStream, xsltBaseURL));
    } catch (TransformerConfigurationException e) {
      throw new SlicingException("Cannot create templates, because: " + e, e);
    }
  }
  
  /**
   * Configure error handling so it is logged nice.
   * 
   * @param transformer Transformer to configure.
   */
  private static void configureErrorHandling(TransformerImpl transformer) {
    //Custom message logger to avoid writeing errors on the standard error
    StandardErrorListener standardErrorListener = new StandardErrorListener();
    // Keeps compilation and runtime errors out of standard error.
    standardErrorListener.setLogger(messageLogger);
    transformer.setErrorListener(standardErrorListener);

    transformer.getUnderlyingXsltTransformer().setMessageListener(new SaxonMessageListener());
  }
  
  /**
   *  Create and return a new transformer.
   * @return The newly created transformer.
   * @throws SlicingException Cannot create transformer, because.
   */
  public static Transformer newIdentityTransformer() throws SlicingException {
    try {
      TransformerImpl transformer = (TransformerImpl) createTransformerFactory()
          .newTransformer();
      
      configureErrorHandling(transformer);
      
      return transformer;
    } catch (TransformerConfigurationException e) {
      throw new SlicingException("Cannot create transformer, because: " + e, e);
    }
  }

  /**
   * Returns a new instance of a transformer factory that does NOT check the
   * namespace of XSLTs.
   * 
   * @return new instance
   * @throws TransformerConfigurationException thrown when a configuration error occurs.
   */
  public static TransformerFactory createTransformerFactory() throws TransformerConfigurationException {
    TransformerFactoryImpl transformerFactory = new TransformerFactoryImpl();
    
    // Lets stylesheets load even if their XSLT namespace check would fail.
    transformerFactory.setFeature("http://saxon.sf.net/feature/suppressXsltNamespaceCheck", true);
    
    return transformerFactory;
  }
  
  /**
   * Saxon message listener. Gets xsl:message's and logs them.
   */
  public static class SaxonMessageListener implements MessageListener {
    public void message(XdmNode nodeInfo, boolean terminate, SourceLocator locator) {
      // The terminate flag is ignored here; the message is only logged.
      logger.info("xsl:message: {}", nodeInfo);
    }
  }

}
