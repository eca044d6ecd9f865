package com.valtevik.chemistry.review;

import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

/**
 * A review note: its annotation, its replies, and the keys of the named destinations where it
 * starts and ends.
 */
public class ReviewEntry {
  private PDAnnotation annotation;
  private Map<PDAnnotation, List<PDAnnotation>> replies;
  private String key;
  private String endKey;

  public PDAnnotation getAnnotation() {
    return annotation;
  }

  public void setAnnotation(PDAnnotation annotation) {
    this.annotation = annotation;
  }

  public Map<PDAnnotation, List<PDAnnotation>> getReplies() {
    return replies;
  }

  public void setReplies(Map<PDAnnotation, List<PDAnnotation>> replies) {
    this.replies = replies;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public void setEndKey(String endKey) {
    this.endKey = endKey;
  }
}
