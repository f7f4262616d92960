/*
 * Holds the program-wide settings, read once from a properties file, and a table of schedule items
 * keyed by their id in decimal. getInstance builds the single instance lazily under the class
 * lock, so the file is read on the first call only. A missing or unreadable file leaves every
 * setting absent. Settings are read as whole numbers through getPropertyInt or spliced into
 * strings by replaceKeywords, and items are added and looked up under the instance lock.
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/** The program's settings and schedule items, one instance
  */
public class DataStore
{
  /**
   * Set once inside getInstance and never reset.
   */
  private static DataStore instance = null;   // The one instance
  private Properties settings = new Properties();  // Settings loaded from the settings file
  private HashMap<String, ScheduleItem> items = new HashMap<String, ScheduleItem>();  // Schedule items by decimal id

  /** Loads the settings file named by the system property dvscheduler.settings, else dvscheduler.properties
    */
  private DataStore()
  {
    // A set system property names the file; either name is resolved against the working directory
    // unless it is absolute.
    String fileName = System.getProperty("dvscheduler.settings", "dvscheduler.properties");
    try (InputStream in = new FileInputStream(fileName))
    {
      settings.load(in);
    }
    catch (Exception e)
    { // no settings file, every setting keeps its default
      DVScheduler.log("Settings file not loaded, using defaults: " + fileName);
    }
  }

  /** Returns the one DataStore, created on the first call
    */
  public static synchronized DataStore getInstance()
  {
    // The whole method holds the class lock, so concurrent first calls build one instance and load
    // the file once.
    if (instance == null)
    {
      instance = new DataStore();
    }
    return instance;
  }

  /** Returns a setting as a whole number
    * @param name the setting's name
    * @param defaultValue the value when the setting is absent or not a number
    */
  public int getPropertyInt(String name, int defaultValue)
  {
    try
    {
      // An absent setting makes getProperty return null and trim throw. That, like a non-number or
      // a value beyond int range, is caught and gives defaultValue; surrounding spaces are
      // allowed, so " 42 " gives 42.
      return Integer.parseInt(settings.getProperty(name).trim());
    }
    catch (Exception e)
    {
      return defaultValue;
    }
  }

  /** Replaces $ followed by a setting's name with its value, longer names first
    * @param str the string to replace keywords in
    */
  public String replaceKeywords(String str)
  {
    Vector<String> names = new Vector<String>(settings.stringPropertyNames());
    // Longest first, so a name that begins another isn't replaced inside it. With settings dir and
    // dir_tmp, $dir_tmp is replaced whole before $dir could turn it into dir's value followed by
    // _tmp.
    names.sort((a, b) -> b.length() - a.length());
    for (String name : names)
    {
      // Each pass works on the previous result, so a value that contains $ and a shorter setting's
      // name is expanded again.
      str = str.replace("$" + name, settings.getProperty(name));
    }
    return str;
  }

  /** Returns the schedule item with the given decimal id, or null
    */
  public synchronized ScheduleItem getScheduleItem(String id)
  {
    return items.get(id);
  }

  /** Adds a schedule item, or replaces the one with its id
    */
  public synchronized void addScheduleItem(ScheduleItem item)
  {
    // The key is the decimal form that getScheduleItem expects: id 41 is stored under "41", and a
    // second item with id 41 replaces the first.
    items.put(Long.toString(item.getID()), item);
  }
}
