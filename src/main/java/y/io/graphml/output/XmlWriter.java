package y.io.graphml.output;

/** Writes an XML document element by element; the element and attribute methods return the writer. */
public interface XmlWriter {
  void writeStartDocument();

  void writeEndDocument();

  /** Hands the written document on to its target. */
  void flushDocument() throws GraphMLWriteException;

  XmlWriter writeStartElement(String localName, String ns);

  /** Starts an element with the prefix; "" puts the namespace as the default namespace. */
  XmlWriter writeStartElement(String prefix, String localName, String ns);

  XmlWriter writeEndElement();

  XmlWriter writeAttribute(String name, String value);

  XmlWriter writeAttribute(String name, boolean value);

  XmlWriter writeAttribute(String name, double value);

  XmlWriter writeAttribute(String name, int value);

  XmlWriter writeAttribute(GraphMLXmlAttribute attribute);

  void writeText(String text);

  void writeCData(String text);

  void writeComment(String text);
}
