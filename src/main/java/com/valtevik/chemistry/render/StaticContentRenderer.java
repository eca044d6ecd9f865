package com.valtevik.chemistry.render;

import com.valtevik.chemistry.cssfo.ReferenceOrientationFilter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ro.sync.basic.xml.BasicXmlUtil;
import ro.sync.ecss.css.ContentContent;
import ro.sync.ecss.css.CounterContent;
import ro.sync.ecss.css.LabelContent;
import ro.sync.ecss.css.LeaderContent;
import ro.sync.ecss.css.StaticContent;
import ro.sync.ecss.css.StringContent;
import ro.sync.ecss.css.StringFunctionContent;
import ro.sync.ecss.css.TargetCounterContent;
import ro.sync.ecss.css.TargetCountersContent;
import ro.sync.ecss.css.URIContent;
import ro.sync.ecss.css.csstopdf.facade.CountersManagerFacade;
import ro.sync.ecss.css.csstopdf.facade.ImageFacade;
import ro.sync.ecss.css.csstopdf.facade.StyleSheetFacade;
import ro.sync.ecss.css.functions.ContentSourceEnum;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.AuthorElementBaseInterface;
import ro.sync.ecss.extensions.api.node.AttrValue;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.exml.view.graphics.Rectangle;

/**
 * Contains staff code to translate CSS static-content to FO elements.
 * 
 */
public class StaticContentRenderer {
  /**
   * Factory for attribute values.
   */
  private AttrValueFactory escaper = new AttrValueFactory();

  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(StaticContentRenderer.class);
  
  /**
   * The field initializer is always replaced here, so the passed factory is the one used for every
   * attribute value in insertStaticContent.
   */
  public StaticContentRenderer(AttrValueFactory escaper) {
    this.escaper = escaper;
  }

  /**
   * Appends static content to a given element.
   * 
   * @param doc
   *          Document.
   * @param parent
   *          Parent element to append to.
   * @param staticContent
   *          Static content.
   * @param withImageSize
   *          <code>true</code> to provide image sizes.
   * @param rotation
   *          Rotation angle. <code>-1</code> means no rotation.
   */
  void appendStaticContent(Document doc, Element parent, StaticContent[] staticContent, boolean withImageSize, int rotation) {
    // Wraps all following content in a rotated container; later items are appended to the
    // container, not to the original parent.
    // An angle that has no reference orientation leaves the box unrotated.
    String referenceOrientation = rotation == PdfConstants.NONE ? null : ReferenceOrientationFilter.mapRotationAngle(String.valueOf(rotation));
    if (referenceOrientation != null) {
      Element refOrientationContainer = doc.createElementNS("http://www.w3.org/1998/CSS",
          "css:reference-orientation-container-pmb");
      refOrientationContainer.setAttribute("reference-orientation", referenceOrientation);
      parent.appendChild(refOrientationContainer);
      parent = refOrientationContainer;
    }

    // TARGET_COUNTERS and CONTENT (target-counters, content()) are not handled here and are silently
    // skipped, as is any other unlisted type.
    for (StaticContent currentStaticContent : staticContent) {
      switch (currentStaticContent.getType()) {
      case StaticContent.STRING:
        StringContent sc = (StringContent) currentStaticContent;
        Element textElement = doc.createElementNS("http://www.w3.org/1998/CSS", "css:text");
        // Newlines become U+2028 line separators, so a line break in CSS string content is kept as
        // a separator character in the output.
        textElement.appendChild(doc.createTextNode(newlinesToSeparators(sc.getValue())));
        parent.appendChild(textElement);
        break;
      case StaticContent.URI:
        URIContent uc = (URIContent) currentStaticContent;
        Element uriElement = doc.createElementNS("http://www.w3.org/1998/CSS", "css:uri");
        try {
          // If the URL cannot be built, the css:uri element is still appended, just without the
          // uri attribute.
          URL url = uc.getCatalogExpandedURL();
          uriElement.setAttribute("uri", url.toExternalForm());
          if (withImageSize) {
            Rectangle size = ImageFacade.getImageSizeForRasterImage(url);
            // A null size means no raw raster size was found; the element then carries no
            // extracted size attributes.
            if (size != null) {
              uriElement.setAttribute("extracted-image-width", String.valueOf(size.width));
              uriElement.setAttribute("extracted-image-height", String.valueOf(size.height));
            }
          }
        } catch (MalformedURLException e) {
          logger.error("Cannot create css:static-uri content for: " + uc, e);
        }
        parent.appendChild(uriElement);
        break;
      case StaticContent.COUNTER:
      case StaticContent.COUNTERS:
        // The only counters in page margins are 'page' and 'pages'
        CounterContent cc = (CounterContent) currentStaticContent;
        String name = cc.getCounterName();
        // Counter names are matched case-insensitively but written out with their original case.
        if ("page".equalsIgnoreCase(name) || "pages".equalsIgnoreCase(name)) {
          Element counterElement = doc.createElementNS("http://www.w3.org/1998/CSS", "css:counter");
          counterElement.setAttribute("name", name);
          counterElement.setAttribute("format", cc.getListStyleType());
          parent.appendChild(counterElement);
        } else {
          logger.warn("Ignoring counter '{}'. The only accepted counters for page margin boxes are 'page' and 'pages'.",
              name);
        }
        break;
      case StaticContent.FORM_CONTROL:
        Element formControlElement = doc.createElementNS("http://www.w3.org/1998/CSS", "css:form-control");
        parent.appendChild(formControlElement);
        break;
      case StaticContent.LABEL:
        LabelContent labelContent = (LabelContent) currentStaticContent;
        final Element labelElement = doc.createElementNS("http://www.w3.org/1998/CSS", "css:text");
        labelElement.appendChild(
            doc.createTextNode((String) labelContent.getProperties().get("text")));
        // Each style becomes a css-namespaced attribute, e.g. "color: red" gives css:color="red".
        forEachLabelStyle(labelContent, se -> {
          labelElement.setAttributeNS("http://www.w3.org/1998/CSS", "css:" + se[0],se[1]);
        });
        parent.appendChild(labelElement);
        break;
      case StaticContent.LEADER:
        Element leaderElement = doc.createElementNS("http://www.w3.org/1998/CSS", "css:leader");
        leaderElement.setAttribute("pattern", ((LeaderContent) currentStaticContent).getPattern());
        parent.appendChild(leaderElement);
        break;
      case StaticContent.TARGET_COUNTER:
        Element targetCounterElement = doc.createElementNS("http://www.w3.org/1998/CSS", "css:target-counter");
        targetCounterElement.setAttribute("url-fragment",
            ((TargetCounterContent) currentStaticContent).getUrlFragment());
        parent.appendChild(targetCounterElement);
        break;
      case StaticContent.STRING_FUNCTION:
        Element stringFuncElement = doc.createElementNS("http://www.w3.org/1998/CSS", "css:string");
        stringFuncElement.setAttribute("name", ((StringFunctionContent) currentStaticContent).getName());
        stringFuncElement.setAttribute("position",
            ((StringFunctionContent) currentStaticContent).getPosition().name().toLowerCase());
        parent.appendChild(stringFuncElement);
        break;
      }
    }
  }
  

  /**
   * Invoke the given consumer with each property with a partially normalized
   * style declaration
   * 
   * @param content The label
   * @param c The consumer
   */
  private void forEachLabelStyle(LabelContent content, Consumer<String[]> c) {
    // A label without a "styles" property produces no attributes.
    String styles = (String) content.getProperties().get("styles");
    if (styles != null) {
      styles = styles.trim();
      // Clean up and split the style definition by ';'
      styles = stripRuleBraces(styles);
      // Splitting on ';' means a value containing ';' is cut into separate, likely invalid
      // entries.
      String[] styleEntries = styles.split(";");

      for (int i = 0; i < styleEntries.length; i++) {
        // Valid style entry should be in the form "property-name: property-value"
        String[] styleDefinition = styleEntries[i].split(":");
        if (styleDefinition.length == 2) {
          // Trim property name
          styleDefinition[0] = styleDefinition[0].trim();

          // The property name must be a valid XML qualified name
          if(BasicXmlUtil.isValidQName(styleDefinition[0])) {
            // Trim style value
            styleDefinition[1] = styleDefinition[1].trim();
            // No other validation after this step!!
            c.accept(styleDefinition);
          }else {
            logger.warn("Problem in the styles defined for oxy_labels. The property name is not valid {}", styleDefinition[0]);
          }
        }
      }
    }
  }

  /**
   * Removes a leading "* {" and a trailing "}" independently, e.g. "* {color:red}" gives
   * "color:red"; a rule with other selectors is left as is.
   */
  private String stripRuleBraces(String styles) {
    final String selector = "* {";
    if(styles.startsWith(selector)) {
      styles = styles.substring(selector.length());
    }
    if(styles.endsWith("}")) {
      styles = styles.substring(0, styles.length() - 1);
    }
    return styles;
  }

  private String newlinesToSeparators(String value) {
    return value.replace('\n', '\u2028');
  }

  /**
   * Insert static content within in a given element wrapper.
   * 
   * @param ctrl
   *          The Author document controller.
   * @param styleSheetFacade
   *          Facade of the style sheet.
   * @param countersManagerFacade
   *          Access to current counter values.
   * @param authorNodeForEvaluatingCounterValues
   *          Node to use for evaluating counter values.
   * @param parent
   *          Parent.
   * @param staticContent
   *          Static content to insert.
   * @param withImageSize
   *          <code>true</code> to provide image sizes.
   */
  void insertStaticContent(AuthorDocumentController ctrl, StyleSheetFacade styleSheetFacade,
      CountersManagerFacade countersManagerFacade, AuthorElementBaseInterface authorNodeForEvaluatingCounterValues,
      AuthorElement parent, StaticContent[] staticContent, boolean withImageSize) {

    // Every item is inserted at the parent's current end offset, so items appear in array order
    // after any existing content.
    for (StaticContent currentStaticContent : staticContent) {
      int type = currentStaticContent.getType();
      switch (type) {
      case StaticContent.STRING:
        StringContent sc = (StringContent) currentStaticContent;
        AuthorElement textEl = ctrl.createElement("css:text");
        int endOffset = parent.getEndOffset();
        ctrl.insertElement(endOffset, textEl);
        // Offset + 1 places the text inside the element just inserted at endOffset.
        ctrl.insertText(endOffset + 1, newlinesToSeparators(sc.getValue()));
        break;
      case StaticContent.URI:
        URIContent uc = (URIContent) currentStaticContent;
        AuthorElement uriEl = ctrl.createElement("css:uri");
        try {
          URL url = uc.getCatalogExpandedURL();
          uriEl.setAttribute("uri", escaper.createValue(url.toExternalForm()));
          if (withImageSize) {
            Rectangle size = ImageFacade.getImageSizeForRasterImage(url);
            if (size != null) {
              uriEl.setAttribute("extracted-image-width", escaper.createValue(String.valueOf(size.width)));
              uriEl.setAttribute("extracted-image-height", escaper.createValue(String.valueOf(size.height)));
            }
          }
        } catch (MalformedURLException e) {
          logger.error("Cannot create css:static-uri content for: " + uc, e);
        }
        ctrl.insertElement(parent.getEndOffset(), uriEl);
        break;
      case StaticContent.COUNTER:
      case StaticContent.COUNTERS:
        CounterContent cc = (CounterContent) currentStaticContent;
        String counterName = cc.getCounterName();
        AuthorElement counterEl = ctrl.createElement("css:counter");
        counterEl.setAttribute("name", escaper.createValue(counterName));
        // Page counters are left for the formatter to compute; other counters are evaluated now
        // against the given node.
        if ("page".equalsIgnoreCase(counterName) || "pages".equalsIgnoreCase(counterName)) {
          counterEl.setAttribute("format", escaper.createValue(cc.getListStyleType()));
        } else {
          boolean isCounters = type == StaticContent.COUNTERS;
          String value = countersManagerFacade.getCounterValue(authorNodeForEvaluatingCounterValues, counterName,
              isCounters);
          if (value != null) {
            // A counter with no known value is still inserted, without a value attribute.
            counterEl.setAttribute("value", escaper.createValue(value));
          }
        }
        ctrl.insertElement(parent.getEndOffset(), counterEl);
        break;
      case StaticContent.FORM_CONTROL:
        AuthorElement formControlElement = ctrl.createElement("css:form-control");
        ctrl.insertElement(parent.getEndOffset(), formControlElement);
        break;
      case StaticContent.LABEL:
        AuthorElement labelElement = ctrl.createElement("css:text");
        LabelContent lc = (LabelContent) currentStaticContent;
        forEachLabelStyle(lc, se -> {
          String styleName = se[0];
          String styleValue = se[1];
          labelElement.setAttribute("css:" + styleName, escaper.createValue(styleValue));
        });

        // The end offset is re-read because the style attributes were set before the element was
        // inserted.
        endOffset = parent.getEndOffset();
        ctrl.insertElement(endOffset, labelElement);
        ctrl.insertText(endOffset + 1, (String) ((LabelContent) currentStaticContent).getProperties()
            .get("text"));
        break;
      case StaticContent.LEADER:
        AuthorElement leaderEl = ctrl.createElement("css:leader");
        leaderEl.setAttribute("pattern", escaper.createValue(((LeaderContent) currentStaticContent).getPattern()));
        ctrl.insertElement(parent.getEndOffset(), leaderEl);
        
        // Leaders need the enclosing block justified on its last line so the leader can fill the
        // remaining space.
        setTextAlignLast(ctrl, styleSheetFacade, parent);
        break;
      case StaticContent.TARGET_COUNTER:
        AuthorElement targetCounterElement = createTargetCounter(ctrl, (TargetCounterContent) currentStaticContent,
            countersManagerFacade);
        // Both target-counter helpers return null when the target or its value is missing; nothing
        // is inserted then.
        if (targetCounterElement != null) {
          ctrl.insertElement(parent.getEndOffset(), targetCounterElement);
        }
        break;
      case StaticContent.TARGET_COUNTERS:
        AuthorElement targetCountersElement = createTargetCounters(ctrl, (TargetCountersContent) currentStaticContent,
            countersManagerFacade);
        if (targetCountersElement != null) {
          ctrl.insertElement(parent.getEndOffset(), targetCountersElement);
        }
        break;
      case StaticContent.CONTENT:
        AuthorElement contentEl = ctrl.createElement("css:content");

        endOffset = parent.getEndOffset();
        ContentSourceEnum source = ((ContentContent) currentStaticContent).getSource();
        contentEl.setAttribute("source", escaper.createValue(source.name().toLowerCase()));
        ctrl.insertElement(endOffset, contentEl);
        break;
      }
    }

    // Clear the undo stack
    ctrl.getUndoManager().discardAllEdits();
  }
  
  
  /**
   * Create a target-counter element instance.
   * 
   * @param ctrl
   *          Author document controller.
   * @param staticContent
   *          The StaticContent with counter.
   * @param countersManagerFacade
   *          Facade to the counters manager facility.
   * @return The target-counter element instance.
   */
  private AuthorElement createTargetCounter(AuthorDocumentController ctrl, TargetCounterContent staticContent,
      CountersManagerFacade countersManagerFacade) {
    AuthorElement targetCounterEl = null;

    String counterName = staticContent.getCounterName();
    String urlFragment = staticContent.getUrlFragment();
    // Only "page" is matched case-sensitively here, unlike the counter cases above.
    if ("page".equals(counterName)) {
      // Produce a css:target-counter element and let the chemistry engine
      // calculate the value.
      targetCounterEl = ctrl.createElement("css:target-counter");
      targetCounterEl.setAttribute("url-fragment", escaper.createValue(urlFragment));
    } else {
      // For any other counter the value is resolved now from the element with that ID; an unknown
      // ID yields null.
      AuthorElementBaseInterface connectedNode = ctrl.getAuthorDocumentNode().getElementById(urlFragment);
      if (connectedNode != null) {
        String value = countersManagerFacade.getTargetCounterValue(connectedNode, counterName,
            staticContent.getCounterStyle());
        if (value != null) {
          targetCounterEl = ctrl.createElement("css:counter");
          targetCounterEl.setAttribute("name", escaper.createValue(counterName));
          targetCounterEl.setAttribute("value", escaper.createValue(value));
        }
      }
    }
    return targetCounterEl;
  }
  

  /**
   * Create a counter element instance (for target-counters).
   * 
   * @param ctrl
   *          Author document controller.
   * @param staticContent
   *          The StaticContent with counter.
   * @param countersManagerFacade
   *          Facade to the counters manager facility.
   * @return The counter element instance for target-counters.
   */
  private AuthorElement createTargetCounters(AuthorDocumentController ctrl, TargetCountersContent staticContent,
      CountersManagerFacade countersManagerFacade) {
    AuthorElement targetCounterEl = null;

    AuthorElementBaseInterface connectedNode = ctrl.getAuthorDocumentNode()
        .getElementById(staticContent.getUrlFragment());
    if (connectedNode != null) {
      String value = countersManagerFacade.getTargetCountersValue(connectedNode,
          staticContent.getCounterName(),
          staticContent.getDelimiter(),
          staticContent.getCounterStyle());
      if (value != null) {
        targetCounterEl = ctrl.createElement("css:counter");
        targetCounterEl.setAttribute("name",
            escaper.createValue(staticContent.getCounterName()));
        targetCounterEl.setAttribute("value", escaper.createValue(value));
      }
    }
    return targetCounterEl;
  }

  /**
   * <p>
   * Add 'css:text-align-last' attribute to node before in order to justify
   * inserted leader()s.
   * </p>
   * 
   * @param ctrl
   *          Author document controller.
   * @param styleSheetFacade
   *          Facade of the style sheet.
   * @param content
   *          The content.
   */
  private void setTextAlignLast(AuthorDocumentController ctrl, StyleSheetFacade styleSheetFacade,
      AuthorElement content) {
    AuthorElement justificationProvider = null;
    AttrValue displayAttr = content.getAttribute("css:display");
    // For inline content, walks up past inline ancestors to the nearest non-inline element, which
    // carries the justification.
    if (displayAttr == null || displayAttr.getValue().equals("inline")) {
      AuthorElement parent = (AuthorElement) content.getParent();
      while (parent != null && styleSheetFacade.getStyles(parent).isInline()) {
        AuthorNode grandp = parent.getParent();
        // Stops at the document root, which is not an AuthorElement; the last inline element found
        // is then used.
        if (!(grandp instanceof AuthorElement)) {
          break;
        }
        parent = (AuthorElement) grandp;
      }
      justificationProvider = parent;
    } else {
      justificationProvider = content;
    }
    ctrl.setAttribute("css:text-align-last", escaper.createValue("justify"), justificationProvider);
  }

}
