/*
 * Reads a Detail element: its Type attribute, and its text body with XML escapes undone, which is
 * empty when the element has no text child.
 */
package oracle.upgrade.commons.reports;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;

class detail_t {
    final String detail;
    final String detail_type;

    detail_t(Node n)
            throws COM116 {
        XmlUtilities.confirmNodeName(n, "Detail");
        detail_type = XmlUtilities.get_xml_attribute(n, "Type", "");
        detail = XmlUtilities.get_xml_element_body(n);
    }

    @Override
    public String toString() {
        return "detail_t{" +
                "detail='" + detail + '\'' +
                ", detail_type='" + detail_type + '\'' +
                '}';
    }
}
