package com.valtevik.chemistry.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDestinationNameTreeNode;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.COSObjectable;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkedContentReference;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDObjectReference;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureElement;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureNode;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.text.PDFTextStripper;

import ro.sync.basic.io.IOUtil;

/**
 * Reads PDFs with PDFBox into plain text dumps that can be compared. Every result goes through
 * normalizeText, except the structure tree, so line endings and soft hyphens do not differ by
 * platform.
 */
public class PDFUtil {
	
	private static final Logger logger = LogManager.getLogger(PDFUtil.class);


	/**
	 * Get the PDF text.
	 * 
	 * @param file	The PDF file.
	 * 
	 * @return The text.
	 * 
	 * @throws IOException
	 */
	public static String getTextFromPDF(File file) throws IOException {
		// The document is closed on success and when extraction fails.
		try (PDDocument document = PDDocument.load(file)) {
			return getTextFromPDF(document);
		}
	}
	
	/**
   * Get the PDF text.
   * 
   * @param document  The PDF document.
   * 
   * @return The text.
   * 
   * @throws IOException
   */
  public static String getTextFromPDF(PDDocument document) throws IOException {
    PDFTextStripper pdfStripper = new PDFTextStripper();
    pdfStripper.setStartPage(1);
    // Page numbers in PDFTextStripper are 1-based and inclusive, so 1 to getNumberOfPages covers
    // every page.
    pdfStripper.setEndPage(document.getNumberOfPages());
    String text = pdfStripper.getText(document);
    
    return normalizeText(text);
  }
	

	/**
	 * Get PDF text and attached colors.
	 * 
	 * @param file	The PDF file.
	 * 
	 * @return The text.
	 * 
	 * @throws IOException
	 */
	public static String getTextAndColorsFromPDF(File file) throws IOException {
	  try (PDDocument document = PDDocument.load(file)) {
			PDFTextAndColorStripper pdfStripper = new PDFTextAndColorStripper();
			pdfStripper.setStartPage(1);
			pdfStripper.setEndPage(document.getNumberOfPages());
			String text = pdfStripper.getTextAndColors(document);
			// Get rid of '\r' for 'Windows' platforms
			text = text.replaceAll("\r", "");
			return normalizeText(text);
		}
	}

	/**
	 * Get named destinations from the PDF.
	 * 
	 * @param file	The PDF file.
	 * 
	 * @return The text.
	 * 
	 * @throws IOException
	 */
	public static String getNamedDestinationsFromPDF(File file) throws IOException {
		StringBuilder namedDestinationsSb = new StringBuilder();

		
		PDDocument document = PDDocument.load(file);
		PDDocumentNameDictionary namedDests = document.getDocumentCatalog().getNames();
		// A names dictionary may hold other names (embedded files) and no destinations.
		if (namedDests != null && namedDests.getDests() != null) {
			PDDestinationNameTreeNode dests = namedDests.getDests();
			
			List<String> destNames = new ArrayList<>();
			// A name tree has either its own names or kids. A kid without a names map has kids of its
			// own, which are read after the others.
			if(dests.getNames() != null) {
				destNames.addAll(dests.getNames().keySet());
			}else {
				List<PDNameTreeNode<PDPageDestination>> kids = new ArrayList<>(dests.getKids());
				for (int i = 0; i < kids.size(); i++) {
					PDNameTreeNode<PDPageDestination> destinationNames = kids.get(i);
					if (destinationNames.getNames() == null) {
						kids.addAll(destinationNames.getKids());
						continue;
					}
					Set<String> names = destinationNames.getNames().keySet();
					for (Object object : names) {
						destNames.add(String.valueOf(object));
					}
				}
			}
			// Sorting makes the output independent of the order in the tree, so two dumps can be
			// compared line by line.
			Collections.sort(destNames);
			for (String name : destNames) {
				namedDestinationsSb.append(name.trim());
				namedDestinationsSb.append("\n");
			}
		}
		document.close();
		
		return normalizeText(namedDestinationsSb.toString());
	}
	
	/**
	 * Returns a List containing the name of the fonts used by the PDF.
	 * @param file The pdf file.
	 * @return List of used fonts.
	 * @throws IOException If the PDF cannot be read.
	 */
	public static List<String> getFontsFromPDF(File file) throws IOException {
		final List<String> fontsList = new ArrayList<String>();
		PDDocument document = PDDocument.load(file);
		
		for (int i = 0; i < document.getNumberOfPages(); i++) {
		  PDPage page =document.getPage(i);
    
			for (COSName name : page.getResources().getFontNames()) {
  			PDFont font = page.getResources().getFont(name);
  			// Drop the subset prefix (e.g. "ABCDEF+") from the font name.
  			final String responseFont=font.getName().substring(font.getName().indexOf('+')+1);
  			// A list with contains() drops repeats while keeping first-use order across pages.
  			if (!fontsList.contains(responseFont)) {
  				fontsList.add(responseFont);
  			}
			}
		}
    
    document.close();
    
    return fontsList;
	}

	/**
	 * Gets the data from each of the page content streams concatenated.
	 * @param file The PDF document.
	 * @return The data as String.
	 * @throws IOException
	 */
	public static String getStreamFromPDF(File file) throws IOException {
		StringBuilder sb = new StringBuilder();
		PDDocument document = PDDocument.load(file);
		for (int i = 0; i < document.getNumberOfPages(); i++) {
			PDPage page =document.getPage(i);
	    InputStream fileInputStream = page.getContents();
	    // Content streams are decoded as UTF-8 text. Binary operands may not survive the decode,
	    // so the result is only good for text checks.
	    Reader inputStream = new InputStreamReader(fileInputStream, "UTF-8");
			sb.append(IOUtil.read(inputStream));
		}
		
		document.close();
		return normalizeText(sb.toString());
	}
	
	/**
	 * Get annotations.
	 * 
	 * @param file	The PDF file.
	 * 
	 * @return The annotations as text.
	 * 
	 * @throws IOException
	 */
	public static String getAnnotationsFromPDF(File file) throws IOException {
		return getAnnotationsFromPDF(file, null, true);
	}
	
	/**
   * Get annotations.
   * 
   * @param file  The PDF file.
   * @param ignoreSubtype Annotations with this subtype are skipped. May be null.
   * @param includeRectangle <code>true</code> to include the annotation rectangle.
   * 
   * @return The annotations as text.
   * 
   * @throws IOException
   */
	public static String getAnnotationsFromPDF(
	      File file, 
	      String ignoreSubtype, 
	      boolean includeRectangle) 
	    throws IOException 
	{
		StringBuilder annotationsSb = new StringBuilder();
		
		PDDocument document = PDDocument.load(file);


		for (int i = 0; i < document.getNumberOfPages(); i++) {
			PDPage page =  document.getPage(i);
			List<PDAnnotation> annotations = page.getAnnotations();

			// The page header is written lazily, so pages whose annotations are all of the ignored
			// subtype produce no output.
			if (!annotations.isEmpty()) {
				boolean printedPage = false;
				for (PDAnnotation annotation: annotations) {
				  // Comparing with a null ignoreSubtype means no subtype is skipped.
				  if(ignoreSubtype == null || !ignoreSubtype.equals(annotation.getSubtype())) {
		        if(!printedPage) {
		          annotationsSb.append("---------- Page " + (i + 1) + " ------------\n");
		          printedPage = true;
		        }
		        appendAnnotation(annotationsSb, annotation, includeRectangle);
				  }
				}
			}
		}
		
		document.close();
		
		return normalizeText(annotationsSb.toString());
	}

  /**
   * Normalize the text to some platform independent form. 
   *  
   * @param text Text to normalize.
   * 
   * @return  The normalized text.
   */
  private static String normalizeText(String text) {
    // Soft hyphens (U+00AD) become plain '-' so a hyphenated word reads the same whatever the
    // viewer's handling of U+00AD.
    return text
        .replace("\r", "")
        // Replace soft hyphen chars
        .replace("\u00AD", "-");
  }

  /**
	 * Append an annotation as formated text.
	 * 
	 * @param sb	The StringBuilder where to append.
	 * @param annotation	The annotation to export as text.
	 * @param includeRect	<code>true</code> to include the annotation rectangle.
	 * 
	 * @throws IOException	If it fails.
	 */
	private static void appendAnnotation(
	    StringBuilder sb, 
	    PDAnnotation annotation,
	    boolean includeRect) throws IOException 
	{
		sb.append(" Annotation\n");
		sb.append("    Subtype:" + annotation.getSubtype() + "\n");
		sb.append("    Contents:" + getAnnotationContents(annotation) + "\n");
		if (includeRect) {		  
		  sb.append("    Rectangle:" + annotation.getRectangle() + "\n");
		}
		// A missing date prints as "null", which keeps every annotation block the same shape.
		sb.append("    Date:" + annotation.getModifiedDate() + "\n");
		if (annotation instanceof PDAnnotationMarkup) {
			sb.append("    Author:" + ((PDAnnotationMarkup)annotation).getTitlePopup() + "\n");
			PDAnnotation inReplyTo = ((PDAnnotationMarkup)annotation).getInReplyTo();
			if (inReplyTo != null) {
				sb.append("    In reply to:" + getAnnotationContents(inReplyTo) + "\n");
			}
		}
		if (annotation instanceof PDAnnotationText) {
			if (((PDAnnotationText)annotation).getState() != null) {
				sb.append("    State:" + ((PDAnnotationText)annotation).getState() + "\n");
			}
			if (((PDAnnotationText)annotation).getStateModel() != null) {
				sb.append("    StateModel:" + ((PDAnnotationText)annotation).getStateModel() + "\n");
			}
		}
	}

	/**
	 * Get the "contents" value of the annotation.
	 * 
	 * @param annotation	The annotation.
	 * 
	 * @return The "contents" if any.
	 */
	private static String getAnnotationContents(PDAnnotation annotation) {
		String contents = null;
		// The plain Contents entry wins; rich contents are used only for text annotations that
		// have no Contents.
		if (annotation.getContents() != null) {
			contents = annotation.getContents();
		} else if (annotation instanceof PDAnnotationText) {
			if (((PDAnnotationText)annotation).getRichContents() != null) {
				contents = ((PDAnnotationText)annotation).getRichContents();
			}
		}
		return contents;
	}

	/**
	 * Kill all Acrobat Reader processes. Windows only.
	 */
	public static void killAcrobatReader() {
		if (System.getProperty("os.name").toLowerCase().contains("win")) {
			try {
				ProcessBuilder killAcrobat = new ProcessBuilder("taskkill", "/F", "/IM", "AcroRd32.exe");
				Process process = killAcrobat.start();
				// Waits at most two seconds and does not check the exit code, so reader processes
				// may still be running on return.
				process.waitFor(2, TimeUnit.SECONDS);
			} catch (IOException | InterruptedException e) {
			  logger.error(e, e);
			}
		}
	}
	
	/**
	 * Open a PDF document in the System's default Application. Supports Windows and Mac.
	 * 
	 * @param file	The PDF doc.	
	 * 
	 * @throws IOException
	 */
	public static void openPDFInSystemApp(File file) throws IOException {
		// Silently does nothing for missing files, names not ending in ".pdf", and systems that
		// are neither Windows nor Mac.
		if (file.exists() && file.getName().endsWith(".pdf")) {
			String osName = System.getProperty("os.name", "").toLowerCase();
			ProcessBuilder pb = null;
			if (osName.contains("win")) {
				pb = new ProcessBuilder("rundll32", "SHELL32.DLL,ShellExec_RunDLL", file.getAbsolutePath());
				pb.start();
			} else if (osName.contains("mac")) {
				pb = new ProcessBuilder("/usr/bin/open", file.getAbsolutePath());
				pb.start();
			}
		}
	}

	/**
	 * Get bookmark of PDF file.
	 * 
	 * @param file	The PDF file.
	 * 
	 * @return The bookmarks.
	 * 
	 * @throws IOException If PDF cannot be read.
	 */
	public static String getBookmarksFromPDF(File file) throws IOException {
		PDDocument document = PDDocument.load(file);	
		PDDocumentOutline outline = document.getDocumentCatalog().getDocumentOutline();	
		StringBuilder sb = new StringBuilder();
		// A document with no outline has no bookmarks.
		if (outline != null) {
			appendOutline(outline, "", sb);
		}
		document.close();
		return normalizeText(sb.toString());
	}

	/**
	 *	Writes each node (bookmark) title in a stringbuilder.
	 * 
	 * @param node The initial outline node.
	 * @param tabs	The indentation to apply to the children of the node.
	 * @param sb Stringbuilder where to append the outline node, plus indentation.
	 * @throws IOException
	 */
	private static void appendOutline(PDOutlineNode node, String tabs, StringBuilder sb) throws IOException {	    
			PDOutlineItem current = node.getFirstChild();
			// Each level adds two spaces, so a bookmark at depth 2 is prefixed by four spaces.
			String childTabs = tabs + "  ";
			while (current != null)
			{
					sb.append(tabs + current.getTitle());
					sb.append('\n');
					appendOutline(current, childTabs, sb);
					current = current.getNextSibling();
			}
	}

	/**
	 * Get the PDF file's document information as String (Author, Title, Producer etc.).
	 * 
	 * @param file	The PDF file.
	 * 
	 * @return The Document information properties.
	 * 
	 * @throws IOException	If document can't be read.
	 */
	public static String getDocumentInformation(File file) throws IOException{
		PDDocument document = PDDocument.load(file);
		PDDocumentInformation information = document.getDocumentInformation();

		StringBuilder sb = new StringBuilder();
		Set<String> metadataKeys = information.getMetadataKeys();
		List<String> metadataKeyList = new ArrayList<String>(metadataKeys);
		Collections.sort(metadataKeyList);
		for (String key : metadataKeyList) {
			// CreationDate, Creator and Producer change from run to run, so only a placeholder is
			// written to keep dumps comparable.
			if (isStandardMetadataKey(key)) {
				sb.append(key + " = <<" + key + ">>\n");
			} else {
				sb.append(key + " = " + information.getCustomMetadataValue(key) + "\n");
			}
		}
		document.close();
		return normalizeText(sb.toString());
	}
	
	/**
	 * Keys whose values are written as placeholders instead of their actual values.
	 */
	private static boolean isStandardMetadataKey(String key) {
		return "CreationDate".equals(key) || "Creator".equals(key) || "Producer".equals(key);
	}

	/**
	 * Dump PDF structure tree.
	 * 
	 * @param file	The PDF file.
	 * 
	 * @return The structure tree, one levelin each line.
	 * 
	 * @throws IOException
	 */
	public static String getStructureTreeFromPDF(File file) throws IOException {
		PDDocument document = PDDocument.load(file);
		PDStructureTreeRoot structureTreeRoot = document.getDocumentCatalog().getStructureTreeRoot();
		StringBuilder sb = new StringBuilder();
		
		// Unlike the other dumps, this one is not normalized; an untagged document has no
		// structure tree and gives an empty dump.
		if (structureTreeRoot != null) {
			sb.append(structureTreeRoot.getCOSObject().getCOSName(COSName.TYPE).getName() + "\n");
			appendStructure(structureTreeRoot, sb, 0);
		}

		document.close();
		return sb.toString();
	}
	
	private static void appendStructure(PDStructureNode node, StringBuilder sb, int indentSize) {
		// Incremented before use, so the root's direct kids are indented by one space and each
		// level adds one more.
		indentSize++;
		StringBuilder indent = new StringBuilder(indentSize); 
		for (int i = 0; i < indentSize; i++) {
			indent.append(" ");
		}

		for (Object kid : node.getKids()) {
			sb.append(indent);
			if (kid instanceof PDStructureElement) {
				PDStructureElement el = (PDStructureElement)kid;
				sb.append(el.getCOSObject().getCOSName(COSName.S).getName() + "\n");
				appendStructure(el, sb, indentSize);

			} else if (kid instanceof PDMarkedContentReference) {
				PDMarkedContentReference mcRef = (PDMarkedContentReference)kid;
				sb.append("Marked Content " + mcRef.getMCID() + "\n");
			} else if (kid instanceof PDObjectReference) {
				// A link or another annotation: the kind of the object, not its hash.
				COSObjectable object = ((PDObjectReference) kid).getReferencedObject();
				sb.append("Object Reference " + (object == null ? null : object.getClass().getSimpleName()) + "\n");
			} else {
				sb.append("Unknown kid type:  " + kid + "\n");
			}
		}
	}
}
