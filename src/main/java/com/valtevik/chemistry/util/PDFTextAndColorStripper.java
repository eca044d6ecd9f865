package com.valtevik.chemistry.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorN;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorSpace;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceCMYKColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceGrayColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceRGBColor;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * Extracts the text of a PDF with the colour of each run: a run of text in another colour than
 * the one before it starts with the colour as [#rrggbb].
 */
public class PDFTextAndColorStripper extends PDFTextStripper {
  /**
   * The fill colour of each glyph shown.
   */
  private final Map<TextPosition, String> colors = new HashMap<>();

  /**
   * The colour of the last run written.
   */
  private String currentColor;

  /**
   * Constructor.
   * 
   * @throws IOException The stripper cannot be created.
   */
  public PDFTextAndColorStripper() throws IOException {
    super();
    // The text stripper ignores colours unless it follows the fill colour operators.
    addOperator(new SetNonStrokingColorSpace());
    addOperator(new SetNonStrokingColor());
    addOperator(new SetNonStrokingColorN());
    addOperator(new SetNonStrokingDeviceGrayColor());
    addOperator(new SetNonStrokingDeviceRGBColor());
    addOperator(new SetNonStrokingDeviceCMYKColor());
  }

  /**
   * @param document The PDF.
   * @return The text, with the colour of each run.
   * @throws IOException The PDF cannot be read.
   */
  public String getTextAndColors(PDDocument document) throws IOException {
    currentColor = null;
    return getText(document);
  }

  @Override
  protected void processTextPosition(TextPosition text) {
    try {
      colors.put(text, String.format("#%06x", getGraphicsState().getNonStrokingColor().toRGB()));
    } catch (IOException e) {
      colors.put(text, "?");
    }
    super.processTextPosition(text);
  }

  @Override
  protected void writeString(String text, List<TextPosition> textPositions) throws IOException {
    for (TextPosition position : textPositions) {
      String color = colors.get(position);
      if (color != null && !color.equals(currentColor)) {
        currentColor = color;
        writeString("[" + color + "]");
      }
      writeString(position.getUnicode());
    }
  }
}
