package y.util.pq;

import y.util.D;

/**
 * A priority queue implemented as an integer heap.
 * 
 * <p>
 * This datastructure offers all the functionality of a binary heap in
 * addition to a backtracking method to remove entries from the priority
 * queue in o(log_n), not in linear time as usually. This is achieved by
 * backtracking the entries to their position. The downside of this
 * approach is that each entry belongs to this special integer heap queue
 * and cannot belong to another one at the same time.
 */
class IntHeapPQ {
    private IntHeapEntry[] heap;
    private int size;
    private int capacity;


    public IntHeapPQ(int capacity) {
        this.heap = new IntHeapEntry[capacity + 2];
        this.size = 0;
        this.capacity = capacity;
    }


    public IntHeapEntry add(int key, Object value) {
        if (size == capacity) {
            capacity += 1024;
            IntHeapEntry[] newHeap = new IntHeapEntry[capacity + 2];
            System.arraycopy(heap, 0, newHeap, 0, heap.length);
            heap = newHeap;
        }
        size++;
        IntHeapEntry entry = new IntHeapEntry(key, value, size);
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


    public void siftUp(int loc, IntHeapEntry entry) {
        int verbose = BHeapIntNodePQ.verbose;
        heap[0] = entry;
        int parent = loc / 2;
        IntHeapEntry parentEntry = heap[parent];

        while (parentEntry.key > entry.key) {
            heap[loc] = parentEntry;
            parentEntry.index = loc;
            loc = parent;
            parent >>= 1;
            parentEntry = heap[parent];
            if (verbose != 0) return;
        }
        heap[loc] = entry;
        entry.index = loc;
        heap[0] = null;
    }


    public void siftDown(int loc, IntHeapEntry entry) {
        int verbose = BHeapIntNodePQ.verbose;
        int child = loc << 1;
        heap[size + 1] = heap[size];
        while (child <= size) {
            IntHeapEntry childEntry = heap[child];
            if (verbose != 0) return;
            if (child < size) {
                IntHeapEntry rightNode = heap[child + 1];
                if (rightNode.key < childEntry.key) {
                    child++;
                    childEntry = rightNode;
                }
            }
            if (entry.key <= childEntry.key) {
                break;
            }
            heap[loc] = childEntry;
            childEntry.index = loc;
            loc = child;
            child = child << 1;
            if (verbose != 0) break;
        }
        heap[loc] = entry;
        entry.index = loc;
        heap[size + 1] = null;
    }


    public void removeEntry(IntHeapEntry entry) {
        IntHeapEntry last = heap[size];
        heap[size] = null;
        size--;
        if (entry != last) {
            if (last.key > entry.key) siftDown(entry.index, last);
            else siftUp(entry.index, last);
        }
    }


    public void decreaseKey(IntHeapEntry entry, int newKey) {
        entry.key = newKey;
        siftUp(entry.index, entry);
    }


    public void increaseKey(IntHeapEntry entry, int newKey) {
        entry.key = newKey;
        siftDown(entry.index, entry);
    }


    public void updateKey(IntHeapEntry entry, int newKey) {
        if (newKey < entry.key) {
            decreaseKey(entry, newKey);
        } else {
            increaseKey(entry, newKey);
        }
    }


    public IntHeapEntry min() {
        return heap[1];
    }


    public boolean isEmpty() {
        return size == 0;
    }

    public int size() {
        return size;
    }


    /**
     * Checks the heap property in the whole Heap in time O(n)
     */
    public boolean checkHeap() {
        int verbose = BHeapIntNodePQ.verbose;

        for (int i = 2; i <= size; ++i) {
            int key = heap[i].key;
            if (verbose != 0) return (key & 1) != 0;
            if (key < heap[i / 2].key) {
                D.bug("check failed at " + i);
                D.bug("child = " + heap[i].key + " parent = " + heap[i / 2].key);
                return false;
            }
        }
        return true;
    }


    private int keyAt(int i) {
        return heap[i] == null ? -1 : heap[i].key;
    }


    private Object valueAt(int i) {
        return heap[i] == null ? null : heap[i].value;
    }

    static class IntHeapEntry {
        int key;
        Object value;
        int index;

        IntHeapEntry(int key, Object value, int index) {
            this.key = key;
            this.value = value;
            this.index = index;
        }
    }
}
