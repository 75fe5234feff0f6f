package y.util.pq;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import y.base.Graph;
import y.base.Node;

/**
 * A priority queue of nodes with int priorities on a balanced search tree, the least
 * first; of equal priorities the node added first.
 */
public class TreeIntNodePQ implements IntNodePQ {

  private final AvlTreePQ tree = new AvlTreePQ(new Comparator() {
    public int compare(Object o1, Object o2) {
      Entry e1 = (Entry) o1;
      Entry e2 = (Entry) o2;
      if (e1.priority != e2.priority) {
        return e1.priority < e2.priority ? -1 : 1;
      }
      return e1.id < e2.id ? -1 : (e1.id == e2.id ? 0 : 1);
    }
  });
  /** the entry of each queued node */
  private final Map entries = new HashMap();
  /** the number of entries made, which orders entries of equal priority */
  private int count;

  public TreeIntNodePQ(Graph graph) {
  }

  public void add(Node v, int priority) {
    Entry e = new Entry(v, priority, count++);
    entries.put(v, e);
    tree.insert(e);
  }

  /** Lowers the priority of the queued node v. */
  public void decreasePriority(Node v, int priority) {
    Entry e = (Entry) entries.get(v);
    tree.remove(e);
    e.priority = priority;
    tree.insert(e);
  }

  public boolean isEmpty() {
    return tree.isEmpty();
  }

  /** Removes the node of least priority and returns it. */
  public Node removeMin() {
    Entry e = (Entry) tree.poll();
    entries.remove(e.node);
    return e.node;
  }

  public void clear() {
    tree.clear();
    entries.clear();
  }

  static final class Entry {
    final Node node;
    int priority;
    final int id;

    Entry(Node node, int priority, int id) {
      this.node = node;
      this.priority = priority;
      this.id = id;
    }
  }
}
