/*
 * Exercises CaptureProcess end to end against the capture application defined in
 * stubs/capture-app.properties, checking return codes, device state and what the application
 * writes into files. JUnit builds a fresh instance per test, so each test has its own device
 * tuner0, channel ch1 with setting s1, process and temporary folder. Helpers build engines with
 * extra definition lines, create ts files in the folder, read them back, and judge whether a
 * capture is running by whether its file gains lines. The last tests check Formatter and
 * CaptureEngine directly.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the jobs of CaptureProcess against the stand-in capture application in stubs/
  */
class CaptureProcessTest
{
  @TempDir Path dir;
  CaptureDevice device = new CaptureDevice("tuner0");
  Channel ch1 = new Channel("ch1", "s1", "h1", "d1");
  CaptureProcess process = new CaptureProcess(device);

  /**
   * Runs even when an assertion fails, so no application outlives its test; the result is ignored
   * because the device may already be stopped.
   */
  @AfterEach
  void stop()
  {
    process.stopDevice();
  }

  static CaptureEngine engine(String extra) throws Exception
  { // the stand-in's definition, with the test's own lines over it
    Properties definition = new Properties();
    try (FileInputStream in = new FileInputStream("stubs/capture-app.properties"))
    {
      definition.load(in);
    }
    // Lines loaded second replace keys of the same name, so extra overrides the base definition,
    // and an empty extra leaves it unchanged.
    definition.load(new StringReader(extra));
    return new CaptureEngine(definition);
  }

  Vector<CaptureFile> files(String... names)
  {
    Vector<CaptureFile> files = new Vector<CaptureFile>();
    // Every file uses format ts, so its commands come from the definition's ts.* keys.
    for (String name : names) files.add(new CaptureFile(dir.toString(), name, "ts"));
    return files;
  }

  static List<String> lines(CaptureFile file) throws Exception
  {
    return Files.readAllLines(Path.of(file.getEncodedDirectoryAndName()));
  }

  int start(long id, Vector<CaptureFile> files, String extra) throws Exception
  {
    // A new item is made for each call and isn't registered in the DataStore.
    return process.startDeviceAndCapture(new ScheduleItem(id, ScheduleItem.Type.RECORD), files, ch1, engine(extra), new StringBuffer());
  }

  static boolean grows(CaptureFile file) throws Exception
  {
    // Returns true only if at least one line is added within 1.5 s, so it relies on the
    // application writing more often than that.
    int before = lines(file).size();
    Thread.sleep(1500);
    return lines(file).size() > before;
  }

  @Test
  void startDeviceAndCapture() throws Exception
  {
    Vector<CaptureFile> files = files("a", "b c");
    assertEquals(0, start(1, files, ""));
    assertTrue(grows(files.get(0)));
    // A file's first line holds the device setting and channel name, here s1 ch1, including for
    // the name with a space.
    assertEquals("s1 ch1", lines(files.get(1)).get(0));
    assertEquals("s1", device.getSetting());
    // The default definition gives status 2; with can_record_multiple=false the single-shot test
    // expects 1.
    assertEquals(2, process.getStatus());
    // A second start on the same running process must give -1001, while a fresh process whose
    // initial_command names no-such-capture-program must give -1002.
    assertEquals(-1001, start(2, files, ""));
    assertEquals(-1002, new CaptureProcess(device).startDeviceAndCapture(new ScheduleItem(3, ScheduleItem.Type.RECORD),
        files, ch1, engine("initial_command=no-such-capture-program"), new StringBuffer()));
  }

  @Test
  void addCapture() throws Exception
  {
    assertEquals(0, start(1, files("a"), ""));
    Vector<CaptureFile> added = files("b");
    // Added to the application already running, so the total counts both captures.
    assertEquals(0, process.addCapture(new ScheduleItem(2, ScheduleItem.Type.RECORD), added, ch1, new StringBuffer()));
    assertEquals(2, process.getTotalCapture());
    assertTrue(grows(added.get(0)));
    Vector<CaptureFile> missing = new Vector<CaptureFile>();
    // A folder that was never created must be refused with -1008.
    missing.add(new CaptureFile(dir.resolve("gone").toString(), "c", "ts"));
    assertEquals(-1008, process.addCapture(new ScheduleItem(3, ScheduleItem.Type.RECORD), missing, ch1, new StringBuffer()));
  }

  @Test
  void changeChannel() throws Exception
  {
    Vector<CaptureFile> files = files("a");
    assertEquals(0, start(1, files, ""));
    assertEquals(0, process.changeChannel(new ScheduleItem(1, ScheduleItem.Type.RECORD), files, new Channel("ch2", "s1", "h1", "d1")));
    // The first call reports the channel change and the second is false, so reading the flag
    // resets it.
    assertTrue(process.isPidChanged(1));
    assertFalse(process.isPidChanged(1));
    Thread.sleep(1200);
    List<String> lines = lines(files.get(0));
    // After 1.2 s the newest line shows channel ch2 with the setting still s1.
    assertEquals("s1 ch2", lines.get(lines.size() - 1));
  }

  @Test
  void changeSetting() throws Exception
  {
    Vector<CaptureFile> files = files("a");
    assertEquals(0, start(1, files, ""));
    assertEquals(0, process.changeSetting(new ScheduleItem(1, ScheduleItem.Type.RECORD), files, new Channel("ch1", "s2", "h1", "d1")));
    // The new setting s2 is recorded on the device and appears in the file's newest line.
    assertEquals("s2", device.getSetting());
    Thread.sleep(1200);
    List<String> lines = lines(files.get(0));
    assertEquals("s2 ch1", lines.get(lines.size() - 1));
    ScheduleItem second = new ScheduleItem(2, ScheduleItem.Type.RECORD);
    assertEquals(0, process.addCapture(second, files("b"), ch1, new StringBuffer()));
    // Once a second capture shares the application, a setting change for it must give -2.
    assertEquals(-2, process.changeSetting(second, files("b"), ch1));
  }

  @Test
  void changeInitialSetting() throws Exception
  {
    assertEquals(0, start(1, files("a"), ""));
    ScheduleItem next = new ScheduleItem(2, ScheduleItem.Type.RECORD);
    Vector<CaptureFile> files = files("b");
    // Refused with -2 while recording 1 runs; after it stops, the change succeeds and the new
    // file's first line carries s2 and ch2.
    assertEquals(-2, process.changeInitialSetting(next, files, ch1, new StringBuffer()));
    assertEquals(0, process.stopCapture(1));
    assertEquals(0, process.changeInitialSetting(next, files, new Channel("ch2", "s2", "h1", "d1"), new StringBuffer()));
    assertEquals("s2", device.getSetting());
    Thread.sleep(200);
    assertEquals("s2 ch2", lines(files.get(0)).get(0));
  }

  @Test
  void stopCapture() throws Exception
  {
    Vector<CaptureFile> files = files("a");
    assertEquals(0, start(1, files, ""));
    assertEquals(0, process.stopCapture(1));
    // Stopping the only capture stops the file growing but leaves the application running with
    // status 2.
    assertFalse(grows(files.get(0)));
    assertTrue(process.isProcessRunning());
    assertEquals(2, process.getStatus());
  }

  @Test
  void stopCaptureStopsSingleShotDevice() throws Exception
  {
    // With can_record_multiple=false, stopping the capture also ends the application.
    assertEquals(0, start(1, files("a"), "can_record_multiple=false"));
    assertEquals(1, process.getStatus());
    assertEquals(0, process.stopCapture(1));
    assertFalse(process.isProcessRunning());
  }

  @Test
  void stopDevice() throws Exception
  {
    assertEquals(0, start(1, files("a"), ""));
    assertEquals(0, process.stopDevice());
    assertFalse(process.isProcessRunning());
    // A clean stop gives exit code 0 and clears the device setting, after which the same process
    // starts again and forgets recording 1.
    assertEquals(Integer.valueOf(0), process.getExitCode());
    assertNull(device.getSetting());
    assertEquals(0, start(2, files("b"), ""));
    assertFalse(process.isCaptureRunning(1));
    assertEquals(1, process.getTotalCapture());
    process.stopDevice();
    // Formatter.parseCommand splits this into bash, -c and read; exit 3, so the shell reads one
    // line and exits with 3, and start must give -11111. stopDevice still returns 0 and a later
    // start succeeds.
    assertEquals(-11111, start(3, files("c"), "initial_command=bash -c \"read; exit 3\""));
    assertEquals(0, process.stopDevice());
    assertEquals(0, start(4, files("d"), ""));
  }

  @Test
  void setWriterStates() throws Exception
  {
    Vector<CaptureFile> files = files("a", "b");
    assertEquals(0, start(1, files, ""));
    // One flag per file, in order: the first writer is turned off and the second left on, and 200
    // ms lets the application act before growth is measured.
    assertEquals(0, process.setWriterStates(new boolean[] { false, true }));
    Thread.sleep(200);
    assertFalse(grows(files.get(0)));
    assertTrue(grows(files.get(1)));
  }

  @Test
  void setWriterStatesWithoutStdinFails() throws Exception
  {
    assertEquals(0, start(1, files("a"), "stdin=false\nstdout=false\nexit_terminate=true"));
    // With stdin=false, stdout=false and exit_terminate=true the call must give -1, yet stopDevice
    // still succeeds and clears the setting.
    assertEquals(-1, process.setWriterStates(new boolean[] { true }));
    assertEquals(0, process.stopDevice());
    assertNull(device.getSetting());
  }

  @Test
  void getSignalStatistic() throws Exception
  {
    assertNull(process.getSignalStatistic());
    ScheduleItem item = new ScheduleItem(1, ScheduleItem.Type.LOCAL_PREVIEW);
    assertEquals(0, process.startDeviceAndCapture(item, files("a"), ch1, engine(""), new StringBuffer()));
    // Null before any start; after a local preview start the reply carries the type, setting s1
    // and id 1.
    assertEquals("signal preview-local s1 1", process.getSignalStatistic());
  }

  @Test
  void getClientGetAddress() throws Exception
  {
    ScheduleItem item = new ScheduleItem(7, ScheduleItem.Type.RECORD);
    assertEquals(0, start(7, files("a"), ""));
    // The expected address is built from device tuner0, id 7 and format ts, using a fresh
    // CaptureFile with the same name.
    assertEquals("http://localhost/tuner0/7.ts", process.getClientGetAddress(item, ch1, files("a").get(0)));
  }

  @Test
  void getStatusReportsErrorThenEnd() throws Exception
  {
    Path sub = Files.createDirectory(dir.resolve("sub"));
    Vector<CaptureFile> files = new Vector<CaptureFile>();
    files.add(new CaptureFile(sub.toString(), "a", "ts"));
    assertEquals(0, start(1, files, ""));
    assertTrue(process.isCaptureRunning(1));
    Files.delete(Path.of(files.get(0).getEncodedDirectoryAndName()));
    Files.delete(sub);
    int status = 0;
    // Polls up to 30 times at 100 ms, about 3 s, until removing the file and its folder moves the
    // status off 0; it must become -1, then -2 after stopDevice.
    for (int i = 0; i < 30 && status == 0; i++)
    {
      Thread.sleep(100);
      status = process.getStatus(1);
    }
    assertEquals(-1, status);
    process.stopDevice();
    assertEquals(-2, process.getStatus(1));
  }

  @Test
  void surfAndPreviewFromDataStore() throws Exception
  {
    ScheduleItem preview = new ScheduleItem(41, ScheduleItem.Type.REMOTE_PREVIEW);
    ScheduleItem surf = new ScheduleItem(42, ScheduleItem.Type.LOCAL_SURF);
    DataStore.getInstance().addScheduleItem(preview);
    DataStore.getInstance().addScheduleItem(surf);
    assertEquals(0, process.startDeviceAndCapture(preview, files("a"), ch1, engine(""), new StringBuffer()));
    // A remote preview counts as preview-or-surf but not as surf; adding the local surf item makes
    // isSurf true.
    assertFalse(process.isSurf());
    assertTrue(process.isPreviewOrSurf());
    assertEquals(0, process.addCapture(surf, files("b"), ch1, new StringBuffer()));
    assertTrue(process.isSurf());
  }

  @Test
  void startTimesOutAfterSettingsTimeout() throws Exception
  {
    long begin = System.currentTimeMillis();
    // The replaced start pattern no longer matches the application's replies, so start must give
    // up with -1004 in under 10 s.
    assertEquals(-1004, start(1, files("a"), "recording_started=never $rid"));
    assertTrue(System.currentTimeMillis() - begin < 10000);
  }

  @Test
  void formatterSplitsAndEndsCommands()
  {
    // Covers leading white space, an empty quoted argument, a double space between arguments and a
    // trailing line break.
    assertArrayEquals(new String[] { "bash", "a b", "", "c" }, Formatter.parseCommand(" bash \"a b\" \"\"  c\n"));
    assertEquals("", Formatter.formatCommand(" \n "));
    assertEquals("stop 1\n", Formatter.formatCommand(" stop 1\n\n"));
  }

  @Test
  void noticesMatchTheirRecordingId() throws Exception
  {
    CaptureEngine engine = engine("");
    assertTrue(engine.isRecordingStarted("started 5", 5));
    // Matching covers the whole response, so the 5 inside 15 and a trailing "now" both fail.
    assertFalse(engine.isRecordingStarted("started 15", 5));
    assertFalse(engine.isRecordingStopped("stopped 5 now", 5));
    assertEquals(Long.valueOf(12), engine.getRecordingError("error 12"));
    assertNull(engine.getPidChange("signal record s1 1"));
  }

  @Test
  void fileNameIsExpandedFirstQuotedAndEncoded() throws Exception
  {
    ScheduleItem item = new ScheduleItem(3, ScheduleItem.Type.RECORD);
    // The raw format gets its client address key from the extra line, which also turns off stdin
    // and stdout.
    assertEquals(0, start(3, files("a"), "stdin=false\nstdout=false\nexit_terminate=true\nraw.client_get_address=get $name"));
    CaptureFile file = new CaptureFile(dir.toString(), "$channel a:b", "raw");
    // $channel in the name becomes ch1, : is encoded as _, and the white space quotes the whole
    // path; the / in the expectation assumes that is the file separator.
    assertEquals("get \"" + dir + "/ch1 a_b\"", process.getClientGetAddress(item, ch1, file));
  }
}
