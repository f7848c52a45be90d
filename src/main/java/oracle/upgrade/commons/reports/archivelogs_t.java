/*
 * Reads an ArchiveLogs element into its name and its additional_size attribute parsed as a long,
 * after a case-insensitive check of the node name.
 */
package oracle.upgrade.commons.reports;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;

class archivelogs_t {
    final String name;
    final long additional_size;

    archivelogs_t(Node n)
            throws COM116 {
        XmlUtilities.confirmNodeName(n, "ArchiveLogs");
        name = XmlUtilities.get_xml_attribute(n, "name", "");
        // The "0" default gives zero when the attribute is missing, while text that is not a whole
        // number throws NumberFormatException.
        additional_size = XmlUtilities.get_xml_attribute_long(n,"additional_size", "0");
    }

    @Override
    public String toString() {
        return "archivelogs_t{" +
                "name='" + name + '\'' +
                ", additional_size=" + additional_size +
                '}';
    }
}
