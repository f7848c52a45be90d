/*
 * Builds a read-only snapshot of a Database element's attributes, after a case-insensitive check
 * that the node is named Database. Text attributes default to an empty string, while the three
 * integer attributes are parsed with Integer.parseInt.
 */
package oracle.upgrade.commons.reports;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;

class database_t {
    final String name;
    final String containerName;
    final int containerId;
    final String version;
    final String db_patch_level;
    final String compatibility;
    final int blocksize;
    final String platform;
    final int timezoneVer;
    final String log_mode;
    final boolean readonly;
    final String edition_val;

    database_t(Node n) throws COM116 {
        XmlUtilities.confirmNodeName(n, "Database");
        name = XmlUtilities.get_xml_attribute(n,"Name","");
        containerName = XmlUtilities.get_xml_attribute(n,"ContainerName","");
        // The default here is an empty string, so a missing ContainerId, Blocksize or Timezone
        // attribute makes parseInt throw NumberFormatException rather than yield zero.
        containerId = XmlUtilities.get_xml_attribute_int(n,"ContainerId","");
        version = XmlUtilities.get_xml_attribute(n,"Version","");
        compatibility = XmlUtilities.get_xml_attribute(n,"Compatibility","");
        blocksize = XmlUtilities.get_xml_attribute_int(n,"Blocksize","");
        platform = XmlUtilities.get_xml_attribute(n,"Platform", "");
        timezoneVer = XmlUtilities.get_xml_attribute_int(n,"Timezone","");
    
        log_mode = XmlUtilities.get_xml_attribute(n, "LogMode", "");
        // Only "true" in any letter case sets readonly; a missing attribute or any other text
        // gives false.
        readonly = XmlUtilities.get_xml_attribute(n,"Readonly", "false").equalsIgnoreCase("true");
        edition_val = XmlUtilities.get_xml_attribute(n, "Edition", ""); 
        // Not read from the XML; every instance carries the literal "N/A".
        db_patch_level = "N/A";
    
    }

    @Override
    public String toString() {
        return "database_t{" +
                "name='" + name + '\'' +
                ", containerName='" + containerName + '\'' +
                ", containerId=" + containerId +
                ", version='" + version + '\'' +
                ", db_patch_level='" + db_patch_level + '\'' +
                ", compatibility='" + compatibility + '\'' +
                ", blocksize=" + blocksize +
                ", platform='" + platform + '\'' +
                ", timezoneVer=" + timezoneVer +
                ", log_mode='" + log_mode + '\'' +
                ", readonly=" + readonly +
                ", edition_val='" + edition_val + '\'' +
                '}';
    }
}
