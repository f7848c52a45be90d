/*
 * Picks a Reporter implementation from the chosen format, the stage and whether it holds check or
 * fixup results. It then writes that reporter's output to a path made of the report base, the
 * report name and a format suffix. Check results are kept twice: the map as given feeds the CFG
 * report, and a copy without forced checks feeds the others. Callers need setFormat and
 * setReportBase before generateReport, since the base defaults to null and the format to TEXT. An
 * XML run for checks leaves its reporter behind for a later LOG run on the same factory.
 */
package oracle.upgrade.commons.reports;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.boot.StageMapper;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.FixupResult;

/**
 * Builds the reporter for the selected format and writes the report.
 *
 * @param <CONFIG>
 * @param <STAGE>
 */

public class ReportFactory<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods> {
    /**
     * There can be multiple options for reports to be generated.
     */
    private final Map<String, List<CheckResult<STAGE>>> checksList; // Check results
    /**
     * Holds the caller's map object itself; only checksList is a newly built copy.
     */
    private final Map<String, List<CheckResult<STAGE>>> cfgChecksList; // All check results, including forced ones. Used for the CFG file.
    private final Multimap<String, FixupResult> fixupsResult; // Fixup results
    private final SteadyData<CONFIG, STAGE> steadyData; // Data inspected from the database

    private final CONFIG config;
    private final STAGE stage;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();
    private Reporter<CONFIG, STAGE> reporter; // A factory contains a report
    /**
     * Set only when checks are generated as XML. A later pre-stage LOG run on the same factory
     * builds its ClassicLogReporter from it.
     */
    private XmlReporter<CONFIG, STAGE> xmlReporter = null;
    private Format format = Format.TEXT; // Default report format.
    private String reportName; // Report name.
    /**
     * Concatenated as is in getReportLocation, so without setReportBase the path starts with the
     * text "null".
     */
    private String reportBase = null; // Directory for report location, without filename

    /**
     * Default constructor (for checks)
     *
     * @param checksList checks
     * @param steadyData steadyData
     */

    public ReportFactory(Map<String, List<CheckResult<STAGE>>> checksList, SteadyData<CONFIG, STAGE> steadyData, STAGE stage, UpgLogger logger) {
        this(checksList, steadyData, null, stage, logger);
    }

    /**
     * Constructor for ChecksList
     *
     * @param checksList checks
     * @param steadyData steadyData
     * @param config
     */
    public ReportFactory(Map<String, List<CheckResult<STAGE>>> checksList, SteadyData<CONFIG, STAGE> steadyData, CONFIG config, STAGE stage, UpgLogger logger) {
        Objects.requireNonNull(checksList);
        Objects.requireNonNull(steadyData);
        this.fixupsResult = null;
        this.cfgChecksList = checksList;
        // A new map is built so that leaving out forced results does not touch the caller's map.
        // Every key is kept, even when all its results are forced and its list ends up empty.
        this.checksList = new HashMap<>();
        // Adding for CFG all items in the checks list, except the ones forced
        for (Map.Entry<String, List<CheckResult<STAGE>>> e : cfgChecksList.entrySet()) {
            List<CheckResult<STAGE>> newList = new ArrayList<>();
            e.getValue().stream().filter(cr -> !cr.isForced()).forEach(newList::add);
            this.checksList.put(e.getKey(), newList);
        }
        this.steadyData = steadyData;
        // Without an explicit config the one held by steadyData is used; if both are null,
        // construction fails here.
        this.config = Objects.requireNonNull(config != null ? config : this.steadyData.getConfig());
        this.logger = logger;
        this.stage = stage;
        Objects.requireNonNull(this.config.getDbName());
        // Report files are named after the lower-cased database name, e.g. "DB1" gives "db1",
        // until setReportName replaces it.
        this.reportName = this.config.getDbName().toLowerCase();
    }

    /**
     * Constructor for Fixups
     *
     * @param fixupsResult fixups
     * @param steadyData   steadyData
     */
    public ReportFactory(Multimap<String, FixupResult> fixupsResult, SteadyData<CONFIG, STAGE> steadyData, STAGE stage, UpgLogger logger) {
        this(fixupsResult, steadyData, null, stage, logger);
    }

    public ReportFactory(Multimap<String, FixupResult> fixupsResult, SteadyData<CONFIG, STAGE> steadyData, CONFIG config, STAGE stage, UpgLogger logger) {
        Objects.requireNonNull(fixupsResult);
        Objects.requireNonNull(steadyData);
        this.fixupsResult = fixupsResult;
        // Both check maps stay null here, so only the HTML and XML branches of generateReport use
        // fixupsResult. The TEXT, LOG and CFG reporters receive null maps.
        this.checksList = null;
        this.cfgChecksList = null;
        this.steadyData = steadyData;
        this.config = config != null ? config : this.steadyData.getConfig();
        this.logger = logger;
        this.stage = stage;
        this.reportName = this.config.getDbName().toLowerCase();
    }

    /**
     * Generation of reports
     *
     * @throws java.io.IOException  if file operations fail
     * @throws CommonException
     */
    public void generateReport() throws IOException, CommonException {
        // Each call builds a fresh reporter for the current format and replaces the previous one.
        if (this.format == Format.TEXT) {
            this.reporter = new TextReporter<>(this.checksList, this.steadyData, this.config, this.stage, this.logger);

        } else if (this.format == Format.HTML) {
            if (this.fixupsResult != null) {
                this.reporter = new FixupsHtmlReporter<>(this.fixupsResult, this.steadyData, this.config, this.stage, this.logger);
            } else {
                this.reporter = new ChecksHtmlReporter<>(this.checksList, this.steadyData, this.config, this.stage, this.logger);
            }

        } else if (this.format == Format.XML) {
            if (this.fixupsResult != null) {
                this.reporter = new XmlReporter<>(this.fixupsResult, this.steadyData, this.config, this.stage, this.logger);
            } else {
                this.xmlReporter = new XmlReporter<>(this.checksList, this.steadyData, this.config, this.stage, this.logger);
                this.reporter = xmlReporter;
            }

        } else if (this.format == Format.LOG) {
            // Pre stages get the classic log layout. It is built from the XML reporter when this
            // factory has already generated checks as XML, and from the filtered check results
            // otherwise. Other stages use LogReporter.
            if (this.stage.isPre()) {
                this.reporter = xmlReporter != null ?
                        new ClassicLogReporter<>(this.xmlReporter) :
                        new ClassicLogReporter<>(this.checksList, this.config, this.steadyData, this.logger, this.stage);
            } else {
                this.reporter = new LogReporter<>(this.checksList, this.steadyData, this.config, this.stage, this.logger);
            }
        } else if (this.format == Format.CFG) {
            // CFG - includes the checks list
            this.reporter = new CfgReporter<>(this.cfgChecksList, this.checksList, this.config, this.stage, this.steadyData, this.logger);
        }


        // The location is recomputed from the current format, so changing the format or name
        // between calls writes to a different file.
        this.reporter.generateReport(this.getReportLocation());
    }

    /**
     * Get database name
     *
     * @param logFile pass the pre-upgrade log file
     * @return dbname
     */
    public String getDbName(String logFile) {
        // Returns the name captured from the first line of the form "[dbname] [NAME]", e.g.
        // "[dbname]   [DB1]" gives "DB1"; the name may hold word characters and "$". It returns
        // null when no line matches or reading fails, since the IOException is logged, not thrown.
        String dbname = null;
        FileReader fileReader = null;
        BufferedReader bufReader = null;

        try {
            fileReader = new FileReader(logFile);
            // Open the file
            bufReader = new BufferedReader(fileReader);

            logger.info(lang.entxt("READING_FILE", logFile));
            String sCurrentLine;
            Pattern dbnamePattern = Pattern.compile("\\[dbname]\\s+\\[([\\w_$]+)]");
            while ((sCurrentLine = bufReader.readLine()) != null) {
                // If file contains a line with dbname, then set it and break out the loop
                Matcher matcher = dbnamePattern.matcher(sCurrentLine);
                if (matcher.find()) {
                    dbname = matcher.group(1);
                    break;
                }
            }
        } catch (IOException e) {
            logger.error(lang.entxt("ERROR_READING_FILE", logFile), e, lang.txt("ERROR_READING_FILE", logFile));
        } finally {
            // Both readers are closed here. A failure while closing is logged, and the name found
            // so far is still returned.
            try {
                if (bufReader != null) {
                    bufReader.close();
                }
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (IOException e) {
                logger.error(lang.entxt("ERROR_CLOSING_FILE", logFile), e, lang.txt("ERROR_CLOSING_FILE", logFile));
            }
        }

        return dbname;
    }

    public void setFormat(Format format) {
        this.format = format;
    }

    /**
     * For example, name "db1", base "/tmp/rep" and HTML at the prechecks stage give
     * "/tmp/rep/db1_preupgrade.html". The local copy keeps the suffix out of the stored name, so
     * repeated calls do not stack suffixes.
     */
    public String getReportLocation() {
        String reportName = this.reportName;
        if (this.format == Format.TEXT) {
            reportName += ".txt";
        } else if (this.format == Format.HTML) {
            // Check stage
            if (this.stage == StageMapper.getCommonStage(StageMapper.CommonStage.PRECHECKS)) {
                reportName += "_preupgrade.html";
            } else if (this.stage == StageMapper.getCommonStage(StageMapper.CommonStage.POSTCHECKS)) {
                reportName += "_postupgrade.html";
            } else {
                reportName += ".html";
            }
        } else if (this.format == Format.XML) {
            reportName += ".xml";
        } else if (this.format == Format.LOG) {
            // Any stage other than prechecks, fixup stages included, gets the "_postupgrade.log"
            // suffix.
            if (this.stage == StageMapper.getCommonStage(StageMapper.CommonStage.PRECHECKS))
                reportName += "_preupgrade.log";
            else
                reportName += "_postupgrade.log";
        } else if (this.format == Format.CFG) {
            reportName += "_checklist.cfg";
        }

        return reportBase + File.separator + reportName;
    }

    public String getReportName() {
        return reportName;
    }

    /**
     * The format suffix is still appended to whatever name is set here.
     */
    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public void setReportBase(String reportBase) {
        this.reportBase = reportBase;
    }


}
