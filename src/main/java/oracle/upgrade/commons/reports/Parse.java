/*
 * Static entry points that turn nodes of the XML report into record objects. Each single-record
 * method only calls the matching record constructor, which may throw COM116. parse_parameters_xml
 * walks the children, collecting one parameter_xml_record_t per Parameter child.
 */
package oracle.upgrade.commons.reports;

import java.util.ArrayList;
import java.util.List;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;

/**
 * Reads the parts of a report in XML.
 */
final class Parse {

    /**
     * The private constructor keeps the class from being instantiated; it only holds static
     * helpers.
     */
    private Parse() {
    }

    static message_t parse_message_xml(Node n) throws COM116 {
        return new message_t(n);
    }

    static messagevalue_t parse_messagevalue_xml(Node n) throws COM116 {
        return new messagevalue_t(n);
    }

    static detail_t parse_detail_xml(Node n) throws COM116 {
        return new detail_t(n);
    }

    static fixup_t parse_fixup_xml(Node n) throws COM116 {
        return new fixup_t(n);
    }

    static tablespace_t parse_tablespace_xml(Node n) throws COM116 {
        return new tablespace_t(n);
    }

    static rollback_segment_t parse_rollback_segment_xml(Node n) throws COM116 {
        return new rollback_segment_t(n);
    }

    static archivelogs_t parse_archivelogs_xml(Node n) throws COM116 {
        return new archivelogs_t(n);
    }

    static flashbacklogs_t parse_flashbacklogs_xml(Node n) throws COM116 {
        return new flashbacklogs_t(n);
    }

    static flashback_info_t parse_flashback_info_xml(Node n) throws COM116 {
        return new flashback_info_t(n);
    }

    /**
     * @return the Parameter children of the node
     */
    static List<parameter_xml_record_t> parse_parameters_xml(Node n) throws COM116 {
        // A node without Parameter children gives an empty list. A child that fails to parse ends
        // the call with COM116, and no partial list is returned.
        List<parameter_xml_record_t> parameters = new ArrayList<>();
        for (Node p : XmlUtilities.getChildNodesWithName(n, "Parameter")) {
            parameters.add(new parameter_xml_record_t(p));
        }
        return parameters;
    }
}
