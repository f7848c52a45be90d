/*
 * Sorts the parameter records of an InitParams element into four lists by the grouping child they
 * sit under: Update, NonHandled, Rename or Remove. Each grouping child is handed to
 * Parse.parse_parameters_xml and its result appended, so several children of the same kind
 * accumulate in document order.
 */
package oracle.upgrade.commons.reports;

import java.util.ArrayList;
import java.util.List;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class initparams_t {
    /**
     * The lists are created at declaration and filled only by the constructor; an InitParams with
     * no matching child leaves all four empty.
     */
    final List<parameter_xml_record_t> update_params = new ArrayList<parameter_xml_record_t>();
    final List<parameter_xml_record_t> nonhandled_params = new ArrayList<parameter_xml_record_t>();
    final List<parameter_xml_record_t> rename_params = new ArrayList<parameter_xml_record_t>();
    final List<parameter_xml_record_t> remove_params = new ArrayList<parameter_xml_record_t>();

    /**
     * @param n     This node should have name "INITPARAMS"
     * @throws COM116 if an invalid node name is given.
     */
    initparams_t(Node n)
            throws COM116 {
        XmlUtilities.confirmNodeName(n, "InitParams");
        NodeList childNodes = n.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node testNode = childNodes.item(i);
            // Unlike confirmNodeName, this switch compares names case-sensitively, so "update"
            // falls to the default and is ignored; text and whitespace nodes ("#text") land there
            // too.
            switch (testNode.getNodeName()) {
                case "Update":{
                    update_params.addAll(Parse.parse_parameters_xml(testNode));
                    break;
                }
                case "NonHandled":{
                    nonhandled_params.addAll(Parse.parse_parameters_xml(testNode));
                    break;
                }
                case "Rename":{
                    rename_params.addAll(Parse.parse_parameters_xml(testNode));
                    break;
                }
                case "Remove":{
                    remove_params.addAll(Parse.parse_parameters_xml(testNode));
                    break;
                }
                default:{
                    // intentionally blank
                }
            }
        }
    }

    @Override
    public String toString() {
        return "initparams_t{" +
                "update_params=" + update_params +
                ", nonhandled_params=" + nonhandled_params +
                ", rename_params=" + rename_params +
                ", remove_params=" + remove_params +
                '}';
    }
}
