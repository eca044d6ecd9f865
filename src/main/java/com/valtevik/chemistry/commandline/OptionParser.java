package com.valtevik.chemistry.commandline;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Command line parser.
 * 
 */
public abstract class OptionParser {

  /**
   * The defined options.
   */
  protected List<Option> options = new ArrayList<OptionParser.Option>();

  /**
   * The number of tokens an option can span.
   */
  protected enum ValueSpan {
    /**
     * No value.
     */
    ZERO_TOKENS,
    /**
     * One value.
     */
    ONE_TOKEN,
    /**
     * All values up to the next option.
     */
    ALL_TOKENS_UNTIL_NEXT_OPTION,
    /**
     * All values up to the end of the command line.
     */
    ALL_TOKENS_UNTIL_THE_END
  }

  /**
   * An option of the command line.
   */
  protected static abstract class Option {
    /**
     * Name of the option.
     */
    private String name;
    /**
     * <code>true</code> if is required.
     */
    private boolean required;
    /**
     * Option's description
     */
    private String description;
    /**
     * The value span.
     */
    private ValueSpan span;
    /**
     * <code>true</code> if the option is internal. Internal options do not
     * count as arguments when deciding whether to print the usage.
     */
    private boolean internal;

    /**
     * Getter for name.
     *
     * @return The name.
     */
    public String getName() {
      return name;
    }

    /**
     * Getter for required.
     *
     * @return The required.
     */
    public boolean isRequired() {
      return required;
    }

    /**
     * Getter for description.
     *
     * @return The description.
     */
    public String getDescription() {
      return description;
    }

    /**
     * Getter for span.
     *
     * @return The span.
     */
    public ValueSpan getSpan() {
      return span;
    }

    /**
     * Getter for internal
     *
     * @return The internal.
     */
    public boolean isInternal() {
      return internal;
    }

    /**
     * Constructor. We have to pass all the details for the option.
     * 
     * @param name Option.
     * @param description Option description.
     * @param span Value span.
     * @param required <true> if it is required.
     * @param internal <code>true</code> if the option is internal.
     */
    public Option(String name, String description,
            ValueSpan span, boolean required, boolean internal) {
      this.name = name;
      this.description = description;
      this.span = span;
      this.required = required;
      this.internal = internal;
    }

    /**
     * Applies the values of the option.
     * 
     * @param values The values
     * @throws CommandLineException In case a wrong command line in given.
     */
    abstract public void apply(String[] values) throws CommandLineException;
  }

  /**
   * Converts the string to a URL.
   * 
   * @param value The value
   * @return The URL
   * @throws CommandLineException The URL is not valid and can't be converted
   *           into a file path either.
   */
  protected URL toUrl(String value) throws CommandLineException {
    URL url = null;
    try {
      url = new URL(value);
    } catch (MalformedURLException e) {
      // Maybe it's a file path. Try to convert.
      try {
        // Relative paths resolve against the working directory, so "in/a.xml" becomes a file URL
        // under the current directory.
        url = new File(value).getAbsoluteFile().toURI().toURL();
      } catch (MalformedURLException e1) {
        throw new CommandLineException("The value '" + value + "' is not a file or an URI.");
      }
    }
    return url;
  }

  /**
   * Converts the string containing a list of semi-colon separated URLs (URIs or
   * file names) to a list or URLs.
   * 
   * @param value The value
   * @return The URLs
   * @throws CommandLineException The URL is not valid and can't be converted
   *           into a file path either.
   */
  protected URL[] toUrls(String value) throws CommandLineException {
    // Semicolons separate entries, so "a.xml;b.xml" gives two URLs; a failing entry aborts the
    // whole list with its exception.
    String[] urls = value.split(";");
    List<URL> urlList = new ArrayList<URL>();
    for (String u : urls) {
      URL url = toUrl(u);
      if (url != null) {
        urlList.add(url);
      }
    }
    return urlList.toArray(new URL[0]);
  }
  
  /**
   * Parse an integer.
   * 
   * @param value The value
   * @return The int value.
   * @throws CommandLineException The value is not an integer.
   */
  protected int parseInt(String value) throws CommandLineException {
    // The zero is only an initial value; a non-numeric string raises CommandLineException instead
    // of returning it.
    int intValue = 0;
    try {
      intValue = Integer.parseInt(value);
    } catch (NumberFormatException e) {
      throw new CommandLineException("The value '" + value + "' is not an integer.");
    }
    return intValue;
  }

  /**
   * Parses the command line.
   * 
   * @param args The command line arguments.
   * @return <code>false</code> if only internal options were given and the
   *         usage was printed.
   */
  public boolean parse(String[] args) throws CommandLineException {
    // Parses in the order the options were added, not the order they appear on the command line.
    // Each matched option and its values are removed before the next option is looked up.
    boolean result = true;
    
    // Use a list for better remove.
    List<String> arguments = new ArrayList<String>(args.length);
    
    // Records the names of matched options.
    List<String> processedArguments = new ArrayList<String>(options.size());

    // Initialize the arguments.
    for (int i = 0; i < args.length; i++) {
      arguments.add(args[i]);
    }

    // Compute the number of tokens taken by internal options.
    int internalOptionsLength = 0;
    // Internal options may only take zero or one value, because their token count must be known
    // before parsing to decide whether the usage is printed.
    for (Option option : options) {
      if (option.internal && arguments.contains(option.name)) {
        switch (option.span) {
          case ZERO_TOKENS:
            internalOptionsLength++;
            break;
          case ONE_TOKEN:
            internalOptionsLength+= 2;
            break;
          default:
            throw new CommandLineException("The internal option " + option.name
                    + " spans more than one value. ");
        }
      }
    }

    // If internal options account for every argument, nothing real was asked for: for example "-v"
    // plus a value gives 2 tokens out of 2, so the usage is printed and parsing stops.
    if (args.length <= internalOptionsLength) {
      printUsage();
      result = false;
    } else {

      int indexOf;

      for (Option option : options) {
        // Only the first occurrence of a name is consumed; a repeated option leaves its second
        // copy among the arguments.
        indexOf = arguments.indexOf(option.name);

        if (indexOf != -1) {
          processedArguments.add(option.name);
          // The option appears. See if we can apply it.
          switch (option.span) {
            case ZERO_TOKENS:
              // The option is found at index.
              // No value is required.
              arguments.remove(indexOf);
              option.apply(null);
              break;
    
            case ONE_TOKEN:
              // The option is found at index.
              // One value is required.
              if (isOptionAt(arguments, indexOf + 1) || indexOf + 1 >= arguments.size()) {
                throw new CommandLineException("The option " + option.name + " should have exactly one value.");
              }
              // We have the value.
              String value = arguments.remove(indexOf + 1);
              // Delete the option from the list.
              arguments.remove(indexOf);
    
              option.apply(new String[] { value });
              break;
    
            case ALL_TOKENS_UNTIL_NEXT_OPTION:
              // The option is found at index.
              // One or more values are required.
              int indexOfTheNextOption = indexOf + 1;
              // Scans forward until a token starting with "-" or the end of the list; that stop
              // index is not part of the values.
              while (!isOptionAt(arguments, indexOfTheNextOption) && indexOfTheNextOption < arguments.size()) {
                indexOfTheNextOption ++;
              }
              
              // indexOfTheNextOption is the index of another option or the end of the list.
              if (indexOfTheNextOption < indexOf + 2) {
                throw new CommandLineException("The option " + option.name + " should have one or more values.");
              }
              // Put all the values as strings.
              List<String> vals = new ArrayList<String>();
              for (int i = indexOf + 1; i < indexOfTheNextOption; i++) {
                vals.add(arguments.get(i));
              }
              // Delete the values.
              for (int i = indexOfTheNextOption - 1; i >= indexOf; i--) {
                arguments.remove(i);
              }
              option.apply(vals.toArray(new String[] {}));
              break;
            case ALL_TOKENS_UNTIL_THE_END:
              // The option is found at index.
              // One or more values are required until the end of the line.
              int size = arguments.size();
              // Everything after the option is taken, including tokens that start with "-", so
              // this option hides any options that follow it.
              if (size < indexOf + 2) {
                throw new CommandLineException("The option " + option.name + " should have one or more values.");
              }
              // Put all the values as strings.
              List<String> list = new ArrayList<String>();
              for (int i = indexOf + 1; i < size; i++) {
                list.add(arguments.get(i));
              }
              // Delete the values.
              for (int i = size - 1; i >= indexOf; i--) {
                arguments.remove(i);
              }
              option.apply(list.toArray(new String[] {}));
              break;

            default:
              throw new CommandLineException("Unknown parameter span");
          }
        } else if (option.required) {
          throw new CommandLineException("Required option is missing: " + option.name + " '"
                  + option.description + "'");
        }
      }
    }

    return result;
  }

  /**
   * Prints a usage text.
   */
  protected abstract void printUsage();
  


  /**
   * @return <code>true</code> if there is an argument at the given index and it
   *         starts with "-".
   */
  private boolean isOptionAt(List<String> arguments, int index) {
    // The size check comes first so that an index past the end reports false instead of throwing.
    return arguments.size() > index && arguments.get(index).startsWith("-");
  }

  /**
   * Add an option to the list.
   * 
   * @param option Option to add.
   */
  protected void addOption(Option option) {
    options.add(option);
  }
}
