/*
 * Reads the root RDBMSUP element's xmlns, version and SupportedOracleVersions attributes, each
 * defaulting to an empty string, after a case-insensitive check of the node name.
 */
package oracle.upgrade.commons.reports;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;

class rdbmsup_t {
    final String xmlns;
    final String version;
    final String upgradable_versions;

    rdbmsup_t(Node r)
            throws COM116{
        XmlUtilities.confirmNodeName(r, "RDBMSUP");
        xmlns = XmlUtilities.get_xml_attribute(r, "xmlns","");
        version = XmlUtilities.get_xml_attribute(r, "version", "");
        // The SupportedOracleVersions value is kept unsplit in upgradable_versions as one string.
        upgradable_versions = XmlUtilities.get_xml_attribute(r, "SupportedOracleVersions", "");
    }

    @Override
    public String toString() {
        return "rdbmsup_t{" +
                "xmlns='" + xmlns + '\'' +
                ", version='" + version + '\'' +
                ", upgradable_versions='" + upgradable_versions + '\'' +
                '}';
    }

}
