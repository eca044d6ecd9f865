package com.valtevik.chemistry.render;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleXmlSerializer;
import org.htmlcleaner.TagNode;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import ro.sync.ecss.css.csstopdf.facade.CSSDetectorFacade;

/**
 * Normalizes HTMLs.
 */
public class HtmlNormalizingStage implements DocumentSlicer {
	/**
	 * Ecnoding.
	 */
	private static final String ENCODING = "UTF-8";
	
	/**
	 * Logger for logging.
	 */
	private static final Logger LOG = LogManager.getLogger(HtmlNormalizingStage.class);
	
	/**
	 * Message of the exception thrown from the SAX handler when the first element is the HTML
	 * root; matching it is how detection reports success.
	 */
	private static final String HTML_MARKER = "HTML_DETECTION_MARKER";
	
	/**
	 * Only this many characters (128K) are read for detection, and the same size is the mark limit
	 * so reset stays valid after the read.
	 */
	private static final int BUFFER_SIZE = 128 * 1024;
  
  private String[] detectedCss;
  
  /**
   * Options.
   */
  private OxygenPDFChemistryOptions options;
  
  /**
   * Indicates if the transformed document is an HTML.
   */
  private boolean html;
  
  /**
   * Constructor.
   * 
   * @param options Options.
   */
  public HtmlNormalizingStage(OxygenPDFChemistryOptions options) {
    this.options = options;
  }

	/**
	 * Convert non-well formed HTML to well-formed XML.
	 * 
	 * @param in Non-well formed HTML.
	 * 
	 * @return Well-formed XML.
	 * 
	 * @throws SlicingException If an error occurs.
	 */
	@Override
	public StreamSource slice(StreamSource in) throws SlicingException {
	  StreamSource htmlXml = in;
		// Detection replaces the source's reader with a buffered one rewound to the start, so the
		// cleaner below still sees the whole document.
		detectDocumentType(in);
		if (html) {
			CleanerProperties props = new CleanerProperties();
			props.setTransResCharsToNCR(true);
			props.setKeepWhitespaceAndCommentsInHead(true);
			props.setAdvancedXmlEscape(true);
			// Together with NCR translation, reserved characters come out as numeric references,
			// so the serialized XML parses without HTML entity definitions.
			props.setRecognizeUnicodeChars(false);
			props.setOmitDoctypeDeclaration(false);
			props.setIgnoreQuestAndExclam(false);

			try {
				try (Reader htmlReader = in.getReader()) {
					// Create an instance of HtmlCleaner
					HtmlCleaner cleaner = new HtmlCleaner(props);
					if (htmlReader != null) {
						TagNode node = cleaner.clean(htmlReader);
						
						ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            new SimpleXmlSerializer(props).writeToStream(node, byteArrayOutputStream, ENCODING);
            LOG.debug("After HTML normalization:\n{}", byteArrayOutputStream.toString(ENCODING));
            
            byteArrayOutputStream.flush();
            // The bytes were written as UTF-8 above, so they are decoded with the same encoding
            // here.
            htmlXml = new StreamSource(new InputStreamReader(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()), ENCODING));
            // Keeping the original system ID lets later stages resolve relative references against
            // the source location.
            htmlXml.setSystemId(in.getSystemId());
					} else {
						// Only a character-based source is accepted; a byte-stream-only source
						// stops processing here.
						throw new SlicingException("The input source should contain a reader.", null);
					}
				}
			} catch (IOException e) {
				throw new SlicingException("Cannot read from the HTML document.", e);
			}

		}
		return htmlXml;
	}

	/**
   * Determine if the document is an HTML or mixed content.
	 * 
   * @param in Input stream reader.
	 * @throws SlicingException If the buffered reader cannot be reset.
   */
  private void detectDocumentType(StreamSource in) throws SlicingException {
    if (in.getReader() == null) {
      throw new SlicingException("The input source should contain a reader.", null);
    }
    Reader toUse = new BufferedReader(in.getReader(), BUFFER_SIZE);
    try {
      // The mark must be set before the read so reset returns to the first character.
      toUse.mark(BUFFER_SIZE);

      char[] buffer = new char[BUFFER_SIZE];
      // A single read may return fewer characters than the buffer holds; detection works on
      // whatever arrived.
      int charsRead = toUse.read(buffer);
      // Empty input (read returns -1) leaves html false and detectedCss unchanged, so the document
      // passes through untouched.
      if (charsRead > 0) {

        InputSource inputSource = new InputSource();
        inputSource.setSystemId(in.getSystemId());
        String currentBuffer = new String(buffer, 0, charsRead);
        inputSource.setCharacterStream(new StringReader(currentBuffer));
        
        // Detect if this is an HTML or mixed type document.
        this.html = isHtmlDocument(inputSource);
        
        // Detect CSS
        inputSource.setCharacterStream(new StringReader(currentBuffer));
        this.detectedCss = detectCss(inputSource);
      }
    } catch (Exception e) {
      // Detection failures are only logged: the document is then treated as non-HTML rather than
      // aborting.
      LOG.info("Unable to detect the type of the document.", e);
    }
    try {
      // Runs even when detection failed, so the caller always gets a reader positioned at the
      // start.
      toUse.reset();
      in.setReader(toUse);
    } catch (IOException e) {
      throw new SlicingException("Cannot reset the buffered reader used for HTML detection", e);
    }
  }
  
  /**
   * Detect in-document CSS.
   * 
   * @param inputSource The input source.
   * 
   * @return The results or <code>null</code>
   */
  private String[] detectCss(InputSource inputSource) {
    String[] detectedCss = null;
    CSSDetectorFacade facade = new CSSDetectorFacade();
    try {
      detectedCss = facade.detectCSS(inputSource);
      if (detectedCss != null) {
        for (String css : detectedCss) {
          LOG.info("CSS: {}", css);
        }
      }
    } catch (IOException e) {
      LOG.warn("The HTML heading could not be fully parsed. Possible in-document CSS associations are not detected.");
    }
    return detectedCss;
  }

	private boolean isHtmlDocument(InputSource inputSource) throws IOException {
		/*
		 * Only the first element is inspected: parsing always stops there by
		 * throwing an exception whose message tells whether it is the HTML root.
		 */
		DefaultHandler handler = new DefaultHandler() {

		  @Override
			public void startElement(String uri, String localName, String qName, Attributes attributes)
					throws SAXException {
        // The root counts as HTML with no namespace, the XHTML namespace, or a legacy W3C HTML
        // namespace URI.
        if ("".equals(uri) || "http://www.w3.org/1999/xhtml".equals(uri) || (uri.matches("https?://www.w3.org/TR/html.*"))) {
          if ("html".equalsIgnoreCase(localName) || "html".equalsIgnoreCase(qName)) {
            // Do not continue parsing - HTML marker is found
            throw new SAXException(HTML_MARKER);
          }
        }
				// Any non-HTML first element also ends parsing, so at most one element is ever
				// examined.
				throw new SAXException("HTML tag was't not detected in the first 5 tags.");
			}
		};

		boolean isHtml = false;
		try {
			XMLReader reader = ReaderFactory.createXmlReader(options);
			
			// Set the content handler being tested
			reader.setContentHandler(handler);

			// External entities and DTDs resolve to an empty stream, so detection never fetches
			// anything and a missing DTD cannot fail the check.
			reader.setEntityResolver(new EntityResolver() {
				
				@Override
				public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
					return new InputSource(new InputStream() {
						@Override
						public int read() throws IOException {
							return -1;
						}
					});
				}
			});

			reader.parse(inputSource);
		} catch (SAXException e) {
			// Other SAX exceptions, including parse errors in the truncated buffer, leave the
			// result false.
			if (HTML_MARKER.equals(e.getMessage())) {
				isHtml = true;
			}
		}
    return isHtml;
	}

	/**
   * Gets the value of the html instance variable.
   *
   * @return The html.
   */
  public boolean isHtml() {
    return html;
  }
  
  /**
   * Gets auto-detected in-document CSS associations.
   * 
   * @return auto-detected in-document CSS associations, or <code>null</code>.
   */
  public String[] getDetectedCss() {
    return detectedCss;
  }
}
