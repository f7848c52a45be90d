/*
 * Turns one Parameter element into an immutable init parameter record. Plain attributes are read
 * first, then the type attribute picks a ParamType code and decides which attribute feeds
 * new_value, min_value and min_char_value; finally the deprecated attribute sets the two flags.
 * Temporaries are used because final fields can be assigned only once, and each switch branch must
 * assign type.
 */
package oracle.upgrade.commons.reports;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;

class parameter_xml_record_t {
    final String name;
    final String value;
    final int type;
    
    /** Empty string when the "isdefault" attribute is missing. */
    final String isdefault;
    
    final boolean is_obsolete;
    final boolean is_deprecated;
    final String renamed_to_name;
    final String new_value;
    final Long min_value;
    final String min_char_value;

    /** 
     * @param p A Node with the name "PARAMETER"
     * @throws COM116 if an invalid node name is given.
     */
    parameter_xml_record_t(Node p)
            throws COM116 {
        XmlUtilities.confirmNodeName(p, "Parameter");
        name = XmlUtilities.get_xml_attribute(p, "name", "");
        // Holds the newValue reading until the type switch may replace it; it is what ends up in
        // new_value.
        String new_value_min_char_tmp;
        Long numeric_value_tmp = null;
        isdefault = XmlUtilities.get_xml_attribute(p, "isdefault", "");
        renamed_to_name = XmlUtilities.get_xml_attribute(p, "newName", "");
        new_value_min_char_tmp = XmlUtilities.get_xml_attribute(p, "newValue", "");
        value = XmlUtilities.get_xml_attribute(p, "oldValue", "");
        String tmpNumericValueString = null;
        String type_string = XmlUtilities.get_xml_attribute(p, "type", "");
        switch (type_string) {
            // For NUMBER, new_value is forced empty and min_value holds atleast as a long, zero if
            // absent; for example atleast="300" gives min_value 300.
            case "NUMBER":
                type = ParamType.c_param_type_number.val;
                new_value_min_char_tmp = "";
                numeric_value_tmp = XmlUtilities.get_xml_attribute_long(p, "atleast", "0");
                break;
            // For STRING, new_value is newValue and both minimum fields stay null.
            case "STRING":
                type = ParamType.c_param_type_string.val;
                new_value_min_char_tmp = XmlUtilities.get_xml_attribute(p, "newValue", "");
                break;
            // For VERSION, new_value takes atleast (empty if absent) and min_char_value takes the
            // same attribute with "0" as its default; min_value stays null.
            case "VERSION":
                type = ParamType.c_param_type_version.val;
                new_value_min_char_tmp = XmlUtilities.get_xml_attribute(p, "atleast", "");
                tmpNumericValueString = XmlUtilities.get_xml_attribute(p, "atleast", "0");
                break;
            // An empty or unknown type string maps to the other type and keeps newValue; min_value
            // and min_char_value stay null.
            case "":
            default:
                type = ParamType.c_param_type_other.val;
                new_value_min_char_tmp = XmlUtilities.get_xml_attribute(p, "newValue", "");
        }
        min_value = numeric_value_tmp;
        new_value = new_value_min_char_tmp;
        min_char_value = tmpNumericValueString;

        String deprecated_string = XmlUtilities.get_xml_attribute(p, "deprecated", "");
        // Matching is case-sensitive: "TRUE" marks deprecated, "FALSE" marks obsolete, and "true"
        // or a missing attribute sets neither flag.
        switch (deprecated_string) {
            // deprecated parameters
            case "TRUE": {
                is_deprecated = true;
                is_obsolete = false;
                break;
            }
            // obsolete parameters
            case "FALSE": {
                is_obsolete = true;
                is_deprecated = false;
                break;
            }
            // any other value, including a missing attribute: neither deprecated nor obsolete.
            default: {
                is_obsolete = false;
                is_deprecated = false;
            }
        }
    }

    @Override
    public String toString() {
        return "parameter_xml_record_t{" +
                "name='" + name + '\'' +
                ", value='" + value + '\'' +
                ", type=" + type +
                ", isdefault='" + isdefault + '\'' +
                ", is_obsolete=" + is_obsolete +
                ", is_deprecated=" + is_deprecated +
                ", renamed_to_name='" + renamed_to_name + '\'' +
                ", new_value='" + new_value + '\'' +
                ", min_value=" + min_value +
                ", min_char_value='" + min_char_value + '\'' +
                '}';
    }
}
