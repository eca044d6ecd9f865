package com.valtevik.chemistry.render;

import javax.xml.transform.stream.StreamSource;

/**
 * Slice documents in smaller components for faster incremental processing.
 *
 */
public interface DocumentSlicer {
  /**
   * Takes a source document and returns a sliced version of it.
   */
  public StreamSource slice(StreamSource in) throws SlicingException;
}
