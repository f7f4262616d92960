/*
 * Writes timestamped log lines to standard output, each message after the default time zone's date
 * and time to the millisecond.
 */
import java.text.SimpleDateFormat;
import java.util.Date;

/** The scheduler's shared services that the capture part uses
  */
public class DVScheduler
{
  /** Prints one line, the date and time then the message, to standard output
    * @param message the text to log
    */
  public static void log(String message)
  {
    System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + message);
  }
}
