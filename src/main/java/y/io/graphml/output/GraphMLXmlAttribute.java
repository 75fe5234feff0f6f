/*
 * An immutable attribute. DomXmlWriter reads a namespace equal to the xmlns URI as a prefix
 * declaration, with the local name as the prefix and the value as the namespace.
 */
package y.io.graphml.output;

/** An XML attribute; a null namespace means none. */
public class GraphMLXmlAttribute {
  private final String localName;
  private final String namespace;
  private final String value;

  public GraphMLXmlAttribute(String localName, String namespace, String value) {
    this.localName = localName;
    this.namespace = namespace;
    this.value = value;
  }

  public String getLocalName() {
    return localName;
  }

  public String getNamespace() {
    return namespace;
  }

  public String getValue() {
    return value;
  }
}
