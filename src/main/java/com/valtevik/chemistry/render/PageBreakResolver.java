package com.valtevik.chemistry.render;

import java.util.Arrays;
import java.util.List;

import org.apache.fop.layoutmgr.ChemistryExtensions;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.ecss.css.Styles;
import ro.sync.ecss.css.csstopdf.facade.StyleSheetFacade;
import ro.sync.ecss.extensions.api.node.AttrValue;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;

import com.valtevik.chemistry.cssfo.PageSequenceFilter;

/**
 * The pages must be propagated, starting with the root element,
 * inserting page breaks where the page changes. The css:page-start
 * and css:page attributes are computed and then used to generate the breaks.
 */
public class PageBreakResolver {
  private static final Logger LOG = LogManager.getLogger(PageBreakResolver.class);
  
  private AttrValueFactory valueFactory;
  private AuthorElement root;
  private StyleSheetFacade styleSheet;
  
  public PageBreakResolver(StyleSheetFacade styleSheet, AuthorElement root, AttrValueFactory valueFactory){
    this.styleSheet = styleSheet;
    this.root = root;
    this.valueFactory = valueFactory;
  }
  
  /**
   * Resolves the auto pages, computes the page ranges and determines the page breaks.
   */
  public void resolvePageBreaks() {
    // Step order matters: auto pages must be resolved before the page ranges are computed, and the
    // ranges must exist before the breaks are placed.
    assignAutoPages(root, null);
    if (LOG.isDebugEnabled()) {
      LOG.debug("After resolve auto:");
      StringBuilder sb = dumpTree(root, 0);
      LOG.debug(sb);
    }
    
    computePageRange(root);
    if (LOG.isDebugEnabled()) {
      LOG.debug("After compute start end:");
      StringBuilder sb = dumpTree(root, 0);
      LOG.debug(sb);
    }
    
    // The raw page-start of the root is read before propagation, because propagation removes that
    // attribute.
    AttrValue ps = root.getAttribute("css:page-start");
    String pageFromParent = ps == null ? null : ps.getRawValue();
    propagatePageStart(root, 0, pageFromParent);
    
    if (LOG.isDebugEnabled()) {
      LOG.debug("After determine page breaks:");
      StringBuilder sb = dumpTree(root, 0);
      LOG.debug(sb);
    }
  }

  /**
   * Log the tree.
   * 
   * @param current The element to dump.
   * @param depth The indentation depth.
   * @return The dump of the element and of its descendant elements.
   */
  private StringBuilder dumpTree(AuthorElement current, int depth) {
    StringBuilder sb = new StringBuilder();
    sb.append(indent(depth));
    sb.append(current);
    sb.append("\n");
    List<AuthorNode> nodes = current.getContentNodes();
    for (AuthorNode node:nodes) {
      if (node instanceof AuthorElement) {
        sb.append(dumpTree((AuthorElement) node, depth + 1));
      }
    }
    return sb;
  }
  
  private String indent(int depth) {
    StringBuilder sb = new StringBuilder(depth);
    for (int i = 0; i < depth; i++) {
      sb.append(' ');
    }
    return sb.toString();
  }
  
  /**
   * Propagate page start and end. This propagation will ignore pages associated with
   * an element with css:display=none.
   * 
   * @param current The current element to check the children.
   * @param depth Debug level
   * @param pageFromParent Page coming from the parent.
   * @return The last page range computed which will be come from a sibling.
   */
  private String propagatePageStart(AuthorElement current, int depth, String pageFromParent) {
    LOG.debug("{}{} {} start page {}", indent(depth), current.getName(), depth, pageFromParent);
    
    // The last page range or a page at which a child was assigned
    String lastPageRange = pageFromParent;

    // Elements in the CSS namespace are not searched for breaks; they only get their helper
    // attributes removed.
    if (!current.getNamespace().equals("http://www.w3.org/1998/CSS")) {
      List<AuthorNode> nodes = current.getContentNodes();
      for(AuthorNode node:nodes) {
        if (node.getType() == AuthorNode.NODE_TYPE_ELEMENT) {
          AuthorElement child = (AuthorElement) node;
          // css:display: none detected
          AttrValue disp = child.getAttribute("css:display");
          if (disp != null && "none".equals(disp.getValue())) {
            // The child is non-content.
            continue;
          }

          AttrValue ps = child.getAttribute("css:page-start");
          AttrValue pe = child.getAttribute("css:page-end");

          String csp = null; 
          if (ps != null) {
            csp = ps.getValue();
          }
          
          // A break goes on a child that starts on a page other than the current one, or on a
          // child with no page that follows a paged sibling when the parent has no page of its
          // own.
          if((csp != null && !csp.equals(lastPageRange))
              || (csp == null && pageFromParent == null && lastPageRange != null)){
              // There is a page change: the previous sibling or the parent went in a different page.
            if (LOG.isDebugEnabled()) {
              LOG.debug("{}== Page break created by child {} childStartPage {} cpg {}", indent(depth + 1), child, csp, lastPageRange);
            }
              
              lastPageRange = csp;
              // The previous page is different than the child start page.
              child.setAttribute("css:oxy-page-group", valueFactory.createValue("start"));
              if (lastPageRange != null) {
                child.setAttribute("css:page", valueFactory.createValue(lastPageRange));
              }
          } else if (csp == null && lastPageRange == null) {
            if (LOG.isDebugEnabled()) {
              LOG.debug("{}Follows a sibling that went in the default page. {} childStartPage {} cpg {}", indent(depth + 1), child, csp, lastPageRange);
            }
          } else if(csp == null
                  && pageFromParent != null
                  && (!pageFromParent.equals(lastPageRange)
                      || current.getAttribute("css:page-start-propagated-from-child") != null)) {
            if (LOG.isDebugEnabled()) {
              LOG.debug("{}Child without a page attribute, coming after one with a page definition different from the parent or after the child the parent took its page from. {} childStartPage {} cpg {}", indent(depth + 1), child, csp, lastPageRange);
            }
            // When the parent page was set directly rather than taken from its first child, the
            // flow goes back to the parent's page and the group is marked as the rest of that
            // sequence; otherwise it falls to the default page.
            if (current.getAttribute("css:page-start-propagated-from-child") == null) {
              LOG.debug("Page break created by child with no page following one with page, its's parent has a page attribute.{}", child);
              // The previous page is different than the child start page.
              lastPageRange = pageFromParent;
              child.setAttribute("css:oxy-page-group", valueFactory.createValue("start"));
              child.setAttribute(ChemistryExtensions.ATT_QNAME_REST_OF_SEQUENCE.getQName(), valueFactory.createValue("rest"));
              if (lastPageRange != null) {
                child.setAttribute("css:page", valueFactory.createValue(lastPageRange));
              }
            } else {
              LOG.debug("Page break created by child with no page following one with page, its's parent has a page propagated from children.{}", child);
              lastPageRange = null;
              // The previous page is different than the child start page.
              child.setAttribute("css:oxy-page-group", valueFactory.createValue("start"));
              child.setAttribute("css:page", valueFactory.createValue("css2fo-default"));
            }
          }
          
          // Essential recursion, propagate page start/end 
          lastPageRange = propagatePageStart(child, depth + 1, lastPageRange);
          
          // The next sibling is compared with the page this child ends on, which may differ from
          // the page it starts on.
          if(pe != null){
            lastPageRange = pe.getValue();
          }
        }
      }
    }
    
   // Only the root turns its start page into css:page; deeper elements get css:page only when a
   // break is placed on them.
   if (depth == 0) {
      AttrValue pageStart = current.getAttribute("css:page-start");
      if (pageStart != null) {
        current.setAttribute("css:page", pageStart);
      }
    }

    // Clean css:page-start
    current.removeAttribute("css:page-start");
    current.removeAttribute("css:page-end");
    current.removeAttribute("css:page-start-propagated-from-child");

    return lastPageRange;
  }
  
  private class PageInfo {
    
    /**
     * The first page used by the element.
     */
    private String startPage;
    /**
     * The last page used by the element.
     */
    private String endPage;
    /**
     * The page counter reset value, or -1 if there is none.
     */
    private int counterValue = PdfConstants.NONE;
    /**
     * The element that holds the page counter reset.
     */
    private AuthorElement firstElement;
    
    
    /**
     * Constructor.
     * 
     * @param startPage Start page.
     * @param endPage End page.
     * @param counterValue The page counter reset value.
     * @param firstElement The element that holds the page counter reset.
     */
    public PageInfo(String startPage, String endPage, int counterValue, AuthorElement firstElement) {
      this.startPage = startPage;
      this.endPage = endPage;
      this.counterValue = counterValue;
      this.firstElement = firstElement;
    }
  }

  /**
   * Compute the page range for the element.
   *   
   * @param root The current element.
   * @return The page range inherited from the children and perhaps from itself.
   */
  private PageInfo computePageRange(AuthorElement root) {
    // The first page used by element children.
    String first = null;
    // The last page used by element children
    String last = null;
    int counterValue = PdfConstants.NONE;
    AuthorElement counterResetFrom = null;
    
    boolean firstChild = true;
    
    // Populate the first and last page from children.
    if (!root.getNamespace().equals("http://www.w3.org/1998/CSS")) {
      List<AuthorNode> nodes = root.getContentNodes();
      for(AuthorNode node:nodes) {
        if (node.getType() == AuthorNode.NODE_TYPE_ELEMENT) {
          AuthorElement child = (AuthorElement) node;
          AttrValue disp = child.getAttribute("css:display");
          if (isNonContent(child, disp)) {
            continue;
          }
          
          // Children are processed first, so the range runs bottom-up: the first child that holds
          // content gives the start, and the last one gives the end.
          PageInfo pageForChild = computePageRange(child);
          
          if (firstChild) {
            firstChild = false;
            first = pageForChild.startPage;
            counterValue = pageForChild.counterValue;
            counterResetFrom = pageForChild.firstElement;
          }
          last = pageForChild.endPage;
        }
      }
    }
    
    AttrValue pAtr = root.getAttribute("css:page");
    // An explicit css:page overrides the pages of the children for both ends of the range.
    if (pAtr != null) {
      first = pAtr.getRawValue();
      last = first;
    } else if (first != null) {
      // Marks a start taken only from a child; propagatePageStart reads this mark to choose how to
      // return after a paged child.
      root.setAttribute("css:page-start-propagated-from-child", valueFactory.createValue(first));
    }
    
    if (first != null) {
      root.setAttribute("css:page-start", valueFactory.createValue(first));
    }
    if (last != null) {
      root.setAttribute("css:page-end", valueFactory.createValue(last));
    }
    
    boolean ignoreCounterReset = false;
    // We are looking for a css:counter-reset on element.
    AttrValue cr = root.getAttribute("css:counter-reset");
    if (cr != null) {
      int resetValue = PageSequenceFilter.parsePageNumber(cr.getRawValue());
      // An own page counter reset has priority over one inherited from the first child; -1 means
      // there is none.
      if (resetValue != PdfConstants.NONE) {
        counterValue = resetValue;
        counterResetFrom = root;
        ignoreCounterReset = true;
      }
    }
    
    // A child's page counter reset is moved up to this element and taken off the child, so it
    // climbs to the outermost ancestor that starts with that child.
    if (!ignoreCounterReset && counterValue != PdfConstants.NONE) {
      // Found counter-reset value up the tree
      appendCounterReset(root, String.valueOf(counterValue));
      normalizeCounterReset(counterResetFrom);
      counterResetFrom = root;
    }
    
    if (LOG.isDebugEnabled()) {
      LOG.debug("{} for {}", Arrays.asList(first, last), root);
    }
    return new PageInfo(first, last, counterValue, counterResetFrom);
  }
  
  /**
   * Checks if the element is non-content: hidden by css:display none, or an
   * element from the CSS namespace other than before, after and content-on-element.
   * 
   * @param root Element to look if it is an CSS namespace element.
   * @param disp Display attribute.
   * 
   * @return True if the element is non-content.
   */
  private boolean isNonContent(AuthorElement root, AttrValue disp) {
    // Before, after and content-on-element pseudo-elements count as content; any other
    // CSS-namespace element, or an element with css:display none, does not.
    return disp != null && "none".equals(disp.getValue())
       || "http://www.w3.org/1998/CSS".equals(root.getNamespace()) &&
       (!"before".equals(root.getLocalName()) 
       && !"after".equals(root.getLocalName()) 
       && !"content-on-element".equals(root.getLocalName()));
  }

  /**
   * Normalize the counter reset. Removes the page counter values from the
   * css:counter-reset attribute, removing the attribute if nothing else remains.
   * 
   * @param element Element to check its counter reset.
   */
  private void normalizeCounterReset(AuthorElement element){
    String value = getCounterReset(element).
        replaceAll("(\\s?)page(\\s?)(\\d*)(\\s?)", " ");
    if (value.trim().length() == 0) {
      element.removeAttribute("css:counter-reset");
    } else {
      element.setAttribute("css:counter-reset", valueFactory.createValue(value));
    }
  }
  
  private String getCounterReset(AuthorElement root) {
    String currentValue = "";
    AttrValue cr = root.getAttribute("css:counter-reset");
    if (cr != null) {
      currentValue = cr.getRawValue();
    }
    return currentValue;
  }

  /**
   * Appends a page counter reset to the css:counter-reset attribute.
   * 
   * @param root The current root.
   * @param valueToAppend The value to append.
   */
  private void appendCounterReset(AuthorElement root, String valueToAppend) {
    String currentValue = getCounterReset(root);
    // Yields " page N" when no reset exists yet; a leading space is left on the value.
    currentValue = currentValue + " page " + valueToAppend;
    root.setAttribute("css:counter-reset", valueFactory.createValue(currentValue));
  }
  
  /**
   * Replace css:auto page with the found parent's page or remove the css:page attribute if
   * no parent has a valid page and the current element is css:auto.
   * 
   * @param root The current root.
   * @param pageFromParent The page coming from the parent.
   */
  private void assignAutoPages(AuthorElement root, String pageFromParent) {
    // The page comes from the computed style and not from the attribute, so an inherited value is
    // seen as well.
    String curPage = (String) styleSheet.getStyles(root).getProperty(Styles.KEY_PAGE);
    String lastPage = curPage;
    if(curPage != null){
      // An auto page takes the nearest page above it, and its children see that page as well; when
      // there is none, css:page is removed.
      if("auto".equalsIgnoreCase(curPage)){
        if(pageFromParent != null){
          root.setAttribute("css:page", valueFactory.createValue(pageFromParent));
        } else {
          root.removeAttribute("css:page");
        }
        lastPage = pageFromParent;
      }
    } else {
      lastPage = pageFromParent;
    }
    
    if (!root.getNamespace().equals("http://www.w3.org/1998/CSS")) {
      List<AuthorNode> nodes = root.getContentNodes();
      for(AuthorNode node:nodes) {
        if (node.getType() == AuthorNode.NODE_TYPE_ELEMENT) {
          AuthorElement child = (AuthorElement) node;
          assignAutoPages(child, lastPage);
        }
      }
    }
  }
}
