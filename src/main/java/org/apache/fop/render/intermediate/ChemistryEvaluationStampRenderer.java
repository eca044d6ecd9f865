package org.apache.fop.render.intermediate;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Map;

import org.apache.fop.apps.FOPException;
import org.apache.fop.fonts.Base14Font;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.Typeface;
import org.apache.fop.render.intermediate.util.IFDocumentHandlerProxy;
import org.apache.fop.render.pdf.PDFDocumentHandlerMaker;

/**
 * Makes the PDF document handlers of FOP and, when the stamp is on, has them write the evaluation
 * stamp at the bottom of every page.
 */
public final class ChemistryEvaluationStampRenderer extends PDFDocumentHandlerMaker {
  /**
   * The text of the stamp.
   */
  public static final String STAMP_TEXT = "Evaluation output: no license key was found.";

  /**
   * Font size of the stamp, in millipoints.
   */
  private static final int STAMP_FONT_SIZE = 9000;

  /**
   * Distance of the stamp from the left and bottom page edges, in millipoints.
   */
  private static final int STAMP_MARGIN = 12000;

  /**
   * The one maker, registered with FOP's renderer factory.
   */
  private static final ChemistryEvaluationStampRenderer INSTANCE = new ChemistryEvaluationStampRenderer();

  /**
   * If the stamp is written.
   */
  private volatile boolean showStamp;

  /**
   * Use {@link #getInstance()}.
   */
  private ChemistryEvaluationStampRenderer() {
  }

  /**
   * @return The shared instance.
   */
  public static ChemistryEvaluationStampRenderer getInstance() {
    // Always the same object, so setShowStamp affects every handler made through FOP's factory.
    return INSTANCE;
  }

  /**
   * @param showStamp If the stamp is written on the pages of the next documents.
   */
  public void setShowStamp(boolean showStamp) {
    // Volatile, so a change made on one thread is seen by makers on another. It only affects
    // handlers made after the call; one already made keeps its choice.
    this.showStamp = showStamp;
  }

  /**
   * @return FOP's PDF document handler, wrapped in one that stamps the pages when the stamp is on.
   */
  @Override
  public IFDocumentHandler makeIFDocumentHandler(IFContext ctx) {
    IFDocumentHandler handler = super.makeIFDocumentHandler(ctx);
    // The choice is fixed when the handler is made and holds for its whole document.
    return showStamp ? new StampingDocumentHandler(handler) : handler;
  }

  /**
   * Writes the stamp after the content of each page, under PDF/UA (which admits no other) in a font
   * that the document embeds, else in Helvetica.
   */
  private static final class StampingDocumentHandler extends IFDocumentHandlerProxy {
    /**
     * The size of the current page.
     */
    private Dimension pageSize;
    /**
     * The painter of the current page.
     */
    private IFPainter painter;

    /**
     * @param delegate FOP's PDF document handler.
     */
    StampingDocumentHandler(IFDocumentHandler delegate) {
      super(delegate);
    }

    /**
     * @return A configurator that works on FOP's PDF handler itself, not on this wrapper.
     */
    @Override
    public IFDocumentHandlerConfigurator getConfigurator() {
      final IFDocumentHandlerConfigurator configurator = super.getConfigurator();
      return new IFDocumentHandlerConfigurator() {
        @Override
        public void configure(IFDocumentHandler documentHandler) throws FOPException {
          // The argument, which is this wrapper, is ignored. FOP's own PDF handler is configured
          // instead.
          configurator.configure(delegate);
        }

        @Override
        public void setupFontInfo(String mimeType, FontInfo fontInfo) throws FOPException {
          configurator.setupFontInfo(mimeType, fontInfo);
        }
      };
    }

    /**
     * Keeps the size of the page for the stamp.
     */
    @Override
    public void startPage(int index, String name, String pageMasterName, Dimension size) throws IFException {
      // The size is in millipoints, and the stamp's position is worked out from it at the end of
      // the page.
      pageSize = size;
      super.startPage(index, name, pageMasterName, size);
    }

    /**
     * @return Under PDF/UA, an embedded font that has every character of the stamp; else Helvetica,
     *         so the stamp stays readable whatever fonts the document has.
     */
    private String stampFontFamily() {
      FontInfo fontInfo = getFontInfo();
      // The first fitting entry in the map's iteration order is taken. Base-14 fonts are skipped
      // because they are not embedded, and only normal-style faces count. Every character of the
      // stamp text must be present.
      if (getContext().getUserAgent().isPdfUAEnabled()) {
        for (Map.Entry<FontTriplet, String> triplet : fontInfo.getFontTriplets().entrySet()) {
          Typeface typeface = fontInfo.getFonts().get(triplet.getValue());
          if (typeface != null && !(typeface instanceof Base14Font) && "normal".equals(triplet.getKey().getStyle())
              && STAMP_TEXT.chars().allMatch(c -> typeface.hasChar((char) c))) {
            return triplet.getKey().getName();
          }
        }
      }
      return "Helvetica";
    }

    /**
     * Keeps the painter of the page for the stamp.
     */
    @Override
    public IFPainter startPageContent() throws IFException {
      // Kept so that endPageContent can draw on the same painter after the page's content.
      painter = super.startPageContent();
      return painter;
    }

    /**
     * Writes the stamp at the bottom of the page, after its content.
     */
    @Override
    public void endPageContent() throws IFException {
      // The font is looked up again for every page. Sizes are in millipoints: 9000 is 9 pt.
      painter.setFont(stampFontFamily(), "normal", 400, "normal", STAMP_FONT_SIZE, Color.RED);
      // y grows downward from the top, so the height minus 12000 puts the baseline 12 pt above the
      // bottom edge. For example, an A4 height of 841890 gives 829890.
      painter.drawText(STAMP_MARGIN, pageSize.height - STAMP_MARGIN, 0, 0, null, STAMP_TEXT);
      // Drawn before delegating, so the stamp goes into the page's own content and over everything
      // else on it.
      super.endPageContent();
    }
  }
}
