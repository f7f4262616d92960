import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/** Handles all of the communication with the external capture application
  */
public class CaptureProcess
{
  Process capApp = null;                  // External capture application process
  OutputStream out = null;                // Pipe used to send commands to capture app
  boolean captureRunning = false;         // When true, capture is running
  /**
   * These defaults are overwritten by the constructor, which uses the same values, 65 and 20, as
   * property defaults.
   */
  int m_timeoutStartDevice = 65 * 10;     // Number of waits for start device before killing app
  int m_timeoutStopDevice = 65 * 10;      // Number of waits for stop device before killing app
  int m_timeoutStartCapture = 65 * 10;    // Number of waits for start capture before error
  int m_timeoutStopCapture = 65 * 10;     // Number of waits for stop capture before error
  int m_timeoutChangeChannel = 20 * 10;   // Number of waits for change channel before error
  int m_timeoutChangeSetting = 20 * 10;   // Number of waits for change setting before error
  int m_timeoutChangeInitialSetting = 20 * 10; // Number of waits for change initial setting
  int m_timeoutAction = 20 * 10;          // Number of waits for signal statistic
  ProcessInputReader reader = null;       // Reads and stores lines from the app's standard output
  private CaptureDevice capDev = null;    // Device this object represents
  private int m_totalCapture = 0;         // Number of started captures that have not errored or stopped
  /**
   * An id is added only after a confirmed or unconfirmable start. It is removed by stopCapture and
   * before the same id is added again, and all ids are removed by stopDevice.
   */
  private HashSet<Long> captureID = new HashSet<Long>();  // Set of all active capture IDs
  private HashSet<Long> errorID = new HashSet<Long>();    // Set of all capture IDs that have errored out for a single capture
  private HashSet<Long> m_pidChangeIds = new HashSet<Long>(); // Set of all ids that were returned as pid Change
  private CaptureEngine captureEngine = null;  // Capture engine used by this process

  /** CaptureProcess constructor
   */
  public CaptureProcess(CaptureDevice capDev)
  { // get timeouts
    // Each limit is the property value times ten waits, read once per object. Capture.startTimeout
    // sets the four start and stop limits and Capture.changeTimeout sets the change and action
    // limits. For example, Capture.startTimeout=30 gives 300 waits for each start or stop step.
    DataStore ds = DataStore.getInstance();
    m_timeoutStartDevice = ds.getPropertyInt("Capture.startTimeout", 65) * 10;
    m_timeoutStopDevice = m_timeoutStartDevice;
    m_timeoutStartCapture = m_timeoutStartDevice;
    m_timeoutStopCapture = m_timeoutStartDevice;
    m_timeoutChangeChannel = ds.getPropertyInt("Capture.changeTimeout", 20) * 10;
    m_timeoutChangeSetting = m_timeoutChangeChannel;
    m_timeoutChangeInitialSetting = m_timeoutChangeChannel;
    m_timeoutAction = m_timeoutChangeChannel;

    this.capDev = capDev;
  }

  /** Returns the capture device for this capture process
    */
  public CaptureDevice getCaptureDevice()
  {
    return capDev;
  }

  /** Returns the capture engine used by this capture process
    */
  public CaptureEngine getCaptureEngine()
  {
    return captureEngine;
  }

  /** Returns the number of started captures that have not stopped or errored
   */
  public int getTotalCapture()
  {
    return m_totalCapture;
  }

  /** This will be called when this object is garbage collected
    */
  protected void finalize() throws Throwable
  {
    DVScheduler.log("Finalize called on CaptureProcess object");
    try
    { // try to stop app just in case it is still running
      if (capApp != null)
      {
        DVScheduler.log("Finalize KILLING external app");
        // Only the process is destroyed here. Nothing is sent on the pipe and the device's in-use
        // state is left as it is.
        capApp.destroy();
      }
    }
    catch(Exception e)
    {
      DVScheduler.log("Error destroying external app on finalize");
      e.printStackTrace();
    }
    finally
    {
      super.finalize();  // call superclass's version of finalize
    }
  }

  /** Replaces keywords in capture string with info from schedule, channel and capture file
    * @param item contains info of the schedule item
    * @param chan contains info on the channel
    * @param cap contains info on the file
    * @param str the string to replace keywords with
    */
  private String getCommand(ScheduleItem item, Channel chan, CaptureFile cap, String str)
  {
    DataStore dataStore = DataStore.getInstance();
    String tmp = str;
    // $name is replaced first, with the formatted encoded path, so the replacers below see the
    // finished name. The replacers then run in a fixed order, and text inserted by an earlier one
    // is still scanned by every later one.
    tmp = tmp.replace("$name", captureEngine.formatFileName(cap.getEncodedDirectoryAndName()));
    tmp = captureEngine.replaceKeywords(tmp);
    tmp = cap.replaceKeywords(tmp);
    tmp = dataStore.replaceKeywords(tmp);
    tmp = capDev.replaceKeywords(tmp);
    tmp = item.replaceKeywords(tmp);
    tmp = chan.replaceKeywords(tmp);

    return tmp;
  }

  /** This will attempt to start the local or remote capture device and then starts capture of the input file
    * @param item contains info of the schedule item
    * @param captures Vector of CaptureFile objects to capture
    * @param chan contains info on the channel
    * @param engine the capture engine to use
    * @param initStdError  If error ocurred while waiting for capture to start, this contains output from std error
    * @return 0 = capture started
    *         -1001 = capture already running
    *         -1002 = error launching external app
    *         -1003 = error sending capture info to external app
    *         -1004 = timeout waiting for capture to start
    *         -1005 = error waiting for capture to start
    *         -10001 to -10004 = special exit values of the external app
    *         -11111 unknown error
    */
  public int startDeviceAndCapture(ScheduleItem item, Vector<CaptureFile> captures, Channel chan, CaptureEngine engine, StringBuffer initStdError)
  {
    // capApp is cleared only by stopDevice, so any earlier start that got as far as launching
    // blocks a new one until stopDevice runs.
    if (capApp != null)
    { // shouldn't be able to get in this state
      DVScheduler.log("Tried to start capture while one was already running!");
      return -1001;       // capture already running
    }

    captureEngine = engine;
    long id = item.getID(); // get id of schedule item

    try
    { // start up capture app
      String commandStart = null;
      if (item.isPreviewLocal())
      {
        commandStart = captureEngine.getInitialLocalPreviewCommand();
      }
      else if (item.isPreviewRemote())
      {
        commandStart = captureEngine.getInitialRemotePreviewCommand();
      }
      else if (item.isSurfLocal())
      {
        commandStart = captureEngine.getInitialLocalSurfCommand();
      }
      else if (item.isSurfRemote())
      {
        commandStart = captureEngine.getInitialRemoteSurfCommand();
      }
      else
      {
        commandStart = captureEngine.getInitialCommand();
      }
      // replace keywords with app
      commandStart = getCommand(item, chan, captures.get(0), commandStart);
      String commandStr = getCommand(item, chan, captures.get(0), captures.get(0).getCommandLine(captureEngine));
      commandStart = commandStart.replace("$command", commandStr);
      // format command
      commandStart = Formatter.formatCommand(commandStart);
      DVScheduler.log("Capture engine initial command:" + commandStart);
      capApp = Runtime.getRuntime().exec(Formatter.parseCommand(commandStart));
    }
    catch(Exception e)
    {
      DVScheduler.log("Error launching external capture app!");
      e.printStackTrace();
      return -1002; // error launching external app
    }

    // If engine has stdin, send capture API command(s) to external application
    if (captureEngine.isStdin())
    {
      try
      { // grab pipe for sending commands to app
        // out is assigned only here, and only for engines that take stdin. The other methods write
        // to it whenever the engine reports stdin.
        out = capApp.getOutputStream();
        // Send capture commands, one per capture file
        for (int i = 0; i < captures.size(); i++)
        { // get the capture and send it to the capture app
          CaptureFile captureFile = captures.get(i);
          String command = captureFile.getCommandLine(captureEngine);
          command = Formatter.formatCommand(getCommand(item, chan, captureFile, command));
          DVScheduler.log("Command: " + command);
          // Empty commands are not written; the flush below still runs.
          if (!command.isEmpty())
          {
            out.write(command.getBytes());
          }
        }
        // flush data to pipe
        out.flush();
      }
      catch (Exception e)
      { // could throw an exception of external app already exited
        DVScheduler.log("Error sending capture config data to external app!");
        e.printStackTrace();
        if (capApp != null) capApp.destroy();
        captureRunning = false;
        return -1003; // error sending capture info to external app
      }
    }

    // Create thread to read data from external app
    try
    {
      // The reader is created for every engine, not only stdout ones, because every running check
      // in this class uses its exit code. It starts after the commands are written and runs in the
      // caller's thread group.
      reader = new ProcessInputReader(capApp, captureEngine);
      Thread thread = new Thread(Thread.currentThread().getThreadGroup(), reader, reader.getClass().getName());
      thread.start();

      if (captureEngine.isStdout())
      { // look for notice that recording started
        // numTries counts waitResponse calls, not time. It drops only when waitResponse returns
        // normally; an exception from it is ignored and does not use up a try.
        int numTries = m_timeoutStartDevice;
        boolean started = false;
        while(started == false)
        { // wait for response
          while (reader.isResponse() == false)
          { // no response available, check exit status and wait some more
            if (reader.getExitCode() != null)
            { // something wrong, app must have exited
              captureRunning = false;
              // Exit codes -1 to -4 map to -10001 to -10004, e.g. exit -3 gives -10003. Any other
              // code, 0 included, gives -11111.
              int exitCode = reader.getExitCode().intValue();
              if (exitCode == -1)
              { // special exit value
                return -10001;
              }
              else if (exitCode == -2)
              { // special exit value
                return -10002;
              }
              else if (exitCode == -3)
              { // special exit value
                return -10003;
              }
              else if (exitCode == -4)
              { // special exit value
                return -10004;
              }
              else
              { // some other exit value
                return -11111;
              }
            }
            // wait for more data from app to be processed
            try { reader.waitResponse(); numTries--; } catch (Exception e) { }
            // if timeout, report error
            if (numTries == 0)
            { // did not see notice that recording started, bail out and report error
              DVScheduler.log("Timeout reached when starting capture with external app!");
              if (capApp != null)
              {
                capApp.destroy();
              }
              captureRunning = false;
              return -1004; // timeout waiting for capture to start
            }
          }

          // we have a response from app, check for notice recording started
          String response = reader.getResponse();
          // Leaving by break ends both loops; started is not set on this path.
          if (captureEngine.isRecordingStarted(response, id) == true)
          {
            break;
          }

          // Didn't see notice we started capture
          // Check for details on error with capture
          if (captureEngine.isRecordingError(response, id) == true)
          { // abort capture
            // After asking the app to exit, the loop keeps reading. The result then comes from a
            // later response, the app's exit code or the timeout.
            DVScheduler.log("Error when starting capture with external app!");
            out.write( (captureEngine.getExitCommand() + "\n").getBytes());
            out.flush();
            captureRunning = false;
            started = false;
          }
          else
          { // save strings into stderr output
            // Lines that are neither a start nor an error notice are kept for the caller in
            // initStdError.
            initStdError.append(response + "\n");
          }
        }
      }
    }
    catch(Exception e)
    {
      DVScheduler.log("Error waiting for capture to start");
      e.printStackTrace();
      captureRunning = false;
      try { if (capApp != null) capApp.destroy(); } catch (Exception e1) { }
      return -1005;
    }

    // capture started
    captureRunning = true;
    // Reached once the app confirmed the start, or straight after launch when the engine has no
    // stdout to confirm with. Only here is the capture counted and the device marked in use with
    // this object as owner.
    m_totalCapture++;
    captureID.add(id);
    // indicate capture device is in use
    capDev.setInUse(chan.getHardSetting(), chan.getSetting(), chan.getDemodulatorName(), this);

    return 0;
  }

  /** Adds the input capture file to the current capture
    * @param item contains info of the schedule item
    * @param captures Vector of CaptureFile objects to capture
    * @param chan contains info on the channel
    * @param stdError  If error ocurred while waiting for capture to add, this contains output from std error
    * @return 0 = added capture to active capture
    *         -1 = capture device not running of can't do multiple captures
    *         -1006 = external app timed out
    *         -1007 = exception calling external app
    *         -1008 = external app reported error
    *         -10001 to -10004 = special exit values of the external app
    *         -11111 unknown error
    */
  public int addCapture(ScheduleItem item, Vector<CaptureFile> captures, Channel chan, StringBuffer stdError)
  {
    if ( (reader == null) || (reader.getExitCode() != null) )
    { // device not running
      return -1;
    }
    if (captureEngine.isCanRecordMultiple() == false)
    { // this device only does once shot - can't do multiple captures
      return -1;           // single shot device or device not running
    }

    long id = item.getID(); // get id of schedule item
    // send capture app commands to external app
    try
    {
      boolean started = false;
      // Stale flags for this id are cleared before reuse, so an old error or pid change is not
      // reported against the new recording. The id also leaves captureID and is added back only on
      // success below.
      errorID.remove(id);
      m_pidChangeIds.remove(id);
      captureID.remove(id);

      if (captureEngine.isStdin())
      { // send capture API command(s) to external application
        for (int i = 0; i < captures.size(); i++)
        { // get the capture and send it to the capture app
          CaptureFile captureFile = captures.get(i);
          String command = captureFile.getCommandLine(captureEngine);
          command = Formatter.formatCommand(getCommand(item, chan, captureFile, command));
          DVScheduler.log("Command: " + command);
          out.write(command.getBytes());
        }
        // flush data to pipe
        out.flush();
      }

      if (captureEngine.isStdout())
      { // capture engine can output status to stdout

        // check for response to command
        int numTries = m_timeoutStartCapture;
        while(started == false)
        { // wait for response
          while (reader.isResponse() == false)
          { // no response available, check exit status and wait some more
            if (reader.getExitCode() != null)
            { // something wrong, app must have exited
              captureRunning = false;
              int exitCode = reader.getExitCode().intValue();
              if (exitCode == -1)
              { // special exit value
                return -10001;
              }
              else if (exitCode == -2)
              { // special exit value
                return -10002;
              }
              else if (exitCode == -3)
              { // special exit value
                return -10003;
              }
              else if (exitCode == -4)
              { // special exit value
                return -10004;
              }
              else
              { // some other exit value
                return -11111;
              }
            }
            // wait for more data from app to be processed
            try { reader.waitResponse(); numTries--; } catch (Exception e) { }
            // if timeout, report error
            if (numTries == 0)
            { // processed command, bail out and report error
              DVScheduler.log("Timeout reached sending add capture command to external app!");
              // On timeout only this recording is stopped. The app keeps running and the capture
              // is not counted.
              out.write( (captureEngine.getStopRecordingCommand().replace("$rid", Long.toString(id)) + "\n").getBytes());
              out.flush();
              return -1006; // timeout sending capture info
            }
          }
          // we have a response from app
          String response = reader.getResponse();

          // check for notice recording started
          if (captureEngine.isRecordingStarted(response, id) == true)
          {
            started = true;
            break;
          }
          // check for details on error with command
          if (captureEngine.isRecordingError(response, id) == true)
          { // tell device to stop capture
            DVScheduler.log("Error with add capture command to external app!");
            out.write( (captureEngine.getStopRecordingCommand().replace("$rid", Long.toString(id)) + "\n").getBytes());
            out.flush();
            return -1008; // external app reported error sending capture info
          }
          // check for notice of a recording error
          Long errorId = captureEngine.getRecordingError(response);
          // Responses about other recordings still matter: error ids are kept for getStatus(id)
          // and pid changes for isPidChanged. Every line that is not a pid change, error reports
          // included, is copied to stdError.
          if (errorId != null)
          {
            errorID.add(errorId);
          }
          Long pidChangeId = captureEngine.getPidChange(response);
          if (pidChangeId != null)
          {
            m_pidChangeIds.add(pidChangeId);
          }
          else
          { // Didn't see notice we started capture
            // save string into stderr output - report back
            stdError.append(response + "\n");
          }
        } // while-loop - looking for command result
      } // capture engine can output to stdout
    }
    catch (Exception e)
    { // could throw an exception of external app already exited
      DVScheduler.log("Error sending add capture command to external app!");
      e.printStackTrace();
      return -1007; // error sending capture info to external app
    }

    m_totalCapture++;
    captureID.add(id);

    return 0;
  }

  /** Stops the current capture
    * @param recordingId the id of the recording to stop
    * @return 0 = success
    *        -1 = capture device not running
    *        -2 = did not stop / capture never started
    * Attempts to stop recording with id. Single shot devices are stopped instead.
    */
  public int stopCapture(long recordingId)
  {
    if ( (reader == null) || (reader.getExitCode() != null) )
    { // device not running
      return -1;
    }

    // Single-shot engines cannot end one recording alone, so the whole app is stopped and
    // stopDevice's result returned.
    if (captureEngine.isCanRecordMultiple() == false)
    { // single shot devices, stop device instead
      return stopDevice();
    }

    // multiple tuner device
    try
    { // Try to gracefully shutdown capture
      if (captureEngine.isStdin())
      {
        String command = captureEngine.getStopRecordingCommand();
        command = command.replace("$rid", Long.toString(recordingId));
        command = Formatter.formatCommand(command + "\n");
        DVScheduler.log("Stop record: " + command);
        out.write(command.getBytes());
        out.flush();
      }

      if (captureEngine.isStdout())
      { // check for response to command
        boolean started = false;
        int numTries = m_timeoutStopCapture;
        waitLoop:
        while(started == false)
        { // wait for response
          while (reader.isResponse() == false)
          { // no response available, check exit status and wait some more
            if (reader.getExitCode() != null)
            { // app must have exited, nothing to do
              // If the app has exited, the recording is treated as stopped. The loop ends and the
              // bookkeeping below runs, returning 0.
              break waitLoop;
            }
            // wait for more data from app to be processed
            try { reader.waitResponse(); numTries--; } catch (Exception e) { }
            // if timeout, report error, nothing to do
            if (numTries == 0)
            { // did not see a response
              DVScheduler.log("Timeout reached with stop record command to external capture app!");
              // On timeout the recording is counted as gone, and the device is stopped once the
              // count reaches zero.
              if (--m_totalCapture <= 0)
              {
                stopDevice();
              }
              return -2;  // did not stop
            }
          }

          // we have a response from app, check for notice recording stopped
          String response = reader.getResponse();
          if (captureEngine.isRecordingStopped(response, recordingId) == true)
          {
            started = true;
            break;
          }

          // Didn't see notice we stopped capture, check for details on error with capture
          if (captureEngine.isRecordingError(response, recordingId) == true)
          {
            // An error reported for this recording also ends the wait, and the method goes on to
            // report success as for a confirmed stop.
            DVScheduler.log("Error with stop record command to external capture app!");
            break;
          }
          Long errorId = captureEngine.getRecordingError(response);
          if (errorId != null)
          {
            errorID.add(errorId);
          }
          Long pidChangeID = captureEngine.getPidChange(response);
          if (pidChangeID != null)
          {
            m_pidChangeIds.add(pidChangeID);
          }
          // any other strings from output are ignored
        } // while-loop - looking for result of stop record command
      } // outputs to stdout
    } // try-block
    catch(Exception e)
    {
      DVScheduler.log("Error with stop record command!");
      e.printStackTrace();
      if (--m_totalCapture <= 0)
      {
        stopDevice();
      }
      return -2;  // did not stop
    }

    // A stopped recording loses its flags and its id, and the count goes down by one.
    errorID.remove(recordingId);
    m_pidChangeIds.remove(recordingId);
    captureID.remove(recordingId);
    --m_totalCapture;

    return 0;  // success
  }

  /** Stop capture device
    * @return 0 = success or device not running
    *        -2 = did not stop
    */
  public int stopDevice()
  {
    // With no live app the device is still released, so an app that has already exited does not
    // leave it marked in use, and its captures and capApp are cleared so a new start is allowed.
    if ( (reader == null) || (reader.getExitCode() != null) )
    { // device not running
      capDev.setInUse(null, null, null, null);  // indicate capture device is not in use
      m_totalCapture = 0;
      captureID.clear();
      capApp = null;
      return 0;
    }

    try
    { // Try to gracefully shutdown capture
      if (captureEngine.isStdin())
      {
        String command = Formatter.formatCommand(captureEngine.getExitCommand() + "\n");
        DVScheduler.log("Calling exit:" + command);
        out.write(command.getBytes());
        out.flush();
      }

      // Engines flagged isExitTerminate are not waited on; the finally block below ends the
      // process right away.
      if (captureEngine.isExitTerminate() == false)
      { // wait for app to exit
        int numTries = m_timeoutStopDevice;
        while(true)
        { // wait for process to end
          // Only the exit code ends this wait; responses that arrive meanwhile are left unread.
          if (reader.getExitCode() != null)
          { // app exited, nothing more to do
            break;
          }
          // wait for more data from app to be processed
          try { reader.waitResponse(); numTries--; } catch (Exception e) { }
          // if timeout, report error
          if (numTries == 0)
          { // app refused to exit, try to kill it
            DVScheduler.log("Timeout reached when stopping external capture app!");
            if (capApp != null)
            {
              capApp.destroy();
            }
            return -2;
          }
        }
      }
    }
    catch(Exception e)
    { // app in some unknown state
      DVScheduler.log("Error trying to exit capture!");
      e.printStackTrace();
      return -2;
    }
    finally
    {
      // reset capture state
      try { if (capApp != null) capApp.destroy(); } catch (Exception e) { }
      // This finally block runs on every path, -2 returns included. The process is destroyed even
      // after a clean exit, and capApp and the captures are cleared so a new start is allowed. The
      // device is released only on the path that returns 0.
      captureRunning = false;
      m_totalCapture = 0;
      captureID.clear();
      capApp = null;
    }

    // clear capture device inuse status
    capDev.setInUse(null, null, null, null);

    return 0; //exited
  }

  /** Sends the writer states to the capture engine
    * @param writerStates The new writer states to set.
    * @return 0 = if success,  -1 if exception thrown
    */
  public int setWriterStates(boolean [] writerStates)
  {
    // Builds one digit per writer, e.g. {true,false,true} gives writer_states(101) and an empty
    // array gives writer_states(). The text is sent without Formatter.formatCommand, and any
    // failure to send gives -1.
    String commandStr = "writer_states(";
    for (int i = 0; i < writerStates.length; i++)
    {
      if (writerStates[i])
      {
        commandStr += "1";
      }
      else
      {
        commandStr += "0";
      }
    }
    commandStr += ")\n";

    try
    { // send command to capture engine
      out.write(commandStr.getBytes());
      out.flush();
    }
    catch (Exception e)
    { // could throw an exception of external app already exited
      return -1; // error sending capture info to external app
    }

    return 0;
  }

  /**  Returns true if capture is already running
    */
  public boolean isCaptureRunning(long id)
  {
    // getStatus(id) is evaluated last and only when the earlier checks pass. It drains pending
    // responses and consumes any error flag for the id, so this check changes state.
    if ( (reader != null) && (reader.getExitCode() == null) && captureRunning && captureID.contains(id) && getStatus(id) == 0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**  Returns true if capture is already running
    */
  public boolean isCaptureRunning()
  {
    if ( (reader != null) && (reader.getExitCode() == null) && captureRunning)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /** Returns true if capture process is running
    */
  public boolean isProcessRunning()
  {
    if ( (reader != null) && (reader.getExitCode() == null))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /** Returns true once if a pid change was reported for the id
    */
  public boolean isPidChanged(long id)
  {
    // The flag is consumed, so each reported pid change is seen by one caller only.
    if(m_pidChangeIds.contains(id))
    {
      m_pidChangeIds.remove(id);
      return true;
    }
    else
    {
      return false;
    }
  }


  /**  Returns the status of the capture process:
    * 0 = inactive - capture process does not have device inuse
    * 1 = single shot active - capture process inuse - does not do multiple tuner captures
    * 2 = multiple shot active - capture process inuse - does multiple tuner captures
    */
  public int getStatus()
  {
    if ( (reader != null) && (reader.getExitCode() == null) && captureRunning)
    { // capture is running
      // Returns 1 when the engine cannot record multiple captures, else 2.
      if (captureEngine.isCanRecordMultiple() == false)
      {
        return 1;  // device does single recordings
      }
      else
      {
        return 2;   // device does multiple simultaneous recordings
      }
    }
    else
    { // capture is not running
      return 0;
    }
  }

  /**  Returns the exit code of this process if it has ended, or null
    */
  public Integer getExitCode()
  {
    // reader is created by startDeviceAndCapture, so this call needs a start that got that far.
    return reader.getExitCode();
  }

  /**  Returns the status of the capture with the given id
    *  0 = no error detected
    * -1 = error detected
    * -2 = capture process is not running
    */
  public int getStatus(long id)
  {
    if ( (reader != null) && (reader.getExitCode() == null))
    {
      // Drains every queued response, not only ones for this id. Error and pid-change ids are
      // filed for later lookups and all other lines are dropped, so a wait loop elsewhere will not
      // see them.
      while (reader.isResponse())
      { // there is some data to see
        // get the next response
        String response = reader.getResponse();
        // check for details on error with command
        Long errorId = captureEngine.getRecordingError(response);
        if (errorId != null)
        {
          errorID.add(errorId);
        }
        Long pidChangeId = captureEngine.getPidChange(response);
        if (pidChangeId != null)
        {
          m_pidChangeIds.add(pidChangeId);
        }
        else
        { // ignore any other strings that are not recognized
          // by the capture engine
        }
      }
      if (errorID.contains(id))
      {
        // The error flag is cleared as it is read, so each recorded error is reported once. A
        // second call returns 0 unless the app reports the error again.
        errorID.remove(id);
        return -1;  // detected error with active recording
      }
      else
      {
        return 0; // no error detected - capture device still running
      }
    }
    else
    { // capture is not running
      return -2;
    }
  }

  /**  Returns true if any capture is doing surf
    */
  public boolean isSurf()
  {
    DataStore dataStore = DataStore.getInstance();
    Iterator<Long> c = captureID.iterator();
    while (c.hasNext())
    {
      // Ids are looked up in the DataStore by their decimal string, and ids with no schedule item
      // are skipped.
      Long id = c.next();  // id of current capture
      ScheduleItem item = dataStore.getScheduleItem(id.toString());
      if (item == null) continue;
      if (item.isSurf() == true) return true;
    }
    return false;
  }

  /**  Returns true if any capture is doing preview, surf or playlist
    */
  public boolean isPreviewOrSurf()
  {
    DataStore dataStore = DataStore.getInstance();
    Iterator<Long> c = captureID.iterator();
    while (c.hasNext())
    {
      Long id = c.next();  // id of current capture
      ScheduleItem item = dataStore.getScheduleItem(id.toString());
      if (item == null) continue;
      if ( (item.isSurf() == true) ||
           (item.isPreview() == true) ||
           (item.isPlaylist() == true) ) return true;
    }
    return false;
  }

  /** This will change the channel of the capture device and files
    * @param item contains info of the schedule item
    * @param captures Vector of CaptureFile objects to capture
    * @param chan contains info on the channel
    * @return 0 = channel changed
    *         -1 = could not change channel
    *         -1006 = external app timed out
    *         -1007 = exception calling external app
    *         -1008 = external app reported error
    *         -10001 to -10004 = special exit values of the external app
    *         -11111 unknown error
    */
  public int changeChannel(ScheduleItem item, Vector<CaptureFile> captures, Channel chan)
  {
    if ( (reader == null) || (reader.getExitCode() != null) )
    { // device not running
      return -1;
    }
    if (captureEngine.isCanRecordMultiple() == false)
    { // this device only does once shot - can't do multiple captures
      return -1;           // single shot device or device not running
    }

    long id = item.getID(); // get id of schedule item
    // send capture app commands to external app
    try
    {
      boolean started = false;
      // Unlike addCapture, the id stays in captureID, because the recording stays active while its
      // channel changes.
      errorID.remove(id);
      m_pidChangeIds.remove(id);

      if (captureEngine.isStdin())
      { // send change channel API command(s) to external application
        for (int i = 0; i < captures.size(); i++)
        { // get the capture and send it to the capture app
          CaptureFile captureFile = captures.get(i);
          String command = captureFile.getChangeChannelCommand(captureEngine);
          command = Formatter.formatCommand(getCommand(item, chan, captureFile, command));
          DVScheduler.log("Change channel: " + command);
          out.write(command.getBytes());
        }
        // flush data to pipe
        out.flush();
      }

      if (captureEngine.isStdout())
      { // capture engine can output status to stdout

        // check for response to command
        int numTries = m_timeoutChangeChannel;
        while(started == false)
        { // wait for response
          while (reader.isResponse() == false)
          { // no response available, check exit status and wait some more
            if (reader.getExitCode() != null)
            { // something wrong, app must have exited
              captureRunning = false;
              int exitCode = reader.getExitCode().intValue();
              if (exitCode == -1)
              { // special exit value
                return -10001;
              }
              else if (exitCode == -2)
              { // special exit value
                return -10002;
              }
              else if (exitCode == -3)
              { // special exit value
                return -10003;
              }
              else if (exitCode == -4)
              { // special exit value
                return -10004;
              }
              else
              { // some other exit value
                return -11111;
              }
            }
            // wait for more data from app to be processed
            try { reader.waitResponse(); numTries--; } catch (Exception e) { }
            // if timeout, report error
            if (numTries == 0)
            { // processed command, bail out and report error
              // On timeout or error the recording itself is stopped with the stop recording
              // command.
              DVScheduler.log("Timeout reached sending change channel command to external app!");
              // TODO: Figure out how to stop just changing channel
              out.write( (captureEngine.getStopRecordingCommand().replace("$rid", Long.toString(id)) + "\n").getBytes());
              out.flush();
              return -1006; // timeout sending capture info
            }
          }
          // we have a response from app
          String response = reader.getResponse();

          // check for notice recording started
          if (captureEngine.isRecordingStarted(response, id) == true)
          {
            // Success is the same started notice for this id that addCapture waits for.
            break;
          }
          // check for details on error with command
          if (captureEngine.isRecordingError(response, id) == true)
          { // tell device to stop capture
            DVScheduler.log("Error with change channel command to external app!");
            // TODO: Figure out how to stop just changing channel
            out.write( (captureEngine.getStopRecordingCommand().replace("$rid", Long.toString(id)) + "\n").getBytes());
            out.flush();
            return -1008; // external app reported error sending capture info
          }
          // check for notice of a recording error
          Long errorId = captureEngine.getRecordingError(response);
          if (errorId != null)
          {
            errorID.add(errorId);
          }
          Long pidChangeId = captureEngine.getPidChange(response);
          if (pidChangeId != null)
          {
            m_pidChangeIds.add(pidChangeId);
          }
          // all other strings are ignored
        } // while-loop - looking for command result
      } // capture engine can output to stdout
    }
    catch (Exception e)
    { // could throw an exception of external app already exited
      DVScheduler.log("Error sending change channel command to external app!");
      e.printStackTrace();
      return -1007; // error sending capture info to external app
    }

    return 0;
  }

  /** This will change the setting of the capture device
    * @param item contains info of the schedule item
    * @param captures Vector of CaptureFile objects to capture
    * @param chan contains info on the channel
    * @return 0 = setting changed
    *         -1 = could not change setting
    *         -2 = command only allowed with one active capture
    *         -1006 = external app timed out
    *         -1007 = exception calling external app
    *         -1008 = external app reported error
    *         -10001 to -10004 = special exit values of the external app
    *         -11111 unknown error
    */
  public int changeSetting(ScheduleItem item, Vector<CaptureFile> captures, Channel chan)
  {
    if ( (reader == null) || (reader.getExitCode() != null) )
    { // device not running
      return -1;
    }
    if (captureEngine.isCanRecordMultiple() == false)
    { // this device only does once shot - can't do multiple captures
      return -1;           // single shot device or device not running
    }

    // check to see if we have a single active capture
    if (captureID.size() > 1)
    {
      return -2;
    }

    long id = item.getID(); // get id of schedule item
    // send capture app commands to external app
    try
    {
      boolean started = false;
      errorID.remove(id);
      m_pidChangeIds.remove(id);

      if (captureEngine.isStdin())
      { // send change setting API command(s) to external application
        for (int i = 0; i < captures.size(); i++)
        { // get the capture and send it to the capture app
          CaptureFile captureFile = captures.get(i);
          String command = captureFile.getChangeSettingCommand(captureEngine);
          command = Formatter.formatCommand(getCommand(item, chan, captureFile, command));
          DVScheduler.log("Change setting: " + command);
          out.write(command.getBytes());
        }
        // flush data to pipe
        out.flush();
      }

      // Without stdout no confirmation is awaited, and the device setting is updated as soon as
      // the commands are written.
      if (captureEngine.isStdout())
      { // capture engine can output status to stdout

        // check for response to command
        int numTries = m_timeoutChangeSetting;
        while(started == false)
        { // wait for response
          while (reader.isResponse() == false)
          { // no response available, check exit status and wait some more
            if (reader.getExitCode() != null)
            { // something wrong, app must have exited
              captureRunning = false;
              int exitCode = reader.getExitCode().intValue();
              if (exitCode == -1)
              { // special exit value
                return -10001;
              }
              else if (exitCode == -2)
              { // special exit value
                return -10002;
              }
              else if (exitCode == -3)
              { // special exit value
                return -10003;
              }
              else if (exitCode == -4)
              { // special exit value
                return -10004;
              }
              else
              { // some other exit value
                return -11111;
              }
            }
            // wait for more data from app to be processed
            try { reader.waitResponse(); numTries--; } catch (Exception e) { }
            // if timeout, report error
            if (numTries == 0)
            { // processed command, bail out and report error
              DVScheduler.log("Timeout reached sending change setting command to external app!");
              out.write( (captureEngine.getStopRecordingCommand().replace("$rid", Long.toString(id)) + "\n").getBytes());
              out.flush();
              return -1006; // timeout sending capture info
            }
          }
          // we have a response from app
          String response = reader.getResponse();

          // check for notice recording started
          if (captureEngine.isRecordingStarted(response, id) == true)
          {
            break;
          }
          // check for details on error with command
          if (captureEngine.isRecordingError(response, id) == true)
          { // tell device to stop capture
            DVScheduler.log("Error with change setting command to external app!");
            out.write( (captureEngine.getStopRecordingCommand().replace("$rid", Long.toString(id)) + "\n").getBytes());
            out.flush();
            return -1008; // external app reported error sending capture info
          }
          // check for notice of a recording error
          Long errorId = captureEngine.getRecordingError(response);
          if (errorId != null)
          {
            errorID.add(errorId);
          }
          Long pidChangeId = captureEngine.getPidChange(response);
          if (pidChangeId != null)
          {
            m_pidChangeIds.add(pidChangeId);
          }
          // all other strings are ignored
        } // while-loop - looking for command result
      } // capture engine can output to stdout
    }
    catch (Exception e)
    { // could throw an exception of external app already exited
      DVScheduler.log("Error sending change setting command to external app!");
      e.printStackTrace();
      return -1007; // error sending capture info to external app
    }

    // setting changed for capture device
    capDev.setSetting(chan.getSetting(), chan.getDemodulatorName());

    return 0;
  }

  /** Changes the setting of the running capture device if needed and then starts capture of the input file
    * @param item contains info of the schedule item
    * @param captures Vector of CaptureFile objects to capture
    * @param chan contains info on the channel
    * @param stdError  If error ocurred while waiting for capture to start, this contains output from std error
    * @return 0 = capture started
    *         -1 = capture device not running or can't do multiple captures
    *         -2 = captures are active
    *         -1006 = external app timed out
    *         -1007 = exception calling external app
    *         -10001 to -10004 = special exit values of the external app
    *         -11111 unknown error
    */
  public int changeInitialSetting(ScheduleItem item, Vector<CaptureFile> captures, Channel chan, StringBuffer stdError)
  {
    if ( (reader == null) || (reader.getExitCode() != null) )
    { // device not running
      return -1;
    }
    if (captureEngine.isCanRecordMultiple() == false)
    { // this device only does once shot - can't do multiple captures
      return -1;           // single shot device or device not running
    }
    // Any active capture gives -2, so this runs only when no id is tracked.
    if (captureID.size() > 0)
    {
      return -2;
    }

    long id = item.getID(); // get id of schedule item
    // send capture app commands to external app
    try
    {
      boolean started = false;
      errorID.remove(id);
      m_pidChangeIds.remove(id);
      captureID.remove(id);

      if (captureEngine.isStdin())
      {
        // The change setting command goes out only when the setting differs from the device's, and
        // always before the capture commands. Its keywords are expanded against captures.get(0),
        // so an empty vector with a differing setting throws and ends in the -1007 path, which
        // destroys the app.
        if (chan.getSetting().equals(capDev.getSetting()) == false)
        { // different setting given, must send change setting command first
          String command = Formatter.formatCommand(getCommand(item, chan, captures.get(0), captureEngine.getChangeSettingCommand()));
          DVScheduler.log("Initial change setting: " + command);
          out.write(command.getBytes());
        }
        // send capture app commands to external app
        for (int i = 0; i < captures.size(); i++)
        { // get the capture and send it to the capture app
          CaptureFile captureFile = captures.get(i);
          String command = Formatter.formatCommand(getCommand(item, chan, captureFile, captureFile.getCommandLine(captureEngine)));
          DVScheduler.log("Command: " + command);
          out.write(command.getBytes());
        }
        // flush data to pipe
        out.flush();
      }

      if (captureEngine.isStdout())
      { // capture engine can output status to stdout

        int numTries = m_timeoutChangeInitialSetting;
        while(started == false)
        { // wait for response
          while (reader.isResponse() == false)
          { // no response available, check exit status and wait some more
            if (reader.getExitCode() != null)
            { // something wrong, app must have exited
              captureRunning = false;
              int exitCode = reader.getExitCode().intValue();
              if (exitCode == -1)
              { // special exit value
                return -10001;
              }
              else if (exitCode == -2)
              { // special exit value
                return -10002;
              }
              else if (exitCode == -3)
              { // special exit value
                return -10003;
              }
              else if (exitCode == -4)
              { // special exit value
                return -10004;
              }
              else
              { // some other exit value
                return -11111;
              }
            }
            // wait for more data from app to be processed
            try { reader.waitResponse(); numTries--; } catch (Exception e) { }
            // if timeout, report error
            if (numTries == 0)
            { // processed command, bail out and report error
              DVScheduler.log("Timeout reached sending initial change setting command to external app!");
              // Unlike addCapture's timeout, this destroys the whole app.
              if (capApp != null) { capApp.destroy(); }
              captureRunning = false;
              return -1006; // timeout sending capture info
            }
          }

          // we have a response from app, check for notice recording started
          String response = reader.getResponse();
          if (captureEngine.isRecordingStarted(response, id) == true)
          {
            started = true;
            break;
          }

          // Didn't see notice we started capture, check for details on error with command
          if (captureEngine.isRecordingError(response, id) == true)
          { // tell app to exit
            DVScheduler.log("Error with initial change setting command to external app!");
            // After asking the app to exit, the loop keeps reading. The result then comes from a
            // later response, the app's exit code or the timeout.
            out.write( (captureEngine.getExitCommand() + "\n").getBytes());
            out.flush();
            captureRunning = false;
            started = false;
          }
          else
          {
            // save string into stderr output and report back
            stdError.append(response + "\n");
          }
        } // while-loop - looking for command result
      } // capture engine can output to stdout

    }
    catch (Exception e)
    { // could throw an exception of external app already exited
      DVScheduler.log("Error sending initial change setting command to external app!");
      e.printStackTrace();
      captureRunning = false;
      try { if (capApp != null) capApp.destroy(); } catch (Exception e1) { }
      return -1007; // error sending capture info to external app
    }

    // capture started
    captureRunning = true;
    // Success counts the capture, tracks its id and records the channel's setting on the device.
    // The device's in-use owner is left unchanged.
    m_totalCapture++;
    captureID.add(id);
    // setting changed for capture device
    capDev.setSetting(chan.getSetting(), chan.getDemodulatorName());

    return 0;
  }

  /**
    * Replaces keywords in client_get_address string with info from schedule, channel and capture file
    * @param item contains info of the schedule item
    * @param chan contains info on the channel
    * @param cap contains info on the file
    */
  public String getClientGetAddress(ScheduleItem item, Channel chan, CaptureFile cap)
  {
    // captureEngine is set by startDeviceAndCapture; keywords are expanded as in getCommand.
    String commandStr = cap.getClientGetAddress(captureEngine);

    return getCommand(item, chan, cap, commandStr);
  }

  /**
    * Get signal statistic from capture engine
    * @return signal statistic string or null
    */
  public String getSignalStatistic()
  {
    if ( (reader == null) || (reader.getExitCode() != null) )
    { // device not running
      return null;
    }

    try
    {
      if (captureEngine.isStdin())
      { // send signal statistic APIcommand to external application
        String command = captureEngine.getSignalStatisticCommand();
        command = Formatter.formatCommand(command + "\n");
        out.write(command.getBytes());
        out.flush();
      }

      if (captureEngine.isStdout())
      { // capture engine can output status to stdout
        int numTries = m_timeoutAction;
        while(true)
        { // wait for response
          while (reader.isResponse() == false)
          { // no response available, check exit status and wait some more
            if (reader.getExitCode() != null)
            { // something wrong, app must have exited
              // An exited app marks capture as not running; null is returned, as for a timeout.
              captureRunning = false;
              return null;
            }
            // wait for more data from app to be processed
            try { reader.waitResponse(); numTries--; } catch (Exception e) { }
            // if timeout, report error
            if (numTries == 0)
            { // processed command, bail out and report error
              // A timeout returns null and leaves the app running.
              DVScheduler.log("Timeout reached sending signal statistic command to external app!");
              return null;
            }
          }
          // we have a response from app, see if it is signal statistic
          String response = reader.getResponse();
          // check for errors
          Long errorId = captureEngine.getRecordingError(response);
          // The first response that is not a pid change is returned as the statistic, even one
          // that also reports a recording error. That error id is still recorded.
          if (errorId != null)
          {
            errorID.add(errorId);
          }
          Long pidChangeId = captureEngine.getPidChange(response);
          if (pidChangeId != null)
          {
            m_pidChangeIds.add(pidChangeId);
          }
          else
          { // assume response was signal statistic
            return response;
          }
        } // while-loop - looking for command result
      } // capture engine can output to stdout

      // no response available
      return null;
    }
    catch (Exception e)
    { // could throw an exception of external app already exited
      DVScheduler.log("Error with signal statistic command!");
      e.printStackTrace();
      return null; // error sending commands to external app
    }
  }
}
