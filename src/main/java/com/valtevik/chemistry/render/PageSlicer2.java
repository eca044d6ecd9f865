/*
 * Runs the input XML through a chain of SAX filters and serializes the filtered events into an
 * in-memory string that is returned as a new stream source. The reader from ReaderFactory feeds a
 * page-sequence filter, then the column span, reference orientation and empty page-sequence
 * filters, in that order. An XSLT 2.0 copy-all stylesheet drives parsing and writes the result.
 */
package com.valtevik.chemistry.render;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;
import com.valtevik.chemistry.cssfo.ColumnSpanFilter;
import com.valtevik.chemistry.cssfo.EmptyPageSequenceFilter;
import com.valtevik.chemistry.cssfo.PageNameFilter;
import com.valtevik.chemistry.cssfo.PageSequenceFilter;
import com.valtevik.chemistry.cssfo.PageSequenceFilterBase;
import com.valtevik.chemistry.cssfo.ReferenceOrientationFilter;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PageSlicer2 implements DocumentSlicer {
	private OxygenPDFChemistryOptions options;

	public PageSlicer2(OxygenPDFChemistryOptions options) {
		this.options = options;
	}

	@Override
	public StreamSource slice(StreamSource input) throws SlicingException {

		try {
			XMLReader rdr = ReaderFactory.createXmlReader(options);
			PageSequenceFilterBase pageSequenceFilter = null;
			// With the no-W3C page split option set, page sequences are grouped by a
			// PageNameFilter; otherwise a PageSequenceFilter is used.
			if (options.isNoW3CPageSplitPolicy()) {
				pageSequenceFilter = new PageNameFilter(rdr);
			} else {
				pageSequenceFilter = new PageSequenceFilter(rdr);
			}

			ColumnSpanFilter columnSpanFilter = new ColumnSpanFilter(pageSequenceFilter);

			ReferenceOrientationFilter referenceOrientationFilter = new ReferenceOrientationFilter(columnSpanFilter);

			// This last filter is the one handed to the transformer, so events pass through each
			// earlier filter before reaching it.
			EmptyPageSequenceFilter emptyPageSequenceFilter = new EmptyPageSequenceFilter(referenceOrientationFilter);

			InputSource src = new InputSource();
			// Both the reader and the byte stream are copied, so the parser can use whichever one
			// the input carries.
			src.setCharacterStream(input.getReader());
			src.setByteStream(input.getInputStream());
			src.setSystemId(input.getSystemId());

			 // The stylesheet copies the whole filtered tree unchanged, so the output differs from
			 // the input only by what the filters do.
			 Transformer transformer = SaxonTransformers.newTransformer(
			    new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			    + "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" " +
			    "   xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" " +
			    "   exclude-result-prefixes=\"xs\" " +
			    "   version=\"2.0\">" +
			    "      <xsl:template match='/'><xsl:copy-of select='.'/></xsl:template>" +
			    "</xsl:stylesheet>").getBytes("UTF-8")), ""
			 );
			 
			 StringWriter sbw = new StringWriter();
			 StreamResult sw = new StreamResult(sbw);
			 transformer.transform(new SAXSource(emptyPageSequenceFilter, src), sw );

			 
		  // The output keeps the input's system ID, so relative references still resolve against
		  // the original location.
		  StreamSource out = new StreamSource();
      out.setReader(new StringReader(sbw.toString()));
      out.setSystemId(input.getSystemId());
			
			return out;

		} catch (Exception ex) {
			throw new SlicingException("Cannot slice the document by pages: " + ex, ex);
		}
	}
	
}
