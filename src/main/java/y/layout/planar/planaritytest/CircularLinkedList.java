package y.layout.planar.planaritytest;

import java.util.Iterator;

class CircularLinkedList
{
  ListNode head;

  CircularLinkedList()
  {
    head = new ListNode(null, null, null);
    head.setNext(head);
    head.setPrev(head);
  }

  boolean isEmpty()
  {
    return head.getNext() == head;
  }

  public Iterator iterator()
  {
    return new Iterator() {
      ListNode current = head;
      public boolean hasNext() {
        return current.next != head;
      }
      public Object next() {
        current = current.next;
        return current.getEntry();
      }
      public void remove() {
        ListNode tmp = current.prev;
        current.remove();
        current = tmp;
      }
    };
  }

  /**
   * Add the entry to the end of the list
   */
  ListNode appendEntry(ListEntry e)
  {
    return head.prev.insertEntryAfter(e);
  }

  /**
   * Add the node to the end of the list
   */
  void appendNode(ListNode n)
  {
    head.prev.insertNodeAfter(n);
  }
  /**
   * Add the entry to the beginning of the list
   */
  ListNode addEntry(ListEntry e)
  {
    return head.insertEntryAfter(e);
  }

  /**
   * Add the node to the beginning of the list
   */
  void prependNode(ListNode n)
  {
    head.insertNodeAfter(n);
  }
  /**
   * Appends the given list at the end of this list
   */

  void appendList(CircularLinkedList aList)
  {
    lastNode().insertListAfter(aList);
  }

  /**
   * Appends the given list at beginning of this list
   */
  void prependList(CircularLinkedList aList)
  {
    head.insertListAfter(aList);
  }

  /**
   *  Reverses the given list and appends it at the end of this list
   */
  void appendReversed(CircularLinkedList aList)
  {
    aList.reverse();
    appendList(aList);
  }

  /**
   *  Reverses the given list and appends it at the beginning of this list
   */
  void prependReversed(CircularLinkedList aList)
  {
    aList.reverse();
    prependList(aList);
  }

  /**
   * Returns the first node of this list
   */
  ListNode firstNode()
  {
    return head.next;
  }

  ListNode lastNode()
  {
    return head.prev;
  }

  ListEntry removeFirst()
  {
    ListNode n = head.next;
    if (n != head) {
      ListEntry ret = n.getEntry();
      n.remove();
      return ret;
    } else {
      throw new RuntimeException("List is empty! Cannot remove any elements!");
    }
  }

  ListEntry removeLast()
  {
    ListNode n = head.prev;
    if (n != head) {
      ListEntry ret = n.getEntry();
      n.remove();
      return ret;
    } else {
      throw new RuntimeException("List is empty! Cannot remove any elements!");
    }
  }

  ListEntry getFirst()
  {
    return head.next.getEntry();
  }

  ListEntry getLast()
  {
    return head.prev.getEntry();
  }

  void reverse()
  {
    ListNode n = head,
                tmp = null;
    do {
      tmp = n.getNext();
      n.setNext(n.getPrev());
      n.setPrev(tmp);
      n = n.getPrev();
    } while (n != head);
  }

  public String toString()
  {
    String ret = "[";
    Iterator it = iterator();
    while (it.hasNext()) {
      if (ret != "[")
        ret += ", ";
      ret += "(" + it.next().toString() + ")";
    }
    ret += "]";
    return ret;
  }

}
