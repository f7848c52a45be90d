/*
 * Reads a FixUp element's Type and FixAtStage attributes, each defaulting to an empty string;
 * preupgradecheck_t.compareTo orders checks by comparing fixAtStage with PRE and VALIDATION.
 */
package oracle.upgrade.commons.reports;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;

class fixup_t {
    final String fixup_type;
    final String fixAtStage;

    fixup_t(Node n)
            throws COM116 {
        XmlUtilities.confirmNodeName(n, "FixUp");
        fixup_type = XmlUtilities.get_xml_attribute(n, "Type", "");
        fixAtStage = XmlUtilities.get_xml_attribute(n, "FixAtStage", "");
    }

    @Override
    public String toString() {
        return "fixup_t{" +
                "fixup_type='" + fixup_type + '\'' +
                ", fixAtStage='" + fixAtStage + '\'' +
                '}';
    }
}
