/*
 * Checks the node priority queues. In the binary heaps the least priority comes out first after
 * priority changes, and a removed node is no longer contained. A tree queue stays ordered through
 * many random decreases. A bucket queue handles priorities pushed beyond its range. An array queue
 * gives its entries back by priority, and an object queue keeps its entries in a data map passed
 * to it.
 */
package y.util.pq;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

import y.base.DataAcceptor;
import y.base.DataMap;
import y.base.DataProvider;
import y.base.Graph;
import y.base.Node;
import y.util.DataProviderAdapter;
import y.util.Maps;

public class NodePQTest {

  private static Node[] nodes(Graph g, int n) {
    Node[] v = new Node[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
    }
    return v;
  }

  @Test
  public void heapQueuesGiveTheLeastFirst() {
    Graph g = new Graph();
    Node[] v = nodes(g, 6);
    BHeapIntNodePQ ints = new BHeapIntNodePQ(g);
    BHeapDoubleNodePQ doubles = new BHeapDoubleNodePQ(g);
    for (int i = 0; i < v.length; i++) {
      ints.add(v[i], 10 * i);
      doubles.add(v[i], 10.0 * i);
    }
    // Starting from 0, 10, ..., 50: v4 becomes 5, v0 becomes 25 and v5 becomes 15. The order is
    // then v4 5, v1 10, v5 15, v2 20, v0 25, v3 30. Each entry appends its priority and then the
    // node index, giving "54 101 155 202 250 303 ".
    ints.changePriority(v[4], 5);
    ints.increasePriority(v[0], 25);
    ints.changePriority(v[5], 15);
    assertEquals(v[4], ints.getMin());
    assertEquals(25, ints.getPriority(v[0]));
    StringBuffer order = new StringBuffer();
    while (!ints.isEmpty()) {
      order.append(ints.getMinPriority()).append(ints.removeMin().index()).append(' ');
    }
    assertEquals("54 101 155 202 250 303 ", order.toString());

    // v3 drops to -1, v1 rises to 45 and v2 leaves, so the removal order is v3, v0, v4, v1, v5, or
    // "30415".
    doubles.decreasePriority(v[3], -1);
    doubles.increasePriority(v[1], 45);
    doubles.remove(v[2]);
    assertFalse(doubles.contains(v[2]));
    order.setLength(0);
    while (!doubles.isEmpty()) {
      order.append(doubles.removeMin().index());
    }
    assertEquals("30415", order.toString());
    assertFalse(doubles.contains(v[0]));
  }

  @Test
  public void treeQueueKeepsOrderThroughManyChanges() {
    Graph g = new Graph();
    Node[] v = nodes(g, 200);
    int[] priority = new int[v.length];
    // The fixed seed makes the priorities and changes the same on every run.
    Random random = new Random(7);
    IntNodePQ queue = new TreeIntNodePQ(g);
    for (int i = 0; i < v.length; i++) {
      priority[i] = random.nextInt(50) + 100;
      queue.add(v[i], priority[i]);
    }
    for (int i = 0; i < 300; i++) {
      int j = random.nextInt(v.length);
      // Each change lowers the priority by 0 to 19. A step of 0 keeps the value the same, which
      // decreasePriority still receives.
      priority[j] -= random.nextInt(20);
      queue.decreasePriority(v[j], priority[j]);
    }
    int last = Integer.MIN_VALUE;
    int lastIndex = -1;
    for (int i = 0; i < v.length; i++) {
      Node n = queue.removeMin();
      int p = priority[n.index()];
      // Priorities must never fall. An equal priority passes only if the node differs from the
      // previous one.
      assertTrue(p > last || p == last && n.index() != lastIndex);
      last = p;
      lastIndex = n.index();
    }
    assertTrue(queue.isEmpty());
    queue.add(v[0], 1);
    queue.clear();
    assertTrue(queue.isEmpty());
  }

  @Test
  public void bucketQueuesTakeStepsBeyondTheirRange() {
    Graph g = new Graph();
    final Node[] v = nodes(g, 4);
    DataProvider degree = new DataProviderAdapter() {
      public int getInt(Object o) {
        return ((Node) o).index() + 1;
      }
    };
    DataProvider notFirst = new DataProviderAdapter() {
      public boolean getBool(Object o) {
        return o != v[0];
      }
    };
    // Start priorities are index+1 within the range 1 to 4. v0 is rejected by notFirst, so the
    // queue holds v1=2, v2=3 and v3=4. Two increments push v3 to 6 and three decrements take v1 to
    // -1, both outside the range. v3 is the max, v1 the min, then v2, and then the queue is empty.
    ListIntNodePQ queue = new ListIntNodePQ(g, degree, 1, 4, notFirst);
    queue.incrementPriority(v[3]);
    queue.incrementPriority(v[3]);
    queue.decrementPriority(v[1]);
    queue.decrementPriority(v[1]);
    queue.decrementPriority(v[1]);
    assertEquals(v[3], queue.popMaxNode());
    assertEquals(v[1], queue.popMinNode());
    assertEquals(v[2], queue.popMinNode());
    assertTrue(queue.isEmpty());

    // Priorities 0 to 5 are accepted with the bound 5. After dispose the queue reports empty, with
    // v0 still unremoved.
    ArrayIntNodePQ array = new ArrayIntNodePQ(g, 5);
    array.add(v[0], 5);
    array.add(v[1], 0);
    array.add(v[2], 3);
    assertEquals(v[1], array.removeMin());
    assertEquals(v[2], array.removeMin());
    array.dispose();
    assertTrue(array.isEmpty());
  }

  @Test
  public void objectQueueKeepsItsEntriesInTheObjects() {
    DataMap store = Maps.createHashedDataMap();
    // The map serves both as provider and as acceptor of each object's entry, so contains turns
    // false after removal and after clear.
    IntObjectPQ queue = new IntObjectPQ(1, store, (DataAcceptor) store);
    queue.add("c", 3);
    queue.add("a", 1);
    queue.add("b", 2);
    queue.decreasePriority("c", 0);
    assertTrue(queue.contains("a"));
    assertEquals("c", queue.removeMin());
    assertFalse(queue.contains("c"));
    queue.clear();
    assertFalse(queue.contains("a"));
    assertTrue(queue.isEmpty());
  }
}
