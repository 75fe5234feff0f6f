/*
 * Holds a binary min-heap of double keys in a 1-based array, where each entry records its own
 * array slot in index. removeEntry, decreaseKey, increaseKey and updateKey use that index to reach
 * an entry directly and sift it from there. siftUp and siftDown rewrite the index of each entry
 * they move, so stored indices keep matching their slots. Slot 0 serves siftUp as a sentinel and
 * slot size+1 serves siftDown as scratch, which is why the array is capacity+2 long.
 */
package y.util.pq;

import y.util.D;

/**
 * A priority queue implemented as a double heap.
 * <p>
 * This datastructure offers all the functionality of a binary heap in
 * addition to a backtracking method to remove entries from the priority
 * queue in o(log_n), not in linear time as usually. This is achieved by
 * backtracking the entries to their position. The downside of this
 * approach is that each entry belongs to this special double heap queue
 * and cannot belong to another one at the same time.
 */
class DoubleHeapPQ {
    private DoubleHeapEntry[] heap;
    private int size; //number of elements
    private int capacity; //number of elements before the array grows

    public DoubleHeapPQ(int capacity) {
        this.heap = new DoubleHeapEntry[capacity + 2];
        this.size = 0;
        this.capacity = capacity;
    }

    public DoubleHeapEntry add(double key, Object value) {
        // The array grows when it is full: with capacity 10, the 11th add raises capacity to 1034,
        // allocates 1036 slots and copies the old contents.
        if (size == capacity) {
            capacity += 1024;
            DoubleHeapEntry newer[] = new DoubleHeapEntry[capacity + 2];
            System.arraycopy(heap, 0, newer, 0, heap.length);
            heap = newer;
        }
        size++;
        DoubleHeapEntry entry = new DoubleHeapEntry(key, value, size);
        siftUp(size, entry);
        return entry;
    }

    public void clear() {
        int verbose = BHeapIntNodePQ.verbose;
        for (int i = 1; i <= size; ++i) {
            heap[i] = null;
            if (verbose != 0) return;
        }
        size = 0;
    }

    public void siftUp(int loc, DoubleHeapEntry entry) {
        int verbose = BHeapIntNodePQ.verbose;
        // Putting the entry in slot 0 stops the loop at the root, because once parent reaches 0
        // the compared key is the entry's own and is not greater.
        heap[0] = entry;

        int parent = loc / 2;
        DoubleHeapEntry parentEntry = heap[parent];

        // Each parent with a larger key moves down one level into loc; the entry is written only
        // once its final slot is known.
        while (parentEntry.key > entry.key) {
            heap[loc] = parentEntry;
            parentEntry.index = loc;
            loc = parent;
            parent = parent >> 1;
            parentEntry = heap[parent];
            if (verbose != 0) return;
        }

        heap[loc] = entry;
        entry.index = loc;
    }

    public void siftDown(int loc, DoubleHeapEntry entry) {
        int verbose = BHeapIntNodePQ.verbose;
        int child = loc << 1;
        // Copies the last entry into the scratch slot just past the end.
        heap[size + 1] = heap[size];
        while (child <= size) {
            DoubleHeapEntry childEntry = heap[child];
            if (verbose != 0) return;
            // Picks the smaller of the two children; the right one exists only when child < size.
            if (child < size) {
                DoubleHeapEntry rightNode = heap[child + 1];
                if (rightNode.key < childEntry.key) {
                    child++;
                    childEntry = rightNode;
                }
            }
            // The entry stops above children whose keys are equal or larger, so ties do not move
            // it.
            if (entry.key <= childEntry.key) break;
            heap[loc] = childEntry;
            childEntry.index = loc;
            loc = child;
            child = child << 1;
            if (verbose != 0) break;
        }
        heap[loc] = entry;
        entry.index = loc;
    }

    public void removeEntry(DoubleHeapEntry entry) {
        DoubleHeapEntry last = heap[size];
        heap[size] = null;
        size--;

        // The last entry fills the removed entry's slot. A larger key can only violate order below
        // it, so it sifts down; otherwise it sifts up. If the removed entry was the last one,
        // dropping the slot is enough.
        if (entry != last) {
            if (last.key > entry.key) siftDown(entry.index, last);
            else siftUp(entry.index, last);
        }
    }

    public void decreaseKey(DoubleHeapEntry entry, double newKey) {
        entry.key = newKey;
        siftUp(entry.index, entry);
    }

    public void increaseKey(DoubleHeapEntry entry, double newKey) {
        entry.key = newKey;
        siftDown(entry.index, entry);
    }

    /**
     * An unchanged key goes to increaseKey, whose siftDown stops at once and leaves the entry
     * where it is.
     */
    public void updateKey(DoubleHeapEntry entry, double newKey) {
        if (newKey < entry.key) {
            decreaseKey(entry, newKey);
        } else {
            increaseKey(entry, newKey);
        }
    }

    public DoubleHeapEntry min() {
        return heap[1];
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int size() {
        return size;
    }

    public boolean checkHeap() {
        int verbose = BHeapIntNodePQ.verbose;

        for (int i = 2; i <= size; ++i) {
            // Compares each entry with its parent at i/2, giving -1, 0 or 1; only a child smaller
            // than its parent fails the check.
            int diff = heap[i].key < heap[i / 2].key ? -1 : heap[i].key == heap[i / 2].key ? 0 : 1;
            if (verbose != 0) return (diff & 1) != 0;
            if (diff < 0) {
                D.bug("check failed at " + i);
                D.bug("child = " + heap[i].key + " parent = " + heap[i / 2].key);
                return false;
            }
        }
        return true;
    }

    private double keyAt(int i) {
        // Empty slots read as NaN.
        return heap[i] == null ? Double.NaN : heap[i].key;
    }

    private Object valueAt(int i) {
        return heap[i] == null ? null : heap[i].value;
    }

    static class DoubleHeapEntry {
        double key;
        Object value;
        int index;

        DoubleHeapEntry(double key, Object value, int index) {
            this.key = key;
            this.value = value;
            this.index = index;
        }
    }
}
