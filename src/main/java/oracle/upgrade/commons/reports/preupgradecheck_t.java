/*
 * Builds one pre-upgrade check from a PreUpgradeCheck element and defines the order in which
 * checks sort. The constructor reads ID and Status, then walks the direct children, handing Rule,
 * Broken_Rule and Action to message parsing and Detail and FixUp to their own parsers; all five
 * must be present or construction fails. compareTo relies on fixup and severity being set, which
 * the constructor ensures for fixup.
 */
package oracle.upgrade.commons.reports;

import java.util.Objects;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class preupgradecheck_t implements Comparable<preupgradecheck_t> {
    final String id;
    
    /** Taken from the "Status" attribute; a missing attribute is treated as success. */    
    final Severity severity;
    final message_t rule;
    final message_t broken_rule;
    final message_t action;
    final detail_t detail;
    final fixup_t fixup;

    preupgradecheck_t(Node preupgradeCheckNode)
            throws COM116 {
        XmlUtilities.confirmNodeName(preupgradeCheckNode, "PreUpgradeCheck");
        id = XmlUtilities.get_xml_attribute(preupgradeCheckNode, "ID", "");
        // A missing Status falls back to the text form of c_check_level_success.val before being
        // passed to Severity.getSeverity.
        String severity_string = XmlUtilities.get_xml_attribute(preupgradeCheckNode, "Status", String.valueOf(Severity.c_check_level_success.val));
        severity = Severity.getSeverity(severity_string);

        NodeList childNodes = preupgradeCheckNode.getChildNodes();
        message_t tmpRule = null;
        message_t tmpBrokenRule = null;
        message_t tmpAction = null;
        detail_t tmpDetail = null;
        fixup_t tmpFixupT = null;
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node testNode = childNodes.item(i);
            // Names are matched case-sensitively here; a repeated child overwrites the earlier
            // one, so the last Rule, Action and so on wins, and other children such as whitespace
            // text are skipped.
            switch (testNode.getNodeName()) {
                case "Rule": {
                    // Rule, Broken_Rule and Action wrap a Message child; getNamedChildNode returns
                    // the first one, or null when there is none, and that result goes to
                    // Parse.parse_message_xml.
                    tmpRule = Parse.parse_message_xml(XmlUtilities.getNamedChildNode(testNode, "Message"));
                    break;
                }
                case "Broken_Rule": {
                    tmpBrokenRule = Parse.parse_message_xml(XmlUtilities.getNamedChildNode(testNode, "Message"));
                    break;
                }
                case "Action": {
                    tmpAction = Parse.parse_message_xml(XmlUtilities.getNamedChildNode(testNode, "Message"));
                    break;
                }
                case "Detail": {
                    tmpDetail = Parse.parse_detail_xml(testNode);
                    break;
                }
                case "FixUp": {
                    tmpFixupT = Parse.parse_fixup_xml(testNode);
                    break;
                }
                default:
                    // intentionally left blank
            }
        }
        // requireNonNull throws NullPointerException if any of the five children was missing, so
        // no check is built half-filled.
        this.rule = Objects.requireNonNull(tmpRule);
        this.broken_rule = Objects.requireNonNull(tmpBrokenRule);
        this.action = Objects.requireNonNull(tmpAction);
        this.detail = Objects.requireNonNull(tmpDetail);
        this.fixup = Objects.requireNonNull(tmpFixupT);
    }

    @Override
    public int compareTo(preupgradecheck_t o) {
        String o1 = this.fixup.fixAtStage;
        String o2 = o.fixup.fixAtStage;
        // checks fixed at PRE or VALIDATION stage come first
        boolean o1pre = o1.equals("PRE") || o1.equals("VALIDATION");
        boolean o2pre = o2.equals("PRE") || o2.equals("VALIDATION");
        // Stage decides first: a fixup at PRE or VALIDATION sorts before one at any other stage
        // whatever their severities; the match is case-sensitive and an empty fixAtStage counts as
        // another stage.
        if (o1pre != o2pre) {
            return o1pre ? -1 : 1;
        }
        // Within one stage group, the lower getOrdering value sorts first and equal orderings
        // compare as 0, so ties keep their input order under a stable sort such as List.sort.
        int firstSev = this.severity.getOrdering();
        int secondSev = o.severity.getOrdering();
        if (firstSev == secondSev) {
            return 0;
        } else {
            return firstSev < secondSev ? -1 : 1;
        }
    }

    @Override
    public String toString() {
        return "preupgradecheck_t{" +
                "id='" + id + '\'' +
                ", severity=" + severity +
                ", rule=" + rule +
                ", broken_rule=" + broken_rule +
                ", action=" + action +
                ", detail=" + detail +
                ", fixup=" + fixup +
                '}';
    }
}
