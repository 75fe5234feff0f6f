/*
 * Layers a write context over a parent, the same way ChildParseContext does for parsing. Lookups
 * and serialization properties set here shadow the parent's, and anything else falls through to
 * the parent. A given current object goes in front of a copy of the parent's object stack; without
 * one, the parent's stack list is shared. The writer always comes from the parent, while serialize
 * passes this context on, so nested output sees the local settings.
 */
package y.io.graphml.output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.base.Graph;

/** A context that adds lookups and properties to its parent, and optionally a current object. */
public class ChildWriteContext implements GraphMLWriteContext {
  private final GraphMLWriteContext parent;
  private final Object current;
  private final List objectStack;
  private final Map lookups = new HashMap();
  private final Map properties = new HashMap();

  public ChildWriteContext(GraphMLWriteContext parent) {
    this.parent = parent;
    this.current = null;
    this.objectStack = parent.getObjectStack();
  }

  public ChildWriteContext(GraphMLWriteContext parent, Object current) {
    this.parent = parent;
    this.current = current;
    this.objectStack = new ArrayList();
    objectStack.add(current);
    objectStack.addAll(parent.getObjectStack());
  }

  public void setLookup(Class type, Object value) {
    lookups.put(type, value);
  }

  public Object lookup(Class type) {
    // Tests containsKey, so a type mapped to null here hides the parent's value.
    return lookups.containsKey(type) ? lookups.get(type) : parent.lookup(type);
  }

  public void setSerializationProperty(Object key, Object value) {
    properties.put(key, value);
  }

  public Object getSerializationProperty(Object key) {
    return properties.containsKey(key) ? properties.get(key) : parent.getSerializationProperty(key);
  }

  public Graph getGraph() {
    // The result is the nearest Graph current object up the chain of contexts.
    return current instanceof Graph ? (Graph) current : parent.getGraph();
  }

  public Object getCurrentObject() {
    return objectStack.isEmpty() ? null : objectStack.get(0);
  }

  public List getObjectStack() {
    return objectStack;
  }

  public XmlWriter getWriter() {
    return parent.getWriter();
  }

  public void serialize(Object item) throws GraphMLWriteException {
    // Passes this context rather than the parent, so serializers see this context's lookups,
    // properties and current object.
    GraphMLWriter.serialize(this, item);
  }
}
