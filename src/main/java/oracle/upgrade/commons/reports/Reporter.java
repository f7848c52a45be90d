/*
 * Base class for report writers. It holds either a check-results map or a fixup multimap, with the
 * other left null, plus config, stage, inspected data and logger. Subclasses build the report text
 * in generateReport() and set format. They use processResult for result tables and
 * getSortedContainerNames for container order, and generateReport(String) writes that text to a
 * file.
 */
package oracle.upgrade.commons.reports;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.Result;

/**
 * It represents a report of checks or fixes.
 * Each reporter was designed to generate a dedicated type of report.
 *
 * @param <CONFIG>
 * @param <STAGE>
 */

public abstract class Reporter<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods> {
    protected final Map<String, List<CheckResult<STAGE>>> checksList;
    protected final Multimap<String, FixupResult> fixupsResult;
    protected final CONFIG config;
    protected final STAGE stage;
    protected final SteadyData<CONFIG, STAGE> steadyData;
    protected final UpgLogger logger;
    /**
     * processResult reads this field, so each subclass sets it in its constructor; TEXT applies
     * when none does.
     */
    protected Format format = Format.TEXT;

    protected File target = null; // Destination of report.

    /**
     * Resolved through StageMapper once per reporter instance, for comparison with the stage being
     * reported.
     */
    protected STAGE precheckStage = StageMapper.getCommonStage(StageMapper.CommonStage.PRECHECKS);
    protected STAGE prefixupStage = StageMapper.getCommonStage(StageMapper.CommonStage.PREFIXUPS);
    protected STAGE postcheckStage = StageMapper.getCommonStage(StageMapper.CommonStage.POSTCHECKS);
    protected STAGE postfixupStage = StageMapper.getCommonStage(StageMapper.CommonStage.POSTFIXUPS);


    /**
     * Constructor for Checks
     */

    Reporter(Map<String, List<CheckResult<STAGE>>> checks, SteadyData<CONFIG, STAGE> steadyData, CONFIG uc, STAGE stage, UpgLogger logger) {
        this.fixupsResult = null;
        this.checksList = checks;
        this.steadyData = steadyData;
        // Only the config is checked for null; the result collections, data and logger are stored
        // as given.
        this.config = Objects.requireNonNull(uc);
        this.logger = logger;
        this.stage = stage;
    }

    /**
     * Constructor for FixupResults
     */
    Reporter(Multimap<String, FixupResult> fixups, SteadyData<CONFIG, STAGE> steadyData, CONFIG uc, STAGE stage, UpgLogger logger) {
        this.fixupsResult = fixups;
        this.checksList = null;
        this.steadyData = steadyData;
        this.config = Objects.requireNonNull(uc);
        this.logger = logger;
        this.stage = stage;
    }

    /**
     * Generate report (abstract method)
     */
    public abstract String generateReport();

    /**
     * Generate report at given location.
     *
     * @param target location where to save
     * @throws IOException if the content cannot be saved to the required location
     */
    public void generateReport(String target) throws IOException {
        // FileWriter opens without append, so an existing file at the path is overwritten. The
        // writer is closed in finally even when building the text throws.
        BufferedWriter bw = null;
        try {
            this.target = new File(target);
            bw = new BufferedWriter(new FileWriter(target));
            bw.write(generateReport());
        } finally {
            if (bw != null) {
                bw.close();
            }
        }
    }

    /**
     * The first row of getTable() is the header. The result text is returned alone when there is
     * no table, and formats other than HTML, LOG and TEXT also get only the text. Any data row
     * equal to the header is skipped along with it.
     */
    protected String processResult(Result result) {
        String tab = "                     ";
        if (!result.hasTable()) return result.getText();

        StringBuilder sb = new StringBuilder(result.getText());
        if (this.format == Format.HTML) {
            sb.append("<div style=\"overflow-x:auto;\">");
            sb.append("<table class=\"GeneratedTable\"><thead><tr>");

            List<String> headers = result.getTable().get(0);

            for (String header : headers) {
                sb.append("<th>").append(header).append("</th>");
            }
            sb.append("</tr></thead><tbody>");

            for (List<String> row : result.getTable()) {
                if (row.equals(result.getTable().get(0))) {
                    continue; // Starts on 0, first is header which contains <th>
                }
                sb.append("<tr>");
                for (String item : row) {
                    sb.append("<td>").append(item).append("</td>");
                }
                sb.append("</tr>");
            }
            sb.append("</tbody></table></div>");

        } else if (this.format == Format.LOG || this.format == Format.TEXT) {
            List<String> headers = result.getTable().get(0);
            sb.append("[");
            for (String header : headers) {
                sb.append(header).append("|");
            }
            // Drops the last "|", so headers ["NAME","VALUE"] become "[NAME|VALUE]".
            sb.replace(sb.length() - 1, sb.length(), "");
            sb.append("]").append(Constants.NEW_LINE);

            for (List<String> row : result.getTable()) {
                if (row.equals(result.getTable().get(0))) continue; // Starts on 0, first is header
                sb.append(tab);
                sb.append("|");
                for (String item : row) {
                    sb.append(item).append("|");
                }
                // Row ["a","b"] builds "|a|b|" after the tab. This replace removes the final pipe,
                // giving "|a|b", and the next append restores it, so each row reads as the tab
                // plus "|a|b|".
                sb.replace(sb.length() - 1, sb.length(), "");
                sb.append("|").append(Constants.NEW_LINE);
            }
        }

        return sb.toString();
    }

    /**
     * Containers are sorted with String.compareTo, then PDB$SEED and then CDB$ROOT are moved to
     * index 0, which puts CDB$ROOT first and PDB$SEED second. For example, [PDB2, PDB$SEED,
     * CDB$ROOT, PDB1] becomes [CDB$ROOT, PDB$SEED, PDB1, PDB2]. The checks map must not be null.
     */
    protected final List<String> getSortedContainerNames() {
        List<String> containers = new ArrayList<>(this.checksList.keySet());
        containers.sort(String::compareTo);
        if (containers.contains("PDB$SEED")) {
            containers.remove("PDB$SEED");
            containers.add(0, "PDB$SEED");
        }
        if (containers.contains("CDB$ROOT")) {
            containers.remove("CDB$ROOT");
            containers.add(0, "CDB$ROOT");
        }

        return containers;
    }
}
