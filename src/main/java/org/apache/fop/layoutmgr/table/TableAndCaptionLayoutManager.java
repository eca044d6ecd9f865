/*
 * Lays out a table-and-caption by running the inherited block-container layout over its caption
 * and table children, and adds two steps on top of it. When the first pass shows a caption wider
 * than the table, the manager is reset and laid out again with a reference width taken from the
 * table. When captions repeat on later pages, the caption elements are taken out of the Knuth list
 * and their heights are added to the table's header, footer and row-break penalties. The resulting
 * bundle of caption elements travels on those header, footer and penalty positions. In addAreas it
 * is read back, and the matching caption positions are put around the positions of each page.
 */
package org.apache.fop.layoutmgr.table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.fo.flow.table.TableAndCaption;
import org.apache.fop.layoutmgr.BlockContainerLayoutManager;
import org.apache.fop.layoutmgr.BreakElement;
import org.apache.fop.layoutmgr.ChemistryExtensions;
import org.apache.fop.layoutmgr.ElementListUtils;
import org.apache.fop.layoutmgr.KnuthBox;
import org.apache.fop.layoutmgr.KnuthElement;
import org.apache.fop.layoutmgr.KnuthPossPosIter;
import org.apache.fop.layoutmgr.LayoutContext;
import org.apache.fop.layoutmgr.LayoutManager;
import org.apache.fop.layoutmgr.ListElement;
import org.apache.fop.layoutmgr.NonLeafPosition;
import org.apache.fop.layoutmgr.Position;
import org.apache.fop.layoutmgr.PositionIterator;
import org.apache.fop.layoutmgr.SpaceElement;
import org.apache.fop.layoutmgr.SpaceResolver;
import org.apache.fop.layoutmgr.UnresolvedListElementWithLength;

/**
 * LayoutManager for an fo:table-and-caption element.
 * 
 * It positions the one or more captions around their table.
 * It also handles the repeating of captions.
 *
 */
public class TableAndCaptionLayoutManager extends BlockContainerLayoutManager {

    private static Log log = LogFactory.getLog(TableAndCaptionLayoutManager.class);

    /**
     * Length of an unpaired space element seen while scanning caption elements, used to merge it
     * with the next space. The value -1 means no space is pending; any Knuth element, any unknown
     * element and each table-grid element clear it.
     */
    private int lastSpaceWidth = -1;
    
    /**
     * Create a new layout manager.
     * @param node fo:table-and-caption node.
     */
    public TableAndCaptionLayoutManager(TableAndCaption node) {
        super(node);
    }

    /**
     * Returns the table-and-caption node.
     * @return the table-and-caption node
     */
    protected TableAndCaption getTableAndCaptionFO() {
        // The constructor only accepts a TableAndCaption, so this cast holds for the node passed
        // there.
        return (TableAndCaption) super.getBlockContainerFO();
    }

    /** {@inheritDoc} */
   public List getNextKnuthElementsInternal(LayoutContext context,
            int alignment,
            Stack lmStack,
            Position restartPosition,
            LayoutManager restartAtLM) {
        // The context and stack are copied before the first pass consumes them, so a second pass
        // can start from the same state with a changed reference IPD.
        LayoutContext c = LayoutContext.copyOf(context);
        Stack s = lmStack;
        if (s != null) {
          s = (Stack) lmStack.clone();
        }
        LayoutManager r = restartAtLM;


        // The first pass always runs; its children's content IPDs are what
        // needsToMakeCaptionAsWideAsTable measures afterwards.
        List result = getNextKnuthElementsInternalWithRepeatingCaptions(context, alignment, lmStack,
            restartPosition, restartAtLM);


        // That check writes the narrower reference IPD into the copy c and resets this manager, so
        // the second pass rebuilds every element from scratch and replaces the first result.
        if (needsToMakeCaptionAsWideAsTable(c)) {
            result = getNextKnuthElementsInternalWithRepeatingCaptions(c, alignment, s,
                restartPosition, r);
        }
        return result;
    }
   
   /**
    * Get the next break possibilities, add them to captions positions, and increase penalty
    * widths with captions width.
    * @param context - the layout context for the element
    * @param alignment - the alignment of the element
    * @param lmStack - the LayoutManager stack for this line
    * @param restartPosition - the position to restart at
    * @param restartAtLM - the LayoutManager to restart the line
    * @return a list of Knuth elements with both header and footer.
    */
    public List<ListElement> getNextKnuthElementsInternalWithRepeatingCaptions(LayoutContext context,
         int alignment,
         Stack lmStack,
          Position restartPosition,
          LayoutManager restartAtLM) {
      // The inherited layout produces one list holding caption, table and break elements in
      // document order.
      List returnList = super.getNextKnuthElementsInternal(context, alignment, lmStack,
          restartPosition, restartAtLM);

      // Captions must be extracted first, because the penalty and header/footer adjustments need
      // the heights the extraction computes.
      if (getTableAndCaptionFO().isRepeatingCaptionsOnNextPages()) {
          CaptionsElementsBundle captionsBundle = getCaptionsBundleAndRemoveTheCorrespondingKnuthBoxes(returnList, context);
          increasePenaltyBetweenRows(returnList, captionsBundle);
          increaseSizeOfHeaderFooterElement(returnList, captionsBundle);
      }
      return returnList;
    }

  private void increaseSizeOfHeaderFooterElement(List<ListElement> elements,
        CaptionsElementsBundle captionsPositionsBundle) {
      if (log.isDebugEnabled()) {
          log.debug("Increasing size of header and footer elements, if any, adding ones if none.");
      }
      // The header and footer may each be absent; these flags decide below whether an emulated box
      // has to be appended.
      boolean hasHeaderFound = false;
      boolean hasFooterFound = false;
      for (ListElement elem : elements) {
          Position pos = elem.getPosition();
          // Only boxes whose NonLeafPosition wraps a TableHeaderFooterPosition are touched, and
          // such an element is expected to be a KnuthBox. Its width is its length in the block
          // direction, which is why the height grows through setWidth.
          if (isTableHeaderFooterPosition(pos)) {
              KnuthBox box = (KnuthBox) elem;
              TableHeaderFooterPosition headerFooterPos = (TableHeaderFooterPosition) pos
                  .getPosition();

              // increase height
              if (headerFooterPos.header) {
                  hasHeaderFound = true;
                  box.setWidth(box.getWidth() + captionsPositionsBundle.topCaptionsHeight);
              } else {
                  hasFooterFound = true;
                  box.setWidth(box.getWidth() + captionsPositionsBundle.bottomCaptionsHeight);
              }
              // Attaching the bundle here lets addPositionsForCaptions find the caption elements
              // again at area time.
              headerFooterPos.captionsPositionsBundle = captionsPositionsBundle;
              if (log.isDebugEnabled()) {
                  log.debug("   =>  Increased size of: " + elem + " " + elem.getPosition() + " "
                      + elem.getLayoutManager());
              }
          }
      }

      // A header box is made only when the table has none and there are top captions. With a top
      // height of 0, nothing is added.
      boolean elementsAreCreatedForHeaderAndFooter = (!hasHeaderFound
          && captionsPositionsBundle.topCaptionsHeight > 0);

      boolean isFooterCreated = (!hasFooterFound
          && captionsPositionsBundle.bottomCaptionsHeight > 0);

      // Add header and footer if they are not found.
      if (elementsAreCreatedForHeaderAndFooter) {
          if (log.isDebugEnabled()) {
              log.debug("Emulating a header");
          }
          // The emulated position carries no wrapped position and belongs to this manager.
          // addPositionsForCaptions recognizes it as a direct TableHeaderFooterPosition rather
          // than a wrapped one.
          TableHeaderFooterPosition headerElementPosition = new TableHeaderFooterPosition(
              this, true, null);
          headerElementPosition.captionsPositionsBundle = captionsPositionsBundle;
          // The emulated box is appended at the end of the list, and its length is exactly the
          // reserved caption height.
          elements.add(new KnuthBox(captionsPositionsBundle.topCaptionsHeight,
              headerElementPosition, false));
      }
      if (isFooterCreated) {
          if (log.isDebugEnabled()) {
              log.debug("Emulating a footer");
          }
          TableHeaderFooterPosition footerElementPosition = new TableHeaderFooterPosition(
              this, false, null);
          footerElementPosition.captionsPositionsBundle = captionsPositionsBundle;
          elements.add(new KnuthBox(captionsPositionsBundle.bottomCaptionsHeight,
              footerElementPosition, false));
      }
  }

  private void increasePenaltyBetweenRows(List<ListElement> elements,
        CaptionsElementsBundle captionsPositionsBundle) {
      for (ListElement element : elements) {
          Position position = element.getPosition();
          // Each row-break penalty of the table gets the bundle, so that a page starting after
          // such a break can still find the captions.
          if (isTableHFPenaltyPosition(position)) {
              ((TableHFPenaltyPosition) position.getPosition()).captionsPositionsBundle = captionsPositionsBundle;
              BreakElement penalty = (BreakElement) element;
              // Breaking at this penalty costs room for both caption bands, top and bottom. For
              // example, a top height of 20000 and a bottom height of 8000 add 28000 to the
              // penalty width.
              penalty.setPenaltyWidth(penalty.getPenaltyWidth()
                  + captionsPositionsBundle.topCaptionsHeight
                  + captionsPositionsBundle.bottomCaptionsHeight);
              if (log.isDebugEnabled()) {
                  log.debug("   ->  Increased penalty of " + element + " " + element.getPosition()
                      + " " + element.getLayoutManager());
              }
          }
      }
  }

/** Find the boxes that cover the various captions position cases, then remove them from elements. */
  private CaptionsElementsBundle getCaptionsBundleAndRemoveTheCorrespondingKnuthBoxes(List<ListElement> elements,
      LayoutContext context){
      CaptionsElementsBundle bundle = new CaptionsElementsBundle();

      // Elements before the first table-grid element count as top captions; those after it count
      // as bottom captions.
      boolean topCaptionPosition = true;
      // A space left pending by an earlier scan does not pair with this scan's first space.
      lastSpaceWidth = -1;
      int nmTopWidth = 0;
      int npTopWidth = 0;
      int nmBottomWidth = 0;
      int npBottomWidth = 0;
      Iterator<ListElement> iter = elements.iterator();
      ListElement elem;
      boolean previousWasCaption = false;
      while (iter.hasNext()) {
          elem = iter.next();
          Position pos = elem.getPosition();
          if (log.isDebugEnabled()) {
              log.debug("POS \t" + elem + pos.getClass() + " " + pos);
          }
          // The next-page test runs first, so when both tests would match, the np lists take the
          // element.
          if (isTableCaptionForNextPagePosition(pos)) {
              int elementWidth = getElementWidth(elem);
              if (topCaptionPosition) {
                  npTopWidth += elementWidth;
                  if (log.isDebugEnabled()) {
                      log.debug("Save npT " + elem + " " + pos);
                  }
                  bundle.npTCaptionElements.add(elem);
              } else {
                  npBottomWidth += elementWidth;
                  if (log.isDebugEnabled()) {
                      log.debug("Save npB " + elem + " " + pos);
                  }
                  bundle.npBCaptionElements.add(elem);
              }
              // Caption elements are removed from the main list and kept only in the bundle, so
              // the table's breaking sees just the reserved heights.
              iter.remove();
              previousWasCaption = true;
          } else if (isTableCaptionPosition(pos)) {
              int elementWidth = getElementWidth(elem);
              if (topCaptionPosition) {
                  nmTopWidth += elementWidth;
                  if (log.isDebugEnabled()) {
                      log.debug("Save nmT " + elem + " " + pos);
                  }
                  bundle.nmTCaptionElements.add(elem);
              } else {
                  nmBottomWidth += elementWidth;
                  if (log.isDebugEnabled()) {
                      log.debug("Save nmB " + elem + " " + pos);
                  }
                  bundle.nmBCaptionElements.add(elem);
              }
              iter.remove();
              previousWasCaption = true;
          } else if (isTableGrid(pos)) {
              // The first table-grid element switches the scan to bottom captions and clears any
              // pending space so it cannot pair across the table.
              topCaptionPosition = false;
              lastSpaceWidth = -1;
              previousWasCaption = false;
          } else if (isBreakPossibilityAfterACaption(previousWasCaption, elem)) {
              log.debug("Removing break possiblity after caption, it will remain dangling otherwise.");
              iter.remove();
              previousWasCaption = false;
          } else {
              previousWasCaption = false;
          }
      }

      // Each list is resolved on its own, so spaces inside one caption band are not merged with
      // another band or with the table.
      SpaceResolver.resolveElementList(bundle.nmTCaptionElements);
      SpaceResolver.resolveElementList(bundle.nmBCaptionElements);
      SpaceResolver.resolveElementList(bundle.npTCaptionElements);
      SpaceResolver.resolveElementList(bundle.npBCaptionElements);

      // The reserved height is the larger of the two caption sets, so it fits either one. For
      // example, nm top 20000 and np top 12000 give 20000.
      bundle.topCaptionsHeight = Math.max(nmTopWidth, npTopWidth);
      bundle.bottomCaptionsHeight = Math.max(nmBottomWidth, npBottomWidth);

      return bundle;
  }


  /**
   * True only for a break element that immediately follows a caption element in the scan.
   */
  private boolean isBreakPossibilityAfterACaption(boolean previousWasCaption, ListElement elem) {
      return elem instanceof BreakElement && previousWasCaption;
  }

  /**
   * Knuth elements give their width directly. Unresolved elements give their optimum length, and
   * anything else gives 0 with a warning.
   */
  private int getElementWidth(ListElement elem) {
      int width = 0;

      if (elem instanceof KnuthElement) {
          width = ((KnuthElement) elem).getWidth();
          lastSpaceWidth = -1;
      } else if (elem instanceof UnresolvedListElementWithLength) {
          width = ((UnresolvedListElementWithLength) elem).getLength().getOpt();

          // Two spaces in a row are counted so their sum equals the larger one. With a first space
          // of 6000 and a second of 10000, this returns 6000 then 4000, totalling 10000. With a
          // second space of 4000, it returns 0, and the total stays 6000.
          if (elem instanceof SpaceElement) {
              if (lastSpaceWidth > 0) {
                  if (width < lastSpaceWidth) {
                      // Skip element
                      width = 0;
                  } else {
                      width -= lastSpaceWidth;
                  }
                  lastSpaceWidth = -1;
              } else {
                  lastSpaceWidth = width;
              }
          }
      } else {
          log.warn("Cannot extact width of " + elem);
          lastSpaceWidth = -1;
      }
      return width;
  }

 /**
  * Returns true and changes the context only when a caption's width plus MBP exceeds the table's
  * width plus MBP. That is checked only when both a table and a caption are present and there are
  * at least two children.
  */
 private boolean needsToMakeCaptionAsWideAsTable(LayoutContext context) {
        boolean lmAdjusted = false;
        List childLMs = getChildLMs();
        if (getTableAndCaptionFO().isTableAndCaptionFound() && (childLMs.size() >= 2)) {

            List captionLMs = new ArrayList(2);
            TableLayoutManager tbl = null;
            // Every child that is not a caption manager is cast to TableLayoutManager, so only
            // caption managers and a table may appear. If several non-caption children exist, the
            // last one wins.
            Iterator iter = childLMs.iterator();
            while (iter.hasNext()) {
                LayoutManager lm = (LayoutManager) iter.next();
                if (lm instanceof TableCaptionLayoutManager) {
                    captionLMs.add((TableCaptionLayoutManager) lm);
                } else {
                    tbl = (TableLayoutManager) lm; // The table
                }
            }

            // Make caption as large as table:
            int tableWidth = tbl.getContentAreaIPD() + tbl.getMBP();
            // The widest caption, content IPD plus MBP, is compared with the table's total width.
            int captionRefAreaIPD = getCaptionsReferenceAreaIPD(captionLMs);
            if (captionRefAreaIPD > tableWidth) {
                int refIPD = tableWidth;
                // The captions never go below the largest minimum IPD among them. For example, a
                // table of 102000 with a caption minimum of 110000 gives 110000; with a minimum of
                // 90000 it gives 102000.
                int minIPD = getCaptionsMinimumIPD(captionLMs);
                if (refIPD < minIPD) {
                    refIPD = minIPD;
                }
                // This manager's own MBP is added on top, so the content inside it gets the
                // computed width.
                context.setRefIPD(refIPD + getMBP());
                // The reset discards the elements of the first pass so the caller's second pass
                // can start over.
                reset();
                lmAdjusted = true;
            }
        }
        return lmAdjusted;
    }

    /**
     * Returns 0 for an empty list; otherwise the largest content IPD plus MBP among the captions.
     */
    private int getCaptionsReferenceAreaIPD(List<TableCaptionLayoutManager> captions) {
        int maxIPD = 0; // calculate max IPD
        for (TableCaptionLayoutManager caption : captions) {
            maxIPD = Math.max(maxIPD, caption.getContentAreaIPD() + caption.getMBP());
        }
        return maxIPD;
    }

    /**
     * Returns 0 for an empty list; otherwise the largest minimum IPD among the captions.
     */
    private int getCaptionsMinimumIPD(List<TableCaptionLayoutManager> captions) {
        int minimumIPD = 0;
        for (TableCaptionLayoutManager caption : captions) {
            minimumIPD = Math.max(minimumIPD, caption.getMinimumIPD());
        }
        return minimumIPD;
    }

    /** Add the areas of captions and of table to the table-and-caption area. */
    public void addAreas(PositionIterator posIter, LayoutContext context) {
        // The start indent is set before the areas are built, so the child areas are placed with
        // the centered offset.
        centerTable();
        if (getTableAndCaptionFO().isRepeatingCaptionsOnNextPages()) {
            // The iterator is replaced by one that also holds caption positions; the original
            // iterator is fully consumed here.
            posIter = addPositionsForCaptions(posIter);
        }
        super.addAreas(posIter, context);
    }

    /**
     * All positions of this page part are copied first. The first header/footer and penalty
     * positions found are then used to reach the caption bundle, and the caption positions are
     * added at both ends.
     */
    private PositionIterator addPositionsForCaptions(PositionIterator posIter) {
        if (log.isDebugEnabled()) {
            log.debug("==============Add positions for repeating captions===================== ");
        }
        LinkedList positionList = new LinkedList();

        Position firstPosition = null;
        TableHFPenaltyPosition penaltyPosition = null;
        TableHeaderFooterPosition headerFooterPosition = null;

        Position pos;
        while (posIter.hasNext()) {
            pos = posIter.next();
            positionList.add(pos);

            // Space-handling break positions are unwrapped so the position they stand for can be
            // tested. The wrapper itself stays in the list.
            if (pos instanceof SpaceResolver.SpaceHandlingBreakPosition) {
                pos = ((SpaceResolver.SpaceHandlingBreakPosition) pos).getOriginalBreakPosition();
            }
            if (pos == null) {
                continue;
            }

            // The first position with a non-negative index decides below whether this part starts
            // the table-and-caption.
            if (pos.getIndex() >= 0 && firstPosition == null) {
                firstPosition = pos;
            }

            // Get header and/or footer
            if (pos.getPosition() instanceof TableHeaderFooterPosition) {
                if (headerFooterPosition == null) {
                    TableHeaderFooterPosition hfPos = (TableHeaderFooterPosition) pos
                        .getPosition();
                    if (log.isDebugEnabled()) {
                        log.debug(" Found TableHeaderFooterPosition from table " + pos);
                    }
                    headerFooterPosition = hfPos;
                }
            } else if (pos instanceof TableHeaderFooterPosition) {
                if (headerFooterPosition == null) {
                    TableHeaderFooterPosition hfPos = (TableHeaderFooterPosition) pos;
                    if (log.isDebugEnabled()) {
                        log.debug(
                                " Found Emulated TableHeaderFooterPosition from table-and-caption "
                                        + pos);
                    }
                    headerFooterPosition = hfPos;
                }
            } else if (pos instanceof TableHFPenaltyPosition) {
                if (penaltyPosition == null) {
                    penaltyPosition = (TableHFPenaltyPosition) pos;
                    if (log.isDebugEnabled()) {
                        log.debug(" Found penalty between rows " + pos);
                    }
                }
            }
        }

        // The bundle is taken from the header/footer position if one was found, otherwise from a
        // row-break penalty. Without either, no captions are added.
        CaptionsElementsBundle bundle = null;

        if (headerFooterPosition != null) {
            if (bundle == null) {
                bundle = headerFooterPosition.captionsPositionsBundle;
            }
        }
        if (penaltyPosition != null) {
            if (bundle == null) {
                bundle = penaltyPosition.captionsPositionsBundle;
            }
        }
        // isFirst on the first indexed position chooses the nm lists for the part that starts the
        // element, and the np lists for every later part.
        if (bundle != null) {
            // if the first position is the first one of this layout manager, we add the normal
            // captions, otherwise the next page captions
            if (isFirst(firstPosition)) {
                if (log.isDebugEnabled()) {
                    log.debug("Add normal top captions, size: "
                            + bundle.nmTCaptionElements.size());
                }
                // Top caption positions go in front of the table's positions, in their original
                // order.
                positionList.addAll(0, notiyAndGetPositions(bundle.nmTCaptionElements));
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Add next page top captions, size: "
                            + bundle.nmTCaptionElements.size());
                }
                positionList.addAll(0, notiyAndGetPositions(bundle.npTCaptionElements));
            }
            if (isFirst(firstPosition)) {
                if (log.isDebugEnabled()) {
                    log.debug("Add normal bottom captions, size: "
                            + bundle.nmTCaptionElements.size());
                }
                // Bottom caption positions go after all of this part's positions.
                positionList.addAll(notiyAndGetPositions(bundle.nmBCaptionElements));
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Add next-page bottom captions, size: "
                            + bundle.nmTCaptionElements.size());
                }
                positionList.addAll(notiyAndGetPositions(bundle.npBCaptionElements));
            }
        }

        // A new iterator over the combined list is handed to the inherited addAreas.
        return new PositionIterator(positionList.listIterator());
    }

    /**
     * Runs the conditional space notification on the caption elements, then collects their
     * positions in order. Null positions, space-handling positions and space break positions whose
     * wrapped position has index -1 are left out.
     */
    private Collection<? extends Position> notiyAndGetPositions(List<ListElement> captionElements) {
        notify(captionElements);
        List<Position> positions = new ArrayList<Position>(captionElements.size());
        // The iteration covers the whole list, from 0 up to its size.
        KnuthPossPosIter iter = new KnuthPossPosIter(captionElements, 0, captionElements.size());
        while (iter.hasNext()) {
            Position p = iter.next();
            if (p == null) {
                continue;
            }
            if (p instanceof SpaceResolver.SpaceHandlingPosition) {
                // Skip space handling positions.
                continue;
            }
            if (p instanceof SpaceResolver.SpaceHandlingBreakPosition
                    && p.getPosition().getIndex() == -1) {
                // Skip space break positions whose original position has no index.
                continue;
            }
            positions.add(p);
        }
        return positions;
    }

    /**
     * Notifies conditional spaces over the whole caption list, with its start at index 0 and its
     * end at the last element.
     */
    private void notify(List<ListElement> captionElements) {
        int contentStartIndex = 0;
        // The previous break before index 0 is passed so that SpaceResolver knows where the
        // content starts.
        int prevBreak = ElementListUtils.determinePreviousBreak(captionElements, contentStartIndex);
        SpaceResolver.performConditionalsNotification(captionElements, contentStartIndex,
                captionElements.size() - 1, prevBreak);
    }

    /**
     * Reads margin-left and margin-right as foreign attributes and moves the start indent only
     * when the left margin is auto.
     */
    private void centerTable() {
        Map foreignAttributes = getTableAndCaptionFO().getForeignAttributes();
        boolean isMarginLeftAuto = "auto".equals(foreignAttributes
                .get(ChemistryExtensions.ATT_QNAME_MARGIN_LEFT));
        boolean isMarginRightAuto = "auto".equals(foreignAttributes
                .get(ChemistryExtensions.ATT_QNAME_MARGIN_RIGHT));

        // The width of this element is its content IPD plus MBP.
        int ipd = getContentAreaIPD() + getMBP();
        // With only the left margin auto, the element is pushed to the end edge. For example, a
        // parent of 500000 and an element of 300000 give a start indent of 200000.
        if (isMarginLeftAuto && !isMarginRightAuto) {
            updateStartIndent(getParent().getContentAreaIPD() - ipd);
        } else if (isMarginLeftAuto && isMarginRightAuto) {
            // With both margins auto, half the free space goes in front; in the same example, that
            // is 100000. A right-only auto margin, or no auto margin, leaves the indent unchanged.
            updateStartIndent((getParent().getContentAreaIPD() - ipd) / 2);
        }
    }

  
    /**
     * A table-grid element is one whose NonLeafPosition wraps a TableContentPosition.
     */
    private boolean isTableGrid(Position pos) {
        return (pos instanceof NonLeafPosition &&
                pos.getPosition() instanceof TableContentPosition);
    }

    /**
     * Matches only a NonLeafPosition that wraps a TableHeaderFooterPosition; an emulated header
     * position on its own does not match.
     */
    private boolean isTableHeaderFooterPosition(Position pos) {
        if (pos instanceof NonLeafPosition && pos.getPosition() instanceof TableHeaderFooterPosition) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Matches only a NonLeafPosition that wraps a TableHFPenaltyPosition.
     */
    private boolean isTableHFPenaltyPosition(Position pos) {
        if (pos instanceof NonLeafPosition && pos.getPosition() instanceof TableHFPenaltyPosition) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks the position's own manager, then every position nested through NonLeafPosition
     * wrappers. The walk goes all the way to the innermost position, or to null, even after a
     * match.
     */
    private boolean isTableCaptionPosition(Position pos) {
        boolean found = false;
        if (pos.getLM() instanceof TableCaptionLayoutManager) {
            found = true;
        }
        if (!found) {
            // The loop stops at the first position that is not a NonLeafPosition, including null.
            while (pos instanceof NonLeafPosition) {
                pos = ((NonLeafPosition) pos).getPosition();
                if (pos != null
                        && pos.getLM() instanceof TableCaptionLayoutManager) {
                    found = true;
                }
            }
        }
        return found;
    }
 
    /**
     * Same walk as isTableCaptionPosition, but it looks for TableCaptionForNextPageLayoutManager.
     */
    private boolean isTableCaptionForNextPagePosition(Position pos) {
        boolean found = false;
        if (pos.getLM() instanceof TableCaptionForNextPageLayoutManager) {
            found = true;
        }
        if (!found) {
            while (pos instanceof NonLeafPosition) {
                pos = ((NonLeafPosition) pos).getPosition();
                if (pos != null
                        && pos.getLM() instanceof TableCaptionForNextPageLayoutManager) {
                    found = true;
                }
            }
        }
        return found;
    }
 
    /**
     * Bundles all the captions stuff.
     */
    static class CaptionsElementsBundle {
        
        /** The elements for the captions that need be repeated. */
        private List<ListElement> nmTCaptionElements = new ArrayList<ListElement>(1);
        /**
         * Caption elements are grouped by kind and band. The np lists hold elements positioned by
         * TableCaptionForNextPageLayoutManager, and the nm lists hold those positioned by
         * TableCaptionLayoutManager. Each kind is split into top (T) and bottom (B).
         */
        private List<ListElement> npTCaptionElements = new ArrayList<ListElement>(1);
        private List<ListElement> nmBCaptionElements = new ArrayList<ListElement>(1);
        private List<ListElement> npBCaptionElements = new ArrayList<ListElement>(1);

        /**
         * These heights are the larger of the nm and np totals for each band. They are the lengths
         * added to headers, footers and row-break penalties.
         */
        private int topCaptionsHeight;
        private int bottomCaptionsHeight;
    }
    
  
}
