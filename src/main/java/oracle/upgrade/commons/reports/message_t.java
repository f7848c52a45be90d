/*
 * Builds a message_t from a Message element by reading its ID and turning each MessageValue child,
 * found case-insensitively and in document order, into a messagevalue_t through
 * Parse.parse_messagevalue_xml.
 */
package oracle.upgrade.commons.reports;

import java.util.ArrayList;
import java.util.List;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;

/** 
 * A Message element: its ID attribute and the values of its MessageValue children.
 */
class message_t {
    final String id;
    final List<messagevalue_t> messagevalues = new ArrayList<>();

    message_t(Node n)
            throws COM116 {
        XmlUtilities.confirmNodeName(n, "Message");
        // A missing ID attribute yields the marker text "INVALID_XML" rather than an empty string.
        id = XmlUtilities.get_xml_attribute(n, "ID", "INVALID_XML");
        List<Node> messageValueNodes = XmlUtilities.getChildNodesWithName(n, "MessageValue");
        for (Node messageValueNode : messageValueNodes) {
            messagevalues.add(Parse.parse_messagevalue_xml(messageValueNode));
        }
    }

    @Override
    public String toString() {
        return "message_t{" +
                "id='" + id + '\'' +
                ", messagevalues=" + messagevalues +
                '}';
    }
}
