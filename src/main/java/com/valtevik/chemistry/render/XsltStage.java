/*
 * Runs an XSLT stylesheet over a document and returns the result as a new in-memory source. The
 * constructor resolves the stylesheet location once; each call to slice then opens and compiles
 * the stylesheet, applies the parameters from getParameters, parses the input through an XML
 * reader built from the options, and writes the output through the Result from createResult.
 * Subclasses change behavior by overriding those two hooks. A stylesheet that could not be located
 * is reported only when slice runs.
 */
package com.valtevik.chemistry.render;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Applies a XSLT transformation on the document.  
 */
public class XsltStage implements DocumentSlicer {
  /**
   * Logger for logging.
   */
  private static final Logger LOG = LogManager.getLogger(XsltStage.class);

  /**
   * Stylesheet URL.
   */
  private URL stylesheetUrl;
  
  /**
   * Options.
   */
  private OxygenPDFChemistryOptions options;
  
  /**
   * Constructor.
   * @param styleSheetPath Stylesheet path. 
   * @param options Options.
   */
  public XsltStage(String styleSheetPath, OxygenPDFChemistryOptions options) {
    // Used in slice to build the XML reader for the input.
    this.options = options;
    //Search for resource on class path.
    stylesheetUrl = getClass().getClassLoader().getResource(styleSheetPath);
    // Lookup order is class path resource first, then an absolute URL string, then a file path.
    if (stylesheetUrl == null) {
      try {
        // Succeeds only for a string that has a known URL scheme; a plain path throws and falls
        // through to the file path branch.
        stylesheetUrl = new URL(styleSheetPath);
      } catch (MalformedURLException e) {
        //Fall back to a file path.
        try {
          // A relative path is resolved against the working directory. The file is not checked for
          // existence here, so a missing file fails later, when slice opens the stream.
          stylesheetUrl = new File(styleSheetPath).toURI().toURL();
        } catch (MalformedURLException e1) {
          // Only logged; stylesheetUrl stays null, and slice then refuses to run.
          LOG.error("Cannot load {}.", styleSheetPath);
        }
      }
    }
  }
  
  @Override
  public StreamSource slice(StreamSource source) throws SlicingException {
    if (stylesheetUrl == null) {
      // Checked on every call, because the constructor does not fail when the stylesheet cannot be
      // located.
      throw new SlicingException("The XSLT stylesheet used by this stage could not be found. Abort processing.", null);
    }
    // The stylesheet is opened and compiled again on every call; the stream is closed when this
    // block exits.
    try (InputStream stylesheet = stylesheetUrl.openStream()) {
      // The URL string is passed as the system id, which gives the compiled stylesheet its base
      // location.
      Transformer transformer = SaxonTransformers.newTransformer(stylesheet, stylesheetUrl.toString());

      List<StylesheetParameter> stylesheetParameters = getParameters();
      // A null list from a subclass is allowed and means no parameters are set.
      if (stylesheetParameters != null) {
        for (StylesheetParameter stylesheetParameter : stylesheetParameters) {
          // Each value is passed as is, so its type is what the stylesheet receives.
          transformer.setParameter(stylesheetParameter.getName(), stylesheetParameter.getValue());
        }
      }
      // The whole output is kept in memory.
      StringWriter output = new StringWriter();
      
      InputSource is = new InputSource(source.getSystemId());
      // Both the character and the byte stream are set; under SAX rules the parser uses the
      // character stream when it is present.
      is.setCharacterStream(source.getReader());
      is.setByteStream(source.getInputStream());
      XMLReader xmlReader = ReaderFactory.createXmlReader(options);
      // Output goes through the Result from createResult, which by default writes into the output
      // writer.
      transformer.transform(new SAXSource(xmlReader, is), createResult(output));
      // The result text is read from the writer's buffer, so a createResult override that does not
      // write into output leaves this source empty.
      StreamSource res = new StreamSource(new StringReader(output.getBuffer().toString()));
      // Keeps the input's system id.
      res.setSystemId(source.getSystemId());
      return res;
    } catch (Exception e) {
      // Every failure, including one from the hooks, is logged and then rethrown with the
      // stylesheet URL in the message.
      LOG.warn(e);
      throw new SlicingException("Exception when processing '" + stylesheetUrl + "': " + e.getMessage(), e);
    }
  }

  /**
   * Create a result.
   * 
   * @param output Output.
   * @return The result.
   * @throws SlicingException
   */
  protected Result createResult(StringWriter output) throws SlicingException {
    // Default result; subclasses may override to wrap or replace it.
    return new StreamResult(output);
  }

  /**
   * Get stylesheet parameters.
   * @return Stylesheet parameters or <code>null</code>
   * @throws SlicingException exception
   */
  protected List<StylesheetParameter> getParameters() throws SlicingException {
    // Default is an empty list, so no parameters are set unless a subclass overrides this.
    return Collections.emptyList();
  }

  /**
   * XSL Stylesheet parameter.
   */
  protected static class StylesheetParameter {
    /**
     * Parameter name.
     */
    private String name;
    /**
     * Parameter value.
     */
    private Object value;
    
    /**
     * Default constructor.
     * @param name Parameter name.
     * @param value Parameter value.
     */
    protected StylesheetParameter(String name, Object value) {
      // Stored as given; slice passes both fields to the transformer unchanged.
      this.name = name;
      this.value = value;
    }
    /**
     * @return Parameter name. 
     */
    public String getName() {
      return name;
    }
    /**
     * @return Parameter value. 
     */
    public Object getValue() {
      return value;
    }
  }
}
