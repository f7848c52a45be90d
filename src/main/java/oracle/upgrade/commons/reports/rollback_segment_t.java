/*
 * Reads a Rollback_segment element: name, tablespace and status as text and four counters parsed
 * as longs, after a case-insensitive check of the node name.
 */
package oracle.upgrade.commons.reports;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;

class rollback_segment_t {
    final String name;
    final String tablespc;
    final String status;
    final long auto;
    final long inuse;
    final long next;
    final long max_ext;

    rollback_segment_t(Node p)
            throws COM116 {
        XmlUtilities.confirmNodeName(p, "Rollback_segment");
        name = XmlUtilities.get_xml_attribute(p, "name", "");
        // The XML attribute "tablespace" is stored in the shorter field tablespc.
        tablespc = XmlUtilities.get_xml_attribute(p, "tablespace", "");
        status = XmlUtilities.get_xml_attribute(p, "status", "");
        // The numeric attributes default to "0", so a missing one gives zero, but text that is not
        // a whole number throws NumberFormatException out of the constructor.
        auto = XmlUtilities.get_xml_attribute_long(p, "auto", "0");
        inuse = XmlUtilities.get_xml_attribute_long(p, "inuse", "0");
        next = XmlUtilities.get_xml_attribute_long(p, "next", "0");
        max_ext = XmlUtilities.get_xml_attribute_long(p, "max_ext", "0");
    }

    @Override
    public String toString() {
        return "rollback_segment_t{" +
                "name='" + name + '\'' +
                ", tablespc='" + tablespc + '\'' +
                ", status='" + status + '\'' +
                ", auto=" + auto +
                ", inuse=" + inuse +
                ", next=" + next +
                ", max_ext=" + max_ext +
                '}';
    }
}
