package com.valtevik.chemistry.render;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Serves hyphenation patterns from a directory on disk instead of the class path.
 */
public class HyphenationClassLoader extends URLClassLoader {

  private File hyphDir;
  
  private final static String HYPHEN_PREFIX = PdfConstants.HYPHEN_DIR + "/";
  
  public HyphenationClassLoader(File hyphenDir, ClassLoader parent) {
    super(new URL[0], parent);
    hyphDir = hyphenDir;
  }
  
  @Override
  public InputStream getResourceAsStream(String name) {
    
    InputStream stream = null;
    // Only names under "hyph/" map to the directory; e.g. "hyph/en.xml" becomes the file en.xml in
    // it.
    if (name != null && name.startsWith(HYPHEN_PREFIX)) {
      //Load from hyph directory.
      File hyphPatternFile = new File(hyphDir, name.substring(HYPHEN_PREFIX.length()));
      try {
        stream = new FileInputStream(hyphPatternFile);
      } catch (FileNotFoundException e) {
        // No such pattern file: no stream.
      }
    } 
    
    // The parent class path answers what the directory does not hold.
    if (stream == null) {
      stream = super.getResourceAsStream(name);
    }
    return stream;
  }
}
