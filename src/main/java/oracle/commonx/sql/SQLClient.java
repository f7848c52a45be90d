package oracle.commonx.sql;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commonx.errors.ErrConstants;
import oracle.commons.helpers.Utilities;
import oracle.commonx.io.CoreReader;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.processes.Stoppable;

/**
 * Utility to execute SQL queries against database.
 */
public class SQLClient implements Runnable, Stoppable {
    private final Language lang = Language.getInstance();

    // Common error as regex
    private final Pattern COMMON_ERRORS = ErrConstants.EXECUTESQL_COMMON_ERRORS.getRegex();

    // Raw output lines read from the SQL session
    private final List<String> result = new ArrayList<>();

    private final String conName;
    private final CommonConfig uc;
    private final ExecutionEnv env;
    private final String query;
    private final String conNameLog;

    private final boolean serveroutput;
    private final boolean logError;
    private final UpgLogger logger;
    private final String iSqlControlId;

    private List<String> filteredResult = Collections.emptyList();
    private Process process = null;
    private Thread stdoutWinThread = null;
    private boolean cleanExecution = false;
    private String error = null;
    private String errorPrefix = null;
    private int errorNumber = 0;

    /**
     * Builds a SQL client that will be able to execute if instructed.
     * 
     * @param uc     Config of the database
     * @param env    Current execution environment
     * @param query  Query to be run
     * @param conName Container name to connect to. Can also be null for non-cdb
     */
    SQLClient(final ExecutionEnv env, final String conName, final CommonConfig uc, final String query,
            final boolean serveroutput, final boolean logError, final String iSqlControlId, final UpgLogger logger) {
        this.logger = logger;
        this.env = env;
        this.uc = uc;
        this.query = query;
        this.serveroutput = serveroutput;
        this.logError = logError;
        this.iSqlControlId = iSqlControlId;

        // Prepare variable depending on CDB or not
        if (env.getSelectDB() != ExecutionEnv.SelectDB.TARGET_CDB && !uc.isCdb()) {
            // Non cdb target or source, no conName
            this.conName = null;
        } else {
            // Not null only if is either source or target cdb
            this.conName = conName;
        }

        String fConName = (conName != null ? conName : "CDB$ROOT");

        // Adjust container name to print in output on error
        conNameLog = (!uc.isCdb() || uc.isContainerRoot(conName) ? env.getOracleSid() : conName);

    }

    /**
     * Logs in the database and always executes the double line input (set wrap off
     * and pagesize) to show oly the query relevant lines.
     * 
     * Will call stopNow() method on finish running or raised exceptions.
     * 
     * Further information can be gathered with errorNumber, errorPrefix and getError()
     */
    @Override
    public void run() {
        final ExecuteProcess sql = new ExecuteProcess(env, logger, iSqlControlId);
        final String style = createStyle();

        try {
            // The process is kept in the field so stopNow, called from another thread on timeout,
            // can destroy it.
            process = sql.startSilentSqlProcessWithLogin(uc, conName);

            // Open an stdin pipe (will send everything to the child process)
            try (PrintWriter pwStdin = new PrintWriter(process.getOutputStream())) {
                // Go through the login.sql preparation script wait for it to end and then
                // execute instructions
                logger.debug(iSqlControlId + style);
                // The settings are sent first, so they apply to both the marker prompt and the
                // query.
                pwStdin.println(style);

                // Print a message out so we know when to start reading output (stdout)
                logger.debug(iSqlControlId + "prompt " + SQLUtils.outputMarker);
                // We can always recognize this message (it will go through the profile parsing
                // already
                pwStdin.println("prompt " + SQLUtils.outputMarker);

                // Send the query to sql session
                logger.info(iSqlControlId + lang.entxt("ES_EXECUTING_SQL", query, env.getOracleSid(), conName));
                // The query comes after the marker, so filterResult can drop everything printed
                // before it, such as login script output.
                pwStdin.println(query);
            }

            // Read the output of the process
            try (BufferedReader br = createReader()) {
                // Always empty the buffer to avoid issues
                logger.debug(iSqlControlId + lang.entxt("ES_READING_STDOUT"));

                String line;
                // Lines are trimmed and blank ones dropped, so result never holds an empty line.
                // The marker must therefore equal a whole trimmed line.
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (!line.equals("")) {
                        logger.debug(iSqlControlId + "Reading line [" + line + "]");
                        result.add(line);
                    }
                }

                // Ensure process has finished
                logger.debug(iSqlControlId + lang.entxt("ES_WAITING"));

                // This wait matters: stopNow in the finally block marks an error whenever the
                // process is still alive.
                process.waitFor();
            }

        } catch (IOException e) {
            error = iSqlControlId + lang.entxt("SQLCLIENT.IOEXCEPTION", conNameLog, query);
            if (logError) {
                // Log out the message
                String msgeng = iSqlControlId + lang.entxt("SQLCLIENT.IOEXCEPTION", conNameLog, query);
                String msgloc = lang.txt("SQLCLIENT.IOEXCEPTION", conNameLog, query);
                logger.error(msgeng, e, msgloc);
            } else {
                // Log out the message
                logger.info(iSqlControlId + lang.entxt("SQLCLIENT.IOEXCEPTION_INFO", conNameLog, query));
            }
        } catch (AutoUpgException e) {
            // String.valueOf turns a null message into "null", so error is never null here.
            error = iSqlControlId + String.valueOf(e.getMessage());
            if (logError) {
                logger.error(iSqlControlId + e.getMessage());
            } else {
                logger.info(iSqlControlId + e.getMessage());
            }
        } catch (InterruptedException e) {
            if (logError) {
                // Log out the message
                String msgeng = iSqlControlId + lang.entxt("SQLCLIENT.INTERRUPTEDEXCEPTION", conNameLog, query);
                String msgloc = lang.txt("SQLCLIENT.INTERRUPTEDEXCEPTION", conNameLog, query);
                logger.warn(msgeng, e, msgloc);
            } else {
                // Log out the message
                logger.info(iSqlControlId + lang.entxt("SQLCLIENT.INTERRUPTEDEXCEPTION_INFO", conNameLog, query));
            }
            // Restore the interrupt flag
            Thread.currentThread().interrupt();
        } finally {
            // Close session no matter the exception
            stopNow();
        }

        // Filter result from useless prints
        filteredResult = filterResult(result, query);

        // Parse result to find any errors
        for (String line : filteredResult) {
            // Only the filtered output is scanned. The first line matching the pattern sets the
            // error, and a missing number group gives 0.
            Matcher matcher = COMMON_ERRORS.matcher(line);
            if (matcher.find()) {
                // Gather information on an Oracle error found
                if (logError) {
                    // With logError the message carries the whole filtered output; otherwise it
                    // carries only the shortened error line.
                    error = lang.entxt("SQLCLIENT.SQLEXCEPTION", query, Utilities.list2text(filteredResult), conNameLog);
                } else {
                    // Single line error as we don't print the full error
                    error = lang.entxt("SQLCLIENT.SQLEXCEPTION_NO_ORA", query, conNameLog, sanitizeError(line));
                }
                errorPrefix = matcher.group(3);
                errorNumber = matcher.group(4) != null ? Integer.parseInt(matcher.group(4)) : 0;
                // Later error lines are ignored; only the first one is reported.
                logger.info(iSqlControlId + error);
                break;
            }
        }

        // Unless we find an error before return true with the output.
        cleanExecution = (error == null);
    }

    private BufferedReader createReader() throws InterruptedException {
        BufferedReader br;
        // On windows use a buffered reader to flush logs and avoid hanging process.
        if (Constants.IS_WINDOWS) {
            // On Windows the whole output is read into memory by a helper thread. After the join,
            // the reader only ever sees complete output.
            StringBuffer stdoutBuffer = new StringBuffer();
            stdoutWinThread = CoreReader.startAsynchronousReadThread(process.getInputStream(), stdoutBuffer, null,
                    logger, Collections.emptyList());
            // Wait for thread to be completed
            stdoutWinThread.join();
            br = new BufferedReader(new StringReader(stdoutBuffer.toString()));
        } else {
            // Not in windows, just create a standard buffered reader
            InputStream stdout = process.getInputStream();
            // This reader decodes with the platform default charset.
            br = new BufferedReader(new InputStreamReader(stdout));
        }
        return br;
    }

    private String createStyle() {
        // pagesize 0 removes headings and page breaks, and wrap off with linesize 12000 keeps a
        // row on one line. With serveroutput the string is "... linesize 12000 feedback off verify
        // off long 12000 serveroutput on;".
        final String defaultStyle = "set wrap off echo off heading off pagesize 0 linesize 12000 "
            + SQLUtils.SQL_SETTINGS_FEEDBACK_OFF.trim()
            + " verify off long 12000";
        if (!serveroutput) {
            return defaultStyle + ";";
        }
        final String serverOutputOn = " serveroutput on";
        return defaultStyle
            + serverOutputOn
            + ";";
    }

    /**
     * WARNING: This returns the filtered results!! This includes only rows printed
     * after "prompt AutoUpgrade###login.sql DONE###AutoUpgrade"
     * 
     * @return Result of running the query in an filtered List of Strings.
     */
    List<String> getResult() {
        // This is empty until run has finished. It holds the whole output when no marker was
        // found.
        return filteredResult;
    }

    /**
     * Checks wether the query executed without any error on the database
     * 
     * @return true if there was no error while running the query against db.
     */
    boolean wasExecutionFine() {
        // This is false until run ends with no error set.
        return cleanExecution;
    }

    /**
     * 
     * @return a human readable error message extracted from query execution. Will be
     *         null if no errors were found.
     */
    public String getError() {
        return error;
    }

    /**
     * Method to drastically reduce the size of the error messages thrown. This is
     * not always applied but should give a good clean visual feedback on what
     * happened.
     * 
     * @param lineWithError Actual error line
     * @return A string with minimal information to identify the error.
     */
    private String sanitizeError(final String lineWithError) {
        Matcher m = COMMON_ERRORS.matcher(lineWithError);
        // Unlike the find in run, this needs the whole line to match. Other lines are returned
        // unchanged; a match gives "[number]text".
        if (m.matches()) {
            return "[" + m.group(4) + "]" + m.group(5);
        } else {
            return lineWithError;
        }
    }

    /**
     * Method use to filter the original List containing the output of the
     * SQL session. Will take out the prints before the output marker.
     *
     * @param originalResult           Original output, which includes everything
     *                                 printed on the spool by the SQL session.
     * @param sqlCommands source defining the sql commands that were run.
     * @return Filtered result, or the original result if no row matched the
     *         output marker before a login error.
     */
    private List<String> filterResult(final List<String> originalResult, final String sqlCommands) {
        Language lang = Language.getInstance();
        logger.debug(iSqlControlId + lang.entxt("SQLCLIENT.ORIGINAL_RESULT", sqlCommands, originalResult.toString()));

        Pattern ignorePattern = Pattern.compile("^" + SQLUtils.outputMarker + "$");
        // A line starting with ORA-01017 stops the search. The output is then returned whole, and
        // run reports the error line.
        Pattern loginError = Pattern.compile("^ORA-(01017):");
        int startIdx = 0;
        boolean matchFound = false;

        for (String line : originalResult) {
            if (loginError.matcher(line).find()) {
                break;
            }
            // startIdx counts the marker line too, so the sublist starts just after it. For
            // example ["x", marker, "1"] gives startIdx 2 and the result ["1"].
            startIdx++;

            logger.debug(iSqlControlId + lang.entxt("SQLCLIENT.RESULT_FILTER", line));
            if (ignorePattern.matcher(line).find()) {
                // Marker of usable SQL snipet found
                matchFound = true;
                break;
            }
        }

        if (!matchFound) {
            // Return originalResult at no usable prints found
            return originalResult;
        }

        // This is a view over result, which is no longer changed once run reaches this point.
        List<String> returnedOutput = originalResult.subList(startIdx, originalResult.size());
        logger.debug(iSqlControlId + lang.entxt("SQLCLIENT.RETURNED_RESULT", returnedOutput));
        return returnedOutput;
    }

    /**
     * 
     * @return The error prefix if found in SQLPlus output on last execution.
     *         Null if no prefix found.
     */
    public String getErrorPrefix() {
        return errorPrefix;
    }

    /**
     * 
     * @return Error number found on last execution, 0 if none was found
     */
    public int getErrorNumber() {
        return errorNumber;
    }

    @Override
    public void stopNow() {
        // The process is null when it never started, for example when the login failed to launch.
        if (process != null) {
            if (process.isAlive()) {
                // A process still alive means the query did not finish, so the run is marked
                // failed even with no database error.
                error = iSqlControlId + lang.entxt("SQLCLIENT.QUICKSQL.ABORTING");
            }
            // Regardless of what's hapenning kill immediately. Don't even ask for exit or wait for buffer to be flushed
            process.destroy();
        }
        // This interrupts the Windows reader thread when a stop comes during reading.
        if (stdoutWinThread != null && stdoutWinThread.isAlive()) {
            stdoutWinThread.interrupt();
        }
    }
}
