/*
 * Reads a Flashback_info element: a name plus six numeric attributes parsed as longs, after a
 * case-insensitive check of the node name.
 */
package oracle.upgrade.commons.reports;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;

class flashback_info_t {
    final String name;
    final long limit;
    final long used;
    final long dsize;
    final long reclaimable;
    final long files;
    final long min_fra_size;

    flashback_info_t(Node p)
            throws COM116 {
        XmlUtilities.confirmNodeName(p, "Flashback_info");
        name = XmlUtilities.get_xml_attribute(p, "name", "");
        // Each numeric attribute here defaults to an empty string, so any missing one makes
        // Long.parseLong throw NumberFormatException and no object is built; flashbacklogs_t
        // instead defaults to "0".
        limit = XmlUtilities.get_xml_attribute_long(p, "limit", "");
        used = XmlUtilities.get_xml_attribute_long(p, "used", "");
        // The XML attribute is "size" but the field is dsize.
        dsize = XmlUtilities.get_xml_attribute_long(p, "size", "");
        reclaimable = XmlUtilities.get_xml_attribute_long(p, "reclaimable", "");
        files = XmlUtilities.get_xml_attribute_long(p, "files", "");
        min_fra_size = XmlUtilities.get_xml_attribute_long(p, "min_fra_size", "");
    }

    @Override
    public String toString() {
        return "flashback_info_t{" +
                "name='" + name + '\'' +
                ", limit=" + limit +
                ", used=" + used +
                ", dsize=" + dsize +
                ", reclaimable=" + reclaimable +
                ", files=" + files +
                ", min_fra_size=" + min_fra_size +
                '}';
    }
}
