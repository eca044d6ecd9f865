package com.valtevik.chemistry.review;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDestinationNameTreeNode;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;

/**
 * Write annotations to a PDF file. 
 *
 */
public class ReviewPdfWriter {
	  /**
	   * LOGGER
	   */
	  private static final Logger LOGGER = LogManager.getLogger(ReviewPdfWriter.class);

	/**
	 * PDF file to annotate.
	 */
	private File file;
	/**
	 * Source of the review entries.
	 */
	private PdfSource source;

	/**
	 * Constructor.
	 * 
	 * @param file PDF file to annotate.
	 * @param source Source of the review entries.
	 */
	public ReviewPdfWriter(File file, PdfSource source) {
		this.file = file;
		this.source = source;
	}

	/**
	 * Place annotations in the PDF document.
	 * 
	 * @throws IOException
	 */
	public void writeAnnotations() throws IOException 
	{
		List<ReviewEntry> entries = source.getStickyNotes();
		if (entries != null) {
			// The PDF is read whole into memory and then saved back to the same file, so the save
			// does not truncate what is still being read. The try block closes it even if writing
			// fails.
			try (PDDocument document = PDDocument.load(Files.readAllBytes(file.toPath()))) {
				PDDocumentNameDictionary names = document.getDocumentCatalog().getNames();
				// Without a names dictionary no destinations can be found, but the file is still
				// saved unchanged.
				if (names != null) {
					PDDestinationNameTreeNode destinations = names.getDests();
					for (ReviewEntry entry : entries) {
						String key = entry.getKey();
						// Entries are placed only by their start key; an entry whose key has no
						// destination is logged and skipped.
						PDPageDestination destination = findDestination(destinations, key);
						placeAnnotation(entry.getAnnotation(), destination,
								entry.getReplies());
					}
				} else {
					LOGGER.error("Cannot apply review annotations to the PDF!");
				}
				document.save(file);
			}
		}
	}

	/**
	 * Find a destination in the name tree.
	 * 
	 * @param node Current tree node.
	 * @param key Key.
	 * @return The PDPageDestination.
	 * @throws IOException
	 */
	private PDPageDestination findDestination(PDDestinationNameTreeNode node, String key) throws IOException 
	{
		// The root's own names and every level of kids are searched; a names dictionary without
		// destinations has no tree, and nothing is found.
		return node == null ? null : node.getValue(key);
	}

	/**
	 * Place the annotation in the page.
	 * 
	 * @param annotation Annotation
	 * @param destination Destination to place annotation at.
	 * @param replies Replies to add.
	 * @throws IOException
	 */
	private void placeAnnotation(PDAnnotation annotation, PDPageDestination destination, Map<PDAnnotation, List<PDAnnotation>> replies) 
			throws IOException {
		if (destination instanceof PDPageXYZDestination) {
			PDPageXYZDestination xyzDestination = (PDPageXYZDestination) destination;
			PDPage page = xyzDestination.getPage();
			PDRectangle rect = new PDRectangle();
			// The rectangle has zero size, anchored at the destination's left and top, so the note
			// icon marks a point.
			rect.setLowerLeftX(xyzDestination.getLeft());
			rect.setLowerLeftY(xyzDestination.getTop());
			rect.setUpperRightX(xyzDestination.getLeft());
			rect.setUpperRightY(xyzDestination.getTop());
			annotation.setRectangle(rect);
			List<PDAnnotation> annotations = page.getAnnotations();
			annotations.add(annotation);
			// Replies are placed after their parent in the page list, which keeps each parent
			// ahead of its replies.
			placeReplies(annotation, replies, rect, annotations);
		} else {
			LOGGER.error("Cannot locate coordinates for the annotation {}", annotation.getContents());
		}
	}

	/**
	 * Recursively places replies.
	 * 
	 * @param annotation Reply annotation to place.
	 * @param replies Map of replies.
	 * @param rect Placement and size for the annotation icon.
	 * @param annotations The list of annotations to add the reply in its parent.
	 */
	private void placeReplies(PDAnnotation annotation, Map<PDAnnotation, List<PDAnnotation>> replies, PDRectangle rect, List<PDAnnotation> annotations) 
	{
		if (replies != null && ! replies.isEmpty()) {
			List<PDAnnotation> annotationsReplies = replies.get(annotation);
			if (annotationsReplies != null) {
				for (PDAnnotation reply : annotationsReplies) {
					PDAnnotationText replyText = (PDAnnotationText) reply;
					// The "R" reply type marks each one as a reply to its parent annotation, not a
					// group.
					replyText.setReplyType("R");
					replyText.setInReplyTo(annotation);
					replyText.setRectangle(rect);
					annotations.add(replyText);
					// Replies of replies are found in the same map, and all of them share the
					// parent's rectangle.
					placeReplies(replyText, replies, rect, annotations); // Recursive location of replies.
				}
			}
		}
	}
}
