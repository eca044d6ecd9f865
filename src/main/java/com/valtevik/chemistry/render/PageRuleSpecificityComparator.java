package com.valtevik.chemistry.render;

import java.io.Serializable;
import java.util.Comparator;

import org.w3c.flute.css.sac.PageSelector;
import org.w3c.flute.css.sac.PageSelectorList;

import ro.sync.ecss.css.PageRule;

/**
 * This class compares two {@link PageRule}(s) by specificity.
 */
public class PageRuleSpecificityComparator implements Comparator<PageRule>, Serializable {

  /** Generated serial UID. */
  private static final long serialVersionUID = 506621395157097285L;

  /**
   * @see java.util.Comparator#compare(Object, Object)
   */
  @Override
  public int compare(PageRule rule1, PageRule rule2) {
    // Higher specificity sorts after lower, so later rules in a sorted list take precedence.
    int s1 = specificity(rule1);
    int s2 = specificity(rule2);
    int comparator;
    if (s1 < s2) {
      comparator = -1;
    } else if (s1 > s2) {
      comparator = 1;
    } else {
      comparator = 0;
    }
    
    return comparator;
  }

  /**
   * This method computes the specificity of a page rule.
   * 
   * @param rule Page rule.
   * @return The specificity of the input rule.
   */
  private int specificity(PageRule rule) {
    /*
     * a = number of named page selectors
     * b = number of :first, :last and :blank pseudo-classes
     * c = number of :left and :right pseudo-classes
     * specificity = a*1000000+b*1000+c
     */
    int a = 0;
    // Counts per selector are summed over every selector in the list.
    int b = 0;
    int c = 0;
    PageSelectorList pageSelectorList = rule.getPageSelectorList();
    if (pageSelectorList != null) {
      for (PageSelector pageSelector : pageSelectorList.getIterable()) {
        String pageName = pageSelector.getName();
        if (pageName != null) {
          a++;
        }
        Iterable<String> pseudos = pageSelector.getPseudos();
        if (pseudos != null) {
          for (String pseudo : pseudos) {
            // Pseudo-classes other than those listed add nothing to specificity.
            if ("first".equals(pseudo) || "last".equals(pseudo) || "blank".equals(pseudo)) {
              b++;
            } else if ("left".equals(pseudo) || "right".equals(pseudo)) {
              c++;
            }
          }
        }
      }
    }
    // Example: a named page with :left and :first gives 1000000+1000+1 = 1001001; counts under
    // 1000 keep the parts from overlapping.
    return a*1000000+b*1000+c;
  }
}
