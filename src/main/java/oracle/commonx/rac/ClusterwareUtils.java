package oracle.commonx.rac;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import oracle.commonx.utils.pojos.DBType;
import oracle.commonx.utils.pojos.Instance;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CLU100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.commonx.sql.ExecuteSql;

/**
 * Utility class for managing remote and local shell operations (cluster wide).
 *
 * @see Instance
 * @see UpgradeConfig
 */
public class ClusterwareUtils {

    //////////////////////
    // STATIC CONSTANTS //
    //////////////////////

    private static final String shell = "ksh";

    /**
     * BatchMode makes ssh and scp fail at once instead of waiting for a password or host-key
     * answer, which would hang the process with no one to type it.
     */
    private static final String options = "-oBatchMode=yes";

    private static final String auTag = "AutoUpgrade";

    /**
     * Every remote check echoes this marker only when its test succeeds, so a long, distinctive
     * token cannot be confused with banners or error text in the merged output.
     */
    private static final String controlString = auTag
            + "ImSur3Th3Fil3IsH3r3BOY"
            + auTag;

    /**
     * Default localization
     */
    private static final Language lang = Language.getInstance();


    /**
     * Prevents instantiation of this utility class.
     */
    private ClusterwareUtils() {
        super();
    }

    /**
     * Checks for a shared file system by writing a witness file locally and
     * looking for it on every remote node. Any node that cannot see the file
     * makes the check fail.
     * <p>
     * The method returns <i>true</i> if the file system that
     * "hosts" <i>path</i> is SHARED; and <i>false</i> otherwise.
     *
     * @param instances nodes information
     * @param oracleSid local SID
     * @param path      of a local directory
     * @param logger    to log into upg_report
     * @return true in case of a shared file system
     * @throws IOException in case of any missynchronization
     */
    public static synchronized boolean checkSharedFs(final List<Instance> instances, final String oracleSid, final String path, final UpgLogger logger) throws IOException {
        final Language lang = Language.getInstance();
        final String temp = "au.witness";
        int nodes = 0;
        final Path testFile = Paths.get(path, temp);
        logger.info(lang.entxt("CLU_M4", testFile.toString()));

        try {
            // let's flush a file in the target location
            Files.write(testFile, new byte[]{});

            // just check out every node
            for (final Instance instance : instances) {
                // The local node is counted without a remote check, because the witness was just
                // written locally.
                if (instance.isLocalNode(oracleSid)) {
                    //
                    // HOST on this ORACLE_SID
                    //
                    nodes++;
                } else {
                    //
                    // REMOTE KSH
                    //
                    if (ClusterwareUtils.fileExists(testFile.toString(), instance.getHostName(), logger)) {

                        nodes++;
                    } else {
                        // disconnected node
                        return false;
                    }
                }
            }
        } finally {
            // The finally block removes the witness on every path, including the early return for
            // a node that cannot see it and any IOException from a remote check.
            Files.deleteIfExists(testFile);
        }

        // all the nodes were using the testFile
        logger.info(lang.entxt("CLU_M5", testFile.toString(), nodes, instances.size()));
        // The result is true only when every listed node was counted. An empty list gives 0 == 0,
        // which returns true.
        return nodes == instances.size();
    }

    /**
     * Static method to check if a file is in a shared FS.
     *
     * @param uc      auto upgrade config
     * @param logger  logger
     * @param testFile test file
     * @return true if it is in a shared FS.
     * @throws IOException in case of any missynchronization
     */
    private static synchronized boolean checkSharedFs(final UpgradeConfig uc, final UpgLogger logger, final Path testFile) throws IOException {
        final Language lang = Language.getInstance();
        logger.info(lang.entxt("CLU_M4", testFile.toString()));

        int nodes = 0;
        try {
            // let's flush a file in the target location
            Files.write(testFile, new byte[]{});

            // just check out every node
            for (final Instance instance : uc.getRACInfo().getNodes()) {
                // The local node is decided by the configured SID, and only the other nodes are
                // contacted over ssh.
                if (instance.isLocalNode(uc.getSID())) {

                    //
                    // HOST on this ORACLE_SID
                    //
                    nodes++;
                } else {
                    //
                    // REMOTE KSH
                    //
                    if (ClusterwareUtils.fileExists(testFile.toString(), instance.getHostName(), logger)) {
                        nodes++;
                    } else {
                        // disconnected node
                        return false;
                    }
                }
            }
        } finally {
            // As in the public overload, the witness is deleted even when a node misses it and the
            // method returns early.
            Files.deleteIfExists(testFile);
        }
        // all the nodes were using the testFile
        return nodes == uc.getRACInfo().getNodes().size();
    }

    /**
     * Method to check if file systems are shared.
     *
     * @param uc     auto upgrade config
     * @param logger logger
     * @return true if it is in a shared FS.
     * @throws IOException in case of any missynchronization
     */
    public static boolean isSourceOrabaseConfigSharedFileSystem(final UpgradeConfig uc, final UpgLogger logger) throws IOException {
        // The witness goes directly under the source ORACLE_BASE config directory, which must
        // already exist for Files.write to succeed.
        final Path testFile = Paths.get(uc.getSourceOracleBaseConfig(), "au.witness");
        return checkSharedFs(uc, logger, testFile);
    }

    /**
     * Method to check if file systems are shared.
     *
     * @param uc     auto upgrade config
     * @param logger logger
     * @return true if it is in a shared FS.
     * @throws IOException in case of any missynchronization
     */
    public static boolean isTargetOrabaseConfigSharedFileSystem(final UpgradeConfig uc, final UpgLogger logger) throws IOException {
        final Path testFile = Paths.get(uc.getTargetOracleBaseConfig(), "au.witness");
        return checkSharedFs(uc, logger, testFile);
    }

    /**
     * Method to get the PDB names that are not open in all nodes of the cluster database.
     *
     * @param uc             configuration
     * @param logger         logger
     * @param stage          current stage; pre stages query the source, others the target
     * @return List of PDB names
     */
    public static List<String> getContainersNotOpenInAllNodes(final UpgradeConfig uc, final UpgLogger logger, final Stage stage) {
        final Language lang = Language.getInstance();
        logger.info(lang.entxt("START"));


        // Only a cluster CDB has containers to compare across instances. Any other configuration
        // is rejected as an argument error instead of returning an empty list.
        if (uc.getRACInfo().getDbType() == DBType.STANDALONE || !uc.isCdb()) {
            throw new IllegalArgumentException("No Containers");
        }

        // This counts, per PDB name, the instances where it is open READ WRITE or READ ONLY, and
        // keeps the names whose count differs from the number of instances in GV$INSTANCE. A PDB
        // that is closed on every instance does not appear at all.
        final String query =
                """
                SELECT NAME FROM (
                SELECT COUNT(1),NAME
                FROM GV$PDBS
                WHERE UPPER(OPEN_MODE)=UPPER('READ WRITE') OR UPPER(OPEN_MODE)=UPPER('READ ONLY')
                GROUP BY NAME
                HAVING COUNT(1) != (SELECT COUNT(1) FROM GV$INSTANCE));""";

        final ExecuteSql sql;
        // Pre stages run against the source database, and every other stage runs against the
        // target.
        if (stage.isPre()) {
            sql = ExecuteSql.execFromSource(logger, uc);
        } else {
            sql = ExecuteSql.execFromTarget(logger, uc);
        }

        try {
            return sql.quickSQL(query);
        } catch (SQLException e) {
            // The SQLException is rethrown unchecked with only its message, so callers need no
            // checked handling.
            throw new IllegalStateException(e.getMessage());
        }
    }

    // /////////////////////
    // // a)  Node->Node //
    // /////////////////////

    /**
     * Retrieves a remote file and fetch it into the current node.
     *
     * @param remotePath remote path
     * @param localPath  local path
     * @param hostname   host name
     * @param logger     logger
     * @throws IOException in case of any missynchronization
     */
    public static void copyFrom(final String remotePath, final String localPath, final String hostname, final UpgLogger logger) throws IOException {
        final String user = Constants.USERNAME;
        // The user, host and path are quoted as one word so that the local shell leaves them
        // intact. scp itself then splits host from path at the colon.
        execute(logger, Arrays.asList(shell, "-c", "scp " + options + " " + shellQuote(user + "@" + hostname + ":" + remotePath) + " " + shellQuote(localPath)));
    }

    /**
     * Sends a local file into a remote host.
     *
     * @param localPath  local path
     * @param remotePath remote path
     * @param hostname   host name
     * @param logger     logger
     * @throws IOException in case of any missynchronization
     */
    public static void copyTo(final String localPath, final String remotePath, final String hostname, final UpgLogger logger) throws IOException {
        final String user = Constants.USERNAME;
        execute(logger, Arrays.asList(shell, "-c", "scp " + options + " " + shellQuote(localPath) + " " + shellQuote(user + "@" + hostname + ":" + remotePath)));
    }

    /*
     * The forms of the job steps of a database entry: a remote step that fails is reported as a
     * failure of the cluster operation on that node.
     */

    public static void copyTo(final String localPath, final String remotePath, final String hostname, final UpgLogger logger,
            final UpgradeConfig uc) throws IOException, CLU100 {
        onNode(hostname, () -> {
            copyTo(localPath, remotePath, hostname, logger);
            return null;
        });
    }

    public static boolean fileExists(final String remotePath, final String hostname, final UpgLogger logger,
            final UpgradeConfig uc) throws IOException, CLU100 {
        return onNode(hostname, () -> fileExists(remotePath, hostname, logger));
    }

    public static String readFile(final String remotePath, final String hostname, final UpgLogger logger,
            final UpgradeConfig uc) throws IOException, CLU100 {
        return onNode(hostname, () -> readFile(remotePath, hostname, logger));
    }

    public static String remoteDelete(final String remoteLocalTarget, final String hostname, final UpgLogger logger,
            final UpgradeConfig uc) throws IOException, CLU100 {
        return onNode(hostname, () -> remoteDelete(remoteLocalTarget, hostname, logger));
    }

    public static boolean directoryExists(final String remotePath, final String hostname, final UpgLogger logger,
            final CommonConfig uc) throws IOException, CLU100 {
        return onNode(hostname, () -> directoryExists(remotePath, hostname, logger));
    }

    public static boolean remoteMkDirs(final String remotePath, final String hostname, final UpgLogger logger,
            final UpgradeConfig uc) throws IOException, CLU100 {
        return onNode(hostname, () -> remoteMkDirs(remotePath, hostname, logger));
    }

    public static boolean remoteFileIsReadable(final String remotePath, final String hostname, final UpgLogger logger,
            final UpgradeConfig uc) throws IOException, CLU100 {
        return onNode(hostname, () -> remoteFileIsReadable(remotePath, hostname, logger));
    }

    public static boolean remoteFileIsWriteable(final String remotePath, final String hostname, final UpgLogger logger,
            final UpgradeConfig uc) throws IOException, CLU100 {
        return onNode(hostname, () -> remoteFileIsWriteable(remotePath, hostname, logger));
    }

    public static String remoteLocalCopy(final String remoteLocalSource, final String remoteLocalTarget, final String hostname,
            final UpgLogger logger, final UpgradeConfig uc) throws IOException, CLU100 {
        return onNode(hostname, () -> remoteLocalCopy(remoteLocalSource, remoteLocalTarget, hostname, logger));
    }

    public static void copyFrom(final String remotePath, final String localPath, final String hostname, final UpgLogger logger,
            final UpgradeConfig uc) throws IOException, CLU100 {
        onNode(hostname, () -> {
            copyFrom(remotePath, localPath, hostname, logger);
            return null;
        });
    }

    /**
     * @param environment assignments NAME=value exported for the command; null and blank ones are
     *                    left out
     */
    public static String remoteExecute(final String customCmd, final String hostname, final UpgLogger logger,
            final String[] environment, final UpgradeConfig uc) throws IOException, CLU100 {
        final StringBuilder cmd = new StringBuilder();
        if (environment != null) {
            for (final String assignment : environment) {
                if (assignment != null && !assignment.isBlank()) {
                    cmd.append("export ").append(assignment).append("; ");
                }
            }
        }
        cmd.append(customCmd);
        return onNode(hostname, () -> remoteExecute(cmd.toString(), hostname, logger));
    }

    private interface RemoteStep<T> {
        T run() throws IOException;
    }

    private static <T> T onNode(final String hostname, final RemoteStep<T> step) throws CLU100 {
        try {
            return step.run();
        } catch (final IOException e) {
            throw new CLU100(hostname, e.getMessage());
        }
    }

    /**
     * Copies a remote file into another remote file.
     *
     * @param remoteLocalSource remote local source
     * @param remoteLocalTarget remote local target
     * @param hostname          host name
     * @param logger            logger
     * @return execution result
     * @throws IOException in case of any missynchronization
     */
    public static String remoteLocalCopy(final String remoteLocalSource, final String remoteLocalTarget, final String hostname, final UpgLogger logger) throws IOException {
        // The double quoting is needed because the path is parsed twice. The local ksh removes the
        // outer quotes, and ssh then joins its arguments into one string that the remote shell
        // parses again. The inner quotes keep spaces and metacharacters literal on the remote
        // side.
        return execute(logger, Arrays.asList(shell, "-c", String.format("ssh %s %s cp %s %s", options, shellQuote(hostname), shellQuote(shellQuote(remoteLocalSource)), shellQuote(shellQuote(remoteLocalTarget))))).trim();
    }

    /**
     * Removes a remote file located at another host.
     *
     * @param remoteLocalTarget remote local target
     * @param hostname          host name
     * @param logger            logger
     * @return execution result
     * @throws IOException in case of any missynchronization
     */
    public static String remoteDelete(final String remoteLocalTarget, final String hostname, final UpgLogger logger) throws IOException {
        return execute(logger, Arrays.asList(shell, "-c", String.format("ssh %s %s rm -rf %s", options, shellQuote(hostname), shellQuote(shellQuote(remoteLocalTarget))))).trim();
    }

    /**
     * Reads a remote file and returns it as an String.
     *
     * @param remotePath remote path
     * @param hostname   host name
     * @param logger     logger
     * @return content as a String
     * @throws IOException in case of any missynchronization
     */
    public static String readFile(final String remotePath, final String hostname, final UpgLogger logger) throws IOException {
        // The copy lands in a local temp file, because scp can only copy into a path.
        final File file = File.createTempFile("au-tmp-file", ".file");
        logger.info(file.getAbsolutePath());
        try {
            copyFrom(remotePath, file.getAbsolutePath(), hostname, logger);
            // The bytes are decoded with the platform default charset.
            return new String(java.nio.file.Files.readAllBytes(file.toPath()));
        } finally {
            // The temp file is removed even when the copy fails. If delete fails here, its
            // exception replaces the one from the copy.
            java.nio.file.Files.delete(file.toPath());
        }
    }

    // /////////////////////
    // // b)  Ksh->Node  //
    // /////////////////////

    /**
     * Returns a temporary location generated by the remote host based on "mktemp"
     * and creates it as a directory there.
     *
     * @param hostname host name
     * @param logger   logger
     * @return temp location
     * @throws IOException in case of any missynchronization
     */
    public static String getTempLocation(final String hostname, final UpgLogger logger) throws IOException {
        // The markers separate the path from any other output. Because "AU" is added before the
        // closing marker, the returned path ends with it. For example,
        // "AutoUpgrade/tmp/tmp.abcAUAutoUpgrade" yields "/tmp/tmp.abcAU", and that name is then
        // created as a directory.
        final String output = execute(logger, Arrays.asList(shell, "-c", "ssh " + options + " " + shellQuote(hostname) + " echo " + auTag + "$(mktemp)AU" + auTag)).trim();

        // If the opening marker is absent, indexOf returns -1, so startIdx becomes auTag.length()
        // - 1 and the substring bounds no longer match the path.
        final int startIdx = output.indexOf(auTag) + auTag.length();
        final int endIdx = output.indexOf(auTag, startIdx);
        final String path = output.substring(startIdx, endIdx);
        remoteMkDirs(path, hostname, logger);
        return path;
    }

    /**
     * Copies the content of a remote file into another remote one.
     *
     * @param source   remote source
     * @param target   remote target
     * @param hostname host name
     * @param logger   logger
     * @return execution result
     * @throws IOException in case of any missynchronization
     */
    public static String flushFileContent(final String source, final String target, final String hostname, final UpgLogger logger) throws IOException {
        // The whole "cat ... > ..." string is quoted as one word, so the redirection reaches the
        // remote shell and the target file is written on the remote host, not locally.
        return execute(logger, Arrays.asList(shell, "-c", String.format("ssh %s %s %s", options, shellQuote(hostname), shellQuote("cat " + shellQuote(source) + " > " + shellQuote(target))))).trim();
    }

    /**
     * Checks for the existence of a file in a remote host.
     *
     * @param remotePath remote path
     * @param hostname   host name
     * @param logger     logger
     * @return a boolean result
     * @throws IOException in case of any missynchronization
     */
    public static boolean fileExists(final String remotePath, final String hostname, final UpgLogger logger) throws IOException {
        // The marker is echoed only if test succeeds. A missing file, an unreachable host or an
        // ssh failure all give false rather than an exception. The check uses contains because
        // stderr and login noise are mixed into the same output.
        return execute(logger, Arrays.asList(shell, "-c", String.format("ssh %s %s test -f %s && echo \"%s\"", options, shellQuote(hostname), shellQuote(shellQuote(remotePath)), controlString))).trim().contains(controlString);
    }

    /**
     * Returns the size of a remote file.
     *
     * @param remotePath remote path
     * @param hostname   host name
     * @param logger     logger
     * @return size in bytes
     * @throws IOException in case of any missynchronization
     */
    public static long fileSize(final String remotePath, final String hostname, final UpgLogger logger) throws IOException {
        try {
            // This expects stat to print only a byte count. Any other output, such as an error
            // message for a missing file, is logged and reported as size 0.
            return Long.parseLong(execute(logger, Arrays.asList(shell, "-c", String.format("ssh %s %s stat --format=\"%%s\" %s", options, shellQuote(hostname), shellQuote(shellQuote(remotePath))))).trim());
        } catch (final NumberFormatException e) {
            logger.warn(e.getMessage(), e);
            return 0L;
        }
    }

    /**
     * Checks for the existence of a folder in a remote host.
     *
     * @param remotePath remote path
     * @param hostname   host name
     * @param logger     logger
     * @return a boolean result
     * @throws IOException in case of any missynchronization
     */
    public static boolean directoryExists(final String remotePath, final String hostname, final UpgLogger logger) throws IOException {
        return execute(logger, Arrays.asList(shell, "-c", String.format("ssh %s %s test -d %s && echo \"%s\"", options, shellQuote(hostname), shellQuote(shellQuote(remotePath)), controlString))).trim().contains(controlString);
    }

    /**
     * Checks if a remote file is readable.
     *
     * @param remotePath remote path
     * @param hostname   host name
     * @param logger     logger
     * @return true if it is readable
     * @throws IOException in case of any missynchronization
     */
    public static boolean remoteFileIsReadable(final String remotePath, final String hostname, final UpgLogger logger) throws IOException {
        final String safeWord = auTag + "readable" + auTag;
        return execute(logger, Arrays.asList(shell, "-c", String.format("ssh %s %s test -r %s && echo \"%s\"", options, shellQuote(hostname), shellQuote(shellQuote(remotePath)), safeWord))).trim().contains(safeWord);
    }

    /**
     * Check if a remote file is writable.
     *
     * @param remotePath remote path
     * @param hostname   host name
     * @param logger     logger
     * @return true if it is writable
     * @throws IOException in case of any missynchronization
     */
    public static boolean remoteFileIsWriteable(final String remotePath, final String hostname, final UpgLogger logger) throws IOException {
        final String safeWord = auTag + "writeable" + auTag;
        return execute(logger, Arrays.asList(shell, "-c", String.format("ssh %s %s test -w %s && echo \"%s\"", options, shellQuote(hostname), shellQuote(shellQuote(remotePath)), safeWord))).trim().contains(safeWord);
    }

    /**
     * Creates a remote directory.
     * <p>
     * Similar to mkdir -p; all the intermediate directories will be created
     * in case they don't exist.
     *
     * @param remotePath remote path
     * @param hostname   host name
     * @param logger     logger
     * @return a boolean result
     * @throws IOException in case of any missynchronization
     */
    public static boolean remoteMkDirs(final String remotePath, final String hostname, final UpgLogger logger) throws IOException {
        final String safeWord = auTag + "created" + auTag;
        return execute(logger, Arrays.asList(shell, "-c", String.format("ssh %s %s mkdir -p %s && echo \"%s\"", options, shellQuote(hostname), shellQuote(shellQuote(remotePath)), safeWord))).trim().contains(safeWord);
    }

    /**
     * Performs a shell operation on a remote host.
     *
     * @param customCmd custom command
     * @param hostname  host name
     * @param logger    logger
     * @return Process execution result
     * @throws IOException in case of any missynchronization
     */
    public static String remoteExecute(final String customCmd, final String hostname, final UpgLogger logger) throws IOException {
        // customCmd is placed inside single quotes without any escaping, so the remote shell, not
        // the local one, expands it; a single quote in it is written '\'' by the caller.
        return execute(logger, Arrays.asList(shell, "-c", String.format("ssh %s %s '%s'", options, shellQuote(hostname), customCmd))).trim();
    }

    /**
     * Quotes a value so that a POSIX shell reads it as one literal word.
     *
     * @param value value to quote
     * @return single-quoted value
     */
    public static String shellQuote(final String value) {
        // Each embedded single quote closes the quoting, adds a double-quoted quote, and reopens
        // it. For example, it's becomes 'it'"'"'s'.
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }


    // /////////////////////////////
    // // c)  Ksh Execute method //
    // /////////////////////////////

    /**
     * Performs a local shell operation.
     *
     * @param customCmd custom cmd
     * @param logger    logger
     * @return Process execution result
     * @throws IOException in case of any missynchronization
     */
    public static String executeShellLocally(final String customCmd, final UpgLogger logger) throws IOException {
        // This has no "-c", so ksh treats customCmd as the path of a script file to run, not as
        // inline command text.
        return execute(logger, Arrays.asList(shell, customCmd)).trim();
    }

    /**
     * Runs a command locally (not supported on Windows) and collects its
     * combined standard output and error.
     *
     * @param logger  logger
     * @param command command
     * @return output
     * @throws IOException in case of any missynchronization
     */
    private static String execute(final UpgLogger logger, final List<String> command) throws IOException {
        if (Constants.IS_WINDOWS) {
            throw new IllegalStateException(lang.entxt("CLU_M3"));
        }
        logger.info(lang.entxt("START"));

        // The full argument list is logged before the process starts, so a failure to start still
        // shows what was attempted.
        logger.info(lang.entxt("CLU_M2", command.toString()));
        final ProcessBuilder pb = new ProcessBuilder(command);

        final StringBuilder sb = new StringBuilder();
        // Merging stderr into stdout means one reader drains everything. This keeps a full, unread
        // error pipe from blocking the child process. It is also why callers search the output for
        // markers instead of comparing it exactly.
        pb.redirectErrorStream(true);
        try {
            final Process process = pb.start();

            // --- LOG it out ---
            final Thread thread = new Thread(() -> {
                try (final InputStream stdout = process.getInputStream();
                     final BufferedReader br = new BufferedReader(new InputStreamReader(stdout))) {
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append(Constants.NEW_LINE);
                    }
                    logger.info(sb.toString());
                } catch (final IOException io) {
                    logger.error(io.getMessage(), io);
                }
            });
            // A fixed thread name makes the reader identifiable in thread dumps.
            thread.setName("clr-cmd");
            thread.start();

            final int exitCode = process.waitFor();
            // Joining the reader thread ensures the builder holds all the output before it is
            // returned. waitFor alone only guarantees that the process has ended.
            thread.join();
            // A non-zero exit code is only logged. Callers must judge success from the returned
            // text, as the marker checks do.
            logger.info(lang.entxt("CLU_M1", exitCode));
        } catch (final InterruptedException e) {
            logger.error(e.getMessage(), e);
            Thread.currentThread().interrupt();
        }
        return sb.toString();
    }

}
