package oracle.upgrade.commons.reports;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;

class component_t {
    final String cid;
    final String cname;
    final String script;
    final String version;
    final String status;
    final boolean install;
    
    /** Not read from the XML; always null. */
    final String schema; 
    
    /** Not read from the XML; always null. */
    final String prev_version;
    
    /** Not read from the XML; always null. */
    final String orig_version;

    /** True when the "removed" attribute is "true" (case-insensitive). */
    final boolean isRemoved;

    component_t(Node c)
            throws COM116 {
        // cname is read from the "id" attribute, while cid comes from "cid".
        XmlUtilities.confirmNodeName(c, "Component");
        // missing attributes default to an empty string so that later use won't hit a null.
        cname = XmlUtilities.get_xml_attribute(c, "id", "");
        cid = XmlUtilities.get_xml_attribute(c, "cid", "");
        script = XmlUtilities.get_xml_attribute(c, "script", "");
        version = XmlUtilities.get_xml_attribute(c, "version", "");
        status = XmlUtilities.get_xml_attribute(c, "status", "");
        // Only "true" in any case sets install; an absent or other value gives false.
        install = XmlUtilities.get_xml_attribute(c, "install", "").equalsIgnoreCase("true");
        isRemoved = XmlUtilities.get_xml_attribute(c, "removed", "").equalsIgnoreCase("true");
        
        /*
         * "schema", "orig_version" and "prev_version" are not read from the XML.
         * 
         * We take their default value
         */
        schema = null;
        prev_version = null;
        orig_version = null;
    }

    @Override
    public String toString() {
        return "component_t{" +
                "cid='" + cid + '\'' +
                ", cname='" + cname + '\'' +
                ", script='" + script + '\'' +
                ", version='" + version + '\'' +
                ", status='" + status + '\'' +
                ", install=" + install +
                '}';
    }
}
