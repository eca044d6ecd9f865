package com.valtevik.chemistry.review;

import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

/**
 * A review note: its annotation, its replies, and the key of the named destination where it starts.
 */
public class ReviewEntry {
  /**
   * The sticky note.
   */
  private PDAnnotation annotation;
  /**
   * The replies to each annotation of the thread.
   */
  private Map<PDAnnotation, List<PDAnnotation>> replies;
  /**
   * The named destination where the note is placed: the start of its range.
   */
  private String key;

  /**
   * @return The sticky note.
   */
  public PDAnnotation getAnnotation() {
    return annotation;
  }

  /**
   * @param annotation The sticky note.
   */
  public void setAnnotation(PDAnnotation annotation) {
    // Null until set.
    this.annotation = annotation;
  }

  /**
   * @return The replies to each annotation of the thread.
   */
  public Map<PDAnnotation, List<PDAnnotation>> getReplies() {
    // Null until setReplies is called.
    return replies;
  }

  /**
   * @param replies The replies to each annotation of the thread.
   */
  public void setReplies(Map<PDAnnotation, List<PDAnnotation>> replies) {
    // The map is stored as given, not copied, so later changes by the caller show through
    // getReplies.
    this.replies = replies;
  }

  /**
   * @return The named destination where the note is placed.
   */
  public String getKey() {
    // Null until setKey is called.
    return key;
  }

  /**
   * @param key The named destination where the note is placed.
   */
  public void setKey(String key) {
    this.key = key;
  }

  /**
   * The end of the range is not kept: the note is placed at its start.
   * 
   * @param endKey The named destination where the range ends.
   */
  public void setEndKey(String endKey) {
  }
}
