package y.io.graphml.output;

import java.util.Collection;

/** Writes the key element and the data elements of one key. */
public interface OutputHandler {
  /** The key element's attributes (GraphMLXmlAttribute); an "id" or "for" among them replaces the writer's own. */
  Collection getKeyDefinitionAttributes();

  /** Extra attributes (GraphMLXmlAttribute) of each data element. */
  Collection getDataTagAttributes();

  WritePrecedence getPrecedence();

  /** True when the current object's value needs no data element. */
  boolean isDefaultValue(GraphMLWriteContext context);

  void writeKeyDefinitionContent(GraphMLWriteContext context) throws GraphMLWriteException;

  void writeValue(GraphMLWriteContext context) throws GraphMLWriteException;
}
