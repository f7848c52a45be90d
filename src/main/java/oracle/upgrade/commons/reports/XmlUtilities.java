package oracle.upgrade.commons.reports;

import java.util.ArrayList;
import java.util.List;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class providing high-level, easier to read utilities compared to Apache/Java XML parsing tools.
 * Also centralizes logic for dealing with XML elements so you don't have to deal with it elsewhere.
 */
class XmlUtilities {

    private XmlUtilities() {
        // purposely not instantiated
    }

    /**
     * Check that this node has the specified name, throw an exception if not.
     * @param n         The node to inspect
     * @param expectedName  The name we're expecting on the node we're given.
     * @throws COM116       if <code>n</code> has a name different from <code>expectedName</code>
     */
    static void confirmNodeName(Node n, String expectedName)
            throws COM116 {
        // Names are compared ignoring case, so "archivelogs" passes a check for "ArchiveLogs".
        if (!n.getNodeName().equalsIgnoreCase(expectedName)) {
            throw new COM116("!node.getNodeName().equalsIgnoreCase(expectedName)");
        }
    }

    /**
     * @param n             The xml node to retrieve the attribute from
     * @param attrname      The name of the attribute being requested
     * @param defaultValue  Use this value instead if the requested attribute doesn't exist.
     * @return              The value of the specified attribute on the supplied node.
     */
    static String get_xml_attribute(Node n, String attrname, String defaultValue) {
        // Throws NullPointerException if n has no attribute map, as for a text node; callers pass
        // element nodes.
        Node attr_node = n.getAttributes().getNamedItem(attrname);
        return (attr_node != null) ? attr_node.getNodeValue() : defaultValue;
    }

    /**
     * The default is a string parsed like a real value, so an empty default makes a missing
     * attribute throw NumberFormatException rather than yield 0.
     */
    static int get_xml_attribute_int(Node n, String attrname, String defaultValue) {
        return Integer.parseInt(get_xml_attribute(n, attrname, defaultValue));
    }

    static long get_xml_attribute_long(Node n, String attrname, String defaultValue) {
        return Long.parseLong(get_xml_attribute(n, attrname, defaultValue));
    }
    
    /**
     * If the supplied node (n) only has a string value for it's body, then let's decode the XML based
     * escapes in it and return the decoded string to the caller.
     * 
     * @param n     Node we're investigating
     * 
     * @return      The XML escape decoded version of <code>n</code>'s body. If nothing exists as <code>n</code>'s
     *              child element, then we'll return an empty string.
     */
    static String get_xml_element_body(Node n) {
        String elemBody;
        // Only the first direct text child is read; a body split by comments or CDATA returns just
        // its first piece.
        Node textNode = getNamedChildNode(n, "#text");
        if (textNode != null) {
            // "&amp;" is undone last so that "&amp;lt;" becomes "&lt;" and not "<". A DOM parser
            // usually decodes entities already, so this can decode a second time.
            elemBody = textNode.getNodeValue()
                    .replaceAll("&gt;", ">")
                    .replaceAll("&lt;", "<")
                    .replaceAll("&apos;", "'")
                    .replaceAll("&quot;", "\"")
                    .replaceAll("&amp;", "&");
        }
        else {
            elemBody = "";
        }
        return elemBody;
    }

    /**
     * @param n                 The node to inspect
     * @param childNodeName     The name of the child node we're looking for
     * @return                  A list of children named <code>childNodeName</code>.
     */
    static List<Node> getChildNodesWithName(Node n, String childNodeName) {
        List<Node> childNodesWithName = new ArrayList<>();
        NodeList allChildNodes = n.getChildNodes();
        // Matching ignores case and keeps document order, so duplicates are all returned.
        for (int i = 0; i < allChildNodes.getLength(); i++) {
            Node childNode = allChildNodes.item(i);
            if (childNode.getNodeName().equalsIgnoreCase(childNodeName)) {
                childNodesWithName.add(childNode);
            }
        }
        return childNodesWithName;
    }

    /**
     * If this node has a child named <code>childNodeName</code> then return that node to the caller.
     * @param n               Node to search
     * @param childNodeName   Name of child node that we're interested in.
     * @return   A child node with the name <code>childNodeName</code> or null if no such child exists.
     */
    static Node getNamedChildNode(Node n, String childNodeName) {
        List<Node> childNodes = getChildNodesWithName(n, childNodeName);
        // When several children match, the first in document order wins.
        return  (childNodes.size() == 0) ? null : childNodes.get(0);
    }
    
    
}
