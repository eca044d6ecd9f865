package com.valtevik.chemistry.render;

import java.util.List;

import ro.sync.exml.view.FontLoadInfo;

/**
 * Interface of objects which provide font loads specific information.
 */
public interface FontLoadInfoProvider {
  /**
   * Return font load specific information.
   * 
   * @return font load specific information.
   */
  List<FontLoadInfo> getFontLoadInfos();
}
