/*
 * Builds the final upgrade summary report at the end of a database upgrade, or only gathers
 * datapatch summaries when the run is a patch run. create() adds the elapsed time of this pass to
 * a total carried in the job context and writes a small Perl script that calls
 * catctlInsertSummaryRpt with the catctl log, the report path and that total. In a distributed
 * upgrade, the leader next appends each follower host's summary file to the local report. A
 * summary kept from a previous run is then placed ahead of the current one before the script is
 * run with the target home's Perl. Failures in these steps are logged as warnings rather than
 * thrown.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;

import oracle.commons.context.Constants;
import oracle.commons.utils.errors.COM103;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.ddbu.HostMeta;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Aggregating various upg_summary report into a singular report.
 */
public class UpgSummaryGenerator extends BackBone {
    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final UpgradeConfig upgCfg;
    private final DbUpgUtils dbUpgUtils;
    private final UpgradeUtilities utilities;

    /**
     * Start timestamp as yyyyMMddHHmmss, for example 20240101093000; it is used to find the catctl
     * log file name created for this upgrade run.
     */
    private final String formattedDate;

    /**
     * Passed to the Perl script and also searched for by combinePrevRun, so the two must stay
     * identical or old totals will survive the merge.
     */
    private static final String totalUpgradeTime = "Total Upgrade Time: ";
    private static final String displayTag = "Grand Total Upgrade Time:    [";
    private static final String upgSummary = "upg_summary";
    private static final String upgSummaryExt = "upg_summary.log";

    private static final String dpSummary = "datapatch_summary";
    private static final String dpSummaryExt = "datapatch_summary.log";


    public UpgSummaryGenerator(final UpgradeConfig upgCfg, final int jobId, final UpgLogger logger) {
        super(jobId);
        this.logger = logger;
        this.upgCfg = upgCfg;
        this.dbUpgUtils = new DbUpgUtils(this.upgCfg, this.logger);
        this.utilities = new UpgradeUtilities(this.logger);
        final Optional<Date> opcDate = getFromCache(ContextValues.upg_start_date);
        // The constructor fails if the upgrade start date was never put in the cache, so it can
        // only be built after the upgrade has started.
        final Date todaysDate = opcDate.orElseThrow(IllegalMonitorStateException::new);
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        this.formattedDate = formatter.format(todaysDate);
    }

    public void create() {
        // Get the start time from the cache.
        final Optional<Long> opcStart = getFromCache(ContextValues.upg_start_millis);
        final long startTime = opcStart.orElseThrow(IllegalStateException::new);
        final String dbName = this.upgCfg.getDbName();

        final String upgDir = this.upgCfg.path(UpgradeDirectory.DBUPGRADE_DIR.name());
        final String targetHome = this.upgCfg.getTargetHome();

        final long endTime = System.currentTimeMillis();
        // Whole seconds for this pass only, truncated; for example, 125900 ms gives 125.
        final long durationInSec = (endTime - startTime) / 1000;

        // For a CDB, the catctl log of the root container is used; a null name selects the non-CDB
        // log.
        final String conName = upgCfg.isCdb() ? "CDB$ROOT" : null;
        final String catctlLogFile = dbUpgUtils.getCatctlLogFile(conName, dbName.toLowerCase(), false, formattedDate);
        final String baseName = upgDir + Constants.FILE_SEP + upgSummary;

        // Numeric flag written unquoted into the Perl call: 1 for a CDB, 0 otherwise.
        final long cdbValue = upgCfg.isCdb() ? 1 : 0; // is this upgrade type cdb

        logger.info(lang.entxt("START"));

        // A patch run produces no catctl summary; only remote datapatch summaries are appended to
        // the local datapatch_summary.log.
        if (this.upgCfg.isRunRu()) {
            final String datapatchSumRpt = upgDir + Constants.FILE_SEP + dpSummaryExt;
            consolidateRemoteSummaries(datapatchSumRpt, dpSummaryExt);
            return;
        }

        // Sumamry report using Perl Utility to build the Summary Report
        final String iCatctlSumRpt = upgDir + Constants.FILE_SEP + upgSummaryExt;

        final String logFile;
        final String reportName;

        // Doubling the separator gives a regex that matches one separator and a replacement that
        // emits two. Where the separator is a backslash, each one in the path is then escaped
        // inside the double-quoted Perl string literal that createPerlScript writes.
        if (Constants.IS_WINDOWS) {
            // On Windows, we need to do some special handling.
            final String SINGLE_FILE_SEP = Constants.FILE_SEP + Constants.FILE_SEP;
            final String DOUBLE_FILE_SEP = SINGLE_FILE_SEP + SINGLE_FILE_SEP;

            final String tmplogFile = upgDir + Constants.FILE_SEP + "catupgrd" + catctlLogFile + "0.log";
            logFile = tmplogFile.replaceAll(SINGLE_FILE_SEP, DOUBLE_FILE_SEP);
            reportName = iCatctlSumRpt.replaceAll(SINGLE_FILE_SEP, DOUBLE_FILE_SEP);
        } else {
            logFile = upgDir + Constants.FILE_SEP + "catupgrd" + catctlLogFile + "0.log";
            reportName = iCatctlSumRpt;
        }

        try {
            // A result of 1 ends the method with no report; an exception is only logged and the
            // report is still built.
            final int retStat = dbUpgUtils.checkCatctlVersion(false);
            if(retStat == 1) return;
        } catch(AutoUpgException e) {
            final String msgeng = this.lang.entxt("APPEND_SUMMARY_REPORT_FAILED",
                                                  e.getMessage());
            this.logger.info(msgeng);
        }

        final ContextValues upgSumData = ContextValues.dbupgrade_summary_data;
        final Optional<String> key = getJobContext(upgSumData);
        // The job context carries the seconds from earlier passes of this job. For example, a
        // stored 1200 plus a current 300 gives 1500, which is saved back and sent to the script.
        final long finalDurationInSec = key.map(s -> durationInSec + Long.parseLong(s))
                                   .orElse(durationInSec);
        addJobContext(upgSumData, Long.toString(finalDurationInSec));

        final String upgSumLog  = baseName + "_report.log";
        final String upgSumPerl = baseName + "_report.pl";

        // The script only records file paths, so it can be written before the report is assembled;
        // it runs last, on the merged and consolidated report.
        createPerlScript(upgSumPerl, logFile, reportName, cdbValue, finalDurationInSec);

        // along with local upg_summary.log, also fetch summaries from follower upg log dir.
        consolidateRemoteSummaries(iCatctlSumRpt, upgSummaryExt);

        // merge the previous run's upg_summary, if present, into the current one
        final String iCatctlPrevSumRpt = upgDir + Constants.FILE_SEP + upgSummary + "_prev.log";
        // The merge runs after remote summaries are appended, so the previous run's content ends
        // up ahead of both local and remote content.
        combinePrevRun(iCatctlPrevSumRpt, iCatctlSumRpt);
        executePerlScript(targetHome, upgSumPerl, upgSumLog);

        logger.info(lang.entxt("END"));
    }

    /**
     * Appends each remote host's summary file to summaryRpt. It does nothing unless the upgrade is
     * distributed, this process is not a follower, and host metadata has been cached.
     */
    private void consolidateRemoteSummaries(final String summaryRpt, final String rptSummaryExt) {

        if (!oracle.upgrade.commons.helpers.UpgradeUtilities.isDistributedUpgrade(upgCfg)) {
            logger.info(lang.entxt("USG_MX3"));
            return;
        }

        final UpgradeSettings settings = UpgradeSettings.getInstance();
        if (settings.isFollower()) {
            logger.info(lang.entxt("USG_MX4"));
            return;
        }

        final Optional<List<HostMeta>> opcMetas =
                getFromCache(ContextValues.all_hosts_meta_info);

        if (!opcMetas.isPresent()) {
            logger.info(lang.entxt("USG_MX2"));
            return;
        }

        final Path jobDir = this.upgCfg.path(UpgradeDirectory.JOB_DIRECTORY);

        final List<HostMeta> hostMetas = opcMetas.get();

        final StandardOpenOption[] options =
                new StandardOpenOption[]{
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND,
                StandardOpenOption.WRITE
        };

        for (final HostMeta hostMeta : hostMetas) {

            final Path upgSummary = Paths.get(jobDir.toString(),
                                              hostMeta.getHostname(),
                                              hostMeta.getInstanceName(),
                                                             "100", "dbupgrade",
                                                             rptSummaryExt);

            if (!Files.exists(upgSummary)) {
                logger.info(lang.entxt("USG_MX6", upgSummary.toString()));
                continue;
            }

            logger.info(lang.entxt("USG_MX5", upgSummary.toString(), summaryRpt));
            final Path report = Paths.get(summaryRpt);
            try {
                final byte[] lines = Files.readAllBytes(upgSummary);
                // CREATE with APPEND creates the report if it is missing and adds raw bytes at the
                // end; a failed host is logged, and the loop moves on to the next one.
                Files.write(report, lines, options);
            } catch (final IOException ioe) {
                logger.warn(ioe.getMessage(), ioe);
            }

        }
    }

    /**
     * Runs the generated script with the target home's Perl; -I adds rdbms/admin to the module
     * search path so that the script's use catctl resolves there. upgSumLog is passed to doCmds
     * along with the command.
     */
    private void executePerlScript(
            final String targetHome,
            final String upgSumPerl,
            final String upgSumLog) {
        final String oracleperl = String.join(Constants.FILE_SEP, targetHome, "perl",
                                              "bin", "perl");
        final String targetAdmin = String.join(Constants.FILE_SEP, targetHome, "rdbms", "admin");
        final List<String> runCommand = new ArrayList<>();
        runCommand.add(oracleperl);
        runCommand.add("-I");
        runCommand.add(targetAdmin);
        runCommand.add(upgSumPerl);

        final ExecuteProcess executeProcess = new ExecuteProcess(ExecutionEnv.getTargetEnv (upgCfg), logger);
        executeProcess.doCmds(runCommand, null, upgSumLog);
    }

    /**
     * Prepends the previous run's summary to the current one, but only when both files exist. The
     * previous file's trailing total lines and its last descending-order heading are removed
     * first, so that only the new run's totals and heading remain.
     */
    private void combinePrevRun(
            final String iCatctlPrevSumRpt,
            final String iCatctlSumRpt) {
        final File file = new File(iCatctlPrevSumRpt);
        final String DESCENDINGORDER = "Upgrade Times Sorted In Descending Order";
        if (file.exists()) {
            final File catctlSumRpt = new File(iCatctlSumRpt);
            if (catctlSumRpt.exists()) {
                try {
                    // 1. read current upg_summary
                    final List<String> catctlSumRptAry =
                            utilities.autoReadFileToAry(iCatctlSumRpt);
                    // 2. read previous upg_summary
                    final List<String> catctlPrevSumRptAry =
                            utilities.autoReadFileToAry(iCatctlPrevSumRpt);

                    // remove all Total time displays
                    final ListIterator<String> li = 
                      catctlPrevSumRptAry.listIterator(catctlPrevSumRptAry.size());
                    // Walks backward from the end, dropping lines that carry either total marker,
                    // and stops at the first other line; an empty or marker-only file is fully
                    // consumed.
                    while (li.hasPrevious()) {
                      final String line = li.previous();
                      if (line.contains(displayTag)) {
                        li.remove();
                      }
                      else if (line.contains(totalUpgradeTime)) {
                        li.remove();
                      }
                      else {
                        break;
                      }
                    }

                    // fast foward to previous descending order tag and remove it.
                    while (li.hasPrevious()) {
                        // Continues backward from where the first loop stopped and removes only
                        // the nearest heading; nothing is removed if there is none.
                        String line = li.previous();
                        if (line.contains(DESCENDINGORDER)) {
                          li.remove();
                          break;
                        }
                    }

                    // 3. build up continued Summary List
                    catctlPrevSumRptAry.addAll(catctlSumRptAry);
                    // 4. rewrite current upg_summary
                    Files.delete(catctlSumRpt.toPath());
                    // The current file is deleted before the combined list, previous lines then
                    // current ones, is written back to the same path.
                    utilities.autoWriteAryToFile(catctlPrevSumRptAry, iCatctlSumRpt);
                } catch (final IOException | AutoUpgException | COM103 e) {
                    final String msgeng = this.lang.entxt("APPEND_SUMMARY_REPORT_FAILED",
                                                          e.getMessage());
                    this.logger.warn(msgeng);
                }
            }
        }
    }

    /**
     * Writes a Perl script that loads catctlInsertSummaryRpt from the catctl module and calls it
     * once. On an IO error only a warning is logged, and create() still runs the possibly
     * incomplete script.
     */
    private void createPerlScript(final String upgSumPerl,
                                 final String logFile,
                                 final String reportName,
                                 final long cdbValue,
                                 final long durationInSec) {
        final String ROUTINE = "catctlInsertSummaryRpt"; 
        final String LINETAG = "------------------------------------------------------";
        final String COMMA = ",";
        final String SPACES4 = "    ";

        try (
                final FileWriter fw = new FileWriter(upgSumPerl);
                final BufferedWriter bw = new BufferedWriter(fw);) {

            bw.write("use strict;" + Constants.NEW_LINE);
            bw.write("use warnings;" + Constants.NEW_LINE);
            bw.write("use English;" + Constants.NEW_LINE);
            bw.write("use catctl qw(" + ROUTINE + ");" + Constants.NEW_LINE);
            bw.write(Constants.NEW_LINE);

            // Argument order: log file, report, separator line, CDB flag, total label, total
            // seconds, grand-total label. Strings are double-quoted and numbers are bare, for
            // example 1 and 1500.
            final String callIt = ROUTINE + "(" + Constants.NEW_LINE +
                    SPACES4 + "\"" + logFile + "\"" + COMMA + Constants.NEW_LINE +
                    SPACES4 + "\"" + reportName + "\"" + COMMA + Constants.NEW_LINE +
                    SPACES4 + "\"" + LINETAG + "\"" + COMMA + Constants.NEW_LINE +
                    SPACES4 + cdbValue + COMMA + Constants.NEW_LINE +
                    SPACES4 + "\"" + totalUpgradeTime + "\"" + COMMA + Constants.NEW_LINE +
                    SPACES4 + durationInSec + COMMA + Constants.NEW_LINE +
                    SPACES4 + "\"" + displayTag + "\"" + Constants.NEW_LINE +
                    SPACES4 + ");" + Constants.NEW_LINE;
            bw.write(callIt);

        } catch (final IOException e) {
            final String msgeng = this.lang.entxt("APPEND_SUMMARY_REPORT_FAILED",
                                                  e.getMessage());
            this.logger.warn(msgeng);
        }
    }
}
