package com.valtevik.chemistry.util;

import java.io.IOException;
import java.text.Normalizer;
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
		// Cleared so that each document's first run gets a mark, even when its colour matches the
		// end of the last document.
		currentColor = null;
		return getText(document);
	}

	@Override
	protected void processTextPosition(TextPosition text) {
		try {
			// toRGB gives a packed 24-bit value that %06x pads to six hex digits: pure blue, 255,
			// gives #0000ff. A colour that cannot be converted is marked "?".
			colors.put(text, String.format("#%06x", getGraphicsState().getNonStrokingColor().toRGB()));
		} catch (IOException e) {
			colors.put(text, "?");
		}
		super.processTextPosition(text);
	}

	@Override
	protected void writeString(String text, List<TextPosition> textPositions) throws IOException {
		// A word in one colour is written as the text stripper gives it (ligatures expanded,
		// right-to-left text in reading order); a word that changes colour is written glyph by glyph,
		// each ligature expanded.
		if (textPositions.stream().map(colors::get).distinct().count() <= 1) {
			// An empty run has no colour and writes no mark.
			writeColor(textPositions.isEmpty() ? null : colors.get(textPositions.get(0)));
			writeString(text);
		} else {
			for (TextPosition position : textPositions) {
				writeColor(colors.get(position));
				// NFKC turns a ligature glyph into its letters: "ﬁ" becomes "fi".
				writeString(Normalizer.normalize(position.getUnicode(), Normalizer.Form.NFKC));
			}
		}
	}

	/**
	 * Writes the colour mark where the colour changes.
	 * 
	 * @param color The colour of the text that follows.
	 * @throws IOException The mark cannot be written.
	 */
	private void writeColor(String color) throws IOException {
		// A null colour writes no mark and leaves the current colour as it was, so the next
		// coloured run is compared with the last real one.
		if (color != null && !color.equals(currentColor)) {
			currentColor = color;
			writeString("[" + color + "]");
		}
	}
}
