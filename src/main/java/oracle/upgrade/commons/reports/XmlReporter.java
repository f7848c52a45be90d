/*
 * Builds the XML report as a DOM and serializes it with indentation. The root RDBMSUP element
 * carries the target version and the upgradable versions from the steadyData constants. When
 * fixupsResult is set, the root holds one flat FixupResult element per fixup. Otherwise each
 * container from getSortedContainerNames gets a Container element holding a Database element and a
 * PreUpgradeChecks list. ClassicLogReporter parses this output back, so it depends on these
 * element and attribute names.
 */
package oracle.upgrade.commons.reports;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.dbinspector.tools.MiscPdbInfo;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.FixupResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Report in XML: for each container its database and its broken checks, with the message keys of
 * their texts and the values that fill them; or the results of the fixups.
 */
public class XmlReporter<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods> extends Reporter<CONFIG, STAGE> {

    /**
     * generateReport takes the fixup branch whenever fixupsResult is non-null, so the data given
     * to the constructor decides the layout.
     */
    XmlReporter(Map<String, List<CheckResult<STAGE>>> checksList, SteadyData<CONFIG, STAGE> steadyData, CONFIG uc, STAGE stage, UpgLogger logger) {
        super(checksList, steadyData, uc, stage, logger);
        this.format = Format.XML;
    }

    XmlReporter(Multimap<String, FixupResult> fixupsResult, SteadyData<CONFIG, STAGE> steadyData, CONFIG uc, STAGE stage, UpgLogger logger) {
        super(fixupsResult, steadyData, uc, stage, logger);
        this.format = Format.XML;
    }

    @Override
    public String generateReport() {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = child(doc, doc, "RDBMSUP");
            // A missing constant gives an empty attribute, not an absent one.
            root.setAttribute("version", steadyData.getConstants().getOrDefault("C_ORACLE_HIGH_VERSION_4_DOTS", ""));
            root.setAttribute("SupportedOracleVersions", steadyData.getConstants().getOrDefault("C_UPGRADABLE_VERSIONS", ""));
            if (fixupsResult != null) {
                // FixupResult elements are not grouped by container; each one names its container
                // in an attribute.
                for (FixupResult fx : fixupsResult.values()) {
                    Element e = child(doc, root, "FixupResult");
                    e.setAttribute("Container", fx.getConName());
                    e.setAttribute("Check", fx.getCheckName());
                    e.setAttribute("Status", fx.getStatus());
                    e.setAttribute("Duration", fx.getDuration());
                    e.setAttribute("RuntimeError", String.valueOf(fx.isRuntimeError()));
                    // The error text is written only for a runtime error; otherwise the element
                    // stays empty.
                    e.setTextContent(fx.isRuntimeError() ? fx.getErrorMessage() : "");
                }
            } else {
                for (String conName : getSortedContainerNames()) {
                    Element container = child(doc, root, "Container");
                    container.setAttribute("Name", conName);
                    addDatabase(doc, container, conName);
                    Element checks = child(doc, container, "PreUpgradeChecks");
                    for (CheckResult<STAGE> result : checksList.get(conName)) {
                        addCheck(doc, checks, result);
                    }
                }
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (ParserConfigurationException | TransformerException e) {
            // Parser setup and transform failures become an unchecked IllegalStateException, so
            // callers need no checked handling.
            throw new IllegalStateException(e);
        }
    }

    private void addDatabase(Document doc, Element container, String conName) {
        Element db = child(doc, container, "Database");
        // info can be null for a container. Then the container ID, block size and time zone fall
        // back to "0", Readonly to "false" and Edition to "".
        MiscPdbInfo info = steadyData.getPdbInfo(conName);
        db.setAttribute("Name", config.getDbName());
        db.setAttribute("ContainerName", conName);
        db.setAttribute("ContainerId", info == null || info.conId == null ? "0" : info.conId.trim());
        db.setAttribute("Version", steadyData.getConstants().getOrDefault("DB_VERSION_4_DOTS", ""));
        db.setAttribute("Compatibility", String.valueOf(config.getSourceCompatible()));
        db.setAttribute("Blocksize", info == null || info.db_block_size == null ? "0" : info.db_block_size.trim());
        db.setAttribute("Platform", steadyData.getConstants().getOrDefault("DB_PLATFORM", ""));
        db.setAttribute("Timezone", info == null || info.tz == null ? "0" : info.tz.trim());
        db.setAttribute("LogMode", String.valueOf(steadyData.get_db_log_mode()));
        // Readonly is true only when isReadOnly is YES or TRUE in any case; any other value, null
        // included, gives false.
        db.setAttribute("Readonly", info == null ? "false" : String.valueOf("YES".equalsIgnoreCase(info.isReadOnly)
            || "TRUE".equalsIgnoreCase(info.isReadOnly)));
        db.setAttribute("Edition", info == null ? "" : String.valueOf(info.edition));
    }

    private void addCheck(Document doc, Element checks, CheckResult<STAGE> result) {
        Element check = child(doc, checks, "PreUpgradeCheck");
        check.setAttribute("ID", result.getCheckName().toUpperCase());
        // Status holds the numeric level from Severity.of, which maps by name. For example, a
        // severity named WARNING becomes c_check_level_warning and is written as 2.
        check.setAttribute("Status", String.valueOf(Severity.of(result.getSeverity()).val));
        // Rule, Broken_Rule and Action each get a Message whose ID keeps the check name's case.
        // For a check named x with Broken_Rule, the ID is CHECK.x.BROKEN_RULE, while the check's
        // own ID attribute is upper-cased.
        for (String part : new String[] {"Rule", "Broken_Rule", "Action"}) {
            Element message = child(doc, child(doc, check, part), "Message");
            message.setAttribute("ID", "CHECK." + result.getCheckName() + "." + part.toUpperCase());
            // Positions restart at 1 for each message, and all three messages get the same raw
            // values, which fill {1}, {2} and so on in the texts.
            int position = 1;
            for (String value : result.getRawValues()) {
                Element mv = child(doc, message, "MessageValue");
                mv.setAttribute("Position", String.valueOf(position++));
                mv.setTextContent(value);
            }
        }
        Element detail = child(doc, check, "Detail");
        detail.setAttribute("Type", "Text");
        detail.setTextContent(processResult(result.getBrokenRule()));
        Element fixup = child(doc, check, "FixUp");
        fixup.setAttribute("Type", result.isFixable() ? "Yes" : "No");
        // FixAtStage is written for every check, fixable or not; only the Type attribute tells
        // them apart.
        fixup.setAttribute("FixAtStage", String.valueOf(result.getFixAtStage()));
    }

    /**
     * Creates the element, attaches it under parent and returns it, so calls can nest to build a
     * path such as Broken_Rule/Message.
     */
    private static Element child(Document doc, org.w3c.dom.Node parent, String name) {
        Element e = doc.createElement(name);
        parent.appendChild(e);
        return e;
    }
}
