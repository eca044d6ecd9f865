package com.valtevik.chemistry.render;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ro.sync.basic.util.Equaler;

/**
 * Merges adjacent page sequences that continue the same synthetic content.
 * 
 */
public class PageSlicer implements DocumentSlicer {

	/**
	 * Logger object.
	 */
	private static final Logger LOG = LogManager.getLogger(PageSlicer.class);
	
	/**
	 * Returns a new source holding the serialized result under the same system id; any failure
	 * surfaces as a SlicingException.
	 */
	@Override
	public StreamSource slice(StreamSource in) throws SlicingException {
		try {
			InputSource inputSource = new InputSource(in.getSystemId());
			inputSource.setByteStream(in.getInputStream());
			inputSource.setCharacterStream(in.getReader());
			
			// The page attribute of the following sequence is kept, so a merged sequence keeps its
			// own page name, and so is its own initial page number.
			List<String> attrsNotToComplete = Arrays.asList("page");
			List<String> numberedAttrsNotToComplete = Arrays.asList("page", PdfConstants.INITIAL_PAGE_NUMBER);
			
			DocumentBuilderFactory domFactory  =  DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed because every lookup below goes by CSS_NS and local
			// name.
			domFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
			domFactory.setNamespaceAware(true);
			Document xmlDoc = domFactory.newDocumentBuilder().parse(inputSource);
			Element docEl = xmlDoc.getDocumentElement();
			boolean noChange = false;
			// Repeat until a full pass merges nothing, since a merge can make a new pair adjacent.
			while (!noChange) {
				noChange = true;
				// The list is fetched again on every pass because merging removes sequences from
				// the tree.
				NodeList pageSequences = docEl.getElementsByTagNameNS(Namespaces.CSS_NS, "page-sequence");
				// Walks from the last pair backwards, so removing prev does not shift the indexes
				// still to be visited.
				for (int i = pageSequences.getLength() - 2; i >= 0; i--) {
					Element prev = (Element) pageSequences.item(i);
					Element next = (Element) pageSequences.item(i + 1);
					if (canMerge(prev, next)) {
						copyAttributes(prev, next, next.hasAttribute(PdfConstants.INITIAL_PAGE_NUMBER)
						    ? numberedAttrsNotToComplete : attrsNotToComplete);
						mergeSlices(prev, next);
						noChange = false;
					}
				}
			}
			
			//Clear the page breaks between matching elements.
			NodeList pageSequences = docEl.getElementsByTagNameNS(Namespaces.CSS_NS, "page-sequence");
      // Runs after all merges, over the sequences that remain adjacent and could not be merged.
      for (int i = pageSequences.getLength() - 2; i >= 0; i--) {
        Element prev = (Element) pageSequences.item(i);
        Element next = (Element) pageSequences.item(i + 1);
        clearPageBreaks(prev, next);
      }
      
			// Must come after merging and clearing, because both rely on the synthetic marker to
			// match chains.
			stripSynthetic(docEl);
	    
			// An identity XSLT copy serializes the DOM into text for the returned reader.
			Transformer identityTransformer = SaxonTransformers.newTransformer(
			    new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			        + "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" "
			        + "   xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" "
			        + "   exclude-result-prefixes=\"xs\" "
			        + "   version=\"2.0\">"
			        + "      <xsl:template match='/'><xsl:copy-of select='.'/></xsl:template>"
			        + "</xsl:stylesheet>").getBytes("UTF-8")),
			    "");
			StringWriter writer = new StringWriter();
			StreamResult output = new StreamResult(writer);
	    identityTransformer.transform(new DOMSource(xmlDoc), output);
			
			StreamSource result = new StreamSource();
			result.setReader(new StringReader(writer.toString()));
			result.setSystemId(in.getSystemId());
	    return result;
		} catch(Exception e) {
			// Wraps parse, merge and serialization failures alike.
			throw new SlicingException("Cannot slice the document by pages: " + e, e);
		}
	}
	
  /**
   * Remove the {css:synthetic} attribute.
   * 
   * @param element
   */
  private void stripSynthetic(Element element) {
	  // Applied to the whole subtree depth first.
	  element.removeAttributeNS(Namespaces.CSS_NS, "synthetic");
	  for(Node ch = element.getFirstChild(); ch != null; ch = ch.getNextSibling()) {
	    if(ch.getNodeType() == Node.ELEMENT_NODE) {
	      stripSynthetic((Element) ch);
	    }
	  }
  }

  /**
   * Merge the first page sequence into the second page sequence and remove the first one.
   * 
   * @param prev
   * @param next
   */
  private void mergeSlices(Element prev, Element next) {
    // Walks both chains of sole content elements in step, pushing attributes and metadata from the
    // first into the second.
    try {
      Element first = getSoleContentElement(prev, true);
      Element second = getSoleContentElement(next, false);
      while (first != null) {

        // The second chain can end first; copyAttributes then does nothing for a null target.
        copyAttributes(first, second, null);
        copyCssChildren(first, second);
        
        if (LOG.isDebugEnabled()) {
          LOG.debug("Merged >> {} {}", describeElement(first), describeElement(second));
        }
        first = getSoleContentElement(first, true);
        second = first == null ? null : getSoleContentElement(second, false);
        
      }
      // prev is removed only if the whole walk succeeded; on UnmergeableException it stays, though
      // attributes already copied remain.
      prev.getParentNode().removeChild(prev);
    } catch (UnmergeableException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Cannot be merged {} {}",  describeElement(prev), e.getMessage());
      }
    }
  }

  /**
   * Copy attributes (except the ignored ones) from the first element to 
   * the second.
   * 
   * @param first Element to copy from.
   * @param second Element where to copy.
   * @param excludeAttrs Attributes that should be preserved on the second element.
   */
  private void copyAttributes(Element first, Element second, Collection<String> excludeAttrs) {
    if (second != null) {
      NamedNodeMap attrs = first.getAttributes();
      int attrsNo = attrs.getLength();
      for (int attrIdx = 0; attrIdx < attrsNo; attrIdx++) {
        Attr attr = (Attr) attrs.item(attrIdx);
        // No exclusion list means every attribute is copied; later values overwrite those on the
        // target.
        if (excludeAttrs == null || !excludeAttrs.contains(attr.getNodeName())) {
          second.setAttributeNS(attr.getNamespaceURI(), attr.getName(), attr.getValue());
        }
      }
    }
  }
  
  /**
   * Copy the CSS metadata descendants of the first element into the second element,
   * before its sole content element.
   * @param first
   * @param second
   */
  private void copyCssChildren(Element first, Element second) {
    // Only the direct children: the metadata of deeper elements is copied when the walk reaches
    // their level.
    NodeList children = first.getChildNodes();

    Element beforeElement = null;
    // If the target has no single content element, the clones are appended at its end.
    try {
      beforeElement = getSoleContentElement(second, false);
    } catch (UnmergeableException e) {
      LOG.debug("Metadata appended at the end of {}", describeElement(second));
    }
    int childrenNo = children.getLength();
    for (int i = 0; i < childrenNo; i++) {
      Node child = children.item(i);
      if (isMetadataNode(child)) {
        // Cloned rather than moved, so the source list keeps its length while iterating.
        Node importedChild = child.cloneNode(true);
        
        if (beforeElement != null) 
          second.insertBefore(importedChild, beforeElement);
        else
          second.appendChild(importedChild);
      }
    }
  }
  
  /**
   * Check if two page sequences can be merged. The chains of sole content elements
   * must have the same local names and the elements of the second sequence must carry
   * a synthetic attribute, until the chain of the first sequence ends.
   * 
   * @param prev a page-sequence
   * @param next a page-sequence
   * @return true if can be merged.
   */
  private boolean canMerge(Element prev, Element next) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Check for merging:\n{}\n{}", describeElement(prev), describeElement(next));
    }
    // Merging needs the first chain to run out while every matched second element is synthetic; a
    // mismatch before that end blocks it.
    boolean ok = false;
    try {
      Element first = getSoleContentElement(prev, true);
      Element second = getSoleContentElement(next, false);
      // An empty synthetic value counts as absent, because getAttributeNS returns an empty string
      // for a missing attribute.
      while (first != null && second != null && Equaler.verifyEquals(first.getLocalName(), second.getLocalName()) 
             && second.getAttributeNS(Namespaces.CSS_NS, "synthetic").length() > 0) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Ok merging:\n{}\n{} >> {}", describeElement(first), describeElement(second), second.getAttributeNS(Namespaces.CSS_NS, "synthetic"));
        }
        first = getSoleContentElement(first, true);
        second = first == null ? null : getSoleContentElement(second, false);
      }
      if (first == null) {
        ok = true;
      }
    } catch (UnmergeableException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Cannot be merged {} {}",  describeElement(prev), e.getMessage());
      }
    }
    if (ok) {
      LOG.debug("Can be merged");
    } else {
      LOG.debug("Cannot be merged");
    }
    return ok;
  }

  /**
   * Describe an element as its local name with its attributes, for logging.
   * 
   * @param element The element.
   * @return The description.
   */
  private String describeElement(Element element) {
    StringBuilder result = new StringBuilder();
    result.append("<");
    result.append(element.getLocalName());
    NamedNodeMap attributes = element.getAttributes();
    // Values are printed unquoted, so this is only for logs.
    for (int i = 0; i < attributes.getLength(); i++) {
      result.append(" ");
      result.append(attributes.item(i).getLocalName());
      result.append("=");
      result.append(attributes.item(i).getNodeValue());
    }
    result.append(">");
    return result.toString();
  }

  /**
   * Scan for a single child. On the way, encounter only metadata and whitespace
   * 
   * @param el element to scan.
   * @param first true for the preceding element, false for the following one; not used by the scan.
   * @return an element, if there is a single element child.
   * @throws UnmergeableException if there is non-whitespace text or multiple element children.
   */
  private Element getSoleContentElement(Element el, boolean first) throws UnmergeableException {
  	// Metadata elements, comments and whitespace text are skipped; null means no content element.
  	Element result = null;
  	for(Node ch = el.getFirstChild(); ch != null; ch = ch.getNextSibling()) {
      switch(ch.getNodeType()) {
        case Node.ELEMENT_NODE:
          if (!isMetadataNode(ch)) {
          	if (result == null) {
          		result = (Element) ch;
          	} else {
              if (LOG.isDebugEnabled()) {
                LOG.debug("The element {} has sibling element {}",  describeElement(result), describeElement((Element) ch));
              }
          		// Two content children make the chain ambiguous.
          		throw new UnmergeableException();
          	}
          }
          break;
        case Node.TEXT_NODE:
          String content = ch.getNodeValue();
      	  // Any non-whitespace text, even before the first element, stops the walk.
      	  if (content.trim().length() != 0) {
        		if (result != null && LOG.isDebugEnabled()) {
              LOG.debug("The element {} has text siblings.", describeElement(result));
      	  	}
        		throw new UnmergeableException();
      	  }
      }
  	}
  	return result;
  }

  /**
   * Determines if the node is a metadata node.
   * 
   * @param ch Node to check.
   * 
	 * @return <code>true</code> if it is a metadata node.
	 */
	private boolean isMetadataNode(Node ch) {
		// Metadata is string-set or any local name starting with oxy-pdf-meta in CSS_NS.
		return Namespaces.CSS_NS.equals(ch.getNamespaceURI()) && ("string-set".equals(ch.getLocalName())
        || ch.getLocalName().startsWith("oxy-pdf-meta"));
	}
	
	/**
	 * Remove the page breaks between the matching elements of both page sequences.
	 * 
	 * @param prev 
	 * @param next 
	 */
	private void clearPageBreaks(Element prev, Element next) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Check the page breaks:\n{}\n{}", describeElement(prev), describeElement(next));
    }
    try {
      Element first = getSoleContentElement(prev, true);
      Element second = getSoleContentElement(next, false);
      // Same matching rule as canMerge, but it only strips break attributes along the matched
      // part.
      while (first != null && second != null && Equaler.verifyEquals(first.getLocalName(), second.getLocalName()) 
             && second.getAttributeNS(Namespaces.CSS_NS, "synthetic").length() > 0) {
 
        if (LOG.isDebugEnabled()) {
          LOG.debug("Matched:\n{}\n{} >> {}", describeElement(first), describeElement(second), second.getAttributeNS(Namespaces.CSS_NS, "synthetic"));
        }
        // getAttributeNS returns an empty string, not null, so this test always passes and removal
        // is unconditional.
        if (first.getAttributeNS(Namespaces.CSS_NS, "page-break-after") != null) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Removing attribute 'pb-after' from first element.");
          }
          
          first.removeAttributeNS(Namespaces.CSS_NS, "page-break-after");
        }
        
        if (second.getAttributeNS(Namespaces.CSS_NS, "page-break-before") != null) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Removing attribute 'pb-before' from second element.");
          }
          second.removeAttributeNS(Namespaces.CSS_NS, "page-break-before");
        }
        
        first = getSoleContentElement(first, true);
        second = first == null ? null : getSoleContentElement(second, false);
      }
    } catch (UnmergeableException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Cannot check for page breaks: {} {}",  describeElement(prev), e.getMessage());
      }
    }
	}
  
  
  /**
   * Internal signal that a chain is not a single-element path.
   */
  private static class UnmergeableException extends Exception {
  }
  
}
