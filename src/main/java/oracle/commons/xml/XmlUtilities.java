/*
 * Static helpers that parse an XML stream into a DOM document and read text, attributes and child
 * nodes from it. Lookups by tag name use the first matching element in document order and return
 * an empty Optional when no element matches, while the OrElse variants and confirmNodeName throw
 * instead.
 */
package oracle.commons.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlUtilities {
    private XmlUtilities() {}

    public static Document loadXml(final InputStream xmlInputStream) throws IOException, ParserConfigurationException, SAXException {
        final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // Keep external entities and DTDs from being resolved
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        final DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        final Document document = documentBuilder.parse(xmlInputStream);
        // normalize merges adjacent text nodes, so getNodeValue sees each element's text as one
        // node rather than as split pieces.
        document.getDocumentElement().normalize();
        return document;
    }

    /**
     * Returns the direct children of the first element named tagName that have the given DOM node
     * type; an element with no such children gives an Optional holding an empty list, not an empty
     * Optional.
     */
    public static Optional<List<Node>> getChildrenElements(Document xml, String tagName, short nodeType) {
        final NodeList nodeList = xml.getElementsByTagName(tagName);
        if (nodeList != null && nodeList.getLength() != 0) {
            final NodeList children = nodeList.item(0).getChildNodes();
            final List<Node> nodes = IntStream.range(0, children.getLength()).mapToObj(children::item).filter(child -> child.getNodeType() == nodeType).collect(Collectors.toList());
            return Optional.of(nodes);
        } else {
            return Optional.empty();
        }
    }

    public static Optional<String> getNodeValue(Document xml, String tagName) {
        final NodeList nodeList = xml.getElementsByTagName(tagName);
        if (nodeList != null && nodeList.getLength() != 0) {
            // The first direct text child wins, which may be whitespace: for an element holding a
            // line break, then a child element, then text, the result is the line break.
            return getChildrenElements(xml, tagName, Node.TEXT_NODE).flatMap(nodes -> nodes.stream().map(Node::getNodeValue).findFirst());
        } else {
            return Optional.empty();
        }
    }

    public static Optional<String> getAttribute(Document xml, String tagName, String attributeName) {
        final NodeList nodeList = xml.getElementsByTagName(tagName);
        if (nodeList != null && nodeList.getLength() != 0) {
            return getAttribute(nodeList.item(0), attributeName);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Only element nodes carry an attribute map, so node is expected to be an element; a missing
     * attribute gives an empty Optional.
     */
    public static Optional<String> getAttribute(Node node, String attribute) {
        Node attributeNode = node.getAttributes().getNamedItem(attribute);
        if (attributeNode == null) {
            return Optional.empty();
        } else {
            return Optional.of(attributeNode.getNodeValue());
        }
    }

    /**
     * A value that is present but not numeric, such as "abc", makes Integer.parseInt throw
     * NumberFormatException rather than return empty.
     */
    public static Optional<Integer> getIntAttribute(Node node, String attribute) {
        return getAttribute(node, attribute).map(Integer::parseInt);
    }

    /**
     * Throws IllegalStateException with no message when the attribute is absent, rather than
     * falling back to a default.
     */
    public static String getAttributeOrElse(Node node, String attribute) {
        return getAttribute(node, attribute).orElseThrow(IllegalStateException::new);
    }

    public static int getIntAttributeOrElse(Node node, String attribute) {
        return getIntAttribute(node, attribute).orElseThrow(IllegalStateException::new);
    }

    /**
     * The comparison ignores case, so "Job" matches "job"; on a mismatch the message is the actual
     * name, a comma and the expected name.
     */
    public static void confirmNodeName(Node node, String expectedName) {
        if (!node.getNodeName().equalsIgnoreCase(expectedName)) {
            throw new IllegalArgumentException(node.getNodeName() + "," + expectedName);
        }
    }
}
