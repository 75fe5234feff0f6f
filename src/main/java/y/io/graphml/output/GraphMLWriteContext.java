package y.io.graphml.output;

import java.util.List;

import y.base.Graph;

/** The state of a write at one element: the writer, the graph, the objects being written, properties and lookups. */
public interface GraphMLWriteContext {
  XmlWriter getWriter();

  Graph getGraph();

  /** The innermost object being written, the first of the object stack. */
  Object getCurrentObject();

  /** The objects being written, the innermost first. */
  List getObjectStack();

  Object getSerializationProperty(Object key);

  Object lookup(Class type);

  /** Writes the item through the serialization handlers. */
  void serialize(Object item) throws GraphMLWriteException;
}
