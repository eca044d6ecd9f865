package com.valtevik.chemistry.review;

import java.util.List;

/**
 * Gives the review entries to place in the PDF.
 */
public interface PdfSource {
  /**
   * @return The review entries, or null.
   */
  List<ReviewEntry> getStickyNotes();
}
