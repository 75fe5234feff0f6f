/*
 * Layers a parse context over a parent. Lookups and deserialization properties set here shadow the
 * parent's, and anything not set here falls through to the parent. Given a current object, it
 * builds a fresh object stack with that object first, followed by the parent's stack. Without one,
 * it shares the parent's stack list, so the current object stays the parent's. Parse events and
 * deserialization go straight to the parent.
 */
package y.io.graphml.input;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

import y.base.Graph;

/** A context that adds lookups and properties to its parent, and optionally a current object. */
public class ChildParseContext implements GraphMLParseContext {
  private final GraphMLParseContext parent;
  private final Object current;
  private final List objectStack;
  private final Map lookups = new HashMap();
  private final Map properties = new HashMap();

  public ChildParseContext(GraphMLParseContext parent) {
    this.parent = parent;
    this.current = null;
    this.objectStack = parent.getObjectStack();
  }

  public ChildParseContext(GraphMLParseContext parent, Object current) {
    this.parent = parent;
    this.current = current;
    this.objectStack = new ArrayList();
    // The parent's entries are copied into the new list at construction, so later changes to the
    // parent's stack list do not show up here.
    objectStack.add(current);
    objectStack.addAll(parent.getObjectStack());
  }

  public void setLookup(Class type, Object value) {
    lookups.put(type, value);
  }

  public Object lookup(Class type) {
    // Tests containsKey rather than the value, so a type set to null here hides the parent's value
    // instead of falling through to it.
    return lookups.containsKey(type) ? lookups.get(type) : parent.lookup(type);
  }

  public void setDeserializationProperty(Object key, Object value) {
    properties.put(key, value);
  }

  public Object getDeserializationProperty(Object key) {
    return properties.containsKey(key) ? properties.get(key) : parent.getDeserializationProperty(key);
  }

  public Graph getGraph() {
    // A current object that is not a Graph, or no current object, defers to the parent, so the
    // result is the nearest Graph up the chain of contexts.
    return current instanceof Graph ? (Graph) current : parent.getGraph();
  }

  public Object getCurrentObject() {
    return objectStack.isEmpty() ? null : objectStack.get(0);
  }

  public List getObjectStack() {
    return objectStack;
  }

  public ParseEventHandler getParseEvents() {
    return parent.getParseEvents();
  }

  public Object deserialize(GraphMLParseContext context, Node node, Class targetType) throws GraphMLParseException {
    return parent.deserialize(context, node, targetType);
  }
}
