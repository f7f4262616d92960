/*
 * Describes one output file of a capture: its folder, its name, and a format string. The format
 * fills $format and also prefixes the engine-definition keys for this file's commands, such as
 * ts.command for format ts. getEncodedDirectoryAndName gives the path that is written, with
 * characters a file name can't hold replaced by _.
 */
import java.io.File;

/** One file a capture writes
  */
public class CaptureFile
{
  private String directory = null;        // Folder of the file, replaced for $directory
  private String name = null;             // File name
  private String format = null;           // Format, names the engine's keys for it, replaced for $format

  /** CaptureFile constructor
    */
  public CaptureFile(String directory, String name, String format)
  {
    this.directory = directory;
    this.name = name;
    this.format = format;
  }

  /** Returns the directory, the separator and the name with each character that cannot stand in a
    * file name replaced by _
    */
  public String getEncodedDirectoryAndName()
  {
    // Only the name is encoded; the directory is used as given. For example, name "$channel a:b"
    // keeps its $ and space but a:b becomes a_b.
    return directory + File.separator + name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
  }

  /** Replaces $directory and $format
    */
  public String replaceKeywords(String str)
  {
    // directory and format must be non-null, since String.replace rejects a null replacement.
    return str.replace("$directory", directory).replace("$format", format);
  }

  /** Returns the engine's command that starts capture of this file
    */
  public String getCommandLine(CaptureEngine engine)
  {
    // The key is the format plus a suffix, so format ts reads ts.command; through getProperty an
    // absent key never comes back as null.
    return engine.getProperty(format + ".command");
  }

  /** Returns the engine's command that changes the channel of this file
    */
  public String getChangeChannelCommand(CaptureEngine engine)
  {
    return engine.getProperty(format + ".change_channel_command");
  }

  /** Returns the engine's command that changes the device's setting for this file
    */
  public String getChangeSettingCommand(CaptureEngine engine)
  {
    return engine.getProperty(format + ".change_setting_command");
  }

  /** Returns the engine's address a remote client gets this file from
    */
  public String getClientGetAddress(CaptureEngine engine)
  {
    return engine.getProperty(format + ".client_get_address");
  }
}
