/*
 * Thin DOM wrapper: XML_Parser reads a stream into a DHNode that holds the root element. The other
 * helpers query that node's attributes and direct children, returning null instead of throwing
 * when parsing fails or nothing matches.
 */
package io.dcloud.common.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

public class XmlUtil {

	public static class DHNode {
		final Element mElement;

		DHNode(Element element) {
			mElement = element;
		}
	}

	/** 解析失败时返回null */
	public static DHNode XML_Parser(InputStream is) {
		try {
			return new DHNode(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement());
		} catch (Exception e) {
			return null;
		}
	}

	/** 属性不存在时返回null */
	public static String getAttributeValue(DHNode node, String name) {
		// DOM getAttribute alone cannot tell a missing attribute from an empty one, so
		// hasAttribute decides the null case.
		return node.mElement.hasAttribute(name) ? node.mElement.getAttribute(name) : null;
	}

	/** 第一个名为name的子元素 */
	public static DHNode getElement(DHNode node, String name) {
		ArrayList<DHNode> elements = getElements(node, name);
		return elements == null || elements.isEmpty() ? null : elements.get(0);
	}

	public static ArrayList<DHNode> getElements(DHNode node, String name) {
		if (node == null) {
			return null;
		}
		ArrayList<DHNode> elements = new ArrayList<DHNode>();
		NodeList children = node.mElement.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Only direct element children count, and names are compared exactly with the node
			// name, so text nodes, comments and deeper descendants are skipped.
			if (child instanceof Element && name.equals(child.getNodeName())) {
				elements.add(new DHNode((Element) child));
			}
		}
		return elements;
	}
}
