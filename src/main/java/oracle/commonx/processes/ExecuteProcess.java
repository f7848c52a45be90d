package oracle.commonx.processes;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commonx.io.CoreReader;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.security.Security;
import oracle.commons.utils.errors.CommonException;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;
import oracle.upgrade.autoupgrade.utils.security.keystore.ProcessPasswordWriter;

/**
 * This class is used to execute the calls to run sqlplus.
 */

public class ExecuteProcess
{
    static private final Language lang = Language.getInstance();

    /**
     * Inner (non-static) class so it can read the enclosing NEW_LINE when trimming; instances are
     * only built through newProcessResult and newFailedProcessResult.
     */
    public class ProcessResult
    {
        private String outputStr;
        private final int errorCode;
        private static final int SUCCESS = 0;

        private ProcessResult(String str, int errorCode)
        {
            // A null output is stored as "", so hadNoOutput, trimNewLines and hasOraError never
            // see null.
            this.outputStr = (str != null) ? str : "";
            this.errorCode = errorCode;
        }

        public String getRawOutput()
        {
            return outputStr;
        }

        public String getLoggedOutput()
        {
            // Empty or whitespace-only output is replaced by the English EMPTY_RESULT text so the
            // log never shows a blank result.
            return !hadNoOutput() ? outputStr : lang.entxt("EMPTY_RESULT");
        }

        /**
         * Get the output for logging in the local language.
         *
         * @return logged output for sql command.
         */
        public String getLoggedLocalOutput()
        {
            return !hadNoOutput() ? outputStr : lang.txt("EMPTY_RESULT");
        }

        public boolean hadNoOutput()
        {
            // Whitespace-only output counts as empty, e.g. "\n  \n" gives true.
            return outputStr.trim().length() == 0;
        }
        public int getErrorCode()
        {
            return errorCode;
        }

        public void trimNewLines()
        {
            // Removes every platform line separator, not just trailing ones, so multi-line output
            // is joined into one line before trimming.
            outputStr = outputStr.replaceAll(NEW_LINE, "").trim();
        }

        /*
         *
         * @return false if the error code != success
         */
        public boolean wasSuccessful()
        {
            // Only exit code 0 is success; the -1 used for a process that never started is a
            // failure here.
            return getErrorCode() == SUCCESS;
        }

        /**
         * Check whether the result contains an Oracle error.
         *
         * @return true if the result contains an Oracle error.
         *
         */
        public boolean hasOraError()
        {
            // Matches "ORA-" anywhere in the text, so it is true even when the exit code is 0.
            return outputStr != null && outputStr.contains("ORA-");
        }

    }


    /**
     * Lower-cased once so setLibsForSqlplus can match "linux", "sunos" and "aix" with plain
     * contains checks.
     */
    private final String OS_NAME = System.getProperty("os.name").toLowerCase();
    private final String NEW_LINE = System.getProperty("line.separator");
    private final ExecutionEnv env;
    private final UpgLogger logger;
    private final String processId;
    /**
     * Synchronized because destroyAllProcesses may run from another thread while doCmds adds or
     * removes entries.
     */
    private final List<Process> processList =
        Collections.synchronizedList(new ArrayList<Process>());


    private final static String EXECUTING_CMDS_MSG =
         lang.entxt("EXECUTING_CMDS") + " " + lang.entxt("COMMANDS");
    
    private static final String SQL_COMMAND_MSG = lang.entxt("SQL_COMMAND") + " " + lang.entxt("COMMAND");

    private static final String VALIDATE_CMD_MSG = lang.entxt("VALIDATING") + " " +lang.entxt("COMMAND");

    private static final String CALLING_REDIRECT_MSG = lang.entxt("PROCESSBUILDER") +
            lang.entxt("REDIRECTERRSTREAM");
    private static final String SETTING_ENVIRONMENT_MSG = lang.entxt("SETTING") + " " +
            lang.entxt("ORACLE_ENV");
    private static final String SQL_SENDING_MSG = lang.entxt("SENDING") + " " +
            SQL_COMMAND_MSG + ":" + " ";
    private static final String SENDING_COMMAND_MSG = lang.entxt("SENDING") + " " +
             lang.entxt("COMMANDS");
   /**
    * The constructor for ExecuteProcess
    * @param env - ExecutionEnv object
    * @param logger - logger to write to
    */
    public ExecuteProcess(ExecutionEnv env, UpgLogger logger)
    {
        this(env, logger, "");
    }

    /**
     * The constructor for ExecuteProcess
     *
     * @param env - ExecutionEnv object.
     * @param processId - string representing the process id.
     */
    public ExecuteProcess(ExecutionEnv env, UpgLogger logger, String processId)
    {
        this.logger = logger;
        this.env = env;
        this.processId = processId;
    }

    /**
     * Set Oracle environment and start process.
     *
     * @return Process that just started.
     */
    public Process startProcess(List<String> runCommand)
    {

        String oracleHome = env.getOracleHome();
        // Set Java process environment.
        // Set PATH to ensure sqlplus is called from right home.
        String oracleBin = oracleHome + File.separator
                + "bin";
        // Get the current path
        String currPath = System.getenv("PATH");
        // ORACLE_HOME/bin is put first so its executables win over any of the same name on the
        // inherited PATH.
        String newPath = oracleBin + File.pathSeparator + currPath;
        String command = runCommand.get(0);

        logger.info(processId + lang.entxt("START") );

        logger.info(processId + lang.entxt("BEGIN") + command);

        //Perform validation on the command.
        logger.info(processId + lang.entxt("BEGIN") + VALIDATE_CMD_MSG);

        File file = new File(command);
        // On Windows a bare name is retried with .exe, then .cmd, then .bat; the first existing
        // file is kept, and if none exists the .bat path is tested and rejected below.
        if (!file.exists() && Constants.IS_WINDOWS )
        {
            file = new File(command + ".exe");
            if(!file.exists())
            {
              file = new File(command + ".cmd");
            }
            if(!file.exists())
            {
              file = new File(command + ".bat");
            }
        }
        if (!file.exists())
        {
            String msgeng = lang.entxt("INVALID_COMMAND", command);
            String msgloc = lang.txt("INVALID_COMMAND", command);
            logger.warn(msgeng, msgloc);
            // Returns null instead of throwing; doCmds turns null into a failed result with exit
            // code -1.
            return null;
        }

        if (!file.canExecute())
        {
            logger.warn(lang.entxt("COMMAND_UNABLE_EXECUTE", command), lang.txt("COMMAND_UNABLE_EXECUTE", command));
            return null;
        }
        logger.info(processId + lang.entxt("END") + VALIDATE_CMD_MSG);

        // create process
        File workDir = new File(env.getWorkDir());
        
        logger.info(processId + lang.entxt("BEGIN") + lang.entxt("PROCESSBUILDER"));
        ProcessBuilder processBuilder = new ProcessBuilder(runCommand).directory(workDir);
        logger.info(processId + lang.entxt("END") + lang.entxt("PROCESSBUILDER"));

        logger.info(processId + lang.entxt("BEGIN") + CALLING_REDIRECT_MSG);
        //Redirect std error to std output
        processBuilder.redirectErrorStream(true);
        logger.info(processId + lang.entxt("END") + CALLING_REDIRECT_MSG);
        logger.info(processId  + lang.entxt("BEGIN") + SETTING_ENVIRONMENT_MSG);
        //sqlplus uses env. variables.
        Map<String, String> processEnv = processBuilder.environment();

        //Add ORACLE_HOME, ORACLE_SID.
        env.addEnvToProcess(processEnv, logger);
        // Set after addEnvToProcess so the PATH built here replaces any PATH that call may have
        // put in the map.
        processEnv.put("PATH", newPath);
        setLibsForSqlplus(processEnv, oracleHome);
        logger.info(processId + lang.entxt("END") + SETTING_ENVIRONMENT_MSG);

        Process process;

        logger.info(processId + lang.entxt("BEGIN") + lang.entxt("CREATE_PROCESS"));
        try
        {
            process = processBuilder.start();
        }

        catch(IOException e)
        {

            // On start failure the error is logged and null is returned, the same contract as the
            // validation failures above.
            process = null;

            String msgeng = lang.entxt("IOEXCEPTION_ERROR") +
                    lang.entxt("PROCESS_CREATION_FAILED_MSG") +
                    e.getMessage();

            String msgloc = lang.txt("IOEXCEPTION_ERROR") +
                    lang.txt("PROCESS_CREATION_FAILED_MSG");

            logger.error(msgeng, e, msgloc);
        }
        finally
        {
            logger.info(processId + lang.entxt("END") + lang.entxt("CREATE_PROCESS"));
            logger.info(processId + lang.entxt("END") + command);
            logger.info(processId + lang.entxt("STOP") )    ;
        }

        return process;

    }

    /** Login to sqlplus using sysdba credentials.
     * Should only be called <b>once</b> per sqlplus session.
     * An entry 'connect user/***** as sysdba'
     * will be written to sqlplus' standard input.
     */
    private void login(OutputStream stdin) throws AutoUpgException, IOException {
        logger.debug("Adding connection information");
        Security security = Security.newInstance();

        // The credentials are sent over standard input instead of the command line.
        stdin.write("connect ".getBytes());
        stdin.write(security.getUser());
        stdin.write("/".getBytes());
        stdin.write(security.getPass());
        stdin.write(" as sysdba".getBytes());
        stdin.write(NEW_LINE.getBytes());
        logger.debug("Done adding connection information");
    }

    /**
     * Starts sqlplus in silent mode and then logs in to Oracle
     * as sysdba, switching to the given container if needed.
     */
    public Process startSilentSqlProcessWithLogin(CommonConfig uc, String conName) throws IOException, AutoUpgException
    {
        // Silent mode plus /nolog: sqlplus starts without a connection, and login happens only
        // through logIntoSqlplus.
        Process sqlplusProcess = startSqlPlusProcess(true);
        logIntoSqlplus(sqlplusProcess, uc, conName);
        return sqlplusProcess;
    }

    /**
     * Starts sqlplus in silent mode and without logging in to Oracle.
     */
    public Process startSilentSqlProcessWithoutLogin() throws IOException
    {
        return startSqlPlusProcess(true);
    }

    /**
     * Starts sqlplus in non-silent mode and then logs in to Oracle
     * as sysdba, switching to the given container if needed.
     */
    public Process startNonSilentSqlProcessWithLogin(CommonConfig uc, String conName) throws IOException, AutoUpgException
    {
        Process sqlplusProcess = startSqlPlusProcess(false);
        logIntoSqlplus(sqlplusProcess, uc, conName);
        return sqlplusProcess;
    }

    /**
     * Unlike startProcess, this does not check that the sqlplus file exists, and an IOException
     * from start propagates to the caller.
     */
    private Process startSqlPlusProcess(boolean useSilentMode) throws IOException
    {
        String oracleBin = env.getOracleHome() + File.separator + "bin";
        String sqlPlus = oracleBin + File.separator + "sqlplus";

        List<String> sqlplusCmd =
            useSilentMode ? Arrays.asList(sqlPlus, "-silent", "/nolog") :
                            Arrays.asList(sqlPlus, "/nolog");

        // create process
        logger.info(processId + lang.entxt("BEGIN") + sqlplusCmd);
        File workDir = new File(env.getWorkDir());
        ProcessBuilder processBuilder = new ProcessBuilder(sqlplusCmd).directory(workDir);

        //Redirect std error to std output
        processBuilder.redirectErrorStream(true);
        logger.info(processId + lang.entxt("BEGIN") + SETTING_ENVIRONMENT_MSG);
        //sqlplus uses env. variables.
        Map<String, String> processEnv = processBuilder.environment();

        //Add ORACLE_HOME, ORACLE_SID.
        env.addEnvToProcess(processEnv, logger);
        // Get the current path
        String currPath = System.getenv("PATH");
        // Same PATH ordering as startProcess: the chosen home's bin directory comes before the
        // inherited PATH.
        String newPath = oracleBin + File.pathSeparator + currPath;
        processEnv.put("PATH", newPath);
        logger.debug("PATH=" + newPath);
        setLibsForSqlplus(processEnv, env.getOracleHome());

        logger.info(processId + lang.entxt("END") + SETTING_ENVIRONMENT_MSG);

        logger.info(processId + lang.entxt("BEGIN") + lang.entxt("CREATE_PROCESS"));

        Process process = processBuilder.start();

        logger.info(processId + lang.entxt("END") + lang.entxt("CREATE_PROCESS"));
        return process;
    }


    private void logIntoSqlplus(Process process, CommonConfig uc, String conName) throws AutoUpgException, IOException {
        OutputStream stdin = process.getOutputStream();
        login(stdin);
        // A container switch happens only in a CDB for a named container other than CDB$ROOT; a
        // conName equal to the SID is switched to only when the SID itself is a known container.
        if (uc.isCdb() &&
                conName != null &&
                !conName.equals("CDB$ROOT") &&
                (!conName.equals(uc.getSid()) ||
                        uc.getContainer(uc.getSid()).isPresent()))
        {
            Optional<Container> tmpContainer = uc.getContainer(conName);
            Optional<Container> container;

            // Use the setup data if the container could not be found by the given name.
            if (!tmpContainer.isPresent() && env.getSelectDB() == ExecutionEnv.SelectDB.SOURCE) {
                container = uc.getInitialContainer(conName);
            } else {
                container = tmpContainer;
            }

            if (!container.isPresent()) {
                throw new AutoUpgException(lang.txt("NO_CONTAINER_SWITCH", conName));
            }
            logger.debug("alter session set \"_oracle_script\"=true;\n");
            // "_oracle_script" is turned on before the container switch and, in most cases, turned
            // off again right after it.
            stdin.write("alter session set \"_oracle_script\"=true;\n".getBytes());
            // Exiting on error only around the switch means a failed "set container" ends the
            // session instead of running later commands in the wrong container.
            String exitOnError = "WHENEVER SQLERROR EXIT;" + NEW_LINE;
            logger.debug(exitOnError);
            stdin.write(exitOnError.getBytes());
            String setContainer = "alter session set container=\"" + conName + "\";" + NEW_LINE;
            logger.debug(setContainer);
            stdin.write(setContainer.getBytes());
            // Errors are tolerated again after the switch, so later commands in the session do not
            // end sqlplus on failure.
            String continueOnError = "WHENEVER SQLERROR CONTINUE;" + NEW_LINE;
            logger.debug(continueOnError);
            stdin.write(continueOnError.getBytes());
            final String currentVersion = env.getSelectDB() == ExecutionEnv.SelectDB.SOURCE ? uc.getSourceVersion() : uc.getTargetVersion();

            // "_oracle_script" stays on only for a proxy PDB whose version is "N/A" or below 19;
            // for example a proxy PDB at 18 keeps it on, and one at 19 turns it off.
            boolean setOracleScriptOff = !container.get().isProxyPdb() ||
                    (!currentVersion.equals("N/A") && Utilities.cmpVersions(currentVersion, Version.V19) >= 0);
            if (setOracleScriptOff) {
                logger.debug("alter session set \"_oracle_script\"=false;\n");
                stdin.write("alter session set \"_oracle_script\"=false;\n".getBytes());
            }
        }

    }


    /**
     * Set up the correct libraries for sqlplus environment.
     */
    private void setLibsForSqlplus(Map<String, String> env, String oracleHome)
    {
        // Stays "Not Set" only for logging; every branch below overwrites it.
        String libpath = "Not Set";
        logger.info(processId + lang.entxt("START"));

            // On Linux, ORACLE_HOME/lib goes before any inherited LD_LIBRARY_PATH so the home's
            // client libraries load first.
            if (OS_NAME.contains("linux") )
            {
                if (System.getenv("LD_LIBRARY_PATH") != null)
                {
                    libpath = oracleHome + File.separator + "lib"  +
                    File.pathSeparator +
                    System.getenv("LD_LIBRARY_PATH");
                    env.put("LD_LIBRARY_PATH", libpath);
                }
                else
                {
                    libpath = oracleHome + File.separator + "lib";
                    env.put("LD_LIBRARY_PATH", libpath);
                }
            }
            else if (OS_NAME.contains("sunos"))
            {

                // Solaris sets both the 64-bit and the generic variable; LD_LIBRARY_PATH_64 is
                // written only when it is already set in this JVM's environment.
                if (System.getenv("LD_LIBRARY_PATH_64") != null)
                {
                    libpath = oracleHome + File.separator + "lib" +
                    File.pathSeparator +
                    System.getenv("LD_LIBRARY_PATH_64");
                    env.put("LD_LIBRARY_PATH_64", libpath);
                }

                if (System.getenv("LD_LIBRARY_PATH") != null)
                {
                    libpath = oracleHome + File.separator + "lib"  +
                    File.pathSeparator +
                    System.getenv("LD_LIBRARY_PATH");
                    env.put("LD_LIBRARY_PATH", libpath);
                }
                else
                {
                    libpath = oracleHome + File.separator + "lib";
                    env.put("LD_LIBRARY_PATH", libpath);
                }

            }


           else if (OS_NAME.contains("aix") )
            {
                if (System.getenv("LIBPATH") != null)
                {
                    libpath = oracleHome + File.separator + "lib" +
                    File.pathSeparator +
                    System.getenv("LIBPATH");
                    env.put("LIBPATH", libpath);
                }
                else
                {
                    libpath = oracleHome + File.separator + "lib";
                    env.put("LIBPATH", libpath);
                }
            }

            else
            {
                    // Any other OS prefers ORACLE_HOME/lib32 when that directory exists; otherwise
                    // only ORACLE_HOME/lib is used.
                    String libPth32 = oracleHome + File.separator + "lib32";
                    File file = new File(libPth32);
                    if (file.exists())
                    {
                        libpath = libPth32
                                + File.pathSeparator
                                + System.getenv("LD_LIBRARY_PATH");
                        env.put("LD_LIBRARY_PATH", libpath);
                    } else
                    {
                        libpath = oracleHome + File.separator + "lib";
                        env.put("LD_LIBRARY_PATH", libpath);
                    }
            }
        logger.debug("LIBRARY_PATH=" + libpath);
        logger.info(processId + lang.entxt("STOP") );
    }
    /**
     * Execute a list of commands by writing them to the standard input
     * of the given process.
     *
     *
     * @param process - Process to execute the SQL commands.
     * @param commands - List of commands.
     * @param fileName - String representing an optional filename for a resource
     * bundle. This file if it exists should be part of the calling module.
     * @param lineConsumers - called with each line of output.
     *
     * @return output from executing the command.
     */
    private String executeCmds(Process process, List<String> commands, String fileName,
            List<Consumer<String>> lineConsumers, String keystoreAlias)
    {
        StringBuffer retResult = new StringBuffer();
        // Only the first command is used, and only for the log line; an empty list throws here.
        String cmd = (commands != null) ? commands.get(0) : "None";
        String processMsg = (process != null) ? process.toString() : "0";
        String startMsg = lang.entxt("PROCESS_EQ") + processMsg +
        " " + lang.entxt("COMMAND") + " " + cmd;
        logger.info(processId + lang.entxt("START")  );

        logger.info(processId + lang.entxt("BEGIN") + startMsg);

        if (process == null)
        {

            String msgeng = lang.entxt("INVALID_PROCID");

            String msgloc = lang.txt("INVALID_PROCID");

            logger.info(msgeng, msgloc);
            logger.info(processId + lang.entxt("END") + startMsg);
            logger.info(processId + lang.entxt("STOP"));
            // With no process it returns fileName instead of command output.
            return fileName;
        }
        try
        {
            logger.info(processId + lang.entxt("BEGIN") + SENDING_COMMAND_MSG);

            //Main stream for writing commands to sqlplus.
            OutputStream outputStream = process.getOutputStream();
            PrintWriter sqlplusPrintWriter = new PrintWriter(outputStream);

            final StringBuffer stdout = new StringBuffer();
            // stdout is drained on its own thread before any input is written, so sqlplus cannot
            // block on a full output pipe while this thread is still writing.
            final Thread stdoutThread =
                    CoreReader.startAsynchronousReadThread(process.getInputStream(), stdout, fileName, logger,
                            lineConsumers);

            if (commands != null)
            {
                for (String command : commands)
                {
                    logger.info(processId + lang.entxt("BEGIN") + SQL_SENDING_MSG + command);
                    sqlplusPrintWriter.println(command);
                    logger.info(processId + lang.entxt("END") + SQL_SENDING_MSG + command);
                }
            }
            if (keystoreAlias != null)
            {
                try
                {
                    KeyStore.getInstance().usePassword(new ProcessPasswordWriter(sqlplusPrintWriter), keystoreAlias);
                }
                catch (CommonException e)
                {
                    logger.warn(e.getMessage(), e);
                }
            }
            // Closing stdin sends EOF, which lets sqlplus finish once the commands are read;
            // without it join and waitFor would wait forever.
            sqlplusPrintWriter.close();

            logger.info(processId + lang.entxt("END") + SENDING_COMMAND_MSG);

            logger.info(processId + lang.entxt("BEGIN") + lang.entxt("RETRIEVING_RESULTS"));

            // The reader is joined before waitFor so all output is in stdout by the time it is
            // copied.
            stdoutThread.join();
            process.waitFor();

            logger.info(processId + lang.entxt("END") + lang.entxt("RETRIEVING_RESULTS"));
            logger.info(processId + lang.entxt("END") + startMsg);
            retResult.append(stdout);
        }
        catch (InterruptedException e)
        {
            // On interrupt the error is logged and whatever is in retResult, normally empty, is
            // returned; the interrupt flag is not restored.
            String msgeng = lang.entxt("IOEXCEPTION_ERROR") + e.getMessage();
            String msgloc = lang.txt("IOEXCEPTION_ERROR");
            logger.error(msgeng, e, msgloc);
        }
        finally
        {
            logger.info(processId + lang.entxt("STOP")    );
        }

        return retResult.toString();
    }

    /*
     * The following methods focus on running individual commands with sqlplus ie.
     * starting sqlplus, executing commands and killing sqlplus.
     */

    /**
     * Executes a list of commands.
     *
     * It starts the given run command and passes the commands to it.
     * 
     * @param runCommand -String that can be used to start a process.
     * @param commands - List containing the commands.
     * @param fileName - String representing filename for the
     * resource Bundle.
     * @return A ProcessResult holding the result of the command.
     * 
     */
    public ProcessResult doCmds(List<String> runCommand,
            List<String> commands, String fileName)
    {
        return doCmds(runCommand, commands, fileName, false);
    }

    /**
     * Executes a list of commands.
     *
     * It starts the given run command and passes the commands to it.
     *
     * @param runCommand -String that can be used to start a process.
     * @param commands - List containing the commands.
     * @param fileName - String representing filename for the
     * resource Bundle.
     * @param suppressWarningOnError - log a failed result as info instead of a warning.
     * @return A ProcessResult holding the result of the command.
     *
     */
    public ProcessResult doCmds(List<String> runCommand,
            List<String> commands, String fileName, boolean suppressWarningOnError)
    {
        return doCmds(runCommand, commands, fileName, suppressWarningOnError, Collections.emptyList(), null);
    }

    /**
     * Executes a list of commands, handing each line of output to the given consumers.
     *
     * @param runCommand -String that can be used to start a process.
     * @param commands - List containing the commands.
     * @param fileName - String representing filename for the output.
     * @param lineConsumers - called with each line of output as it is read.
     * @return A ProcessResult holding the result of the command.
     */
    public ProcessResult doCmds(List<String> runCommand,
            List<String> commands, String fileName, List<Consumer<String>> lineConsumers)
    {
        return doCmds(runCommand, commands, fileName, false, lineConsumers, null);
    }

    /**
     * Executes a list of commands, then writes the password the keystore holds under the given
     * alias (if not null) to the process's input.
     */
    public ProcessResult doCmds(List<String> runCommand,
            List<String> commands, String fileName, boolean suppressWarningOnError,
            List<Consumer<String>> lineConsumers, String keystoreAlias)
    {
        String fileNam = (fileName != null) ? fileName : "None";
        String cmd = (commands != null) ? commands.get(0) : "None";
        // runCommand must not be null here; commands may be null and is then logged as "None".
        String runCmd = (runCommand).toString();
        String msgeng = null; String msgloc = null;
        String EQUAL_MSG = "=";

        String startMsg = lang.entxt("ORACLE_HOME") + EQUAL_MSG + env.getOracleHome()
                + " " + lang.entxt("ORACLE_SID") + EQUAL_MSG + env.getOracleSid()
                + " " + lang.entxt("RUN_COMMAND") + " " + EQUAL_MSG +  runCmd +
                " " + lang.entxt("COMMAND") + EQUAL_MSG + cmd + " " + lang.entxt("FILENAME") +
                EQUAL_MSG + fileNam;


        logger.info(processId + lang.entxt("START"));
        logger.info(processId + lang.entxt("BEGIN") + startMsg);
        List<String> runOsCommand = new ArrayList<String>();
        // On Windows the command runs through the configured command interpreter with /C, so
        // startProcess checks and runs that interpreter, not runCommand.get(0) itself.
        if (Constants.IS_WINDOWS) {
            runOsCommand.add(Constants.WINDOWS_CMD_PTH);
            runOsCommand.add("/C");
        }
        runOsCommand.addAll(runCommand);
        logger.info(processId + lang.entxt("BEGIN") + lang.entxt("START_PROCESS"));
        // Start and get process.
        Process process = startProcess(runOsCommand);

        if (process == null)
        {
            msgeng = lang.entxt("INVALID_PROCID");
            msgloc = lang.txt("INVALID_PROCID");
            logger.info( msgeng,msgloc);

            // Exit code -1 marks a process that never started, so wasSuccessful is false and the
            // caller gets no output.
            ProcessResult pResult = newFailedProcessResult(runCommand.get(0));

            logger.warn(lang.entxt("PROCESS_RESULT", pResult.getErrorCode(),pResult.getLoggedOutput()));
            return pResult;
        }

        // Registered before any command is sent, so destroyAllProcesses can kill a process that is
        // still running.
        processList.add(process);

        String processMsg = process.toString();
        logger.info(processId + lang.entxt("END") + lang.entxt("START_PROCESS")  +
        " " + processMsg);

        logger.info(processId + lang.entxt("BEGIN") + EXECUTING_CMDS_MSG);

        String retBuffer = executeCmds(process, commands, fileName, lineConsumers, keystoreAlias);

        logger.info(processId + lang.entxt("END") + EXECUTING_CMDS_MSG);
        logger.info(processId + lang.entxt("END") + startMsg);

        // executeCmds has waited for the process, unless that wait was interrupted (the job is
        // stopped): a process still running then counts as failed, and is ended below.
        ProcessResult pResult = newProcessResult(retBuffer, process.isAlive() ? -1 : process.exitValue());

        if (pResult.wasSuccessful())
        {
            logger.info(processId + lang.entxt("PROCESS_OK", pResult.getLoggedOutput()));
        }
        else
        {
            if(suppressWarningOnError) {
                logger.info(processId + lang.entxt("PROCESS_RESULT", pResult.getErrorCode(),pResult.getLoggedOutput()));
            } else {
                logger.warn(lang.entxt("PROCESS_RESULT", pResult.getErrorCode(),pResult.getLoggedOutput()));
            }
            
        }
        // Ends a process still running after an interrupted wait; otherwise it only cleans up.
        destroyProcess(process);

        synchronized (this)
        {
            processList.remove(process);
        }

        logger.info(processId + lang.entxt("STOP"));
        return pResult;
    }

    /**
     * Destroy the given sqlplus process.
     *
     * @param process - Process to kill.
     */
    private void destroyProcess(Process process)
    {
        logger.info(processId + lang.entxt("START")    );

        if (process != null)
        {
            logger.info( processId + lang.entxt("BEGIN") + lang.entxt("EXIT_PROC")   );
            process.destroy();
            logger.info(processId + lang.entxt("END") + lang.entxt("EXIT_PROC")   );
        }

        logger.info(processId + lang.entxt("STOP") )    ;
    }

    /**
     * Gets rid of all the sqlplus processes that were started.
     */
    public synchronized void destroyAllProcesses()
    {
        // Holds the object lock like doCmds' removal, and removes each entry through the iterator
        // after destroying it so the list ends empty.
        Iterator<Process> processIterator = processList.iterator();

        while (processIterator.hasNext())
        {
            destroyProcess(processIterator.next());
            processIterator.remove();
        }

    }
    private ProcessResult newProcessResult(String outputStr, int errorCode)
    {
        return new ProcessResult(outputStr, errorCode);
    }

    private ProcessResult newFailedProcessResult(String processName) {
        // Set the error code to -1 so it is a non-zero value.
        return new ProcessResult(lang.entxt("PROCESS_NO_EXECUTION", processName), -1);
    }

    @Override
    public String toString()
    {
        return "ExecuteProcess{"
                + "OS_NAME='" + OS_NAME + '\''
                + ", NEW_LINE='" + NEW_LINE + '\''
                + ", env=" + env
                + ", logger=" + logger
                + ", processList=" + processList
                + '}';
    }
}
