/*
 * Builds an in-memory DOM tree by moving a cursor node. A start element appends a child and
 * descends into it, an end element climbs back to the parent, and text, CDATA and comments attach
 * to the cursor. Element and attribute methods share two prefix maps. Attribute prefixes are kept
 * apart so that a namespace bound as the default for elements can still qualify attributes,
 * because an unprefixed attribute has no namespace. No output appears until flushDocument sends
 * the whole tree through a JAXP Transformer.
 */
package y.io.graphml.output;

import java.io.OutputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An XmlWriter that builds a DOM document and writes it out on flushDocument. Each namespace keeps
 * the first prefix it is written with, or declared with an xmlns attribute; a namespace without
 * one gets a new prefix, declared on the document element. Nothing is indented, so text content
 * stays as written.
 */
public class DomXmlWriter implements XmlWriter {
  private final Document document;
  /**
   * A StreamResult around the writer or stream that was given to the constructor.
   */
  private final Result result;
  private final String encoding;
  /** namespace to prefix; "" for the default namespace */
  private final Map prefixes = new HashMap();
  /** namespace to prefix used for attributes of namespaces mapped to the default namespace */
  private final Map attributePrefixes = new HashMap();
  /**
   * The node that new children are appended to. Start and end element calls move it down and up
   * the tree.
   */
  private Node current;

  public DomXmlWriter(Writer writer) throws GraphMLWriteException {
    // The Writer encodes the characters itself; "UTF-8" is only the encoding named in the XML
    // declaration.
    this(new StreamResult(writer), "UTF-8");
  }

  public DomXmlWriter(OutputStream stream, String encoding) throws GraphMLWriteException {
    this(new StreamResult(stream), encoding);
  }

  private DomXmlWriter(Result result, String encoding) throws GraphMLWriteException {
    try {
      document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    } catch (ParserConfigurationException e) {
      throw new GraphMLWriteException("Cannot create an XML document", e);
    }
    this.result = result;
    this.encoding = encoding;
    // Starting at the document node makes the first started element the document element.
    current = document;
  }

  public void writeStartDocument() {
    // Only resets the cursor; nodes already appended stay in the document.
    current = document;
  }

  public void writeEndDocument() {
  }

  public void flushDocument() throws GraphMLWriteException {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      // Sets the encoding in the XML declaration and, for a stream target, the byte encoding.
      transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
      transformer.transform(new DOMSource(document), result);
    } catch (TransformerException e) {
      throw new GraphMLWriteException("Cannot write the XML document", e);
    }
  }

  public XmlWriter writeStartElement(String localName, String ns) {
    // prefix() may create and declare a new "nsN" prefix; for a null namespace it returns null, so
    // the element gets no prefix.
    return writeStartElement(prefix(ns), localName, ns);
  }

  public XmlWriter writeStartElement(String prefix, String localName, String ns) {
    // The first prefix seen for a namespace stays recorded, but this element still uses the prefix
    // passed in. For example, writing namespace X with "y" and later with "z" keeps the mapping X
    // to "y" while the second element is named "z:...".
    if (ns != null && !prefixes.containsKey(ns)) {
      prefixes.put(ns, prefix);
    }
    Element element = document.createElementNS(ns, qualifiedName(prefix, localName));
    current.appendChild(element);
    current = element;
    return this;
  }

  public XmlWriter writeEndElement() {
    // Climbs exactly one level, so every call must pair with an earlier writeStartElement.
    current = current.getParentNode();
    return this;
  }

  public XmlWriter writeAttribute(String name, String value) {
    ((Element) current).setAttributeNS(null, name, value);
    return this;
  }

  public XmlWriter writeAttribute(String name, boolean value) {
    return writeAttribute(name, String.valueOf(value));
  }

  public XmlWriter writeAttribute(String name, double value) {
    // Java's own formatting is used, for example 1.0 or 1.0E10.
    return writeAttribute(name, String.valueOf(value));
  }

  public XmlWriter writeAttribute(String name, int value) {
    return writeAttribute(name, String.valueOf(value));
  }

  /** An attribute in the xmlns namespace declares its local name ("xmlns" for none) as prefix of its value. */
  public XmlWriter writeAttribute(GraphMLXmlAttribute attribute) {
    String ns = attribute.getNamespace();
    if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(ns)) {
      // For example, local name "y" with value U maps U to "y" and writes xmlns:y="U", while local
      // name "xmlns" maps U to "" and writes xmlns="U". The attribute is written even when U
      // already had another prefix.
      String prefix = XMLConstants.XMLNS_ATTRIBUTE.equals(attribute.getLocalName()) ? "" : attribute.getLocalName();
      if (!prefixes.containsKey(attribute.getValue())) {
        prefixes.put(attribute.getValue(), prefix);
      }
      ((Element) current).setAttributeNS(ns, prefix.length() == 0 ? XMLConstants.XMLNS_ATTRIBUTE : "xmlns:" + prefix,
          attribute.getValue());
      return this;
    }
    String prefix = prefix(ns);
    // The namespace is bound as the element default (""), yet an unprefixed attribute would land
    // in no namespace, so a separate "aN" prefix qualifies it. The GraphML namespace and the empty
    // namespace are exempt, so their attributes stay unprefixed.
    if (prefix != null && prefix.length() == 0 && ns.length() > 0 && !"http://graphml.graphdrawing.org/xmlns".equals(ns)) {
      prefix = attributePrefix(ns);
    }
    // A null prefix (no namespace) or an empty one (the exempt default cases) gives a plain
    // attribute without a namespace.
    if (prefix == null || prefix.length() == 0) {
      return writeAttribute(attribute.getLocalName(), attribute.getValue());
    }
    ((Element) current).setAttributeNS(ns, qualifiedName(prefix, attribute.getLocalName()), attribute.getValue());
    return this;
  }

  public void writeText(String text) {
    current.appendChild(document.createTextNode(text));
  }

  public void writeCData(String text) {
    current.appendChild(document.createCDATASection(text));
  }

  public void writeComment(String text) {
    current.appendChild(document.createComment(text));
  }

  private String prefix(String ns) {
    if (ns == null) {
      return null;
    }
    String prefix = (String) prefixes.get(ns);
    if (prefix == null) {
      // The number is the count of mapped namespaces, including those with explicit prefixes. For
      // example, with two namespaces already mapped, the new prefix is "ns2".
      prefix = "ns" + prefixes.size();
      prefixes.put(ns, prefix);
      Element root = document.getDocumentElement();
      // Before the document element exists, the new prefix is recorded but not declared anywhere
      // here.
      if (root != null) {
        root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + prefix, ns);
      }
    }
    return prefix;
  }

  private String attributePrefix(String ns) {
    String prefix = (String) attributePrefixes.get(ns);
    if (prefix == null) {
      int i = attributePrefixes.size();
      prefix = "a" + i;
      // Skips any name already used by either map. For example, if "a0" is an element prefix, the
      // first attribute prefix becomes "a1".
      while (prefixes.containsValue(prefix) || attributePrefixes.containsValue(prefix)) {
        prefix = "a" + (++i);
      }
      attributePrefixes.put(ns, prefix);
      Element root = document.getDocumentElement();
      ((Element) (root != null ? root : current)).setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
          "xmlns:" + prefix, ns);
    }
    return prefix;
  }

  private static String qualifiedName(String prefix, String localName) {
    // A null or empty prefix yields the bare local name.
    return prefix == null || prefix.length() == 0 ? localName : prefix + ":" + localName;
  }
}
