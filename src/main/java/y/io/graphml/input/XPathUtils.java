package y.io.graphml.input;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Selects child elements of DOM nodes. A null namespace matches only elements without one. */
public class XPathUtils {
  private XPathUtils() {
  }

  /** The child elements with the name and namespace, in document order. */
  public static Collection selectChildElements(Element parent, String localName, String ns) {
    List result = new ArrayList();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (matches(n, localName, ns)) {
        result.add(n);
      }
    }
    return result;
  }

  /** The first child element with the name and namespace, or null. */
  public static Element selectFirstChildElement(Node parent, String localName, String ns) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (matches(n, localName, ns)) {
        return (Element) n;
      }
    }
    return null;
  }

  /** The first child element, skipping text and comments, or null. */
  public static Node selectFirstSignificantChild(Node parent) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        return n;
      }
    }
    return null;
  }

  private static boolean matches(Node n, String localName, String ns) {
    return n.getNodeType() == Node.ELEMENT_NODE && localName.equals(n.getLocalName())
        && (ns == null ? n.getNamespaceURI() == null : ns.equals(n.getNamespaceURI()));
  }
}
