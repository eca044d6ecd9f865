package com.valtevik.chemistry.render;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;
import com.valtevik.chemistry.review.PdfSource;
import com.valtevik.chemistry.review.ReviewAnnotationBuilder;
import com.valtevik.chemistry.review.ReviewEntry;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.stream.StreamSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.flute.parser.LexicalUnitImpl;

import ro.sync.basic.util.Equaler;
import ro.sync.ecss.component.CSSInputSource;
import ro.sync.ecss.css.CSSInspectorInfoStylePropertySerializer;
import ro.sync.ecss.css.PageRule;
import ro.sync.ecss.css.StaticContent;
import ro.sync.ecss.css.Styles;
import ro.sync.ecss.css.URIContent;
import ro.sync.ecss.css.csstopdf.facade.AuthorDocumentFacade;
import ro.sync.ecss.css.csstopdf.facade.AuthorDocumentFacadeFactory;
import ro.sync.ecss.css.csstopdf.facade.CountersManagerFacade;
import ro.sync.ecss.css.csstopdf.facade.ImageFacade;
import ro.sync.ecss.css.csstopdf.facade.LexicalUnitFacade;
import ro.sync.ecss.css.csstopdf.facade.StyleSheetFacade;
import ro.sync.ecss.css.csstopdf.facade.TableLogicalLayout;
import ro.sync.ecss.css.csstopdf.facade.TableLogicalLayoutFacade;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.AuthorElementBaseInterface;
import ro.sync.ecss.extensions.api.node.AuthorDocument;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.exml.view.FontLoadInfo;
import ro.sync.exml.view.graphics.Color;
import ro.sync.exml.view.graphics.Rectangle;

/**
 * Parses input stylesheets and decorates document elements with CSS styles to 
 * enable formatting.
 */
public class StylesDecorator implements  DocumentSlicer, PageRuleProvider, FontLoadInfoProvider, PdfSource, CssFileProvider {
  
  /**
   * Used in {@link #hasSingleGeneratedContent(AuthorElement)} 
   * to count generated contents: if multiple sub-elements are encountered, this value is returned.
   */
  private static final int MANY_ITEMS_PENALTY = 1000;

  /**
   * If the 'font-family' property of an element has the value 'DEFAULT_SERIF_FONT', it is converted to this list. 
   */
  public static final String DEFAULT_SERIF_FONTS ="serif, Times, Times New Roman, Symbol, SimSun, MingLiU, MS Mincho, Batang, Vijaya, Arial Unicode MS";

  private CSSInputSource[] cssSources;
  private List<PageRule> pageRules;
  
  /**
   * The document controller.
   */
  private AuthorDocumentController controller;
  /**
   * Applies styles to the document elements.
   */
  private StyleSheetFacade stylesheetFacade;
  /**
   * Computes counter expressions to resolve 'content' properties. 
   */
  private CountersManagerFacade countersManager;
  
  private List<FontLoadInfo> fontFaces;
  private boolean mirrorRTL = false;

  /**
   * Creates attribute values.
   */
  private AttrValueFactory valueFactory;
  
  /**
   * Inserts elements for generated content.
   */
  private StaticContentRenderer contentInserter;

  /**
   * Specifies whether the 'xmlns' attribute must be added to 'svg' and 'math' elements.
   */
  private boolean addNamespaces;
  
  /**
   * If set, PageBreakResolver is not invoked.
   */
  private boolean noW3CPageSplit;

  /**
   * Stack of table-specific helper objects. The top is the innermost table.
   */
  private Deque<TableLogicalLayout> tableLayoutStack = new ArrayDeque<>();
  
  private TableLogicalLayoutFacade tableLayoutFacade;

  /**
   * Specifies whether changes and comments are shown as PDF sticky notes.
   */
  private boolean showChangesAsStickyNotes; 
  
  /**
   * Specifies whether the changed text is shown in the sticky notes content.
   */
  private boolean showChangedTextInNotes;
  
  /**
   * Default values.
   */
  private static final Styles defaultStyles = new Styles(true); 
        
  /**
   * Logger.
   */
  private static final Logger LOGGER = LogManager.getLogger(StylesDecorator.class);

  /**
   * Stack of link URLs of the ancestor elements.
   */
  private Deque<String> linkUrlStack = new ArrayDeque<>();

  /**
   * Sticky notes collected from the changes and comments.
   */
  private List<ReviewEntry> stickyNotes;

  
  /**
   * Constructor.
   * @param sources CSS stylesheets
   * @param valueFactory
   * @param addNamespaces
   * @param options Options
   */
  public StylesDecorator(CSSInputSource[] sources, AttrValueFactory valueFactory, boolean addNamespaces, OxygenPDFChemistryOptions options) { 
    this.valueFactory = valueFactory;
    this.addNamespaces = addNamespaces;
    this.noW3CPageSplit = options.isNoW3CPageSplitPolicy();
    this.showChangesAsStickyNotes = options.isShowingChangesAndCommentsAsPDFStickyNotes();
    this.showChangedTextInNotes = options.isShowingChangedTextInStickyNotesContent();
    contentInserter = new StaticContentRenderer(valueFactory);
    this.mirrorRTL = options.isMirroringRTL();

    // Add default CSS rules
    cssSources = new CSSInputSource[ sources.length + 1];
    // Slot 0 is reserved for the bundled default stylesheet, so the supplied sheets are shifted by
    // one and the defaults always come first in the array passed to the facade.
    System.arraycopy(sources, 0, cssSources, 1, sources.length);
    try {
      URL url = getClass().getResource("/chemistry-default.css");
      InputSource source = new InputSource(new InputStreamReader(url.openStream(), "UTF-8"));
      source.setURI(url.toURI().toString());
      CSSInputSource defCss = new CSSInputSource(source, (byte) 0);
      cssSources[0] = defCss;
    } catch (URISyntaxException e) {
      LOGGER.error(e, e);
    } catch (IOException e) {
      LOGGER.error(e, e);
    }

    defaultStyles.setProperty(Styles.KEY_FONT_WEIGHT, 400);
  }
  

  @Override
  public StreamSource slice(StreamSource input) throws SlicingException {
    try {
      AuthorDocumentFacade authorFacade = new AuthorDocumentFacadeFactory()
          .createFacade(input, cssSources, StylesDecorator.LexicalStyles::new, WorkingDirectoryHolder.currentDir);
      controller = authorFacade.getController();
      AuthorDocument document = authorFacade.getDocument();
      countersManager = authorFacade.getCountersManagerFacade();
      stylesheetFacade = authorFacade.getStylesheetFacade();
      fontFaces = authorFacade.getFontFaces();
      tableLayoutFacade = authorFacade.getTableLogicalLayoutFacade();

      this.pageRules = stylesheetFacade.getPageRules();
      AuthorElement rootElement = document.getRootElement();

      // Remove the 'declared-ns' attribute.
      if (rootElement.getAttribute("css:declared-ns") != null) {
        rootElement.removeAttribute("css:declared-ns");
      }

      // Declare the prefixes of the added attributes and elements.
      Map attrs = new HashMap<>(2);
      attrs.put("xmlns:css",
          valueFactory.createValue("http://www.w3.org/1998/CSS"));
      attrs.put("xmlns:chfox", 
          valueFactory.createValue("http://www.valtevik.com/chemistry/extensions/fop"));
      // The 'css' and 'chfox' prefixes must be declared on the root so the attributes and elements
      // added later serialize with these prefixes.
      rootElement.setAttributesNoNSUpdate(attrs);

      // First pass: add the CSS attributes and the generated content elements.
      decorateElement(rootElement, null);
      
      // Second pass: resolve the page breaks, unless disabled.
      if (!noW3CPageSplit) {
        // Page breaks are resolved only after the first pass has added all attributes and
        // generated elements.
        new PageBreakResolver(stylesheetFacade, rootElement, valueFactory).resolvePageBreaks();
      }

      if (showChangesAsStickyNotes) {
        ReviewAnnotationBuilder rab = new ReviewAnnotationBuilder(controller, rootElement, stylesheetFacade, showChangedTextInNotes);
        rab.collect();
        this.stickyNotes = rab.getEntries();
      }

      // Pass on the modified input document.
      StreamSource result = new StreamSource(authorFacade.getDocumentReader());
      result.setSystemId(input.getSystemId());
      return result;
      
    } catch (Exception e) {
      // Any failure while building or decorating the document is reported as a SlicingException
      // that keeps the original cause.
      throw new SlicingException(e.getMessage(), e);
    }
  }


  /**
   * Recursively adds CSS-related attributes to the node and all descendants.
   * @param element Decorated element.
   * @param parentStyles Styles of the parent element.
   */
  private void decorateElement(AuthorElement element, final Styles parentStyles) {

    // The namespace attribute is set before the early return, so 'svg' and 'math' elements still
    // receive it even though their subtrees are not decorated.
    setNamespaceAttribute(element);
    // SVG and MathML subtrees are left without CSS attributes or generated content.
    if (isSvgOrMathElement(element)) {
      return;
    }
    AuthorElement anchor = null; 
    Styles elementStyles = stylesheetFacade.getStyles(element);
    String linkUrl = elementStyles.getLinkURL();
    // The link is pushed before decoration so the element's own children find it on top of the
    // stack; it is popped once the element is finished, keeping the stack balanced.
    if (linkUrl != null) {
      linkUrlStack.push(linkUrl);
    }
    
    // The table layout is pushed before the element and its children are decorated, and popped at
    // the end of this method, so nested tables always see their own layout on top.
    TableLogicalLayout newLayout = createTableLayout(element, elementStyles);

    markInlineElement(element); 
    
    decorateWithStyles(element, elementStyles, parentStyles);
    
    // The insertion order here fixes the order of generated children; each step receives the
    // anchor returned by the previous one.
    anchor = insertBeforeElements       (elementStyles, element, anchor);
    anchor = insertMarkerElement        (elementStyles, element, anchor);
    anchor = insertFirstLetterElement   (elementStyles, element, anchor);
    anchor = insertFirstLineElement     (elementStyles, element, anchor);
    anchor = insertStringSetElements    (elementStyles, element, anchor);
    anchor = insertPropertyElement      (Styles.KEY_BOOKMARK_LABEL, elementStyles, element, anchor);

    anchor = insertPropertyElement      (Styles.KEY_OXY_PDF_META_AUTHOR, elementStyles, element, anchor);
    anchor = insertPropertyElement      (Styles.KEY_OXY_PDF_META_TITLE, elementStyles, element, anchor);
    anchor = insertPropertyElement      (Styles.KEY_OXY_PDF_META_DESCRIPTION, elementStyles, element, anchor);
    anchor = insertPropertyElement      (Styles.KEY_OXY_PDF_META_KEYWORD, elementStyles, element, anchor);
    anchor = insertPropertyElement      (Styles.KEY_OXY_PDF_META_KEYWORDS, elementStyles, element, anchor);
    anchor = insertCustomMetaElement    (elementStyles, element, anchor);
    anchor = insertFootnoteElements     (elementStyles, element, anchor);

    anchor = insertChangebarStart      (elementStyles, element, anchor);
    anchor = insertNamedPropertyElement(Styles.KEY_MIXED_CONTENT, "content-on-element", elementStyles, element, anchor);

    // Children are decorated after the generated start content is inserted and before the change
    // bar end and ':after' elements are added, so the CSS-namespace check in decorateChildren
    // skips the generated nodes.
    decorateChildren(element, elementStyles);
    insertChangebarEnd(element);

    insertAfterElements(elementStyles, element);
    
    // Remove the link once the element closes.
    if (linkUrl != null) {
      linkUrlStack.pop();
    }
    
    if (newLayout != null) {
      tableLayoutStack.pop();
    }
  }
  
  /**
   * Decorates the child elements.
   * @param element
   * @param elementStyles
   */
  private void decorateChildren(AuthorElement element, Styles elementStyles) {
    for (AuthorNode child : element.getContentNodes()) {
      String namespace = child.getNamespace();
      
      // Do not process any of the nodes added during decoration.
      if (!"http://www.w3.org/1998/CSS".equals(namespace)) {    
        
        switch(child.getType()) {
          // Only elements are decorated; text and other nodes carry no styles to write.
          case AuthorNode.NODE_TYPE_ELEMENT:
            AuthorElement ce = (AuthorElement) child;
            decorateElement(ce, elementStyles);
            break;
           
          default:
            // Other node types need no processing.
            break;
        }
      }
    }
  }



  /**
   * Adds an 'xmlns' attribute to 'svg' and 'math' elements, if enabled.
   * @param element
   */
  private void setNamespaceAttribute(AuthorElement element) {
    if (!addNamespaces) {
      return;
    }
    String name = element.getName();
    if ("svg".equals(name)) {
      element.setAttribute("xmlns", valueFactory.createValue("http://www.w3.org/2000/svg"));
    } else if ("math".equals(name)) {
      element.setAttribute("xmlns", valueFactory.createValue("http://www.w3.org/1998/Math/MathML"));
    }
  }
  
  /**
   * Computes logical layout information for the table and pushes it on the layout stack.
   * 
   * @param element
   * @param elementStyles
   * @return The new layout, or <code>null</code> if none was created.
   */
  private TableLogicalLayout createTableLayout(AuthorElement element, Styles elementStyles) {
    if ("table".equals(elementStyles.getDisplay())) {
      TableLogicalLayout tableLayout = tableLayoutFacade.createTableLogicalLayout(element);
      if (tableLayout != null) {
        tableLayoutStack.push(tableLayout);
        return tableLayout;
      }
    }
    return null;
  }
  
  /**
   * If the inline element has a single generated content, marks it with the 'chfox:inch' attribute.
   * @param element AuthorElement
   */
  private void markInlineElement(AuthorElement element) {
    if (stylesheetFacade.isInline(element) && hasSingleGeneratedContent(element)) {
      element.setAttribute("chfox:inch", valueFactory.createValue("true"));
    }
  }
  
  /**
   * Inserts an element for the custom PDF metadata property, if it has exactly one entry.
   * @param elementStyles
   * @param current
   * @param anchor
   * @return The new anchor.
   */
  private AuthorElement insertCustomMetaElement(Styles elementStyles, AuthorElement current, AuthorElement anchor) {
    @SuppressWarnings("unchecked")
    Map<String, StaticContent[]> metaContents = (Map<String, StaticContent[]>) elementStyles.getProperty(Styles.KEY_OXY_PDF_META_CUSTOM);
    // Only a map with exactly one entry is rendered; none or several entries produce no element.
    if (metaContents == null || metaContents.size() != 1) {
      return anchor;
    }
    anchor = insertContentElement(Styles.KEY_OXY_PDF_META_CUSTOM, null, elementStyles, current, anchor, metaContents.values().iterator().next());
    // The name attribute carries the single map key and is set on the element that was just
    // inserted.
    anchor.setAttribute("name", valueFactory.createValue(metaContents.keySet().iterator().next()));
    return anchor;
  }

  /**
   * 
   * @return <code>true</code> if the element exists in the SVG or MathML namespace.
   */
  private boolean isSvgOrMathElement(AuthorElement element) {
    String namespace = element.getNamespace();
    return "http://www.w3.org/2000/svg".equals(namespace) || "http://www.w3.org/1998/Math/MathML".equals(namespace);
  }

  
  private void insertAfterElements(Styles elementStyles, AuthorElement element) {
    AuthorElementBaseInterface[] afters = stylesheetFacade.getAfterElements(element);
    if (afters != null) {
      for (int i = 0, len = afters.length; i < len; i ++) {
        AuthorElement after = controller.createElement("css:after");
        Styles afterStyles = stylesheetFacade.getStyles(afters[i]);
        decorateWithStyles(after, afterStyles, elementStyles);
        // Inserting at the end offset places each ':after' element after the previous one, keeping
        // their order.
        controller.insertElement(element.getEndOffset(), after);
        // Edits are discarded right after each insertion so the undo history does not accumulate
        // during the decoration.
        controller.getUndoManager().discardAllEdits();
        
        insertPropertyElement(Styles.KEY_BOOKMARK_LABEL, afterStyles, after, null);
        
        contentInserter.insertStaticContent(
            controller, stylesheetFacade, countersManager, afters[i], after, afterStyles.getMixedContent(),
            elementStyles.getProperty(Styles.KEY_IMAGE_RESOLUTION) != null);  
      }
    }
  }

  /**
   * Inserts 'css:string-set' elements for the 'string-set' property of the element.
   * @param elementStyles
   * @param current
   * @param anchor
   * @return The new anchor.
   */
  private AuthorElement insertStringSetElements(Styles elementStyles, AuthorElement current, AuthorElement anchor) {
    @SuppressWarnings("unchecked")
    Map<String, StaticContent[]> stringSets = (Map<String, StaticContent[]> ) elementStyles.getProperty(Styles.KEY_STRING_SET);  
    if (stringSets == null || stringSets.isEmpty()) {
      return anchor;
    }
    
    Set<Map.Entry<String, StaticContent[]>> entries = stringSets.entrySet();
    int insertionIndex = current.getStartOffset();
    for (Map.Entry<String, StaticContent[]> entry: entries) {
      AuthorElement stringSet = controller.createElement("css:string-set");
      stringSet.setAttribute("name", valueFactory.createValue(entry.getKey()));
      // Every entry is inserted at the same offset just after the element start, so later map
      // entries end up before earlier ones. The anchor stays the first element inserted, not the
      // last.
      controller.insertElement(insertionIndex + 1, stringSet);
      controller.getUndoManager().discardAllEdits();
      contentInserter.insertStaticContent(
          controller, stylesheetFacade, countersManager, current, stringSet, entry.getValue(),
          elementStyles.getProperty(Styles.KEY_IMAGE_RESOLUTION) != null);
      // Only the first string-set becomes the anchor; later ones do not move it.
      if (anchor == null) {
        anchor = stringSet;
      }
    }
    return anchor;
  }

  /**
   * Insert marker element if defined for this element.
   * @param elementStyles
   * @param current
   * @param anchor
   * @return
   */
  private AuthorElement insertMarkerElement(Styles elementStyles, AuthorElement current, AuthorElement anchor) {
    AuthorElementBaseInterface marker = stylesheetFacade.getMarkerElement(current);
    return insertGeneratedElementDefault(elementStyles, current, anchor, marker);
  }

  /**
   * If the element has a change bar, inserts a separate element that starts it.
   * @param elementStyles
   * @param current
   * @param anchor
   */
  private AuthorElement insertChangebarStart(Styles elementStyles, AuthorElement current, AuthorElement anchor) {
    AuthorElementBaseInterface changeBar = stylesheetFacade.getChangebarElement(current);
    if (changeBar != null) {
      AuthorElement changeBarStart = insertGeneratedElement(elementStyles, current, anchor, changeBar, "changebar-start");
      changeBarStart.setAttribute("css:display", valueFactory.createValue("-oxy-changebar-start"));
      anchor = changeBarStart;
    }
    return anchor;
  }
  
  /**
   * Inserts a separate element that will render the  -oxy-changebar-end property.
   * @param current AuthorElement
   */
  private void insertChangebarEnd(AuthorElement current) {
    AuthorElementBaseInterface changeBar = stylesheetFacade.getChangebarElement(current);
    if (changeBar != null) {
      AuthorElement changeBarEnd = controller.createElement("css:changebar-end");
      changeBarEnd.setAttribute("css:display", valueFactory.createValue("-oxy-changebar-end"));
      controller.insertElement(current.getEndOffset(), changeBarEnd);
      controller.getUndoManager().discardAllEdits();
    }
  }


  private AuthorElement insertFirstLetterElement(Styles elementStyles, AuthorElement current, AuthorElement anchor) {
    AuthorElementBaseInterface firstLetter = stylesheetFacade.getFirstLetterElement(current);
    return insertGeneratedElementDefault(elementStyles, current, anchor, firstLetter);
  }

  private AuthorElement insertFirstLineElement(Styles elementStyles, AuthorElement current, AuthorElement anchor) {
    AuthorElementBaseInterface firstLine = stylesheetFacade.getFirstLineElement(current);
    return insertGeneratedElementDefault(elementStyles, current, anchor, firstLine);
  }

  private AuthorElement insertGeneratedElement(Styles elementStyles, AuthorElement current, AuthorElement anchor, AuthorElementBaseInterface marker,
      String elementName) {
    if (marker != null) {
      int insertionIndex = current.getStartOffset();

      if (elementName == null) {
        elementName = marker.getName();
      }
      
      AuthorElement markerElement = controller.createElement("css:" + elementName);
      Styles markerStyles = stylesheetFacade.getStyles(marker);
      decorateWithStyles(markerElement, markerStyles, elementStyles);
      controller.insertElement(insertionIndex + 1, markerElement);
      controller.getUndoManager().discardAllEdits();
      contentInserter.insertStaticContent(
          controller, stylesheetFacade, countersManager, marker, markerElement, markerStyles.getMixedContent(),
          elementStyles.getProperty(Styles.KEY_IMAGE_RESOLUTION) != null);
      anchor = markerElement;
    }
    return anchor;
  }


  private AuthorElement insertGeneratedElementDefault(Styles elementStyles, AuthorElement current, AuthorElement anchor, AuthorElementBaseInterface marker) {
    return insertGeneratedElement(elementStyles, current, anchor, marker, null);
  }
  
  
  private AuthorElement insertPropertyElement(int propertyId, Styles elementStyles, AuthorElement current, AuthorElement anchor) {
    return insertNamedPropertyElement(propertyId, null, elementStyles, current, anchor);
  }
  
  /**
   * If the element has content, insert it as a named 'css' element.
   * @param propertyId Property code.
   * @param defaultElementName Name of the element to be inserted. If <code>null</code>, the CSS name 
   *    of the property is used.
   * @param elementStyles Element styles that contain the property.
   * 
   * @param current Element that contains the property.
   * @param anchor To ensure correct insertion order.
   * @return The new anchor.
   */
  private AuthorElement insertNamedPropertyElement(int propertyId, String defaultElementName, Styles elementStyles, AuthorElement current, AuthorElement anchor) {
    StaticContent[] property = (StaticContent[]) elementStyles.getProperty(propertyId);
    return insertContentElement(propertyId, defaultElementName, elementStyles, current, anchor, property);
  }

  private AuthorElement insertContentElement(int propertyId, String defaultElementName, Styles elementStyles,
      AuthorElement current, AuthorElement anchor, StaticContent[] property) {
    if (property != null && property.length > 0) {
      String elementName = defaultElementName;
      if (elementName == null) {
        elementName = propertyCssName(propertyId, elementStyles);
      }
      AuthorElement markerElement = controller.createElement("css:" + elementName);
      if (anchor != null) {
        // An anchor's end offset plus one is the position right after the anchor, so successive
        // property elements keep the order in which they are requested.
        controller.insertElement(anchor.getEndOffset() + 1, markerElement);
      } else {
        // Without an anchor the element becomes the first child of the current element.
        controller.insertElement(current.getStartOffset() + 1, markerElement);
      }
      controller.getUndoManager().discardAllEdits();
      contentInserter.insertStaticContent(
          controller, stylesheetFacade, countersManager, current, markerElement, property,
          elementStyles.getProperty(Styles.KEY_IMAGE_RESOLUTION) != null);
      anchor = markerElement;
    }
    return anchor;
  }
  
  /**
   * If the element has ':before' pseudo-elements, inserts such elements in to the document.
   * 
   * @param elementStyles Styles of the current element.
   * @param current Current element.
   * @param anchor The node that is to be succeeded by the inserted element (for maintaining stable order).
   */
  private AuthorElement insertBeforeElements(Styles elementStyles, AuthorElement current, AuthorElement anchor) {

    AuthorElementBaseInterface[] befores = stylesheetFacade.getBeforeElements(current);
    if (befores != null) {
      int count = befores.length;
      int insertionIndex = current.getStartOffset();
      // Iterates backwards because each pseudo-element is inserted at the same offset, just after
      // the element start; every insertion pushes the previous ones further right, so the final
      // document order matches the order of befores. The anchor ends up being befores[0], the
      // first one in the document.
      for (int i = count - 1; i >= 0; i --) {
        AuthorElement before = controller.createElement("css:before");
        Styles beforeStyles = stylesheetFacade.getStyles(befores[i]);
        decorateWithStyles(before, beforeStyles, elementStyles);
        controller.insertElement(insertionIndex + 1, before);
        controller.getUndoManager().discardAllEdits();
        
        insertPropertyElement(Styles.KEY_BOOKMARK_LABEL, beforeStyles, before, null);
        
        contentInserter.insertStaticContent(
            controller, stylesheetFacade, countersManager, befores[i], before, beforeStyles.getMixedContent(),
            elementStyles.getProperty(Styles.KEY_IMAGE_RESOLUTION) != null);  
        anchor = before;
      }
    }
    return anchor;
  }

  /**
   * Determines if the empty element has a single generated content, counting its own content 
   * and the contents of its before and after pseudo-elements.
   * 
   * @param element Element to test for single generated content.
   * @return <code>true</code> if the element has a single generated content.
   */
  boolean hasSingleGeneratedContent(AuthorElement element) {
    int contentCount = 0;
    // A start offset directly followed by the end offset means the element has no content, so only
    // such empty elements can count as having a single generated content.
    if (element.getStartOffset() + 1 == element.getEndOffset()) {   
      Styles elementStyles = stylesheetFacade.getStyles(element);
      StaticContent[] items = elementStyles.getMixedContent();
      if (items != null) {
        contentCount += items.length;
      }
    
      // Each check is skipped once the count already exceeds one, because the answer can only be
      // false from then on.
      if (contentCount <= 1) {
        AuthorElementBaseInterface[] befores = stylesheetFacade.getBeforeElements(element);
        contentCount = countGeneratedContents(befores, contentCount);
      }
      if (contentCount <= 1) {
        AuthorElementBaseInterface[] afters = stylesheetFacade.getAfterElements(element);
        contentCount = countGeneratedContents(afters, contentCount);
      }
    }
    return contentCount == 1;
  }


  /**
   * @param pseudoElements Pseudo-elements to examine.
   * @param count Count so far.
   *  
   * @return Number of simple contents that they introduce.
   */
  private int countGeneratedContents(AuthorElementBaseInterface[] pseudoElements, int count) {
    if (pseudoElements == null) {
      return count;
    }
    if (pseudoElements.length == 1) {
      StaticContent[] beforeItems = stylesheetFacade.getStyles(pseudoElements[0]).getMixedContent();
      if (beforeItems != null) {
        count += beforeItems.length;
      }
    } else {
      // Zero or several pseudo-elements both take this branch. For an empty array that adds the
      // penalty too, so any result other than a null array or exactly one pseudo-element pushes
      // the count far above one. Example: own content of 1 item plus one ':before' with 1 item
      // gives 2, so the result is false; own content of 1 item plus two ':before' elements gives
      // 1001.
      count += MANY_ITEMS_PENALTY; 
    }
    
    return count;
  }



  /**
   * Insert footnote elements into the element.
   * @param elementStyles Styles of the current element.
   * @param current Current node.
   * @param anchor Anchor element.
   */
  private AuthorElement insertFootnoteElements(Styles elementStyles, AuthorElement current, AuthorElement anchor) {
    Object floatValue = elementStyles.getProperty(Styles.KEY_FLOAT);
    if (!"footnote".equals(floatValue)) {
      return anchor;
    }
    AuthorElementBaseInterface callElement = stylesheetFacade.getFootnoteCallElement(current);
    if (callElement == null) {
      return anchor;
    }
    
    Styles callStyles = stylesheetFacade.getStyles(callElement);
    AuthorElement call = controller.createElement("css:footnote-call"); 
    decorateWithStyles(call, callStyles, elementStyles);
    int insertionIndex = current.getStartOffset();
    controller.insertElement(insertionIndex + 1, call);
    controller.getUndoManager().discardAllEdits();
    StaticContent[] items = callStyles.getMixedContent();
    if (items != null) {
      contentInserter.insertStaticContent(
      controller, stylesheetFacade, countersManager, callElement, call, items,
      elementStyles.getProperty(Styles.KEY_IMAGE_RESOLUTION) != null);
      
    }
    // Insert the marker at the same offset, before the call element.
    AuthorElementBaseInterface markerElement = stylesheetFacade.getFootnoteMarkerElement(current);
    Styles markerStyles = stylesheetFacade.getStyles(markerElement);
    StaticContent[] markerStaticContents = markerStyles.getMixedContent();
    AuthorElement marker = controller.createElement("css:footnote-marker"); 
    decorateWithStyles(marker, markerStyles, elementStyles);
    // Uses the same offset as the footnote call, so the marker lands in front of the call and the
    // method returns the marker as the new anchor.
    controller.insertElement(insertionIndex + 1, marker);
    controller.getUndoManager().discardAllEdits();
    if (markerStaticContents != null) {
      contentInserter.insertStaticContent(
          controller, stylesheetFacade, countersManager, markerElement, marker, markerStaticContents,
          elementStyles.getProperty(Styles.KEY_IMAGE_RESOLUTION) != null);
    }
    return marker;
  }

  
  /**
   * Adds CSS properties to the element that are defined by the styles.
   * @param element The element where the styles apply
   * @param styles The styles that apply on the element, directly from the stylesheet or
   *   generated from inheritance.
   * @param parentStyles Styles of the parent element (needed to skip inherited properties).
   */
  private void decorateWithStyles(AuthorElement element, Styles styles, Styles parentStyles) {
    LOGGER.debug("====================================================================================================");
    LOGGER.debug("Decorating: {} with styles {}", element, styles.hashCode());
    
    // Set the mandatory "display" property.
    setDisplay(element, styles);

    // Add all other properties, whose representation is understood by the PDF renderer
    int count = styles.getRecognizedPropertiesNumber();
    for (int i = 0; i < count; i ++) {
      
      boolean DEBUG = false;
      
      if (isSkippedProperty(styles, i)) {
        if (DEBUG) {
          LOGGER.debug("Is not used: {}", Styles.getPropertyName(i));
        }
        continue;
      }

      
      // Mixed content is excluded here as well; it is rendered as inserted child elements rather
      // than as an attribute.
      if (Styles.KEY_MIXED_CONTENT == i) {
        continue;
      }
      if (Styles.KEY_LINK == i) {
        decorateLink(element, styles, i);
        continue;
      }
      if (Styles.KEY_BACKGROUND_IMAGE == i) {
    	decorateBackgroundImage(element, styles, i);
        continue;
      }
      if (Styles.KEY_TEXT_DECORATION_LINE == i) {
    	decorateTextDecoration(element, styles, i);
        continue;
      }
      if (Styles.KEY_LIST_STYLE_IMAGE == i) {
        decorateListStyleImage(element, styles, i);
        continue;
      }
      // Inheritable properties are written only where they differ from the parent, because the
      // renderer inherits the rest. At the root, where there is no parent, they are compared with
      // the defaults instead.
      if (Styles.isInheritable(i)) {
        // Add only values different from the parent.
        if (parentStyles != null) {
          if (propertiesEqual(i, styles, parentStyles)) {
            continue;
          }
          decorateProperty (element, i, styles);
          continue;
        } 
        // At the document root: add only values different from the defaults.
        if (propertiesEqual(i, styles, defaultStyles)) {
        	continue;
        }
        decorateProperty(element, i, styles);
      } else {
        // Non-inheritable properties: add only values different from the defaults.
        if (propertiesEqual(i, styles, defaultStyles)) {
          continue;
        }
        decorateProperty(element, i, styles);
      }
    }
  }



  private void decorateBackgroundImage(AuthorElement element, Styles styles, int i) {
    Object value = styles.getProperty(i);
    if (value instanceof URIContent) {
      decorateProperty(element, i, styles);
      // Image dimensions are extracted only when an image resolution is set on the element.
      if (styles.getProperty(Styles.KEY_IMAGE_RESOLUTION) != null) {
        try {
          Rectangle size = ImageFacade.getImageSizeForRasterImage(((URIContent) value).getCatalogExpandedURL());
          if (size != null) {
            element.setAttribute("css:extracted-background-image-width", 
                valueFactory.createValue(String.valueOf(size.width)));
            element.setAttribute("css:extracted-background-image-height", 
                valueFactory.createValue(String.valueOf(size.height)));
          }
        } catch (MalformedURLException e) {
          LOGGER.error("Invalid URL specified for 'background-image': {}", styles.getLexicalUnit(i));
        }
      }
    }
  }

  /**
   * Sets the link of the element from its own link URL or, if it has none, 
   * from the innermost ancestor link.
   * @param current Current element.
   * @param elementStyles Styles of the current element.
   * @param i Property code.
   */
  private void decorateLink(AuthorElement current, Styles elementStyles, int i) {
    String theLink = elementStyles.getLinkURL();
    // Without its own link, an element takes the innermost ancestor link from the stack.
    if (theLink == null && ! linkUrlStack.isEmpty()) {
      theLink = linkUrlStack.peek();
    }
    if (theLink != null){
      decorateValue(current, i, elementStyles, theLink, null);
    }
  }

  /**
   * Add the value of the text-decoration line property. 
   * @param current Current element.
   * @param styles Styles of the current element.
   * @param i Property code.
   */
  private void decorateTextDecoration(AuthorElement current, Styles styles, int i) {
      String[] value = styles.getTextDecorationLine();
      // A single 'none' value writes nothing; several values are joined with single spaces.
      if (value.length == 1) {
    	  if (!"none".equals(value[0])) {
    		  decorateValue(current, Styles.KEY_TEXT_DECORATION_LINE, styles, value[0], null);
    	  } 
      } else {
    	  StringBuilder buf = new StringBuilder();
    	  for (int k = 0; k < value.length; k ++) {
    		  buf.append(value[k]);
    		  if (k != value.length - 1) {
    			  buf.append(' ');
    		  }
    	  }
    	  decorateValue(current, Styles.KEY_TEXT_DECORATION_LINE, styles, buf.toString(), null);
      }
  }
  
  
  /**
   * Checks whether the property value is equal to its counterpart in another set.
   * @param propId Property code.
   * @param current Styles whose value is returned.
   * @param cmp Styles holding the value for comparison.
   * @return The comparison result.
   */
  private boolean propertiesEqual(int propId, Styles current, Styles cmp) {
    Object propValue = current.getProperty(propId);
    Object parentPropValue = cmp.getProperty(propId);
    return Equaler.verifyEquals(propValue, parentPropValue);
  }
  
  /**
   * Computes and sets the 'display' property.
   * @param current Current element
   * @param styles Element styles.
   */
  private void setDisplay(AuthorElement current, Styles styles) {
    String display;
    if (styles.isMorphDisplay()) {
      boolean isInlineFormatting = stylesheetFacade.isInline(current);
      if (isInlineFormatting) {
        display = "inline";
      } else {
        display = "block";
      }
    } else {
      display = styles.getDisplay();
      // An element whose computed display is block but that was declared inline-block in the CSS
      // keeps inline-block.
      if (display.equals("block") && styles.isInlineBlockInCSS()) {
        display = "inline-block";
      }
    }
    // If 'page' is set, display cannot have any value but 
    // block, table and none.
    if (styles.getProperty(Styles.KEY_PAGE) != null 
        && !display.equals("block")
        && !display.equals("table")
        && !display.equals("none")) {
          display = "block";
    }
    
    // Set logical cell index.
    if (display.equals(CssConstants.TABLE_CELL)) {
      setTableCellAttributes(current);
    }
    
    current.setAttribute("css:display", valueFactory.createValue(display));
  }

  /**
   * If there is a pending logical layout that contains the element,
   * sets 'css:table-row' and 'css:table-column' attributes on the element.
   * 
   * @param current AuthorElement
   */
  private void setTableCellAttributes(AuthorElement current) {
    if (!tableLayoutStack.isEmpty()) {
      TableLogicalLayout tableLayout = tableLayoutStack.peek();
      int[] gridPos = tableLayout.getCellIndex(current);
      if (gridPos != null) {
        current.setAttribute("css:table-row", valueFactory.createValue(String.valueOf(gridPos[0])));
        current.setAttribute("css:table-column", valueFactory.createValue(String.valueOf(gridPos[1])));
      }
    }
  }
  
  /**
   * Checks whether the property is skipped (never declared or must be declared in a non-standard way).
   * @param styles Element styles.
   * @param i Property code.
   * @return <code>true</code> if the property must be skipped.
   */
  private boolean isSkippedProperty(Styles styles, int i) { 
    boolean isSkipped = false;
    if (Styles.KEY_MIXED_CONTENT == i) {
      isSkipped = true;
    } else if (Styles.KEY_BORDER_LEFT_WIDTH == i &&
        "none".equals(styles.getBorderLeftStyle())) {
      isSkipped = true;
    } else if (Styles.KEY_BORDER_RIGHT_WIDTH == i &&
        "none".equals(styles.getBorderRightStyle())) {
      isSkipped = true;
    } else if (Styles.KEY_BORDER_TOP_WIDTH == i &&
        "none".equals(styles.getBorderTopStyle())) {
      isSkipped = true;
    } else if (Styles.KEY_BORDER_BOTTOM_WIDTH == i &&
        "none".equals(styles.getBorderBottomStyle())) {
      isSkipped = true;
    } else if (Styles.KEY_OUTLINE_WIDTH == i &&
        "none".equals(styles.getOutlineStyle())) {
      isSkipped = true;
    } else if (Styles.KEY_TEXT_DECORATION_COLOR == i) {
      isSkipped = true;
    } else if (Styles.KEY_TEXT_DECORATION_STYLE == i) {
      isSkipped = true; 
    } else if (Styles.KEY_NON_FOLDABLE_CHILD_NAME == i) {
      isSkipped = true;
    } else if (Styles.KEY_FOLDABLE == i) {
      isSkipped = true;
    } else if (Styles.KEY_SHOW_PLACEHOLDER == i) {
      isSkipped = true;
    } else if (Styles.KEY_COUNTER_INCREMENT == i) {
      isSkipped = true;
    } else if (Styles.KEY_DISPLAY == i) {
      isSkipped = true;
    } else if (Styles.KEY_IMPOSED_DISPLAY == i) {
      isSkipped = true;
    } else if (Styles.KEY_FONT == i) {
      isSkipped = true;
    } else if (Styles.KEY_EMPTY_CELLS_BOOLEAN == i) {
      isSkipped = true;
    } else if (Styles.KEY_DIRECT_WHITESPACE == i) {
      isSkipped = true;
    } else if (Styles.KEY_STRING_SET == i) {
      isSkipped = true;
    } else if (Styles.KEY_BOOKMARK_LABEL == i) {
      // Rendered in XML as separate element.
      isSkipped = true;
    } else if (Styles.KEY_OXY_PDF_META_CUSTOM == i) {
      // Rendered in XML as separate element.
      isSkipped = true;
    } else if (Styles.KEY_OXY_PDF_META_AUTHOR == i) {
      // Rendered in XML as separate element.
      isSkipped = true;
    } else if (Styles.KEY_OXY_PDF_META_TITLE == i) {
      // Rendered in XML as separate element.
      isSkipped = true;
    } else if (Styles.KEY_OXY_PDF_META_DESCRIPTION == i) {
      // Rendered in XML as separate element.
      isSkipped = true;
    } else if (Styles.KEY_OXY_PDF_META_KEYWORDS == i) {
      // Rendered in XML as separate element.
      isSkipped = true;
    } else if (Styles.KEY_OXY_PDF_META_KEYWORD == i) {
      // Rendered in XML as separate element.
      isSkipped = true;
    }
    return isSkipped;
  }

  /**
   * Adds the 'css:' attribute with a CSS-compatible serialized value.
   * @param current Current element
   * @param i Property code.
   * @param styles
   */
  private void decorateProperty(AuthorElement current, int i, Styles styles) {
    Object value = styles.getProperty(i);
    LexicalUnit lexUnit = styles.getLexicalUnit(i);   

    decorateValue(current, i, styles, value, lexUnit);
  }

  /**
   * Adds the 'list-style-image' property and the image size to list items.
   * @param current Current node.
   * @param styles Styles where the property belongs.
   * @param i Property code.
   */
  private void decorateListStyleImage(AuthorElement current, Styles styles, int i) {
    // Only list item may render the image.
    Object display = styles.getProperty(Styles.KEY_DISPLAY);
    // Only list items get the image and its size; for any other display the property is dropped.
    if ("list-item".equals(display)) {
      URIContent value = (URIContent)styles.getProperty(i);
      if (value != null) {
        decorateProperty(current, i, styles);
        try {
          Rectangle size = ImageFacade.getImageSizeForRasterImage(value.getCatalogExpandedURL());
          if (size != null) {
            current.setAttribute("css:extracted-list-style-image-width", 
                valueFactory.createValue(String.valueOf(size.width)));
            current.setAttribute("css:extracted-list-style-image-height", 
                valueFactory.createValue(String.valueOf(size.height)));
          }
        } catch (MalformedURLException e) {
          LOGGER.error("Invalid URL specified for 'list-style-image': {}", styles.getLexicalUnit(i));
        }
      }
    }
  }

  /**
   * Method that may set the value to the element.
   * @param current
   * @param i
   * @param styles
   * @param value
   * @param lexUnit
   */
  private void decorateValue(AuthorElement current, int i, Styles styles, Object value, LexicalUnit lexUnit) {
    String name = propertyCssName(i, styles);
    // An explicit 'inherit' is not serialized literally; the computed value is written instead.
    if (lexUnit != null && lexUnit.getLexicalUnitType() == LexicalUnit.SAC_INHERIT) {
      lexUnit = null;
    }
    // Units containing functions, attr() or url() are written from the computed value, because
    // their lexical form cannot be passed through as it is.
    if (lexUnit != null && !isSpecialUnit(lexUnit)) {
      setLexicalAttribute(current, lexUnit, name);
    } else if (value != null) {
      setValueAttribute(current, i, value, lexUnit, name);
    }
  }
  
  /**
   * There exists a lexical unit and its type is supported by the processor, 
   * so add it as attribute.
   * 
   * @param current
   * @param lexUnit
   * @param name
   */
  private void setLexicalAttribute(AuthorElement current, LexicalUnit lexUnit, String name) {
    // Serialize the whole unit chain only if the facade owns all the lexical units of the property.
    String value;
    // The whole unit chain is serialized only when the facade owns all lexical units of the
    // property; otherwise only the first unit is written.
    if (!stylesheetFacade.ownsAllLexicalUnits(name)) {
      value = serializeUnits(lexUnit, false);
    } else {
      value = serializeUnits(lexUnit, true);
    }
    current.setAttribute("css:" + name, valueFactory.createValue(value));
  }

  /**
   * A value is not a lexical unit, perform custom processing according to its type.
   * 
   * @param current
   * @param i
   * @param value
   * @param lexUnit
   * @param name
   */
  private void setValueAttribute(AuthorElement current, int i, Object value, LexicalUnit lexUnit, String name) {
    String valueStr = null;
    if (value instanceof URIContent) {
      // Serialize as 'url' function.
      try {
        URL url = ((URIContent) value).getCatalogExpandedURL();
        valueStr = "url('" + url.toExternalForm() + "')";
      } catch (MalformedURLException e) {
        LOGGER.error("Invalid URL specified for '{}': {}", name, lexUnit);
      }
    } else if (value instanceof Color) {
      valueStr = CSSInspectorInfoStylePropertySerializer.getCSSValueRepr(name, value, false, true);
    } else if (value instanceof Number) {
      valueStr = CSSInspectorInfoStylePropertySerializer.getCSSValueRepr(name, value, false, true);
    }   
    if (valueStr == null) {
      // Any value not handled above falls back to its string form, including when URL expansion
      // failed.
      valueStr = String.valueOf(value);
    }
    // The placeholder family name is expanded into the full serif fallback list before it is
    // written.
    if (i == Styles.KEY_FONT_FAMILY && "DEFAULT_SERIF_FONT".equals(valueStr)) {
      valueStr = DEFAULT_SERIF_FONTS;
    }
    current.setAttribute("css:" + name, valueFactory.createValue(valueStr));
  }

  /**
   * Serializes lexical units. 
   * 
   * @param value
   * @param subsequent Whether the following units are serialized too.
   * @return
   */
  private String serializeUnits(LexicalUnit value, boolean subsequent) {
    StringBuilder buf = new StringBuilder();
    LexicalUnit item = value;
    while (item != null) {
      short type = item.getLexicalUnitType();
      if (type == LexicalUnit.SAC_STRING_VALUE) {
        buf.append(item.getStringValue());
      } else if (type == LexicalUnit.SAC_OPERATOR_COMMA) {
        buf.append(",");
      } else if (LexicalUnitFacade.isCalc(type)) {
        LexicalUnit calcFirst = LexicalUnitFacade.getCalcExpression(item);
        buf.append(serializeCalc(calcFirst));
      } else {
        String nextAndPrevious = ((LexicalUnitImpl)item).toStringNoNext();
        buf.append(nextAndPrevious);
      }
      // With subsequent set to false, only the first unit of the chain is written.
      if (!subsequent) {
        break;
      }
      item = item.getNextLexicalUnit();
      // No space is written before a comma or after the last unit. Example: the units "Arial",
      // ",", "serif" serialize as "Arial, serif".
      if (item == null || item.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_COMMA) {
        continue;
      }
      buf.append(' ');
    }
    return buf.toString();
  }
  
  /**
   * Serializes a 'calc' expression, writing the division operator as 'div'.
   * @param head First operand
   * @return Serialized expression.
   */
  public String serializeCalc(LexicalUnit head) {
    StringBuilder buf = new StringBuilder();
    LexicalUnit item = head;
    while (item != null) {
      // The slash is written as " div " and every other unit is followed by a space. Example: 10px
      // / 2 gives "10px  div 2 ", with a trailing space.
      if (item.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_SLASH) {
        buf.append(" div ");
      } else {
        buf.append(((LexicalUnitImpl)item).toStringNoNext());
        buf.append(" ");
      }
      item = item.getNextLexicalUnit();
    }
    return buf.toString();
  }


  /**
   * Computes the CSS name of the property.
   * @param i Property index.
   * @param styles Element styles.
   * @return The CSS name, with left and right swapped for mirrored RTL content.
   */
  private String propertyCssName(int i, Styles styles) {
    String displayedName = LinkNameNormalizer.normalizeLinkName(Styles.getPropertyName(i));
    
    // Swap names of the properties affected by mirror-RTL.
    if (mirrorRTL && "rtl" == styles.getDirection()) {
      // In mirrored right-to-left content, left and right are swapped in the property name, for
      // example margin-left becomes margin-right. Only one of the two swaps is applied, and it
      // replaces every occurrence of the matched substring.
      if (displayedName.contains("-left")) {
        displayedName = displayedName.replace("-left", "-right");
      } else if (displayedName.contains("-right")) {
        displayedName = displayedName.replace("-right", "-left");
      }
    }
    return displayedName;
  }

  /**
   * Tests if any of values of the lexical unit are "special".
   * @param lexUnit
   * @return
   */
  private boolean isSpecialUnit(LexicalUnit lexUnit) {
    LexicalUnit item = lexUnit;
    boolean special = false;
    while (item != null) {
      short type = item.getLexicalUnitType() ;
      if (type == LexicalUnit.SAC_FUNCTION || type == LexicalUnit.SAC_ATTR
          || type == LexicalUnit.SAC_URI) {
        special = true;
        break;
      }
      item = item.getNextLexicalUnit();
    }
    return special;
  }

  @Override
  public List<PageRule> getPageRules() {
    return pageRules;
  }

  @Override
  public List<FontLoadInfo> getFontLoadInfos() {
    return fontFaces;
  }
  
  /**
   * @return StyleSheetFacade
   */
  public StyleSheetFacade getStylesheetFacade() {
    return stylesheetFacade;
  }

  @Override
  public List<ReviewEntry> getStickyNotes() {
    return stickyNotes;
  }

  @Override
  public String[] getCssFiles() {
    List<String> cssFileList = new ArrayList<String>();
    for (int i =0; i <cssSources.length; i ++) {
      // Only sources with origin 2 are reported, so the default stylesheet, created with origin 0,
      // is never included.
      if (cssSources[i].getOrigin() == 2) {
        cssFileList.add(cssSources[i].getCssInputSource().getURI());
      }
    }
    return cssFileList.toArray(new String[0]);
  }
  
  /**
   * Styles that also keep the lexical unit of each property.
   */
  public static class LexicalStyles extends Styles {

    /**
     * The array is indexed by property code and sized to the number of properties.
     */
    private LexicalUnit[] lexicalUnits = new LexicalUnit[pmCounter];

    /**
     * Constructor for the default state.
     */
    public LexicalStyles() {
      super(true);
    }
    
    @Override
    public void setProperty(int index, Object value, LexicalUnit lexUnit) {
      super.setProperty(index, value, lexUnit);
      lexicalUnits[index] = lexUnit;
    }
    
    @Override
    public LexicalUnit getLexicalUnit(int index) {
      return lexicalUnits[index];
    }
    
    @Override
    public Object clone() {
      LexicalStyles styles = (LexicalStyles) super.clone();
      // The copy gets its own array, so setting a property on one does not change the other.
      styles.lexicalUnits = lexicalUnits.clone();
      return styles;
    }
    
    @Override
    public boolean equals(Object obj) {
      // Equality also requires the other object to be a LexicalStyles; the lexical units
      // themselves are not compared.
      return super.equals(obj) && obj instanceof LexicalStyles;
    }
    
    @Override
    public int hashCode() {
      return super.hashCode();
    }

    public boolean isEditable() {
      return true;
    }
  }
}
