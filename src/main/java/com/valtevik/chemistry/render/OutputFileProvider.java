package com.valtevik.chemistry.render;

import java.io.File;

/**
 * Interface for a provider that tells a desired output file.
 * 
 */
public interface OutputFileProvider {
	/**
	 * Returns the desired output file.
	 * @return desired output file.
	 */
  File getFile();
}
