/*
 * Runs as a thread that drains the external application's output and error streams until they
 * close, then waits for the process and records its exit code. Standard output lines are queued as
 * responses only when the engine says the app answers on stdout; error lines are always dropped.
 * The responses list is both the queue and the monitor. Every access to the queue or exit code
 * holds it, and each new line or the exit wakes threads in waitResponse, which then re-check
 * through isResponse, getResponse and getExitCode.
 */
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;

/** Reads and stores the lines of the external capture application's standard output, and its exit code
  */
public class ProcessInputReader implements Runnable
{
  private Process process = null;         // External capture application process
  private CaptureEngine engine = null;    // Engine that says whether the output holds responses
  private LinkedList<String> responses = new LinkedList<String>();  // Queued lines, oldest first; also the lock
  private Integer exitCode = null;        // Exit code of the app, null while it runs

  /** ProcessInputReader constructor
    * @param process the started external capture application
    * @param engine the capture engine it runs
    */
  public ProcessInputReader(Process process, CaptureEngine engine)
  {
    this.process = process;
    this.engine = engine;
  }

  /** Reads standard output (and drains standard error on a second thread) until the app ends,
    * then records its exit code
    */
  public void run()
  {
    // Standard error is read on its own thread at the same time, so a full error pipe can't block
    // the app while stdout is being read.
    Thread errorThread = new Thread(() -> readLines(process.getErrorStream(), false), "stderr");
    errorThread.start();
    // When isStdout is false, lines are still read and dropped, which keeps the pipe drained; this
    // call returns only when stdout closes.
    readLines(process.getInputStream(), engine.isStdout());
    try
    {
      int code = process.waitFor();
      // The exit code is set and signalled under the queue's lock, so waitResponse can't miss the
      // exit between its check and its wait.
      synchronized (responses)
      {
        exitCode = code;
        responses.notifyAll();
      }
    }
    catch (InterruptedException e)
    {
      // When interrupted, exitCode stays null, so getExitCode keeps reporting the app as running.
      DVScheduler.log("Interrupted waiting for external app to exit");
    }
  }

  /** Reads the stream line by line until it ends, queueing each line when keep is true
    */
  private void readLines(InputStream stream, boolean keep)
  {
    // Closing the reader also closes the process stream it wraps.
    try (BufferedReader in = new BufferedReader(new InputStreamReader(stream)))
    {
      String line;
      while ((line = in.readLine()) != null)
      {
        if (keep)
        { // queue as a response and wake any waiter
          synchronized (responses)
          {
            responses.add(line);
            responses.notifyAll();
          }
        }
      }
    }
    catch (Exception e)
    { // stream closed, the app has ended
    }
  }

  /** Returns true when a response is queued
    */
  public boolean isResponse()
  {
    synchronized (responses)
    {
      return !responses.isEmpty();
    }
  }

  /** Takes the oldest queued response
    * @return the response, or null if none
    */
  public String getResponse()
  {
    synchronized (responses)
    {
      // poll removes the oldest line and returns null on an empty queue instead of throwing.
      return responses.poll();
    }
  }

  /** Returns the exit code of the app, or null while it runs
    */
  public Integer getExitCode()
  {
    synchronized (responses)
    {
      return exitCode;
    }
  }

  /** Waits until a new response is queued or the app ends, at most 100 ms
    */
  public void waitResponse() throws InterruptedException
  {
    synchronized (responses)
    {
      // Once the app has exited no new line can arrive, so this returns at once. Otherwise
      // wait(100) may return early on a new line, on the exit, or spuriously, so the caller must
      // re-check the queue and exit code.
      if (exitCode == null)
      {
        responses.wait(100);
      }
    }
  }
}
