package y.util.pq;

import y.base.DataAcceptor;
import y.base.DataProvider;

/**
 * A binary heap of objects with int priorities, the least first. The heap entry of each
 * queued object is kept in the object itself, through the given provider and acceptor.
 */
public class IntObjectPQ {

  private final IntHeapPQ heap;
  private final DataProvider entries;
  private final DataAcceptor entryAcceptor;

  public IntObjectPQ(int capacity, DataProvider entries, DataAcceptor entryAcceptor) {
    this.heap = new IntHeapPQ(capacity);
    this.entries = entries;
    this.entryAcceptor = entryAcceptor;
  }

  public void add(Object o, int priority) {
    entryAcceptor.set(o, heap.add(priority, o));
  }

  /** Lowers the priority of the queued object o. */
  public void decreasePriority(Object o, int priority) {
    heap.decreaseKey((IntHeapPQ.IntHeapEntry) entries.get(o), priority);
  }

  public boolean contains(Object o) {
    return entries.get(o) != null;
  }

  /** Removes the object of least priority and returns it. */
  public Object removeMin() {
    IntHeapPQ.IntHeapEntry min = heap.min();
    heap.removeEntry(min);
    entryAcceptor.set(min.value, null);
    return min.value;
  }

  public boolean isEmpty() {
    return heap.isEmpty();
  }

  public void clear() {
    while (!heap.isEmpty()) {
      removeMin();
    }
  }
}
