package oracle.upgrade.autoupgrade.install;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.context.Constants;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;

/**
 * This class performs cloning of Oracle home directories.
 * Clones an existing golden image into a working oracle home (libraries + binaries).
 */
public class BinariesCloner {

    private final Language lang = Language.getInstance();
    private final UpgradeSettings settings = UpgradeSettings.getInstance();
    private final String targetOracleHome;
    private final String oracleBase;
    private final String installLogs;
    private final UpgLogger logger;

    /**
     * Constructor
     * @param targetOracleHome. Oracle home to clone goldImage into.
     * @param oracleBase. Base Oracle home. Shared by rest of upgrade infrastructure.
     * @param goldImage. Gold image path.
     * @param logger. Logger.
     */
    public BinariesCloner(String targetOracleHome, String oracleBase, String goldImage, UpgLogger logger) {
        this.logger = logger;
        // The gold image file name must contain a dot; only its last extension is dropped, so
        // "db_home.zip" gives "db_home" and "a.b.zip" gives "a.b".
        String fName = new File(goldImage).getName();
        fName = fName.substring(0, fName.lastIndexOf("."));
        this.targetOracleHome = targetOracleHome;
        this.oracleBase = oracleBase;
        // No separator goes between "installsClone" and the image name, so the log is
        // <globalLogsDir>/cfgtoollogs/upgrade/auto/installsClonedb_home.log for the example above.
        this.installLogs = settings.getGlobalLogsDir()
                + File.separator
                + "cfgtoollogs"
                + File.separator
                + "upgrade"
                + File.separator
                + "auto"
                + File.separator
                + "installsClone"
                + fName
                + ".log";
    }

    /**
     * Clone Oracle home
     * @return true if clone succeeded, false if not
     * @throws IOException
     * @throws InterruptedException
     */
    public boolean runCloner() throws IOException, InterruptedException {
        logger.info(lang.entxt("START"));
        List<String> cmd = assembleCommand();

        // Log path to installation logs
        StdUtil.println(lang.txt("BC_LOGS_LOCATION", installLogs));
        logger.info(lang.entxt("BC_LOGS_LOCATION", installLogs), lang.txt("BC_LOGS_LOCATION", installLogs));
        // This blocks until the clone process ends and its whole output is in installLogs, which
        // the review below reads back.
        executeCommand(cmd, installLogs);

        // Check clone result
        logger.info(lang.entxt("END"));
        // Success is judged only from the log text; the process exit code is never consulted.
        return reviewProcessOutput(installLogs);
    }

    /**
     * Review clone output
     * @param installLogs
     * @return true if the output reports 100% done, false if not
     * @throws IOException
     */
    private boolean reviewProcessOutput(String installLogs) throws IOException {
        logger.info(lang.entxt("START"));
        String sCurrentLine;
        // Matches progress lines such as "..... 100% Done.": one or more leading dots, whitespace,
        // a percentage, then "Done.". Case is ignored.
        Pattern allDone = Pattern.compile("^\\.+\\s+(\\d+)%\\s+Done\\.", Pattern.CASE_INSENSITIVE);
        try (BufferedReader br = new BufferedReader(new FileReader(installLogs))) {
            while ((sCurrentLine = br.readLine()) != null) {
                Matcher matcher = allDone.matcher(sCurrentLine);
                if (matcher.find()) {
                    // Lines reporting any other percentage are skipped; the first 100% line ends
                    // the scan with true.
                    if (matcher.group(1).equals("100")) {
                        return true;
                    }
                }
            }
        }
        logger.info(lang.entxt("END"));
        return false;
    }

    /**
     * Executes clone command
     * @param cmd. command array.
     * @param installLogs. path with installation logs to load.
     * @throws IOException
     * @throws InterruptedException
     */
    private void executeCommand(List<String> cmd, String installLogs) throws IOException, InterruptedException {
        logger.info(lang.entxt("START"));
        String tmp = cmd.toString();
        // The bracket and comma characters are stripped only for the log message, so "[perl,
        // clone.pl]" is shown as "perl clone.pl"; the real arguments are unchanged.
        tmp = tmp.replaceAll("[\\[,\\]]", "");
        logger.info(lang.entxt("RUNNING_CMD", tmp));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // Merging stderr into stdout lets the single reader below drain both, so the child cannot
        // stall on a full, unread error pipe.
        pb.redirectErrorStream(true);
        Process process = pb.start();
        InputStream stdout = process.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(stdout));
        String line;
        LocalDateTime currentTime = java.time.LocalDateTime.now();
        // The default open options truncate an existing file, so a rerun for the same gold image
        // replaces the earlier log.
        BufferedWriter writer = Files.newBufferedWriter(Paths.get(installLogs));
        writer.write("Clone: " + currentTime + " " + this.targetOracleHome + System.getProperty("line.separator"));
        // Output is read to end of stream before waitFor, which keeps the child from blocking on a
        // full output pipe.
        while ((line = br.readLine()) != null) {
            writer.write(line + System.getProperty("line.separator"));
        }
        process.waitFor();
        process.destroy();
        writer.close();
        logger.info(lang.entxt("END"));
    }

    /**
     * Assembles clone end command
     * @return cmd array.
     */
    private List<String>  assembleCommand() {
        String perl = this.targetOracleHome
                + File.separator
                + "perl"
                + File.separator
                + "bin"
                + File.separator
                + "perl";
        String clone = this.targetOracleHome
                + File.separator
                + "clone"
                + File.separator
                + "bin"
                + File.separator
                + "clone.pl";
        String oracleBasePart = "ORACLE_BASE=" + this.oracleBase;
        String oracleHomePart = "ORACLE_HOME=" + this.targetOracleHome;
        String osdbaGrp = "OSDBA_GROUP=dba";
        String osOper = "OSOPER_GROUP=dba";
        String defaultOH = "-defaultHomeName";
        String nowait = "-nowait";
        // Arrays.asList gives a fixed-size list, so callers cannot add arguments to it.
        List<String> cmd = Arrays.asList(perl, clone, oracleBasePart,oracleHomePart, osdbaGrp, osOper, defaultOH);
        // On Windows the command runs through the command interpreter with /C, and only there is
        // -nowait appended.
        if(Constants.IS_WINDOWS){
            cmd = Arrays.asList(Constants.WINDOWS_CMD_PTH,"/C",perl, clone, oracleBasePart, oracleHomePart, osdbaGrp, osOper, defaultOH, nowait);
        }
        return cmd;
    }
}
