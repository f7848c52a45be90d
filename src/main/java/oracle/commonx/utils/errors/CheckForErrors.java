/*
 * Scans text, either an in-memory buffer or a file read line by line, for database error and
 * warning lines, and reduces them to the single most severe CheckForErrorsStatus. Both checkBuf
 * and checkFile pass each line to checkForErrors. That method tests the line against warning,
 * init-parameter, SQL, stop and fatal patterns, each filtered through one shared ignore pattern by
 * isLineOkay. The constructor can widen the ignore pattern once with codes the caller supplies.
 * For warning and SQL error lines, getOracleError runs the oerr tool under the Oracle home to add
 * detail to the logged message, and the optional job supplies a stage name for the failure reason.
 */
package oracle.commonx.utils.errors;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.errors.ErrConstants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;

/**
 * The Class CheckForErrors check a string/file for errors
 * @module Common
 */
public class CheckForErrors
{
    private final Language lang = Language.getInstance();
    private final String oracleHome;
    private final String oracleSid;
    private final ExecuteProcess executeProcess;
    private final CommonJob<?, ?, ?> job;
    /**
     * Matches only at the start of a line and allows one leading dot, so ".ORA-00600 ..." counts
     * but a line with the code in the middle does not.
     */
    private final String FATAL_ERRORS = "^\\.?ORA-00600|^\\.?ORA-07445";
    private final UpgLogger logger;
    private final List<String> ignoreErrors;
    private final String BUF_NULL_MSG = lang.entxt("CHECKING_BUFFER") + " " + lang.entxt("BUFFER_NULL");
    private final String BUF_ERROR_MSG = lang.entxt("CHECKING_BUFFER") + " " + lang.entxt("BUFFER_ERRORS");
    private final String BUF_OKAY_MSG = lang.entxt("CHECKING_BUFFER") + " " + lang.entxt("BUFFER_OKAY");
    
    /**
     * These patterns come from shared constants; only gptnIgnoreError is ever reassigned, and only
     * in the constructor.
     */
    private Pattern gptnSqlError = ErrConstants.SQL_ERRORS.getRegex();
    private Pattern gptnStopError = ErrConstants.STOP_ERRORS.getRegex() ;
    private Pattern gptnFatalError = Pattern.compile(FATAL_ERRORS);
    private Pattern gptnIgnoreError = ErrConstants.IGNORE_ERRORS.getRegex();
    private Pattern gptnWarning =  ErrConstants.WARNINGS.getRegex();
    private Pattern gptnInitParamError = ErrConstants.INITPARAM_ERROR.getRegex();
    
    public CheckForErrors(final String oracleHome, final String oracleSid, final UpgLogger logger,
                                final List <String> ignoreErrors, final CommonJob<?, ?, ?> job)
    {
        this.logger = logger;
        this.oracleHome = oracleHome;
        this.oracleSid = oracleSid;
        this.ignoreErrors = ignoreErrors;
        // The list must not be null. An empty list, or one whose first entry is "N/A", leaves the
        // default ignore pattern unchanged.
        if (!ignoreErrors.isEmpty() && !ignoreErrors.get (0).equals("N/A"))
        {
            // extend the default ignore pattern with the caller's additional errors
            Stream<String> stream = this.ignoreErrors.stream();
            // Each entry becomes a further start-anchored alternative, e.g. "XYZ-1" gives
            // "|^\.?XYZ-1"; entries are regex text, so any metacharacters in them are interpreted
            // as regex.
            final List <String> additionalIgnoreErrors = stream.map (s -> "|^\\.?" + s).collect(Collectors.toList());
            final String ignoreErrs = ErrConstants.IGNORE_ERRORS.getVal() + String.join("", additionalIgnoreErrors);
            gptnIgnoreError = Pattern.compile(ErrConstants.IGNORE_ERRORS.getVal() + ignoreErrs);
        }
        this.job = job;
        // Runs processes with an environment that holds only the Oracle home; getOracleError uses
        // it to launch oerr.
        this.executeProcess =
                    new ExecuteProcess(ExecutionEnv.getOracleHomeOnlyEnv(oracleHome), this.logger);
    }
    
    /**
     * This constructor is used to create an object instance from a Java class without
     * a job.
     * 
     * @param oracleHome
     * @param oracleSid
     * @param logger
     * @param ignoreErrors
     */
    public CheckForErrors(final String oracleHome, final String oracleSid, final UpgLogger logger,
                                final List <String> ignoreErrors)
    {
         // With no job, failure reasons are built with an empty stage name.
         this(oracleHome, oracleSid, logger, ignoreErrors, null);
    }

    /**
     * @purpose This method gets the detailed information of the error type
     * @param line
     * @return the oerr output for the error on the line, or a blank if none
     */
    private String getOracleError(final String line)
    {
        logger.info(lang.entxt("START"));
        // On Windows no lookup is made and a single space is returned, the same result as for a
        // line with no error code.
        if (Constants.IS_WINDOWS)
        {
            return (" ");
        }
        else
        {
            // The pattern takes a three character prefix followed by a 4-5 digit error number
            final Pattern oraPattern =
                        Pattern.compile("^(...)-(\\d{4,5}):");
            final Matcher oraMatcher = oraPattern.matcher(line);
            // The match must begin the line and end in a colon, e.g. "ABC-01234: text" gives
            // prefix "ABC" and number "01234".
            if (!oraMatcher.find()) 
            {
                logger.info(lang.entxt("END"));
                return (" ");
            }
            final String errorPrefix = oraMatcher.group(1);
            final String errorNumber = oraMatcher.group(2);
    
            final List<String> runCommand = new ArrayList<>();
            // The command is <oracleHome>/bin/oerr <prefix> <number>, so one external process
            // starts for each warning or SQL error line; its raw output becomes the DETAIL_INFO
            // part of the message.
            runCommand.add(oracleHome + File.separator + "bin" + File.separator + "oerr");
            runCommand.add(errorPrefix);
            runCommand.add(errorNumber);
            
            logger.info(lang.entxt("BEGIN") + runCommand.get(0));
            final ExecuteProcess.ProcessResult pResult = executeProcess.doCmds(runCommand, null, null);    
            
            logger.info(lang.entxt("END") + runCommand.get(0));
            logger.info(lang.entxt("END"));
            
            return (pResult.getRawOutput());
        }
    }
    
    /**
     * @param buffer the text to check
     * @return the most severe status found
     */
    public CheckForErrorsStatus checkBuf(final String buffer)
    {
        // Delegates with no container name, so messages carry only the SID.
        return checkBuf (null, buffer);
    }
    
    public CheckForErrorsStatus checkBuf(final String conName, final String buffer)
    {
        CheckForErrorsStatus retstatus = new CheckForErrorsStatus(CheckForErrorsStatus.SUCCESS);
        int idx = 1;
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("CHECKING_BUFFER"));
        // Null or empty input counts as success and is not scanned.
        if (buffer == null || buffer.length() == 0)
        {
            logger.info(lang.entxt("END") + BUF_NULL_MSG);
            return retstatus;
        }
        // String.split treats Constants.NEW_LINE as a regex and drops trailing empty lines.
        final String[] lines = buffer.split(Constants.NEW_LINE);

        for (final String line : lines)
        {
            final CheckForErrorsStatus status = checkForErrors(conName, line, "Buffer", idx);
            // Keeps the highest status code seen; a later line with an equal code does not replace
            // the earlier one, so the earlier reason and info are kept.
            if (retstatus.getStatus() < status.getStatus())
            {
                retstatus = status;
            }
            if (status.getStatus() == CheckForErrorsStatus.SUCCESS || 
                    status.getStatus() == CheckForErrorsStatus.ERROR) {
                idx++;
                continue;
            }
            break;
        }
        String msg = BUF_ERROR_MSG;
        if (retstatus.getStatus() == CheckForErrorsStatus.SUCCESS)
        {
            msg = BUF_OKAY_MSG;
        }
        logger.info(lang.entxt("END") + msg);
        logger.info(lang.entxt("STOP"));
        return retstatus;
    }
    
    public CheckForErrorsStatus checkFile(final String fileName)
    {
         return checkFile (null, fileName);
    }

    public CheckForErrorsStatus checkFile(final String conName, final String fileName)
    {
        CheckForErrorsStatus retstatus = new CheckForErrorsStatus(CheckForErrorsStatus.SUCCESS);
        int lineCounter = 1;
        logger.info(lang.entxt("START"));
        
        // A null file name is treated as success, not as an error.
        if (fileName == null)
        {
            logger.info(lang.entxt("FILE_NULL", fileName));
            logger.info(lang.entxt("STOP"));
            return retstatus;
        }

        logger.info(lang.entxt("BEGIN") + lang.entxt("CHECKING_FILE", fileName));

        logger.info(lang.entxt("BEGIN") + lang.entxt("OPENING_FILE", fileName));
        // try-with-resources closes the reader even when reading fails or the loop breaks early.
        try (BufferedReader br = new BufferedReader(new FileReader(fileName)))
        {
            logger.info(lang.entxt("BEGIN") + lang.entxt("READING_FILE", fileName));
            String line = "";
            while ((line = br.readLine()) != null)
            {
                // Follows the same keep-most-severe and stop-early rule as checkBuf; lineCounter
                // is the 1-based line number reported in messages.
                final CheckForErrorsStatus status = checkForErrors(conName, line, fileName, lineCounter);
                if (retstatus.getStatus() < status.getStatus())
                {
                    retstatus = status;
                }
                if (status.getStatus() == CheckForErrorsStatus.SUCCESS
                            || status.getStatus() == CheckForErrorsStatus.ERROR) 
                {
                    lineCounter++;
                    continue;
                }
                break;
            }
            logger.info(lang.entxt("END") + lang.entxt("READING_FILE", fileName));
        }
        catch (final FileNotFoundException e)
        {
            // A failure to open or read replaces any status gathered from lines already read with
            // ERROR, and processError adds the log position and stage.
            retstatus = new CheckForErrorsStatus(CheckForErrorsStatus.ERROR);
            final String msgeng = lang.entxt("FILENAME_NOT_FOUND") + " " + e.getMessage();
            final String msgloc = lang.txt("FILENAME_NOT_FOUND");
            retstatus.processError(logger, msgeng,
                                       ((job == null) ? "" : job.getStageName()));
            logger.error(msgeng, e, msgloc);
        }
        catch (final IOException e)
        {
            retstatus = new CheckForErrorsStatus(CheckForErrorsStatus.ERROR);
            final String msgeng =
                                lang.entxt("IOEXCEPTION_ERROR") + " " + fileName + " " + e.getMessage();
            final String msgloc = lang.txt("IOEXCEPTION_ERROR") + " " + fileName;
            retstatus.processError(logger, msgeng,
                                       ((job == null) ? "" : job.getStageName()));
            logger.error(msgeng, e, msgloc);
        }
        finally
        {
            // Runs on success and on failure, so the opening-file log entries always pair up.
            logger.info(lang.entxt("END") + lang.entxt("OPENING_FILE", fileName));
        }
        String message;
        // Any status other than success, including stop, fatal and init-parameter, is reported as
        // the file having errors.
        if (retstatus.getStatus() == CheckForErrorsStatus.SUCCESS)
        {
            message = lang.entxt("FILE_OKAY", fileName);
        }
        else
        {
             message = lang.entxt("FILE_ERRORS", fileName);
        }
        logger.info(lang.entxt("END") + message);
        logger.info(lang.entxt("STOP"));
        return retstatus;
    }
    
    /**
     * @purpose This method is used to check for errors
     * @param conName
     * @param line
     * @param fileName
     * @param lineCounter
     * @return the status found for the line
     */
    private CheckForErrorsStatus checkForErrors(final String conName, final String line, 
            final String fileName, final int lineCounter)  {
        // E.g. SID "db1" with container "c1" gives "db1-c1"; a null SID shows as "None".
        String dbDisplayName = (oracleSid != null)? oracleSid: "None";
        CheckForErrorsStatus ret = new CheckForErrorsStatus(CheckForErrorsStatus.SUCCESS);
        if (conName != null && !conName.equals(""))
        {
            dbDisplayName += "-" + conName;
        }
        boolean isOkay = true;
        String msgeng = null;
        String msgloc = null;
        String msg = null;
        String infoloc = null;
        final boolean executionError = false;
        String errorMessage = "";


        // A warning is only logged. It does not change the returned status, and checking goes on
        // with the same line.
        isOkay = isLineOkay(line, gptnWarning, gptnIgnoreError);
        if (!isOkay)
        {
            msg = lang.entxt("AT_LINE_WARNING", Integer.toString(lineCounter), fileName);
            infoloc = getOracleError(line);
            msgeng =
                        lang.entxt("DBNAME_QUALIFIED", dbDisplayName) + lang.entxt("CAUSE", msg)
                                    + lang.entxt("REASON", line)
                                    + lang.entxt("ACTION", lang.entxt("MANUAL"))
                                    + lang.entxt("DETAIL_INFO", infoloc);
            msg = lang.txt("AT_LINE", Integer.toString(lineCounter), fileName);
            msgloc = lang.txt("DBNAME_QUALIFIED", dbDisplayName)
                            + lang.txt("CAUSE", msg) + lang.txt("REASON", line)
                            + lang.txt("ACTION", lang.txt("MANUAL"))
                            + lang.txt("DETAIL_INFO", infoloc);
            logger.warn(msgeng, msgloc);
        }

        // Checked before SQL errors, so a matching line returns INITPARAM_ERROR at once, without
        // logging or processError info.
        isOkay = isLineOkay(line, gptnInitParamError, gptnIgnoreError);
        if (!isOkay)
        {
            // tell user to fix this if there isn't a remedy
            ret.setStatus(CheckForErrorsStatus.INITPARAM_ERROR);
            final String[] oraRawError = line.split(" ");
            // Takes the fifth space-separated token and strips its first and last characters, e.g.
            // a token "'p1'" yields "p1". The line must have at least five tokens, and that token
            // must have at least two characters.
            final String param = oraRawError[4].substring(1,oraRawError[4].length()-1);
            ret.setStatusReason(lang.txt("UNKNOWN_PARAMETER_DETECTED", param));
            return ret;
        }
        
        isOkay = isLineOkay (line, gptnSqlError, gptnIgnoreError);
        if (!isOkay)
        {
            msg = lang.entxt("AT_LINE", Integer.toString(lineCounter), fileName);
            infoloc = getOracleError(line);
            msgeng =
                        lang.entxt("DBNAME_QUALIFIED", dbDisplayName) + lang.entxt("CAUSE", msg)
                                    + lang.entxt("REASON", line)
                                    + lang.entxt("ACTION", lang.entxt("MANUAL"))
                                    + lang.entxt("DETAIL_INFO", infoloc);
            msg = lang.txt("AT_LINE", Integer.toString(lineCounter), fileName);
            msgloc = lang.txt("DBNAME_QUALIFIED", dbDisplayName)
                            + lang.txt("CAUSE", msg) + lang.txt("REASON", line)
                            + lang.txt("ACTION", lang.txt("MANUAL"))
                            + lang.txt("DETAIL_INFO", infoloc);
            // processError puts the log file position in the info and the message and stage in the
            // reason. A later stop or fatal match keeps these texts and only raises the code.
            ret = new CheckForErrorsStatus(CheckForErrorsStatus.ERROR).processError(logger, msgeng,
                                        ((job == null) ? "" : job.getStageName()));
            logger.error(msgeng, msgloc);
        }
        else // no sql errors found, so this is okay so far
        {
            // A line that is not an unignored SQL error returns here, so the stop and fatal
            // patterns are tested only on lines that already matched as SQL errors.
            return ret;
        }
        
        isOkay = isLineOkay(line, gptnStopError, gptnIgnoreError);
        if (!isOkay)
        {
            ret.setStatus(CheckForErrorsStatus.COM_ERROR);
            return ret;
        }

        // Stop is tested before fatal, so a line matching both is reported as COM_ERROR.
        isOkay = isLineOkay(line, gptnFatalError, gptnIgnoreError);
        if (!isOkay)
        {
            ret.setStatus(CheckForErrorsStatus.FATAL_ERROR);
            return ret;
        }

        return ret;
    }

    /**
     * A line fails only when the error pattern is found somewhere in it (by find, within the
     * pattern's own anchors) and the ignore pattern is not. An ignore match therefore suppresses
     * every kind of error on that line.
     */
    private boolean isLineOkay(final String line, final Pattern ptnError, final Pattern ptnIgnoreError)
    {
        boolean isOkay = true;
        final Matcher error = ptnError.matcher(line);
        if (error.find())
        {
            final Matcher ignoreError = ptnIgnoreError.matcher(line);
            if (!ignoreError.find())
            {
                isOkay = false;
            }
        }
        return isOkay;
    }
}
