package y.layout.planar.planaritytest;

/**
 * A node of a {@link CircularLinkedList}: an entry between its predecessor and successor.
 */
class ListNode {
  ListNode next;
  ListNode prev;
  private ListEntry entry;

  ListNode(ListEntry entry, ListNode next, ListNode prev) {
    this.entry = entry;
    this.next = next;
    this.prev = prev;
  }

  ListNode getNext() {
    return next;
  }

  ListNode getPrev() {
    return prev;
  }

  void setNext(ListNode next) {
    this.next = next;
  }

  void setPrev(ListNode prev) {
    this.prev = prev;
  }

  ListEntry getEntry() {
    return entry;
  }

  /** Inserts a new node with the entry after this node and returns it. */
  ListNode insertEntryAfter(ListEntry e) {
    ListNode n = new ListNode(e, null, null);
    insertNodeAfter(n);
    return n;
  }

  void insertNodeAfter(ListNode n) {
    n.prev = this;
    n.next = next;
    next.prev = n;
    next = n;
  }

  /** Moves the nodes of the given list behind this node; the given list is left empty. */
  void insertListAfter(CircularLinkedList aList) {
    ListNode head = aList.head;
    if (head.next != head) {
      ListNode first = head.next;
      ListNode last = head.prev;
      last.next = next;
      next.prev = last;
      next = first;
      first.prev = this;
      head.next = head;
      head.prev = head;
    }
  }

  /** Takes this node out of its list. */
  void remove() {
    prev.next = next;
    next.prev = prev;
  }
}
