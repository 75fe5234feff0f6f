/*
 * Tests the splicing and removal operations of CircularLinkedList. Entries are named by single
 * letters so that toString shows the list order, and list builds a list by appending one entry per
 * character.
 */
package y.layout.planar.planaritytest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CircularLinkedListTest {

  static class Entry implements ListEntry {
    final String name;

    Entry(String name) {
      this.name = name;
    }

    public String toString() {
      return name;
    }
  }

  static CircularLinkedList list(String names) {
    CircularLinkedList list = new CircularLinkedList();
    for (int i = 0; i < names.length(); i++) {
      list.appendEntry(new Entry(names.substring(i, i + 1)));
    }
    return list;
  }

  @Test
  public void splicesReversesAndRemoves() {
    CircularLinkedList l = list("bc");
    // addEntry puts a in front of b and c, as the next assert shows.
    l.addEntry(new Entry("a"));
    CircularLinkedList other = list("xy");
    // appendReversed empties other and adds y, then x, at the end.
    l.appendReversed(other);
    assertTrue(other.isEmpty());
    assertEquals("[(a), (b), (c), (y), (x)]", l.toString());
    l.prependList(list("pq"));
    // Appending an empty list leaves the order unchanged.
    l.appendList(new CircularLinkedList());
    assertEquals("[(p), (q), (a), (b), (c), (y), (x)]", l.toString());
    assertEquals("p", l.removeFirst().toString());
    assertEquals("x", l.removeLast().toString());
    // After removing p and x the list is q a b c y, so taking out the node after the first removes
    // a.
    l.firstNode().getNext().remove();
    assertEquals("[(q), (b), (c), (y)]", l.toString());
    assertEquals("q", l.getFirst().toString());
    assertEquals("y", l.getLast().toString());
  }
}
