/*
 * Wraps the loaded definition of one external capture application and answers every question about
 * it by key: command templates, yes/no flags and notice patterns. getProperty is the single lookup
 * and never returns null, so every getter and flag is built on it. Notice keys hold regular
 * expressions containing $rid. isNotice fills in a known id and needs the whole response to match,
 * while getNoticeId turns $rid into a capture group to read the id back. replaceKeywords and
 * formatFileName shape strings before they become command lines.
 */
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One external capture application, as its engine definition describes it
  */
public class CaptureEngine
{
  /**
   * Held as given and never replaced; every accessor reads through getProperty.
   */
  private Properties definition = null;   // Keys of the engine definition

  /** CaptureEngine constructor
    * @param definition the loaded engine definition
    */
  public CaptureEngine(Properties definition)
  {
    this.definition = definition;
  }

  /** Returns a key of the definition, "" when absent
    */
  public String getProperty(String key)
  {
    // An absent key yields the default instead of null, so callers can use any command or pattern
    // without a null check.
    return definition.getProperty(key, "");
  }

  /** Returns true when a key of the definition is true
    */
  private boolean isTrue(String key)
  {
    // The value is trimmed, then parsed case-insensitively: "true" or " TRUE " give true, while
    // anything else, including an absent key, gives false.
    return Boolean.parseBoolean(getProperty(key).trim());
  }

  /** Replaces $engine with the engine's name
    */
  public String replaceKeywords(String str)
  {
    return str.replace("$engine", getProperty("name"));
  }

  /** Puts the file name in double quotes when it holds white space
    */
  public String formatFileName(String fileName)
  {
    // Any white space character counts, not just spaces. "b c" becomes "\"b c\"", which
    // Formatter.parseCommand splits back into the single argument b c.
    if (fileName.matches(".*\\s.*"))
    {
      return "\"" + fileName + "\"";
    }
    return fileName;
  }

  /** Returns the command that starts the app for a recording
    */
  public String getInitialCommand()
  {
    return getProperty("initial_command");
  }

  /** Returns the command that starts the app for a local preview
    */
  public String getInitialLocalPreviewCommand()
  {
    return getProperty("initial_local_preview_command");
  }

  /** Returns the command that starts the app for a remote preview
    */
  public String getInitialRemotePreviewCommand()
  {
    return getProperty("initial_remote_preview_command");
  }

  /** Returns the command that starts the app for a local surf
    */
  public String getInitialLocalSurfCommand()
  {
    return getProperty("initial_local_surf_command");
  }

  /** Returns the command that starts the app for a remote surf
    */
  public String getInitialRemoteSurfCommand()
  {
    return getProperty("initial_remote_surf_command");
  }

  /** Returns true when the app takes commands on standard input
    */
  public boolean isStdin()
  {
    return isTrue("stdin");
  }

  /** Returns true when the app answers on standard output
    */
  public boolean isStdout()
  {
    return isTrue("stdout");
  }

  /** Returns true when the app can record several captures at once
    */
  public boolean isCanRecordMultiple()
  {
    return isTrue("can_record_multiple");
  }

  /** Returns true when the app is ended at once after its exit command
    */
  public boolean isExitTerminate()
  {
    return isTrue("exit_terminate");
  }

  /** Returns the command that makes the app exit
    */
  public String getExitCommand()
  {
    return getProperty("exit_command");
  }

  /** Returns the command that stops recording $rid
    */
  public String getStopRecordingCommand()
  {
    return getProperty("stop_recording_command");
  }

  /** Returns the command that changes the device's setting
    */
  public String getChangeSettingCommand()
  {
    return getProperty("change_setting_command");
  }

  /** Returns the command that asks for the signal statistic
    */
  public String getSignalStatisticCommand()
  {
    return getProperty("signal_statistic_command");
  }

  /** Returns true when the response is the notice that recording id started
    */
  public boolean isRecordingStarted(String response, long id)
  {
    return isNotice("recording_started", response, id);
  }

  /** Returns true when the response is the notice that recording id stopped
    */
  public boolean isRecordingStopped(String response, long id)
  {
    return isNotice("recording_stopped", response, id);
  }

  /** Returns true when the response reports an error of recording id
    */
  public boolean isRecordingError(String response, long id)
  {
    return isNotice("recording_error", response, id);
  }

  /** Returns the id of the recording whose error the response reports, or null
    */
  public Long getRecordingError(String response)
  {
    // Unlike isRecordingError, this needs no id beforehand and reports whichever recording the
    // error names.
    return getNoticeId("recording_error", response);
  }

  /** Returns the id of the recording whose pids the response reports changed, or null
    */
  public Long getPidChange(String response)
  {
    return getNoticeId("pid_change", response);
  }

  /** Returns true when the whole response matches the notice's pattern with id put in for $rid
    */
  private boolean isNotice(String key, String response, long id)
  {
    // The id goes in as plain digits before the pattern is compiled, so a pattern such as started
    // $rid for id 5 becomes started 5. matches needs the whole response, so "started 15" and
    // "stopped 5 now" both fail.
    return response.matches(getProperty(key).replace("$rid", Long.toString(id)));
  }

  /** Returns the id that $rid matched when the whole response matches the notice's pattern, or null
    */
  private Long getNoticeId(String key, String response)
  {
    // $rid becomes a named group of an optional minus sign and digits: error $rid turns into error
    // (?<rid>-?\d+), so "error 12" gives 12. The pattern must contain $rid, because group("rid")
    // throws IllegalArgumentException without it. A number too large for a long throws
    // NumberFormatException.
    Matcher matcher = Pattern.compile(getProperty(key).replace("$rid", "(?<rid>-?\\d+)")).matcher(response);
    if (matcher.matches())
    {
      return Long.valueOf(matcher.group("rid"));
    }
    return null;
  }
}
