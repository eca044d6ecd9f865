/*
 * Checked exception that PageSlicer throws, wrapping the underlying failure as its cause.
 */
package com.valtevik.chemistry.render;

public class SlicingException extends Exception {

	public SlicingException(String message, Throwable cause) {
		super(message, cause);
	}

}
