/*
 * JUnit tests for YList used as a java.util.List, through its list iterator and through its own
 * cell operations, and for NodeList and EdgeList with their cursors. Each test builds its lists
 * from literals and traces the expected contents step by step, often through toString. That format
 * has no spaces after commas, unlike ArrayList's.
 */
package y.base;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.junit.Test;

public class YListTest {

  @Test
  public void worksAsAJavaUtilList() {
    // Starting from [b, d], the three adds give [a, b, c, d, e]. Equality and hashCode are checked
    // in both directions against an ArrayList.
    List list = new YList(Arrays.asList(new Object[] {"b", "d"}));
    list.add(0, "a");
    list.add(2, "c");
    list.add("e");
    List expected = new ArrayList(Arrays.asList(new Object[] {"a", "b", "c", "d", "e"}));
    assertEquals(expected, list);
    assertTrue(list.equals(expected) && expected.equals(list));
    assertEquals(expected.hashCode(), list.hashCode());
    assertEquals("[a,b,c,d,e]", list.toString());
    assertEquals("d", list.get(3));
    // set returns the old element. After c and a are removed the list is [b, D, e], so D is at
    // index 1.
    assertEquals("d", list.set(3, "D"));
    assertEquals("c", list.remove(2));
    assertTrue(list.remove("a"));
    assertEquals(1, list.indexOf("D"));
    assertTrue(list.removeAll(Collections.singleton("b")));
    assertArrayEquals(new String[] {"D", "e"}, list.toArray(new String[0]));
    Iterator it = list.iterator();
    it.next();
    // Removing through the iterator drops D, the element that next() returned.
    it.remove();
    assertEquals(Collections.singletonList("e"), list);
    try {
      list.get(1);
      fail();
    } catch (IndexOutOfBoundsException ex) {
    }
  }

  @Test
  public void listIteratorRemovesWhatItReturned() {
    YList list = new YList(new Object[] {"a", "b", "c", "d"});
    // Starting past the last element, two previous() calls return d and then c. remove() drops c,
    // the element returned last, and next() then yields d.
    ListIterator it = list.listIterator(4);
    assertEquals("d", it.previous());
    assertEquals("c", it.previous());
    it.remove();
    assertEquals("d", it.next());
    assertFalse(it.hasNext());
    assertEquals("[a,b,d]", list.toString());

    it = list.listIterator();
    while (it.hasNext()) {
      it.next();
    }
    assertEquals("d", it.previous());
    it.set("D");
    assertEquals("[a,b,D]", list.toString());
    // Removing right after previous() and set() deletes D. The cursor stays at index 2, the new
    // size, so previous() returns b.
    it.remove();
    assertEquals(2, it.nextIndex());
    assertEquals("b", it.previous());
    assertEquals("[a,b]", list.toString());
  }

  @Test
  public void cellOperations() {
    YList list = new YList();
    ListCell b = list.addLast("b");
    list.addFirst("a");
    list.insertAfter("c", b);
    // A null reference puts z at the end and 0 at the front.
    list.insertBefore("z", null);
    list.insertAfter("0", null);
    assertEquals("[0,a,b,c,z]", list.toString());

    // a cell taken out goes back to the end before null, to the front after null
    ListCell last = list.lastCell();
    list.removeCell(last);
    list.insertCellBefore(last, null);
    assertSame(last, list.lastCell());
    ListCell first = list.firstCell();
    list.removeCell(first);
    list.insertCellAfter(first, null);
    assertSame(first, list.firstCell());
    // A new cell goes in directly, with x placed ahead of b.
    list.insertCellBefore(new ListCell("x"), b);
    assertEquals("[0,a,x,b,c,z]", list.toString());
    // The cyclic neighbours wrap from the last cell to the first and back.
    assertSame(list.firstCell(), list.cyclicSucc(list.lastCell()));
    assertSame(list.lastCell(), list.cyclicPred(list.firstCell()));

    YList other = new YList(new Object[] {"k", "j"});
    // splice moves every element of other to the end and leaves other empty, for 8 elements.
    list.splice(other);
    assertTrue(other.isEmpty());
    assertEquals(8, list.size());
    // A null comparator sorts by natural String order, where "0" comes before letters.
    list.sort(null);
    assertEquals("[0,a,b,c,j,k,x,z]", list.toString());
    // After reversal the list is [z, x, k, j, c, b, a, 0]. Popping both ends leaves six elements
    // ending in a, so one step back from the last gives b.
    list.reverse();
    assertEquals("z", list.pop());
    assertEquals("0", list.popLast());
    YCursor c = list.cursor();
    c.toLast();
    c.prev();
    assertEquals("b", c.current());
    assertEquals(6, c.size());
  }

  @Test
  public void cursorsOfNodeAndEdgeListsAllowRemovalOnTheWay() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    Edge ab = g.createEdge(a, b), bc = g.createEdge(b, c), ca = g.createEdge(c, a);
    EdgeList edges = new EdgeList(g.edges());
    // removeAt through the cursor that walks the list deletes ab and ca without stopping the walk.
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      if (ec.edge() != bc) {
        edges.removeAt(ec);
      }
    }
    assertEquals(Collections.singletonList(bc), edges);
    EdgeCursor ec = new EdgeList(new Edge[] {ab, ca}).edges();
    // The cursor starts at ab, and the second cyclicNext wraps past ca back to ab.
    ec.cyclicNext();
    ec.cyclicNext();
    assertSame(ab, ec.edge());

    NodeList nodes = new NodeList(g.nodes());
    NodeCursor nc = nodes.nodes();
    // next() moves the cursor to b, which removeAt then deletes.
    nc.next();
    nodes.removeAt(nc);
    assertArrayEquals(new Node[] {a, c}, nodes.toNodeArray());
    assertEquals(a, nodes.popNode());
    assertEquals(c, nodes.lastNode());
    // The filtering constructor keeps only edges whose provider value is true, here the ones not
    // leaving b: ab and ca.
    assertEquals(2, new EdgeList(g.edges(), new y.util.DataProviderAdapter() {
      public boolean getBool(Object e) {
        return ((Edge) e).source() != b;
      }
    }).size());
  }

  @Test
  public void addAllInsertsAtTheIndex() {
    List list = new YList();
    // Inserts at index 0 of an empty list, then in the middle, then at index 5, which equals the
    // size and so appends.
    assertTrue(list.addAll(0, Arrays.asList(new Object[] {"b", "e"})));
    list.addAll(0, Collections.singletonList("a"));
    list.addAll(2, Arrays.asList(new Object[] {"c", "d"}));
    list.addAll(5, Collections.singletonList("f"));
    assertEquals("[a,b,c,d,e,f]", list.toString());
  }
}
