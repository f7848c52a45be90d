/*
 * Produces the classic text log by rendering the XML report through an XmlReporter, parsing that
 * text back into a DOM, and reading it with the record types rdbmsup_t, database_t and
 * preupgradecheck_t. Each Container element yields a block of database facts, then its checks in
 * the order Collections.sort gives them. Each check is numbered and followed by three message
 * lines. Message texts come from two resource bundles keyed by the message IDs in the XML, with
 * {n} placeholders filled from the MessageValue entries. Any failure is logged, and the text built
 * up to that point is returned.
 */
package oracle.upgrade.commons.reports;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.CheckResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The classic log of the checks before the upgrade, read back from the report in XML: for each
 * container its database, then the broken rules, the required actions first.
 */
class ClassicLogReporter<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods> extends Reporter<CONFIG, STAGE> {

    /**
     * Both bundles load when the class initializes, so a missing bundle fails class loading rather
     * than generateReport.
     */
    private static final ResourceBundle checks_text = ResourceBundle.getBundle("resources.preupgrade.config.preupgrade_messages");
    private static final ResourceBundle checks_text2 = ResourceBundle.getBundle("resources.common.templates.checks_messages");
    private final XmlReporter<CONFIG, STAGE> xmlReporter;

    ClassicLogReporter(XmlReporter<CONFIG, STAGE> xmlReporter) {
        // Takes every field from the XML reporter so the log and the XML describe the same checks,
        // stage and configuration.
        super(xmlReporter.checksList, xmlReporter.steadyData, xmlReporter.config, xmlReporter.stage, xmlReporter.logger);
        this.xmlReporter = xmlReporter;
        this.format = Format.LOG;
    }

    ClassicLogReporter(Map<String, List<CheckResult<STAGE>>> checksList, CONFIG config, SteadyData<CONFIG, STAGE> steadyData, UpgLogger logger, STAGE stage) {
        // Wraps the raw data in a fresh XmlReporter; the log is always read from that reporter's
        // XML output.
        this(new XmlReporter<>(checksList, steadyData, config, stage, logger));
    }

    @Override
    public String generateReport() {
        StringBuilder sb = new StringBuilder();
        try {
            // The XML text is encoded as UTF-8 bytes and parsed again, so the log can show only
            // what the XML report holds.
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xmlReporter.generateReport().getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
            rdbmsup_t rdbmsup = new rdbmsup_t(root);
            for (Node container : XmlUtilities.getChildNodesWithName(root, "Container")) {
                database_t db = new database_t(XmlUtilities.getNamedChildNode(container, "Database"));
                // The release line is written at the top of every container block, not once per
                // report.
                line(sb, "Report generated for the upgrade to release " + rdbmsup.version);
                line(sb, "Database Name:   " + db.name);
                line(sb, "Container Name:  " + db.containerName);
                line(sb, "Container ID:    " + db.containerId);
                line(sb, "Version:         " + db.version);
                line(sb, "Compatible:      " + db.compatibility);
                line(sb, "Blocksize:       " + db.blocksize);
                line(sb, "Platform:        " + db.platform);
                line(sb, "Timezone File:   " + db.timezoneVer);
                line(sb, "Database log mode: " + db.log_mode);
                line(sb, "Readonly:        " + db.readonly);
                line(sb, "Edition:         " + db.edition_val);
                List<preupgradecheck_t> checks = new ArrayList<>();
                for (Node n : XmlUtilities.getChildNodesWithName(XmlUtilities.getNamedChildNode(container, "PreUpgradeChecks"), "PreUpgradeCheck")) {
                    checks.add(new preupgradecheck_t(n));
                }
                Collections.sort(checks);
                // Numbering restarts at 1 for each container.
                int i = 1;
                for (preupgradecheck_t check : checks) {
                    line(sb, "");
                    // The severity name loses its c_check_level_ prefix and is upper-cased; for
                    // example, c_check_level_warning prints as WARNING.
                    line(sb, (i++) + ". " + check.id + " (" + check.severity.name().substring("c_check_level_".length()).toUpperCase()
                        + ", fixup " + check.fixup.fixup_type + " at " + check.fixup.fixAtStage + ")");
                    line(sb, "   " + text(check.broken_rule));
                    line(sb, "   " + text(check.rule));
                    line(sb, "   " + text(check.action));
                }
                line(sb, "==============================================================================");
            }
        } catch (Exception e) {
            // Any exception, parse errors and missing bundle keys included, ends the loop here;
            // the caller gets the partial text, not an error.
            logger.error(e.getMessage(), e);
        }
        return sb.toString();
    }

    /**
     * The text of a message: its key looked up in the check messages, with each value in its place.
     */
    private String text(message_t message) {
        // Looks in the preupgrade messages first and falls back to the check messages. If neither
        // holds the ID, getString throws MissingResourceException, which generateReport catches.
        String txt = checks_text.containsKey(message.id) ? checks_text.getString(message.id) : checks_text2.getString(message.id);
        for (messagevalue_t value : message.messagevalues) {
            // A table value "TT[header\nrow...]" is shown one row a line.
            String v = value.value.startsWith("TT[")
                ? Constants.NEW_LINE + "      " + value.value.substring(3, value.value.length() - 1).replace("\n", Constants.NEW_LINE + "      ")
                : value.value;
            // Replaces every occurrence of {position}; placeholders with no matching value stay in
            // the text as they are.
            txt = txt.replace("{" + value.position + "}", v);
        }
        return txt;
    }

    private static void line(StringBuilder sb, String text) {
        sb.append(text).append(Constants.NEW_LINE);
    }
}
