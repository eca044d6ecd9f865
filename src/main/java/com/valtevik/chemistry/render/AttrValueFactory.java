package com.valtevik.chemistry.render;

import ro.sync.ecss.extensions.api.node.AttrValue;

/**
 * Creates the attribute values that the stages set on the styled document.
 */
public class AttrValueFactory {
  /**
   * @param value The value.
   * @return The attribute value, the same text as value and as raw value.
   */
  public AttrValue createValue(String value) {
    // The same string is passed twice, so the raw and shown values never differ.
    return new AttrValue(value, value);
  }
}
