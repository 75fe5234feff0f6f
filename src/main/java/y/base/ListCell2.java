package y.base;

/**
 * A cell of a {@link CellList}: the base of nodes and edges. It holds the slots of the
 * graph's node or edge maps, its position in the graph and the graph it belongs to.
 */
class ListCell2 {

  Object[] data;
  ListCell2 next;
  ListCell2 prev;
  int index;
  Graph graph;

  ListCell2 getNext() {
    return next;
  }

  ListCell2 getPrev() {
    return prev;
  }

  void setNext(ListCell2 next) {
    this.next = next;
  }

  void setPrev(ListCell2 prev) {
    this.prev = prev;
  }
}
