package y.base;

import java.util.Collection;
import java.util.Iterator;

/**
 * A list of nodes.
 */
public class NodeList extends YList {

  public NodeList() {
  }

  public NodeList(Node v) {
    addLast(v);
  }

  public NodeList(NodeCursor c) {
    super(c);
  }

  public NodeList(Node[] a) {
    super(a);
  }

  public NodeList(Iterator it) {
    super(it);
  }

  public NodeList(Collection c) {
    super(c);
  }

  /** a cursor over the nodes of this list. */
  public NodeCursor nodes() {
    return new NodeListCursor();
  }

  public Node firstNode() {
    return (Node) first();
  }

  public Node lastNode() {
    return (Node) last();
  }

  /** removes the first node of this list and returns it. */
  public Node popNode() {
    return (Node) pop();
  }

  public Node[] toNodeArray() {
    return (Node[]) toArray(new Node[size()]);
  }

  class NodeListCursor extends ListCursorImpl implements NodeCursor {
    public Node node() {
      return (Node) current();
    }
  }
}
