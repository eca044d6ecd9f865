package com.valtevik.chemistry.review;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.text.BadLocationException;
import javax.swing.text.Segment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;

import ro.sync.ecss.css.csstopdf.facade.StyleSheetFacade;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.node.AttrValue;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;

/**
 * Collects the review elements of an Author document as PDF annotations.
 */
public class ReviewAnnotationBuilder
{
  /**
   * Label for inserted content.
   */
  private static final String INSERTED_TYPE = "inserted";

  /**
   * Label for deleted content.
   */
  private static final String DELETED_TYPE = "deleted";

  /**
   * Paragraph start.
   */
  private static final String P_OPEN = "<p>";

  /**
   * Paragraph end.
   */
  private static final String P_CLOSE = "</p>";

  /**
   * Paragraph start for deleted text.
   */
  private static final String DELETED_STYLE = "<p style='color:#FF0000;text-decoration:line-through;'>";

  /**
   * Paragraph start for inserted text.
   */
  private static final String INSERTED_STYLE = "<p style='color:#0000FF; text-decoration:underline;'>";

  /**
   * Body end.
   */
  private static final String BODY_CLOSE = "</body>";

  /**
   * Body start.
   */
  private static final String BODY_OPEN = "<body xmlns='http://www.w3.org/1999/xhtml'>";

  /**
   * AUTHOR_NAMESPACE.
   */
  private static final String AUTHOR_NAMESPACE = "http://www.valtevik.com/extensions/author";

  /**
   * oxy-tz.
   */
  private static final String TIMEZONE_ATTR ="oxy-tz";

  /**
   * oxy-hour.
   */
  private static final String HOUR_ATTR ="oxy-hour";

  /**
   * oxy-date.
   */
  private static final String DATE_ATTR ="oxy-date";

  /**
   * oxy-content.
   */
  private static final String CONTENT_ATTR = "oxy-content";

  /**
   * oxy-comment-text.
   */
  private static final String COMMENT_TEXT_ATTR = "oxy-comment-text";

  /**
   * oxy-current-value.
   */
  private static final String CURRENT_VALUE_ATTR = "oxy-current-value";

  /**
   * oxy-old-value.
   */
  private static final String OLD_VALUE_ATTR = "oxy-old-value";

  /**
   * oxy-author.
   */
  private static final String AUTHOR_ATTR = "oxy-author";

  /**
   * hr id.
   */
  private static final String HR_ID_ATTR = "hr_id";

  /**
   * id.
   */
  private static final String ID_ATTR = "id";

  /**
   * oxy-delete.
   */
  private static final String DELETE_CLASS = "oxy-delete";

  /**
   * oxy-attributes.
   */
  private static final String ATTRIBUTES_CLASS = "oxy-attributes";

  /**
   * oxy-attribute-change.
   */
  private static final String ATTRIBUTE_CHANGE_CLASS = "oxy-attribute-change";

  /**
   * oxy-insert.
   */
  private static final String INSERT_CLASS = "oxy-insert";

  /**
   * oxy-comment.
   */
  private static final String COMMENT_CLASS = "oxy-comment";

  /**
   * oxy-range-start.
   */
  private static final String RANGE_START_CLASS = "oxy-range-start";

  /**
   * oxy-range-end.
   */
  private static final String RANGE_END_CLASS = "oxy-range-end";

  /**
   * LOGGER
   */
  private static final Logger LOGGER = LogManager.getLogger(ReviewAnnotationBuilder.class);

  /**
   * Date format string.
   */
  private static final String DATE_PATTERN = "yyyy/MM/dd HH:mm:ss";

  /**
   * Root element.
   */
  private AuthorElement rootElement;

  /**
   * Document controller.
   */
  private AuthorDocumentController controller;

  /**
   * Style sheet.
   */
  private StyleSheetFacade styleSheet;

  /**
   * <code>true</code> to write details like the current text.
   */
  private boolean withDetails;

  /**
   * The collected review entries (including replies).
   */
  private List<ReviewEntry> entries = new LinkedList<ReviewEntry>();

  /**
   * Open track-changes ranges (start is found but not the end).
   */
  private Map<String, AuthorElement> elementsById = new HashMap<String, AuthorElement>();
  
  /**
   * Annotations associated with <b>oxy-insert</b> trackings. 
   */
  private Map<String, PDAnnotation> annotationsByKey = new HashMap<String, PDAnnotation>();
  
  /**
   * comment yellow color
   */
  PDColor commentColor = new PDColor(new float[] {1f, 1f, 0f }, PDDeviceRGB.INSTANCE);
  
  /**
   * delete annotations red color
   */
  PDColor deleteColor = new PDColor(new float[] { 1f, 0f, 0f }, PDDeviceRGB.INSTANCE);
  
  /**
   * changes annotations blue color
   */
  PDColor changeColor = new PDColor(new float[] { 0f, 0f, 1f }, PDDeviceRGB.INSTANCE);
  
  /**
   * insert annotation orange color
   */
  PDColor insertColor = new PDColor(new float[] { 1f, 0.5f, 0f }, PDDeviceRGB.INSTANCE);

  /**
   * If set the annotation is hidden.
   */
  private final static int FLAG_HIDDEN = 2;
  
  /**
   * If set the annotation is printed.
   */
  private final static int FLAG_PRINT = 4;
  
  /**
   * If set the annotation does not zoom.
   */
  private final static int FLAG_NO_ZOOM = 8;
  
  /**
   * If set the annotation does not rotate.
   */
  private final static int FLAG_NO_ROTATE = 16;
  
  /**
   * Constructor.
   * 
   * @param controller The document controller.
   * @param rootElement The root element.
   * @param styleSheet The style sheet.
   * @param withDetails <code>true</code> to write details like the current text.
   */
  public ReviewAnnotationBuilder(
      AuthorDocumentController controller, 
      AuthorElement rootElement, 
      StyleSheetFacade styleSheet,
      boolean withDetails) 
  {
    this.controller = controller;
    this.rootElement = rootElement;
    this.styleSheet = styleSheet;
    this.withDetails = withDetails;
  }

  /**
   * @return The collected review entries.
   */
  public List<ReviewEntry> getEntries()
  {
    return entries;
  }

  /**
   * Collect the PDF annotations.
   * 
   * @throws BadLocationException
   */
  public void collect() throws BadLocationException
  {
    List<AuthorElement> nodesToDelete = new ArrayList<AuthorElement>();
    // Review elements are only queued during the walk and removed afterwards, so the content lists
    // being iterated never change under the traversal.
    traverse(rootElement, entries, nodesToDelete, false);
    deleteNodes(nodesToDelete);
    // A null list, not an empty one, is how ReviewPdfWriter learns there is nothing to write, so
    // callers of getEntries() must handle null after collect().
    if (entries.isEmpty()) {
    	// No entries means there is nothing to write.
    	entries = null;
    }
  }

  /**
   * Delete review nodes that should not appear in the PDF.
   * 
   * @param nodesToDelete Node list.
   */
  private void deleteNodes(List<AuthorElement> nodesToDelete)
  {
    for (AuthorElement author : nodesToDelete) 
    {
      if (author != null)
      {
        // Deletion runs in collection order; a null entry is skipped, and each deletion is dropped
        // from the undo history at once.
        controller.deleteNode(author);

        // We don't want to see these changes in the Undo stack
        controller.getUndoManager().discardAllEdits();
      }
    }
  }

  /**
   * Traverse a DITA element collecting the tracking elements.
   * 
   * @param e The element to traverse.
   * @param list The list of collected author nodes.
   * @param nodesToDelete Output list of nodes to delete.
   * @param invisible Set to <code>true</code> if the element is invisible.
   * 
   * @throws BadLocationException
   */
  private void traverse(AuthorElement e, 
      List<ReviewEntry> list, 
      List<AuthorElement> nodesToDelete,
      boolean invisible) throws BadLocationException
  {
    // Invisibility is inherited: once an ancestor has display none, every descendant is treated as
    // invisible even if its own style differs.
    boolean newInvisibleElem = invisible || "none".equals(this.styleSheet.getStyles(e).getDisplay());
    
    boolean handled = handleSpecialElement(e, list, nodesToDelete, newInvisibleElem);
    if (!handled) {
      // Recurse on its children if they are not special elements.
      List<AuthorNode> l = e.getContentNodes();
      for (AuthorNode o : l) 
      {
        // Nodes in the CSS namespace are skipped and never examined for review classes.
        if (!"http://www.w3.org/1998/CSS".equals(o.getNamespace())) 
        {
          switch (o.getType()) 
          {
          case AuthorNode.NODE_TYPE_ELEMENT:
            traverse((AuthorElement) o, list, nodesToDelete, newInvisibleElem);
            break;
          }
        }
      }
    }
  }

  /**
   * Handle special review-related elements.
   * 
   * @param e Author element.
   * @param list The list of collected author nodes.
   * @param nodesToDelete Output list of nodes to delete.
   * @param invisible Set to <code>true</code> if the element is invisible.
   * 
   * @return <code>true</code> if an element with special meaning has been visited.
   * 
   * @throws BadLocationException
   */
  private boolean handleSpecialElement(AuthorElement e, List<ReviewEntry> list, List<AuthorElement> nodesToDelete, boolean invisible) throws BadLocationException
  {
    boolean specialElementVisited = false;
    if (hasClass(e, RANGE_START_CLASS)) 
    {
      specialElementVisited = true;
      handleTrackedElement(e, list, nodesToDelete, invisible);
    } 
    else if (hasClass(e, RANGE_END_CLASS)) 
    {
      specialElementVisited = true;
      handleRangeEnd(e, list, nodesToDelete, invisible);
    } 
    else if (
        hasClass(e, COMMENT_CLASS) ||
        hasClass(e, DELETE_CLASS) ||
        hasClass(e, INSERT_CLASS) ||
        hasClass(e, ATTRIBUTES_CLASS))
    {
      // Comment, delete, insert and attribute elements are claimed here without any work, because
      // they are processed through the range-start or range-end that precedes them; returning true
      // stops traverse from descending into them on its own.
      specialElementVisited = true;
    }
    return specialElementVisited;
  }

  /**
   * Handle a range-end element.
   * 
   * @param e Author element.
   * @param list The list of collected author nodes.
   * @param nodesToDelete Output list of nodes to delete.
   * @param invisible Set to <code>true</code> if the element is invisible.
   * 
   * @throws BadLocationException
   */
  private void handleRangeEnd(AuthorElement e,
      List<ReviewEntry> list, List<AuthorElement> nodesToDelete, boolean invisible) throws BadLocationException
  {
    AttrValue hrId = e.getAttribute(HR_ID_ATTR);
    if (hrId != null) 
    {
      // Check the hr_id and remove the entry.
      AuthorElement start = this.elementsById.get(hrId.getValue());
      String id = null;
      if (start != null)
      {
        // A start is stored only when it has an id attribute, so this lookup is expected to
        // succeed.
        id = start.getAttribute(ID_ATTR).getValue();
      }
      if (id != null)
      {
        // The deletion and attribute markers are looked up as the element right after the
        // range-end, not after the start.
        handleDeletion(start, e, list, nodesToDelete, invisible, id);
        handleAttributeChanges(e, list, nodesToDelete, invisible, id);
        finishInsertion(hrId.getValue(), start, e);
      }
      
      // Forget the hr_id.
      this.elementsById.remove(hrId.getValue());
      if (invisible) {
        nodesToDelete.add(e);
      }
    }
  }

  /**
   * Fill in the text that was between the range-start and the range-end.
   * 
   * @param id The id of the range.
   * @param a The range-start element.
   * @param b The range-end element.
   * 
   * @throws BadLocationException
   */
  private void finishInsertion(String id, AuthorElement a, AuthorElement b) throws BadLocationException
  {
    // Removing the key makes the insertion text apply only once per hr_id, even if a second end
    // with the same hr_id appears.
    PDAnnotation annotation = annotationsByKey.remove(id);
    if (a != null && annotation != null)
    {
      AuthorElement ins = findFollowingSibling(a, INSERT_CLASS);
      // The text is measured from the end of the insert marker to the range-end, so the marker's
      // own content is left out.
      String insertedText = getTextBetween(ins, b);
      appendChangeNote(annotation, insertedText, true);
    }
  }

  /**
   * @param annotation A PDF annotation that corresponds to a Note.
   * @param a The range-start if not null, our search will start at this position.
   * @param b The range-end.
   * 
   * @throws BadLocationException
   */
  private void appendDeletedText(PDAnnotation annotation, AuthorElement a, AuthorElement b) throws BadLocationException
  {
    if (a != null && b != null && annotation != null)
    {
      appendChangeNote(annotation, getTextBetween(a, b), false);
    }
  }

  /**
   * Append a change note to an existing annotation.
   * 
   * @param annotation The annotation to be appended to. 
   * @param content Text to be inserted in the annotation.
   * @param inserted <code>true</code> for inserted text.
   */
  private void appendChangeNote(PDAnnotation annotation, String content, boolean inserted) 
  {
	  // Null content, meaning no text or only blank text, leaves the annotation unchanged.
	  if (content != null) {
		  // The cast holds because createAnnotation always builds a PDAnnotationText.
		  PDAnnotationText annotationText = (PDAnnotationText) annotation;
	      StringBuilder rawContent = new StringBuilder();
	      String richContents = annotationText.getRichContents();
	      // Copy everything except </body>.
	      if (richContents != null) {
	    	  // The existing body is reopened by cutting at the first closing body tag, so the new
	    	  // paragraphs land inside the same body. For example, "<body ...><p>x</p></body>"
	    	  // becomes "<body ...><p>x</p>" before appending.
	    	  int bodyCloseIndex = richContents.indexOf(BODY_CLOSE);
	    	  if (bodyCloseIndex != -1) {
	    		  rawContent.append(richContents.substring(0, bodyCloseIndex));
	    	  } else {
	    		  // The author comment text was put in <p>.
	    		  rawContent.append(BODY_OPEN);
	    		  rawContent.append(P_OPEN);
	    		  rawContent.append(richContents);
	    		  rawContent.append(P_CLOSE);
	    	  }  
	      } else {
	    	  // With no rich contents, the result has no opening body tag, only a closing one.
	    	  rawContent = new StringBuilder();
	      }
	      
	      if (inserted) {
	    	// Text has been inserted.
	    	rawContent.append(P_OPEN);
	    	rawContent.append(INSERTED_TYPE);
	      } else {
	    	// Some text has been deleted.
	    	rawContent.append(P_OPEN);
	    	rawContent.append(DELETED_TYPE);
	      }
	      
	      // Without details only the label is written, for example "<p>inserted</p>"; with details
	      // the label ends in ": " and is followed by a styled paragraph holding the text.
	      if (withDetails) {
	    	  rawContent.append(": ");
	    	  rawContent.append(P_CLOSE);
		      if (inserted) {
		    	// Text has been inserted.
		    	rawContent.append(INSERTED_STYLE);
		      } else {
		    	// Some text has been deleted.
		    	rawContent.append(DELETED_STYLE);
		      }
		      
		      rawContent.append(content);
		      rawContent.append(P_CLOSE);
	      } else {
	    	  rawContent.append(P_CLOSE);
	      }
	      rawContent.append(BODY_CLOSE);
	      
	      annotationText.setRichContents(rawContent.toString());
	  }
  }

  /**
   * Get the xml content between two elements.
   * 
   * @param a The first element, can be null.
   * @param b The second element, must not be null.
   * 
   * @return The xml content between the two nodes.
   */
  private String getTextBetween(AuthorElement a, AuthorElement b) throws BadLocationException
  {
    String value = null;
    if (a != null) 
    {
      Segment segment = new Segment();
      // The length is the gap between the two elements: for example, a ending at offset 10 and b
      // starting at 25 reads 15 characters from offset 10.
      int length = b.getStartOffset() - a.getEndOffset();
      controller.getChars(a.getEndOffset(), length, segment);
      // NUL characters are removed before trimming, and text that is empty afterwards is reported
      // as null so no change note is added.
      value = escapeHtml(segment.toString().replaceAll("\0", "").trim());
      if (value.length() == 0)
      {
        value = null;
      }
    }
    return value;
  }

  /**
   * Transforms found deletions into annotations and then delete the processed nodes.
   * 
   * @param a The range-start
   * @param b The range-end
   * @param list The list of collected author nodes.
   * @param nodesToDelete Output list of nodes to delete.
   * @param invisible Set to <code>true</code> if the element is invisible.
   * @param id Identifier.
   * 
   * @throws BadLocationException
   */
  private void handleDeletion(AuthorElement a, 
      AuthorElement b, 
      List<ReviewEntry> list, 
      List<AuthorElement> nodesToDelete, 
      boolean invisible, 
      String id) throws BadLocationException
  {
    AuthorElement delete = findFollowingSibling(b, DELETE_CLASS);
    if (invisible) 
    {
      if (delete != null) 
      {
        // When hidden, the delete marker is only queued for removal and no entry is made.
        nodesToDelete.add(delete);
      }
    } 
    else 
    {
      ReviewEntry entry = createEntry(list, nodesToDelete, id, delete);
      if (entry != null) 
      {
        // The deleted text is taken from the range-start to the range-end, since it lies between
        // them in the document.
        appendDeletedText(entry.getAnnotation(), a, b);
      }
    }
  }

  /**
   * Transforms found attribute changes into annotations and then delete the processed nodes.
   * 
   * @param end The range-end.
   * @param list The list of collected author nodes.
   * @param nodesToDelete Output list of nodes to delete.
   * @param invisible Set to <code>true</code> if the element is invisible.
   * @param id Identifier.
   * 
   * @throws BadLocationException
   */
  private void handleAttributeChanges(AuthorElement end, 
      List<ReviewEntry> list, 
      List<AuthorElement> nodesToDelete, 
      boolean invisible, 
      String id) throws BadLocationException
  {
    AuthorElement attributes = findFollowingSibling(end, ATTRIBUTES_CLASS);
    if (invisible)
    {
      if (attributes != null) 
      {
        nodesToDelete.add(attributes);
      }
    } 
    else 
    {
      if (attributes != null) 
      {
        // The attributes container is always removed, and each attribute-change child becomes its
        // own entry under the same range id.
        nodesToDelete.add(attributes);
        List<AuthorNode> changes = attributes.getContentNodes();
        for (AuthorNode o : changes) 
        {
          if (o.getType() == AuthorNode.NODE_TYPE_ELEMENT && hasClass((AuthorElement) o, ATTRIBUTE_CHANGE_CLASS))
          {
            createEntry(list, nodesToDelete, id, (AuthorElement) o);
          }
        }
      }
    }
  }

  /**
   * Handle range-start elements (used for deleted and /or inserted and/or attribute tracked elements).
   * 
   * @param e Author element.
   * @param list The list of collected author nodes.
   * @param nodesToDelete Output list of nodes to delete.
   * @param invisible Set to <code>true</code> if the element is invisible.
   * 
   * @throws BadLocationException
   */
  private void handleTrackedElement(
      AuthorElement e, 
      List<ReviewEntry> list, 
      List<AuthorElement> nodesToDelete, 
      boolean invisible) throws BadLocationException
  {
    AttrValue id = e.getAttribute(ID_ATTR);
    AttrValue hrId = e.getAttribute(HR_ID_ATTR);
    if (hrId != null && id != null) 
    {
      // Store start element in a map.
      this.elementsById.put(hrId.getValue(), e);
      
      String startIdValue = id.getValue();
      String hrIdValue = hrId.getValue();
      // Handle comments
      handleComment(e, list, nodesToDelete, invisible, startIdValue);
      // Handle insertion
      handleInsertion(e, list, nodesToDelete, invisible, startIdValue, hrIdValue);
    }
    // Hidden range-starts are removed even when they lack id or hr_id.
    if (invisible) 
    {
      nodesToDelete.add(e);
    }
  }

  /**
   * Search and remove inserted annotations ranges. 
   * 
   * @param e A track-changes range-start element.
   * @param list The list of collected author nodes.
   * @param nodesToDelete Output list of nodes to delete.
   * @param invisible Set to <code>true</code> if the element is invisible.
   * @param startIdValue Identifier.
   * @param hrIdValue hr_id value.
   * 
   * @throws BadLocationException
   */
  private void handleInsertion(AuthorElement e, 
      List<ReviewEntry> list, 
      List<AuthorElement> nodesToDelete, 
      boolean invisible, 
      String startIdValue, 
      String hrIdValue) throws BadLocationException
  {
    AuthorElement insertion = findFollowingSibling(e, INSERT_CLASS);
    if (invisible)
    {
      if (insertion != null) 
      {
        nodesToDelete.add(insertion);
      }
    } 
    else 
    {
      ReviewEntry entry = createEntry(list, nodesToDelete, startIdValue, insertion);
      if (entry != null) {
        // The insertion annotation is parked under hr_id so finishInsertion can add the inserted
        // text when the matching range-end is reached.
        annotationsByKey.put(hrIdValue, entry.getAnnotation());
      }
    }
  }

  /**
   * Search and remove comments.
   * 
   * @param e A track-changes range-start element.
   * @param list The list of collected author nodes.
   * @param nodesToDelete Output list of nodes to delete.
   * @param invisible Set to <code>true</code> if the element is invisible.
   * @param startIdValue Identifier.
   * 
   * @throws BadLocationException
   */
  private void handleComment(AuthorElement e, 
      List<ReviewEntry> list,
      List<AuthorElement> nodesToDelete, 
      boolean invisible,
      String startIdValue) throws BadLocationException
  {
    AuthorElement comment = findFollowingSibling(e, COMMENT_CLASS);
    if (invisible)
    {
      if (comment != null) 
      {
        nodesToDelete.add(comment);
      }
    } 
    else 
    {
      // createEntry does nothing when no comment follows the start.
      createEntry(list, nodesToDelete, startIdValue, comment);
    }
  }

  /**
   * Create an entry for an author element.
   * 
   * @param list The list of collected author nodes.
   * @param nodesToDelete Output list of nodes to delete.
   * @param key The start ID or other to be used as key for this annotation.
   * @param ins The author element, can be null.
   * 
   * @return The entry object, can be null.
   */
  private ReviewEntry createEntry(List<ReviewEntry> list, List<AuthorElement> nodesToDelete, String key, AuthorElement ins) throws BadLocationException
  {
    ReviewEntry entry = null;
    if (ins != null) 
    {
      nodesToDelete.add(ins);
      entry = new ReviewEntry();
      // The map holds replies at every depth, keyed by their parent annotation, and it is attached
      // to the entry only when it is not empty.
      Map<PDAnnotation, List<PDAnnotation>> replies = new HashMap<PDAnnotation, List<PDAnnotation>>(1);
      entry.setAnnotation(createAnnotation(ins, replies));
      if (!replies.isEmpty()) {
        entry.setReplies(replies);
      }
      entry.setKey(key);
      // The end key is the start key with "_end" added, for example "c1" becomes "c1_end".
      entry.setEndKey(getEndKey(key));
      list.add(entry);
    }
    return entry;
  }

  /**
   * Key associated with the end of a range.
   * @param baseKey the key associated with the start of the range.
   * @return the key.
   */
  private String getEndKey(String baseKey) {
    return baseKey + "_end";
  }

  /**
   * Create the annotation.
   * 
   * @param a The Author node.
   * @param replies Holds reply annotations.
   * 
   * @return A PDF markup annotation corresponding to the entry.
   */
  private PDAnnotationText createAnnotation(AuthorElement a, Map<PDAnnotation, List<PDAnnotation>> replies) throws BadLocationException
  {
    PDAnnotationText annotation = new PDAnnotationText();
    annotation.setName(PDAnnotationText.NAME_COMMENT);

    // Set color
    setColor(a, annotation);
    
    // Set author name
    setAuthor(a, annotation);
  
    // Set contents
    setContents(a, annotation);
  
    // Set dates
    setDates(a, annotation);
    
    // The completed reply copies the popup title and modified date, so setAuthor and setDates must
    // run before this call.
    addCompletedReply(a, replies, annotation);
  
    // Recurse on the child elements searching for replies.
    addReplies(a, replies, annotation);
    return annotation;
  }
  
  /**
   * Add "Completed" reply if comment status is "Done".
   * 
   * @param a A review element.
   * @param replies List of replies to be added. 
   * @param annotation The annotation.
   */
  private void addCompletedReply(AuthorElement a, Map<PDAnnotation, List<PDAnnotation>> replies, PDAnnotationText annotation) {
	  AttrValue attr = a.getAttribute("flag");
	  if (attr != null && "done".equals(attr.getValue())) {
		  PDAnnotationText replyAnnotation = new PDAnnotationText();
		  replyAnnotation.setName(PDAnnotationText.NAME_COMMENT);
		  replyAnnotation.setInReplyTo(annotation);
		  replyAnnotation.setSubject("Sticky Note");
		  replyAnnotation.setTitlePopup(annotation.getTitlePopup());
		  // The flag values match the PDF annotation flag bits: hidden 2, print 4, no zoom 8 and
		  // no rotate 16, which combine to 30.
		  replyAnnotation.setAnnotationFlags(FLAG_HIDDEN | FLAG_PRINT | FLAG_NO_ZOOM | FLAG_NO_ROTATE);
		  replyAnnotation.setState("Completed");
		  replyAnnotation.setStateModel("Review");
		  replyAnnotation.setModifiedDate(annotation.getModifiedDate());
		  replyAnnotation.setRichContents(BODY_OPEN + "<p>Completed</p>" + BODY_CLOSE);
		  getReplies(replies, annotation).add(replyAnnotation);
	  }
  }

  /**
   * Add replies.
   * 
   * @param a A review element.
   * @param replies List of replies to be updated.
   * @param annotation PDF parent annotation.
   * @throws BadLocationException
   */
  private void addReplies(AuthorElement a, Map<PDAnnotation, List<PDAnnotation>> replies, PDAnnotationText annotation) throws BadLocationException 
  {
    List<AuthorNode> children = a.getContentNodes();
    for (AuthorNode ch : children) 
    {
      if (ch.getType() == AuthorNode.NODE_TYPE_ELEMENT)
      {
        AuthorElement child = (AuthorElement) ch;
        if (hasClass(child, COMMENT_CLASS)) 
        {
          // Replies are built through createAnnotation, so nested comments become replies to
          // replies, and all of them share the same map.
          PDAnnotationText replyAnnotation = createAnnotation(child, replies);
          replyAnnotation.setInReplyTo(annotation);
          getReplies(replies, annotation).add(replyAnnotation);
        }
      }
    }
  }

  /**
   * Get replies list for an annotation. Creates a new list if none is found.
   * 
   * @param replies The replies map.
   * @param annotation The annotation used as key in the map.
   * 
   * @return The list of replies.
   */
  private List<PDAnnotation> getReplies(Map<PDAnnotation, List<PDAnnotation>> replies, PDAnnotationText annotation) 
  {
    // A parent annotation is used as a map key by identity, so the same list is returned on later
    // calls for that parent.
    return replies.computeIfAbsent(annotation, a -> new ArrayList<>());
  }
  
  /**
   * Set annotation dates.
   * 
   * @param a A review element.
   * @param annotation PDF annotation.
   * @throws BadLocationException
   */
  private void setDates(AuthorElement a, PDAnnotationText annotation) throws BadLocationException 
  {
    StringBuilder datetime = new StringBuilder();
    AuthorElement date = findChild(a, DATE_ATTR);
    if (date != null) 
    {
      datetime.append(date.getTextContent());
    }
    AuthorElement hour = findChild(a, HOUR_ATTR);
    if (hour != null) 
    {
      // The parts are joined as "date hour", which must match DATE_PATTERN. When the date or hour
      // is missing, the string does not match and parsing fails with only a warning.
      datetime.append(' ');
      datetime.append(hour.getTextContent());
    }
    AuthorElement tz = findChild(a, TIMEZONE_ATTR);
    TimeZone dtz = null;
    if (tz != null)
    {
      // The time zone text is appended to "GMT", for example "+02:00" gives "GMT+02:00". Text that
      // Java cannot read resolves to GMT.
      dtz = TimeZone.getTimeZone("GMT" + tz.getTextContent());
    }
    try
    {
      // A parse failure leaves both dates unset instead of aborting the annotation.
      Calendar d = parseDate(datetime.toString(), dtz);
      annotation.setCreationDate(d);
      annotation.setModifiedDate(d);
    } 
    catch (ParseException ex)
    {
      LOGGER.warn("Cannot parse as date {}", datetime);
    }
  }

  /**
   * Set text content for an annotation.
   * 
   * @param a A review element.
   * @param annotation PDF annotation.
   * @throws BadLocationException
   */
  private void setContents(AuthorElement a, PDAnnotationText annotation) throws BadLocationException
  {
    boolean isDeleted = hasClass(a, DELETE_CLASS);
    boolean isInserted = hasClass(a, INSERT_CLASS);
    boolean isAttributeChange= hasClass(a, ATTRIBUTE_CHANGE_CLASS);
    
    StringBuilder rawContent = new StringBuilder();
    rawContent.append(BODY_OPEN);
    
    AuthorElement commentText = findChild(a, COMMENT_TEXT_ATTR);
    if (commentText != null) 
    {
      rawContent.append(P_OPEN);
      String text = escapeHtml(commentText.getTextContent());
      rawContent.append(text);
      rawContent.append(P_CLOSE);
      rawContent.append("\n");
    }
    
    AuthorElement content = findChild(a, CONTENT_ATTR);
    // Inserted content is shown unless it mentions "insert".
    if (content != null && isInserted)
    {
      rawContent.append(INSERTED_STYLE);  
      // Inserted content that contains the word "insert" gets an empty styled paragraph instead of
      // its text.
      String contentText = (content.getTextContent()).trim();
      if (!contentText.contains("insert")) 
      {
        rawContent.append(escapeHtml(contentText));
      }
      rawContent.append(P_CLOSE);
    }
    if (isAttributeChange) 
    {
      rawContent.append(P_OPEN);
      appendAttributeChange(a, rawContent);
      rawContent.append(P_CLOSE);
    }
    rawContent.append(BODY_CLOSE);
    
    annotation.setRichContents(rawContent.toString());
  }
  
  /**
   * Escape xml content as html.
   * 
   * @param text Text to escape.
   * 
   * @return The escaped text.
   */
  private String escapeHtml(String text)
  {
    // "&" first, so the entities that follow are not escaped again; ">" needs no escape.
    return text.replace("&", "&amp;").replace("<", "&lt;");
  }

  /**
   * @param a The parent element of attribute value change.
   * @param builder A string builder to append the data.
   * 
   * @throws BadLocationException
   */
  private void appendAttributeChange(AuthorElement a, StringBuilder builder) throws BadLocationException 
  {
    AttrValue type = a.getAttribute("type");
    AttrValue name = a.getAttribute("name");
    if (type != null) {
      builder.append(type.getValue());
      if (name != null) 
      {
        builder.append(" @");
        builder.append(escapeHtml(name.getValue()));
      }
    }
    AuthorElement newValue = findChild(a, CURRENT_VALUE_ATTR);
    AuthorElement oldValue = findChild(a, OLD_VALUE_ATTR);
    if (newValue != null || oldValue != null) 
    {
      // The "=" appears only when there is at least one value, for example "changed @href=new
      // (old)".
      builder.append("=");
    }
    if (newValue != null) 
    {
      builder.append(escapeHtml(newValue.getTextContent()));
    }
    if (oldValue != null) 
    {
      if (newValue != null) 
      {
        builder.append(" (");
        builder.append("<span style='color:#FF0000; text-decoration:line-through;'>");
        builder.append(escapeHtml(oldValue.getTextContent()));
        builder.append("</span>");
        builder.append(")");
      } 
      else 
      {
        builder.append("<span style='color:#FF0000; text-decoration:line-through;'>");
        builder.append(escapeHtml(oldValue.getTextContent()));
        builder.append("</span>");
      }
    }
  }

  /**
   * Set annotation author (based on oxy-author attribute).
   * 
   * @param a A review element.
   * @param annotation PDF annotation.
   * @throws BadLocationException
   */
  private void setAuthor(AuthorElement a, PDAnnotationText annotation) throws BadLocationException
  {
    AuthorElement author = findChild(a, AUTHOR_ATTR);
    if (author != null) 
    {
      // The title is plain text.
      annotation.setTitlePopup(author.getTextContent());
    }
  }

  /**
   * Set annotation color based on the type of the comment.
   * Yellow - comment, Blue - change, Orange - Insert, Red - delete.
   * The color identifies the type of change, the text shown in the comment popup will
   * also reflect the change type.
   * 
   * @param a A review element.
   * @param annotation PDF a annotation.
   */
  private void setColor(AuthorElement a, PDAnnotationText annotation)
  {
    // Every annotation is drawn at 40% opacity, whatever its color.
    annotation.setConstantOpacity(0.4f);
    
    if (hasClass(a, COMMENT_CLASS)) 
    {
      // Yellow for normal comments.
      annotation.setColor(commentColor);
    } 
    else if (hasClass(a, INSERT_CLASS))
    {
      annotation.setColor(insertColor);
    }
    else if (hasClass(a, DELETE_CLASS))
    {
      annotation.setColor(deleteColor);
    }
    else if (hasClass(a, ATTRIBUTE_CHANGE_CLASS)) 
    {
      AttrValue typeAttr = a.getAttribute("type");
      if (typeAttr != null) 
      {
        String type = typeAttr.getValue();
        if ("inserted".equals(type)) // FIXME internalize
        {
          annotation.setColor(insertColor);
        }
        else if ("removed".equals(type)) // FIXME internalize
        {
          annotation.setColor(deleteColor);
        }
        else 
        {
          annotation.setColor(changeColor);
        }
      } 
      else
      {
        annotation.setColor(changeColor);
      }
    } 
    else 
    {
      annotation.setColor(changeColor);
    }
  }

  /**
   * Parse a date string in the given time zone and return it as a Calendar object.
   * 
   * @param date Date string.
   * @param gmt Timezone designator or <code>null</code>.
   * @return The corresponding Calendar object.
   * @throws ParseException
   */
  public static Calendar parseDate(String date, TimeZone gmt) throws ParseException 
  {	  
	  SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
	  // With no zone, the parse uses the JVM default time zone.
	  if (gmt != null) {
	    sdf.setTimeZone(gmt);
	  }
    Date parsedDate = sdf.parse(date);
    Calendar cal = Calendar.getInstance();
    cal.setTime(parsedDate);
    return cal;
  }

  /**
   * @param e An Author Element.
   * @param name A class value to check for.
   * 
   * @return <code>true</code> if the element has the given class.
   */
  private boolean hasClass(AuthorElement e, String name)
  {
    boolean found = false;
    AttrValue classAttr = e.getAttribute("class"); //TODO internalize class name
    if (classAttr != null) 
    {
      // Padding both sides with spaces matches whole class tokens only, so "oxy-insert" does not
      // match "oxy-insert-x".
      String padded = " " + classAttr.getValue() + " ";
      if (padded.contains(" " + name + " ")) 
      {
        found = true;
      }
    }
    if (!found)
    {
      // An element in the author namespace whose local name equals the class also counts as a
      // match.
      found = (AUTHOR_NAMESPACE.equals(e.getNamespace())) && (name.equals(e.getLocalName()));
    }
    return found;
  }

  /**
   * @param e An Author Element.
   * @param name A class value to check for.
   * 
   * @return The first following sibling element if it has the given class, otherwise <code>null</code>.
   */
  private AuthorElement findFollowingSibling(AuthorElement e, String name)
  {
    AuthorElement insert = null;
    // Only the first element sibling after e is examined, and text nodes are skipped. If that
    // element lacks the class, the result is null. The element must have a parent.
    List<AuthorNode> children = e.getParentElement().getContentNodes();
    boolean start = false;
    for (AuthorNode ch : children) 
    {
      if (!start) 
      {
        if (ch == e) 
        {
          start = true;
        }
      } 
      else 
      {
        if (ch.getType() == AuthorNode.NODE_TYPE_ELEMENT) 
        {
          if (hasClass((AuthorElement) ch, name)) 
          {
            insert = (AuthorElement) ch;
          }
          // The loop stops at the first following element whether or not it matches.
          break;
        }
      }
    }
    return insert;
  }

  /**
   * @param e An Author Element.
   * @param name A class value to check for.
   * 
   * @return The first child element with the given class.
   */
  private AuthorElement findChild(AuthorElement e, String name)
  {
    AuthorElement insert = null;
    List<AuthorNode> children = e.getContentNodes();
    for (AuthorNode ch : children) 
    {
      if (ch.getType() == AuthorNode.NODE_TYPE_ELEMENT) 
      {
        if (hasClass((AuthorElement) ch, name)) 
        {
          insert = (AuthorElement) ch;
          break;
        }
      }
    }
    return insert;
  }
  
}
