/*
 * Two static helpers for command text. formatCommand turns a command into one trimmed line ready
 * to write. parseCommand splits a command line into program and arguments, grouping text in double
 * quotes; it works as a small state machine over characters, tracking the argument being read and
 * whether it is inside quotes.
 */
import java.util.Vector;

/** Formats and splits the command lines sent to or started for the external capture application
  */
public class Formatter
{
  /** Returns the command without surrounding white space and ended with one line break
    * @param command the command to format
    * @return the formatted command, or "" for a blank command
    */
  public static String formatCommand(String command)
  {
    // For example, " stop 1\n\n" trims to "stop 1" and is returned as "stop 1\n"; a blank command
    // gets no line break.
    String trimmed = command.trim();
    if (trimmed.isEmpty())
    { // nothing to send
      return "";
    }
    return trimmed + "\n";
  }

  /** Splits a command line into the program and its arguments at white space
    * @param command the command line; a part in double quotes stays one argument, quotes removed
    * @return the program followed by its arguments
    */
  public static String[] parseCommand(String command)
  {
    Vector<String> parts = new Vector<String>();
    StringBuilder part = null;            // argument being read, null between arguments
    boolean quoted = false;               // true inside double quotes
    // Trace: ' bash "a b" ""  c' gives bash, a b, an empty argument and c. A quote inside a word
    // only toggles the mode, so x"y z" gives xy z, and an unclosed quote keeps the rest, spaces
    // included, as one argument.
    for (char c : command.toCharArray())
    {
      if (c == '"')
      { // quotes are dropped but start an argument, even an empty one
        quoted = !quoted;
        if (part == null) part = new StringBuilder();
      }
      else if (Character.isWhitespace(c) && !quoted)
      { // white space ends the argument
        if (part != null) parts.add(part.toString());
        part = null;
      }
      else
      {
        if (part == null) part = new StringBuilder();
        part.append(c);
      }
    }
    // Keeps the last argument when the line doesn't end in white space.
    if (part != null) parts.add(part.toString());
    return parts.toArray(new String[0]);
  }
}
