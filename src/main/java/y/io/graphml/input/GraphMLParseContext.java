package y.io.graphml.input;

import java.util.List;

import org.w3c.dom.Node;

import y.base.Graph;

/** The state of a parse at one element: the graph, the objects being read, properties and lookups. */
public interface GraphMLParseContext {
  Object lookup(Class type);

  Graph getGraph();

  /** The innermost object being read, the first of the object stack. */
  Object getCurrentObject();

  /** The objects being read, the innermost first. */
  List getObjectStack();

  Object getDeserializationProperty(Object key);

  ParseEventHandler getParseEvents();

  /** Turns the XML node into an object; null for a null node. */
  Object deserialize(GraphMLParseContext context, Node node, Class targetType) throws GraphMLParseException;
}
