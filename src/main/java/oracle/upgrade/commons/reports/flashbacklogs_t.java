/*
 * Reads a FlashbackLogs element into its name and additional_size, the same shape as
 * archivelogs_t.
 */
package oracle.upgrade.commons.reports;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;

class flashbacklogs_t {
    final String name;
    final long additional_size;

    flashbacklogs_t(Node n)
            throws COM116 {
        XmlUtilities.confirmNodeName(n, "FlashbackLogs");
        name = XmlUtilities.get_xml_attribute(n, "name", "");
        // A missing attribute gives zero through the "0" default; non-numeric text throws
        // NumberFormatException.
        additional_size = XmlUtilities.get_xml_attribute_long(n, "additional_size", "0");
    }

    @Override
    public String toString() {
        return "flashbacklogs_t{" +
                "name='" + name + '\'' +
                ", additional_size=" + additional_size +
                '}';
    }
}
