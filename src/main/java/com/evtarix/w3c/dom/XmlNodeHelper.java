package com.evtarix.w3c.dom;

import com.evtarix.lang.Base64Helper;
import com.evtarix.lang.StringHelper;
import com.evtarix.runtime.serialization.annotation.EnumMember;

import java.lang.reflect.Field;
import java.util.UUID;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A static helper for java W3C DOM node types.
 */
public class XmlNodeHelper {
	
	public static final String XMLNS_XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XMLNS_ARRAY = "http://schemas.microsoft.com/2003/10/Serialization/Arrays";
	
	
	/**
	 * Get the namespace prefix from a node.
	 * 
	 * @param nodeName
	 *            The node name to parse.
	 * @return The prefix from the node namespace, an empty string if no
	 *         namespace.
	 */
	public static String getNodeNamePrefix(String nodeName) {
		// A name with no colon, or one starting with ':', yields an empty prefix.
		int delimPos = nodeName.indexOf(':');
		return (delimPos <= 0 ? "" : nodeName.substring(0, delimPos));
	}

	/**
	 * Get the namespace prefix from a node.
	 * 
	 * @param node
	 *            The node to parse.
	 * @return The prefix from the node namespace, an empty string if no
	 *         namespace.
	 */
	public static String getNodeNamePrefix(Node node) {
		return getNodeNamePrefix(node.getNodeName());
	}

	/**
	 * Gets the namespace URI for a node from the specified namespace prefix.
	 * 
	 * @param node
	 *            The context node from which the namespace is looked for.
	 * @param namespacePrefix
	 *            The namespace prefix to find.
	 * @return The URI of the corresponding prefix namespace.
	 */
	public static String getNamespaceByPrefix(
		Node node, 
		String namespacePrefix) {
		// An empty or null prefix looks up the default namespace declaration, plain "xmlns".
		final String targetAttributeName = "xmlns" 
				+ (StringHelper.isNullOrEmpty(namespacePrefix) ? "" : ":" + namespacePrefix);

		Node currentNode = node;
		// Walks from the node through its ancestors. An attribute has no parent node, so the walk
		// continues from its owner element.
		do {
			NamedNodeMap attributes = currentNode.getAttributes();

			// If the current node has attributes, find 'xmlns:prefix'
			for (int i = 0; attributes != null && i < attributes.getLength(); ++i) {
				Node attribute = attributes.item(i);
				if (attribute.getNodeName().equals(targetAttributeName)) {
					return attribute.getNodeValue();
				}
			}

			// Otherwise, go up the element tree and try again.
			switch (currentNode.getNodeType()) {
			case Node.ELEMENT_NODE:
			case Node.TEXT_NODE:
				currentNode = currentNode.getParentNode();
				break;
			case Node.ATTRIBUTE_NODE:
				currentNode = ((Attr) currentNode).getOwnerElement();
				break;
			// Reaching the document, or any other node type, without a matching declaration
			// returns null.
			case Node.DOCUMENT_NODE:
			default:
				return null;
			}
		} while (StringHelper.isNullOrEmpty(null) || currentNode != null);

		return "";
	}

	

	/**
	 * Get the namespace name from a node.
	 * 
	 * @param node
	 *            The node to resolve execute on.
	 * @return The namespace URI, or <b>null</b> if the node prefix cannot be
	 *         resolved to an attribute.
	 */
	public static String getNodeNamespace(Node node) {
		String nodePrefix = getNodeNamePrefix(node);
		return getNamespaceByPrefix(node, nodePrefix);
	}

	/**
	 * Get the local name from a node name.
	 * 
	 * @param nodeName
	 *            The W3C node to resolve execute on.
	 * @return The node local name.
	 */
	public static String getNodeLocalName(String nodeName) {
		// With no colon, indexOf gives -1 and substring(0) returns the whole name.
		int delimPos = nodeName.indexOf(':');
		return nodeName.substring(delimPos + 1);
	}

	/**
	 * Get the local name from a node name.
	 * 
	 * @param node
	 *            The W3C node to resolve execute on.
	 * @return The node local name.
	 */
	public static String getNodeLocalName(Node node) {
		return getNodeLocalName(node.getNodeName());
	}


	/**
	 * Determine whether the value of the node is xsi:nil set to 'true'.
	 * 
	 * @param node
	 *            The node to operate on.
	 */
	public static boolean isNodeNull(Node node) {
		// Only the exact text "true" counts, so "1" or "TRUE" are not treated as nil.
		Node nilAttr = getAttribute(node, "nil", XMLNS_XSI);
		return (nilAttr != null && "true".equals(nilAttr.getNodeValue()));
	}
	
	/**
	 * Converts a raw value to the text of an element.
	 * 
	 * @param rawValue
	 *            The raw value of the element.
	 */
	public static String getTextElementText(Object rawValue) throws NoSuchFieldException {
		// Type checks are exact class matches. Any unlisted type returns null, including arrays
		// other than byte[] and Byte[]. A null rawValue throws NullPointerException.
		String textValue = null;
		Class<?> dataType = rawValue.getClass();
		
		if (dataType == Byte.class)
			textValue = (((Byte) rawValue).toString());
		
		else if (dataType == Short.class)
			textValue = (((Short) rawValue).toString());
		
		else if (dataType == Integer.class)
			textValue = (((Integer) rawValue).toString());
		
		else if (dataType == Long.class)
			textValue = (((Long) rawValue).toString());
		
		else if (dataType == Float.class)
			textValue = (((Float) rawValue).toString());
		
		else if (dataType == Double.class)
			textValue = (((Double) rawValue).toString());
		
		else if (dataType == Boolean.class)
			textValue = (((Boolean) rawValue).toString());
		
		else if (dataType == Character.class)
			textValue = (((Character) rawValue).toString());
		
		else if (dataType == String.class)
			textValue = ((String) rawValue);
		
		else if (dataType == UUID.class)
			textValue = ((UUID) rawValue).toString();
		
		else if (Enum.class.isAssignableFrom(rawValue.getClass())) {
			// rawValue is an Enum instance
			textValue = ((Enum<?>) rawValue).name();
			// Enum constants are public fields named by name(), so this finds the constant's field
			// in order to read its EnumMember annotation.
			Field field = dataType.getField(textValue);

			EnumMember em = field.isAnnotationPresent(EnumMember.class) 
					? field.getAnnotation(EnumMember.class) : null;

			// Use explicit enum member name if specified, otherwise use the
			// enumerator name by default.
			textValue = (em != null
					? em.value()
					: textValue);

		} else if (dataType.isArray()) {
			Class<?> componentType = dataType.getComponentType();
			
			if (componentType == byte.class)
				textValue = (Base64Helper.encode((byte[])rawValue));
			else if (componentType == Byte.class) {
				// A null element in the Byte[] throws NullPointerException when unboxed.
				Byte[] boxed = (Byte[]) rawValue;
				byte[] bytes = new byte[boxed.length];
				for (int i = 0; i < boxed.length; i++)
					bytes[i] = boxed[i];
				textValue = (Base64Helper.encode(bytes));
			}
		}

		return textValue;
	}
	
	/**
	 * Get the value of the xsi:type attribute of a node.
	 * 
	 * @param node
	 *            The node to resolve execute on.
	 * @return The xsi:type value, or <b>null</b> if the attribute is absent.
	 */
	public static String getNodeTypeValue(Node node) {
		Node nodeTypeAttr = getAttribute(node, "type", XMLNS_XSI);
		if (nodeTypeAttr != null) {
			return nodeTypeAttr.getNodeValue();
		} else return null;
	}
	
	
	
	/**
	 * Returns the first attribute, in map order, whose local name matches. A null or empty
	 * namespace matches any attribute. Otherwise the namespace resolved from the attribute's
	 * prefix is compared ignoring case. Nodes without attributes give null.
	 */
	public static Node getAttribute(Node node, String attributeLocalName, String attributeNamespace) {
		NamedNodeMap attributes = node.getAttributes();
		if (attributes != null) {
			for (int i=0; i<attributes.getLength(); i++) {
				Node attribute = attributes.item(i);
				if (attribute != null && attributeLocalName.equals(getNodeLocalName(attribute))) { 
					//Localnames match, check the namespace
					if (StringHelper.isNullOrEmpty(attributeNamespace) || (attributeNamespace.equalsIgnoreCase(getNodeNamespace(attribute)))) {
						return attribute;
					}
				}
			}
			return null;
		} else 
			return null;
	}
}
