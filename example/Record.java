/*
 * Runs one recording end to end. It loads the engine definition and registers the item, then
 * starts capture of two files on tuner0 through CaptureProcess. After a pause it prints the
 * running state and signal statistic, stops the capture and then the device, and prints every line
 * each file received.
 */
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

/** Example: records two files from the stand-in capture application in stubs/
  * Run from the project's root after mvn -B -q compile: java -cp target/classes example/Record.java
  */
public class Record
{
  /** Starts one recording with two files, watches it, then stops it and prints what was written
    */
  public static void main(String[] args) throws Exception
  {
    // The path is relative to the working directory, which is why the example must be run from the
    // project root.
    Properties definition = new Properties();
    try (FileInputStream in = new FileInputStream("stubs/capture-app.properties"))
    {
      definition.load(in);
    }
    CaptureEngine engine = new CaptureEngine(definition);
    CaptureDevice device = new CaptureDevice("tuner0");
    Channel channel = new Channel("news", "474MHz", "dvb-t", "demod0");
    ScheduleItem item = new ScheduleItem(1, ScheduleItem.Type.RECORD);
    // The item goes into the shared DataStore under its id in decimal, "1".
    DataStore.getInstance().addScheduleItem(item);
    Path folder = Files.createTempDirectory("record");
    Vector<CaptureFile> files = new Vector<CaptureFile>();
    // Both files share the temporary folder; the spaces in their names are kept, as
    // getEncodedDirectoryAndName replaces only reserved and control characters.
    files.add(new CaptureFile(folder.toString(), "news one", "ts"));
    files.add(new CaptureFile(folder.toString(), "news two", "ts"));

    CaptureProcess process = new CaptureProcess(device);
    System.out.println("start: " + process.startDeviceAndCapture(item, files, channel, engine, new StringBuffer()));
    // Three seconds gives the application time to write into both files before its state is
    // queried.
    Thread.sleep(3000);
    System.out.println("running: " + process.isCaptureRunning(item.getID()));
    System.out.println("signal: " + process.getSignalStatistic());
    // The capture is stopped before the device, and stopDevice then ends the application.
    System.out.println("stop capture: " + process.stopCapture(item.getID()));
    System.out.println("stop device: " + process.stopDevice());
    for (CaptureFile file : files)
    {
      System.out.println(file.getEncodedDirectoryAndName() + ":");
      // Each file is read back through the same encoded path and printed line by line, indented.
      Files.readAllLines(Path.of(file.getEncodedDirectoryAndName())).forEach(line -> System.out.println("  " + line));
    }
  }
}
