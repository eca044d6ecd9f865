package com.valtevik.chemistry.cssfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * A filter that drops page sequences that are completely
 * empty or only contain whitespace.
 */
public class EmptyPageSequenceFilter extends XMLFilterImpl
{
  /**
   * Logger.
   */
  private static final Logger LOGGER = LogManager.getLogger(EmptyPageSequenceFilter.class);

  /**
   * Events in the buffer.
   */
  private List<BufferedEvent> bufferedEvents;
  
  /**
   * Indicates whether we are currently buffering or not.
   */
  private boolean buffering;
  
  /**
   * Tracks element nesting within the buffered page sequence.
   */
  private int bufferDepth = 0;

  /**
   * Constructor.
   * @param parent The parent XMLReader.
   */
  public EmptyPageSequenceFilter(XMLReader parent) {
    super(parent);
  }

  @Override
  public void endElement(String uri, String localName, String qName)
      throws SAXException {
    // While buffering, end tags are recorded; when depth returns to zero the page sequence held
    // only synthetic elements and whitespace, so it is dropped.
    if (this.buffering) {
      // while buffering
      this.bufferedEvents.add(new BufferedEvent(uri, localName, qName, null));
      this.bufferDepth--;
      if (this.bufferDepth == 0) {
        LOGGER.debug("Discarding page sequence. No real content found in it.");
        this.bufferedEvents = null;
        this.buffering = false;
      }
    } else {
      // while not buffering
      emitEnd(uri, localName, qName);
    }
  }

  /**
   * Replays a buffered sequence of SAX events.
   * @throws SAXException In case of problems.
   */
  private void replayBuffer() throws SAXException {
    // Only start events carry attributes, so a null value marks an end event.
    for (int i = 0; i < bufferedEvents.size(); i++) {
      BufferedEvent event = this.bufferedEvents.get(i);
      if (event.attributes != null) {
        emitStart(event.uri, event.localName, event.qName, event.attributes);
      } else {
        emitEnd(event.uri, event.localName, event.qName);
      }
    }
  }

  private void emitEnd(String uri, String localName, String qName)
      throws SAXException {
    
    LOGGER.debug("<< //{}>>", qName);
    super.endElement(uri, localName, qName);
  }

  private void emitStart(String uri, String localName, String qName, Attributes attrs)
      throws SAXException {
    super.startElement(uri, localName, qName, attrs);
  }

  @Override
  public void startElement(String uri, String localName, String qName,
      Attributes attrs) throws SAXException {
    // Each css:page-sequence starts a fresh buffer with depth 1 for the sequence itself.
    if ("page-sequence".equals(localName) && "http://www.w3.org/1998/CSS".equals(uri)) {
      this.bufferDepth = 1;
      LOGGER.debug("Start recording");
      this.bufferedEvents = new ArrayList<>();
      buffering = true;
      this.bufferedEvents.add(new BufferedEvent(uri, localName, qName, attrs));
    } else if (this.buffering) {
      this.bufferedEvents.add(new BufferedEvent(uri, localName, qName, attrs));
      this.bufferDepth++;
      
      // This is a heuristic e.g. to detect blocks and tables.
      if (attrs.getValue("http://www.w3.org/1998/CSS", "synthetic") == null) {
        flush();
      }
    } else {
      emitStart(uri, localName, qName, attrs);
    }
  }

  private void flush() throws SAXException {
    replayBuffer();
    this.bufferedEvents = null;
    this.buffering = false;
  }
  
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (this.buffering) {
      // Non-whitespace text also flushes; whitespace-only text while buffering is dropped, not
      // replayed.
      if (!isWhitespaceOnly(ch, start, length)) {
        LOGGER.debug("Flusing because of non-ws text.");
        flush();
        super.characters(ch, start, length);
      } else {
        LOGGER.debug("Ignoring WS ");
      }
    } else {
      super.characters(ch, start, length);
    }
  }

  /**
   * Processing instructions are dropped.
   */
  @Override
  public void processingInstruction(String target, String data) throws SAXException {
    // Drop.
    
  }

  /**
   * Determine whether a sequence of characters is only whitespace.
   * @param ch Array with chars.
   * @param start Start offset.
   * @param length Number of chars.
   * @return true if all the chars are whitespace.
   */
  private static boolean isWhitespaceOnly(char[] ch, int start, int length) {
    boolean onlyWhitespace = true;
    for (int i = start; i < start + length; i++) {
      if (!Character.isWhitespace(ch[i])) {
        onlyWhitespace = false;
        break;
      }
    }
    return onlyWhitespace;
  }
  
  /**
   * Records a buffered event.
   */
  private static class BufferedEvent {
    /**
     * Namespace URI.
     */
    private String uri;
    /**
     * Local name.
     */
    private String localName;
    /**
     * Qualified name.
     */
    private String qName;
    /**
     * Attributes of start tags. Null otherwise.
     */
    private Attributes attributes;
    
    /**
     * Constructs an object from a start tag.
     * @param uri Namespace URI.
     * @param localName Local name.
     * @param qName Qualified name.
     * @param attributes Attributes of a start tag. Null otherwise.
     */
    private BufferedEvent(String uri, String localName, String qName,
        Attributes attributes)
    {
      this.uri = uri;
      this.localName = localName;
      this.qName = qName;
      // Attributes are copied because a SAX parser may reuse the Attributes object after the
      // callback.
      this.attributes = attributes == null ? null : new AttributesImpl(attributes);
    }
  }
}
