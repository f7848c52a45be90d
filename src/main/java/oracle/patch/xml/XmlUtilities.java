/*
 * Parses XML from a stream into a DOM and reads parts of it by tag name: child nodes, the first
 * text value and attributes. Each lookup returns an empty Optional when the tag or attribute is
 * absent. The tag-based readers use only the first element with that tag in document order, and
 * the tag-based getAttribute passes that element to the Node-based getAttribute. The OrElse
 * variants turn an empty result into IllegalStateException, and confirmNodeName checks a node's
 * name before its contents are read.
 */
package oracle.patch.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlUtilities {

	/**
	 * The private constructor leaves only the static methods usable.
	 */
	private XmlUtilities () {}
	
	public static Document loadXml (
		InputStream xmlInputStream
		)
		throws 
			IOException, 
			ParserConfigurationException, 
			SAXException 
	{
	    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	    
	    // Secure processing plus the two disabled external-entity features stop the parser from
	    // expanding external general or parameter entities; setFeature throws
	    // ParserConfigurationException if the parser implementation does not support a feature.
	    documentBuilderFactory.setFeature(
	    	"http://javax.xml.XMLConstants/feature/secure-processing", true
	    	);
	    documentBuilderFactory.setFeature(
	    	"http://xml.org/sax/features/external-general-entities", false
	    	);
	    documentBuilderFactory.setFeature(
	    	"http://xml.org/sax/features/external-parameter-entities", false
	    	);
	    
	    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
	    
	    Document document = documentBuilder.parse(xmlInputStream);
	    
	    // Normalizing merges adjacent text nodes and drops empty ones, so the first text child
	    // that getNodeValue reads holds the whole text run.
	    document.getDocumentElement().normalize();
	    
		return document;
	}
	
	// Children of the first element with the given tag, restricted to one node type
	public static Optional<List<Node>> getChildrenElements (
		Document xml,
		String tagName, 
		short nodeType
		)
	{
		NodeList nodeList = xml.getElementsByTagName(tagName);
		
		if (nodeList == null || nodeList.getLength() == 0) {
			return Optional.empty();
		}
		
		// The child list includes whitespace text between elements; the nodeType filter drops it
		// when element nodes are requested.
		NodeList children = nodeList.item(0).getChildNodes();
		
		List<Node> nodes = IntStream.range(0, children.getLength()).mapToObj(
			children::item
			).filter(
				child -> child.getNodeType() == nodeType
				).collect(
					Collectors.toList()
					);
		
		return Optional.of(nodes);
	}

	public static Optional<String> getNodeValue (
		Document xml,
		String tagName
		)
	{
		NodeList nodeList = xml.getElementsByTagName(tagName);
		
		if (nodeList == null || nodeList.getLength() == 0) {
			return Optional.empty();
		}
		
		// For <version>19.3</version> this yields "19.3"; an element with no text child, such as
		// <version/>, gives an empty result.
		Optional<List<Node>> maybeChildren = getChildrenElements(xml, tagName, Node.TEXT_NODE);
		
		return maybeChildren.flatMap(
			nodes -> nodes.stream(
				).map(
					Node::getNodeValue
					).findFirst(
						));
	}
	
	public static Optional<String> getAttribute (
		Document xml, 
		String tagName, 
		String attributeName
		) 
	{
		NodeList nodeList = xml.getElementsByTagName(tagName);
		
		if (nodeList == null || nodeList.getLength() == 0) {
			return Optional.empty();
		}
		
		return getAttribute(
			nodeList.item(0), attributeName
			);
	}

	public static Optional<String> getAttribute (
		Node node,
		String attribute
		) 
	{
		Node attributeNode = node.getAttributes(
			).getNamedItem(attribute);
		
		if (attributeNode == null) {
			return Optional.empty();
		}
		
		return Optional.of(
			attributeNode.getNodeValue()
			);
	}

	public static Optional<Integer> getIntAttribute (
		Node node, 
		String attribute
		) 
	{
		// Non-numeric text makes Integer.parseInt throw NumberFormatException instead of returning
		// empty.
		return getAttribute(node, attribute).map(Integer::parseInt);
	}
	
	public static String getAttributeOrElse (
		Node node, 
		String attribute
		) 
	{
		// A missing attribute throws IllegalStateException with no message; no default value is
		// supplied.
		return getAttribute(node, attribute).orElseThrow(
			IllegalStateException::new
			);
	}
	
	public static int getIntAttributeOrElse (
		Node node, 
		String attribute
		) 
	{
		return getIntAttribute(node, attribute).orElseThrow(
			IllegalStateException::new
			);
	}
	
	public static void confirmNodeName (
		Node node, 
		String expectedName
		) 
	{
		// The comparison ignores case, so "Patch" matches "patch"; the exception message gives the
		// actual name, a comma, then the expected name.
		if (!node.getNodeName().equalsIgnoreCase(expectedName)) {
			throw new IllegalArgumentException(
				node.getNodeName() + "," + expectedName
				);
		}
	}
}
