/*
 * Collects database alert logs, with the Data Guard broker and attention logs beside them, into a
 * zip container as one link in a chain of zip links. process stores the container, which the
 * private methods read for SIDs, Oracle homes, settings and log directories, and then passes the
 * same container to the next link. Each SID is searched either in its configured trace directory
 * or under <orabase>/diag/rdbms/<name>/<sid>/trace, where orabase comes from the home's orabase
 * utility. That search tries several spellings of the database name, then the db_unique_name from
 * the before-upgrade pfile. Every log that exists becomes its own ZipWrapper added to the
 * container.
 */
package oracle.commonx.config.links.ziplinks;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.commons.config.CommonGear;
import oracle.commons.config.CommonSettings;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.io.pfile.PFileManager;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.Directory;
import oracle.commonx.config.OhUtility;
import oracle.commonx.config.OracleHomeValidator;
import oracle.commonx.helpers.ZipUtils;
import oracle.commonx.io.StdUtil;
import oracle.commonx.io.pfile.PFileScope;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.errors.ConfigurationError;

public class ZipTraceLogs<GEAR extends CommonGear<?, ?, ?, ?>, CONFIG extends CommonConfig, SETTINGS extends CommonSettings<CONFIG, ?, ?>> extends ZipLink<GEAR, SETTINGS> {
    /**
     * Set by process before any private method runs; every helper reads SIDs, homes and settings
     * from it and appends wrappers to it.
     */
    private ZipContainer<GEAR, SETTINGS> zipContainer;
    private final Language lang = Language.getInstance();
    final String ALERT = "alert_";
    final String DG = "drc";
    final String ATTENTION = "attention_";

    /**
     * Collection must finish before nextLink, so that later links see the wrappers added here.
     */
    public void process(ZipContainer<GEAR, SETTINGS> zipContainer) {
        this.zipContainer = zipContainer;
        this.addTraceLogs();
        this.nextLink(zipContainer);
    }

    private void addTraceLogs() {
        List<String> sids = this.zipContainer.getSIDs();
        Map<String, String> sidOracleHome = this.zipContainer.getSIDOracleHome();
        SETTINGS settings = this.zipContainer.getSettings();
        Map<String, String> targetsCDBSID = this.zipContainer.getTargetsCDB();
        Iterator<String> targetIterator = targetsCDBSID.keySet().iterator();

        // Target CDB entries map a SID to an Oracle home and always use the orabase search, never
        // a configured trace directory.
        while(targetIterator.hasNext()) {
            String targetSID = targetIterator.next();
            this.getTraceLogsByProcess(targetSID, targetsCDBSID.get(targetSID));
        }

        Iterator<String> sidIterator = sids.iterator();

        while(sidIterator.hasNext()) {
            String sid = sidIterator.next();
            String oracleHome = sidOracleHome.get(sid);
            // A SID without an Oracle home cannot be searched at all, so the whole zip step fails
            // instead of skipping that SID.
            if (oracleHome == null) {
                throw new ConfigurationError(this.lang.txt("ZIP_INVALID_HOME", new Object[]{sid}));
            }

            // The orabase search is used when there are no settings, when there is no config for
            // this SID, or when its trace directory is the "N/A" placeholder; only a real
            // directory takes the direct route.
            if (settings == null) {
                this.getTraceLogsByProcess(sid, oracleHome);
            } else {
                Optional<CONFIG> opcUc = settings.findOptionalConfigFromSID(sid);
                if (!opcUc.isPresent()) {
                    this.getTraceLogsByProcess(sid, oracleHome);
                } else {
                    CONFIG uc = opcUc.get();
                    if (uc.getTraceDir().equals("N/A")) {
                        this.getTraceLogsByProcess(sid, oracleHome);
                    } else {
                        String traceDir = uc.getTraceDir();
                        this.getTraceLogsByTraceDir(sid, traceDir, oracleHome);
                    }
                }
            }
        }

    }

    /**
     * The configured directory counts only if alert_<sid>.log is in it; otherwise the orabase
     * search runs, so a stale setting can still find logs.
     */
    private void getTraceLogsByTraceDir(String sid, String traceDir, String oracleHome) {
        String alertLogAbsPath = String.join(Constants.FILE_SEP, traceDir, "alert_" + sid + ".log");
        boolean alertFound = this.addLogFileInZipWrapper(alertLogAbsPath, traceDir);
        if (!alertFound) {
            this.getTraceLogsByProcess(sid, oracleHome);
        } else {
            this.addBrokerLogAndAttentionLog(traceDir, sid);
            StdUtil.println(this.lang.txt("ZIP_TRACE_LOG", new Object[]{sid, "oBuffer"}));
        }

    }

    private void getTraceLogsByProcess(String sid, String oracleHome) {
        UpgLogger noLogger = Utilities.getNoLoggingLogger();
        // orabase runs with a logger that records nothing, and its output is used only to build
        // the paths below.
        String orabase = OracleHomeValidator.runUtility(oracleHome, OhUtility.orabase, noLogger);
        // Drops the SID's last character to get a database name, e.g. ORCL1 gives ORCL; an empty
        // SID makes substring throw.
        String sidWithoutSuffix = sid.substring(0, sid.length() - 1);
        // Tries four names in order and stops at the first whose trace directory holds the alert
        // log: for SID ORCL1 that is ORCL, orcl, ORCL1, then orcl1. A successful check has already
        // added the logs and printed its message.
        if (!this.checkTraceLogPaths(orabase, sidWithoutSuffix, sid) && !this.checkTraceLogPaths(orabase, sidWithoutSuffix.toLowerCase(), sid) && !this.checkTraceLogPaths(orabase, sid, sid) && !this.checkTraceLogPaths(orabase, sid.toLowerCase(), sid)) {
            // The pfile is read only when all four names miss; an empty result means no pfile or
            // no usable name, and nothing is added.
            String dbUniqueName = this.getDBUniqueNameByBeforePfile(sid);
            if (!dbUniqueName.equals("")) {
                // As above, the spelling from the pfile is tried before its lowercase form.
                if (this.checkTraceLogPaths(orabase, dbUniqueName, sid) || this.checkTraceLogPaths(orabase, dbUniqueName.toLowerCase(), sid)) {
                    StdUtil.println(this.lang.txt("ZIP_TRACE_LOG", new Object[]{sid, PFileScope.BEFORE_UPGRADE.getFileName(sid)}));
                }
            }
        }
    }

    private String getDBUniqueNameByBeforePfile(String sid) {
        String sidLogDirParam = this.zipContainer.getSIDLogDirParam().get(sid);
        String beforeName = PFileScope.BEFORE_UPGRADE.getFileName(sid);
        // The path is <SID log dir>/<temp dir>/<before-upgrade pfile name>; a SID missing from the
        // map puts the text null at the front of the path.
        File beforePFile = new File(sidLogDirParam + Constants.FILE_SEP + Directory.TEMP_DIR.val() + Constants.FILE_SEP + beforeName);
        if (!beforePFile.exists()) {
            return "";
        } else {
            PFileManager pFileManager = PFileManager.newSmartInstance(beforePFile, Utilities.getNoLoggingLogger());
            String dbUniqueName = pFileManager.readParamValFromPFile("db_unique_name");
            String dbName = pFileManager.readParamValFromPFile("db_name");
            String dbUniqueNameResult = "";
            // db_name must be present for any result: with both names set, db_unique_name wins;
            // with only db_name, that is used; with db_name missing, the result stays empty even
            // if db_unique_name is set. Single quotes are stripped, so 'orcl_a' gives orcl_a.
            if (dbName != null && dbUniqueName != null) {
                dbUniqueNameResult = dbUniqueName.replaceAll("'", "");
            }

            if (dbName != null && dbUniqueName == null) {
                dbUniqueNameResult = dbName.replaceAll("'", "");
            }

            return dbUniqueNameResult;
        }
    }

    private boolean checkTraceLogPaths(String orabase, String dbUniqueName, String sid) {
        // e.g. /u01/app/oracle/diag/rdbms/orcl/ORCL1/trace; finding the alert log there is what
        // marks the directory as the right one.
        String traceDir = String.join(Constants.FILE_SEP, orabase, "diag", "rdbms", dbUniqueName, sid, "trace");
        String alertLogAbsPath = String.join(Constants.FILE_SEP, traceDir, "alert_" + sid + ".log");
        boolean alertFound = this.addLogFileInZipWrapper(alertLogAbsPath, traceDir);
        if (!alertFound) {
            return false;
        } else {
            this.addBrokerLogAndAttentionLog(traceDir, sid);
            StdUtil.println(this.lang.txt("ZIP_TRACE_LOG", new Object[]{sid, dbUniqueName + Constants.FILE_SEP + sid}));
            return true;
        }
    }

    /**
     * Both files are optional: a missing drc<sid>.log or attention_<sid>.log is skipped, and the
     * results are ignored.
     */
    private void addBrokerLogAndAttentionLog(String traceDir, String sid) {
        String attentionLogAbsPath = String.join(Constants.FILE_SEP, traceDir, "attention_" + sid + ".log");
        String dataguardLogAbsPath = String.join(Constants.FILE_SEP, traceDir, "drc" + sid + ".log");
        this.addLogFileInZipWrapper(dataguardLogAbsPath, traceDir);
        this.addLogFileInZipWrapper(attentionLogAbsPath, traceDir);
    }

    /**
     * Callers use the returned existence flag to decide whether a directory was found.
     */
    private boolean addLogFileInZipWrapper(String logAbsPath, String traceDir) {
        File logFile = new File(logAbsPath);
        if (!logFile.exists()) {
            return false;
        } else {
            this.fillZipWrapper(logAbsPath, traceDir);
            return true;
        }
    }

    /**
     * Each log gets a separate wrapper; the trace path after ZipUtils.removeLastWord becomes the
     * wrapper's path2BeRemoved, which ZipUtils.cleanPath applies to the file list.
     */
    private void fillZipWrapper(String fullAlertPath, String tracePath) {
        ZipWrapper alertLogWrapper = new ZipWrapper();
        String choppedOffFile = ZipUtils.removeLastWord(tracePath);
        alertLogWrapper.addToWrapper(fullAlertPath, choppedOffFile);
        this.zipContainer.addZipWrapperToList(alertLogWrapper);
    }
}
