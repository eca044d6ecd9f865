/*
 * Checked exception that carries the message for rejected command-line arguments or values.
 */
package com.valtevik.chemistry.commandline;

/**
 * Command line exception.
 * 
 */
public class CommandLineException extends Exception {

  public CommandLineException(String message) {
    super(message);
  }

  @Override
  public String getMessage() {
    return super.getMessage();
  }
}
