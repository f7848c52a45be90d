package oracle.upgrade.commons.reports;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;

class messagevalue_t {
    final int position;
    final String value;

    /**
     * @param n node should have the name "MESSAGEVALUE"
     * @throws COM116 If a node with an invalid name is given
     */
    messagevalue_t(Node n)
            throws COM116 {
        XmlUtilities.confirmNodeName(n, "MessageValue");
        // The default "INVALID_XML" is not numeric, so a missing Position throws
        // NumberFormatException.
        position = XmlUtilities.get_xml_attribute_int(n, "Position", "INVALID_XML");
        // An element with no text gives an empty value.
        value = XmlUtilities.get_xml_element_body(n);
    }

    @Override
    public String toString() {
        return "messagevalue_t{" +
                "position=" + position +
                ", value='" + value + '\'' +
                '}';
    }
}
