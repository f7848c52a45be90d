package oracle.upgrade.commons.processes;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.context.AppContext;
import oracle.commons.context.Constants;
import oracle.commonx.logger.UpgLogger;

/**
 * 
 * Utility class to read an InputStream line by line. If a file name is given, the lines are appended to that file,
 * otherwise they are appended to the output buffer if available.
 */

public class ReadInputStream extends Thread {

  private final InputStream inputStream;
  private final StringBuffer outputBuffer;
  private final String fileName;
  private final UpgLogger logger;

  /**
   * Keeps track of the script being run. Captures the name echoed after "DONE PROCESSING SCRIPT"<br>
   * The marker needs to be echoed with prompt, e.g. "prompt DONE PROCESSING SCRIPT[script.sql]".
   * Volatile: the waiting caller's thread reads what the reader thread writes.
   */
  private volatile String lastScript = null;

  private static final String SCRIPT_PROCESSING = "DONE PROCESSING SCRIPT";
  /**
   * Matches the marker at the end of a line and captures everything up to the last ']'. For
   * example, "DONE PROCESSING SCRIPT[a.sql]" gives "a.sql". find() allows text before the marker.
   */
  private static final Pattern SCRIPT_PROCESSING_PATTERN = Pattern.compile(SCRIPT_PROCESSING + "\\[(.*)\\]$");

  public ReadInputStream(InputStream inputStream, StringBuffer outputBuffer, String fileName, UpgLogger logger) {
    this.logger = logger;
    this.inputStream = inputStream;
    this.outputBuffer = outputBuffer;
    this.fileName = fileName;
    setName("async_read");
  }

  /**
   * Has no output buffer, so lines go only to the file. When fileName is null, they are read and
   * dropped.
   */
  public ReadInputStream(InputStream inputStream, String fileName, String threadId, UpgLogger logger) {
    this.setName(threadId);
    this.logger = logger;
    this.inputStream = inputStream;
    this.outputBuffer = null;
    this.fileName = fileName;
  }

  @Override
  public void run() {
    String line = null;
    FileWriter fstream = null;
    BufferedWriter out = null;
    logger.info(AppContext.lang.entxt("START"));
    try {
      logger.info(AppContext.lang.entxt("BEGIN") + AppContext.lang.entxt("SETUP_READER"));
      InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
      BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
      logger.info(AppContext.lang.entxt("END") + AppContext.lang.entxt("SETUP_READER"));

      if (fileName != null) {
        logger.info(AppContext.lang.entxt("BEGIN") + AppContext.lang.entxt("SETUP_WRITER"));
        // Opens in append mode, so output from earlier runs is kept.
        fstream = new FileWriter(fileName, true);
        out = new BufferedWriter(fstream);
        logger.info(AppContext.lang.entxt("END") + AppContext.lang.entxt("SETUP_WRITER"));
      }

      logger.info(AppContext.lang.entxt("BEGIN") + AppContext.lang.entxt("READING_OUTPUT"));
      // Reads until the process closes the stream.
      while ((line = bufferedReader.readLine()) != null) {
        Matcher m = SCRIPT_PROCESSING_PATTERN.matcher(line);
        // Marker lines only update lastScript and are never written to the file or buffer.
        if (m.find()) {
          lastScript = m.group(1);
          continue;
        }
        // A file, when given, takes precedence and the buffer then receives nothing. Each line is
        // flushed so the file can be read while the process runs.
        if (out != null) {
          out.write(line);
          out.newLine();
          out.flush();
        } else if (outputBuffer != null) {
          outputBuffer.append(line).append(Constants.NEW_LINE);
        }
      }
      logger.info(AppContext.lang.entxt("END") + AppContext.lang.entxt("READING_OUTPUT"));

      logger.info(AppContext.lang.entxt("BEGIN") + AppContext.lang.entxt("CLOSE_FILE", fileName));
      if (out != null) {
        out.close();
      }
      logger.info(AppContext.lang.entxt("END") + AppContext.lang.entxt("CLOSE_FILE", fileName));
      bufferedReader.close();
      logger.info(AppContext.lang.entxt("STOP"));
    } catch (IOException e) {
      String msgeng = AppContext.lang.entxt("IOEXCEPTION_ERROR") + " " + e.getMessage();
      String msgloc = AppContext.lang.txt("IOEXCEPTION_ERROR");
      logger.error(msgeng, e, msgloc);
    } catch (NullPointerException e) {
      String msgeng = AppContext.lang.entxt("NULLPOINTER_ERROR") + " " + e.getMessage();
      String msgloc = AppContext.lang.txt("NULLPOINTER_ERROR");
      logger.error(msgeng, e, msgloc);
    }
  }

  /**
   * Starts a separate reader instance with its own lastScript. Waiting for a script must go
   * through that returned instance, not this one.
   */
  public Thread asynchronousRead(InputStream inputStream, StringBuffer outputBuffer, String fileName) {
    logger.info(AppContext.lang.entxt("START"));
    ReadInputStream readInputStream = new ReadInputStream(inputStream, outputBuffer, fileName, logger);
    readInputStream.start(); // Start Asynchronous Read of the InputStream
    logger.info(AppContext.lang.entxt("START"));
    return readInputStream;

  }

  /**
   * Send a prompt command to stdin stream and WAIT until last processed script = scriptName
   * 
   * @param stdin
   * @param scriptName
   * @throws IOException when the output ends before the marker
   * @throws InterruptedException
   */
  public void waitForScriptToEnd(OutputStream stdin, String scriptName) throws IOException, InterruptedException {
    // Without stdin no marker can be sent, so it returns at once without waiting.
    if (stdin == null) {
      return;
    }
    // The process echoes this prompt back on its output, where run() records the name in
    // lastScript.
    stdin.write(("prompt " + SCRIPT_PROCESSING + "[" + scriptName + "]" + "\n").getBytes());
    stdin.flush();
    // Polls every 500 ms until this instance's reader has seen the marker for scriptName. A reader
    // that has ended (the process closed its output) can no longer see it.
    while (lastScript == null || !lastScript.equals(scriptName)) {
      if (!isAlive() && !scriptName.equals(lastScript)) {
        throw new IOException(AppContext.lang.entxt("IOEXCEPTION_ERROR") + scriptName);
      }
      Thread.sleep(500);
    }
  }
}
