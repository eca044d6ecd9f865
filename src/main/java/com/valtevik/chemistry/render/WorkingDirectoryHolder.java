package com.valtevik.chemistry.render;

import java.io.File;

/**
 * Holding the working directory.
 */
public interface WorkingDirectoryHolder {
	/**
	 * A relative path, resolved against the process working directory when used.
	 */
	File currentDir = new File(".");
}
