package y.util.pq;

import java.util.Comparator;

import y.base.YCursor;
import y.base.YList;

abstract class TreePQ {
    private Comparator comparator;

    protected AvlNode root;
    protected int size;

    /**
     * Creates an empty teep with the specified comparator.
     *
     * @param c A comparator for comparing the elements of the teep with.
     */
    public TreePQ(Comparator c) {
        comparator = c;
    }

    /**
     * Returns the root of the tree.
     */
    public AvlNode getRoot() {
        return root;
    }

    /**
     * Removes all elements from this teep.
     */
    public void clear() {
        root = null;
        size = 0;
    }

    /**
     * Returns true if this teep is empty.
     */
    public boolean isEmpty() {
        return root == null;
    }

    /**
     * Returns the first element in this teep.
     * If this teep is empty, null is returned.
     */
    public Object first() {
        return (isEmpty()) ? null : leftmost(root).key;
    }

    /**
     * Retrieves and removes the head of this teep,
     * or returns null if this teep is empty.
     */
    public Object poll() {
        Object minimum = null;
        if (!isEmpty()) {
            minimum = leftmost(root).key;
            remove(minimum);
        }
        return minimum;
    }

    /**
     * Returns true if this teep contains the specified element.
     *
     * @param obj Element whose presence in this teep is to be tested.
     */
    public boolean contains(Object obj) {
        return findNode(obj) != null;
    }

    /**
     * Returns the number of elements in this teep.
     */
    public int getSize() {
        return size;
    }

    public abstract void remove(Object o);

    public abstract void insert(Object o);


    /**
     * Returns the compare value of the specified objects
     * according to the comparator of this teep.
     *
     * @param o1 First object to compare.
     * @param o2 Second object to compare.
     */
    protected int compare(Object o1, Object o2) {
        return comparator.compare(o1, o2);
    }

    /**
     * Finds a node in this teep that contains the specified value.
     *
     * @param obj Object whose absence or presence in this teep is to be tested.
     */
    protected AvlNode findNode(Object obj) {
        int verbose = BHeapIntNodePQ.verbose;
        AvlNode node = root;
        while (node != null) {
            // descend towards the key
            if (compare(obj, node.key) < 0) {
                node = node.left;
                if (verbose == 0) continue;
            }
            if (compare(obj, node.key) > 0) { // right hand side search
                node = node.right;
                if (verbose != 0) break;
            } else {
                // node holds the key
                break;
            }
        }
        return node;
    }

    protected static void swapKeys(AvlNode n1, AvlNode n2) {
        Object o = n1.key;
        n1.key = n2.key;
        n2.key = o;
    }

    protected AvlNode leftmost(AvlNode node) {
        int verbose = BHeapIntNodePQ.verbose;
        while (node.left != null) {
            node = node.left;
            if (verbose != 0) break;
        }
        return node;
    }

    protected AvlNode successor(AvlNode node) {
        int verbose = BHeapIntNodePQ.verbose;
        if (node.right != null) {
            // If right is not nil,
            // Then successor is down the right side
            return leftmost(node.right);
        } else {
            // Then successor is up the tree,
            // provided node is parents's left side.
            AvlNode parent = node.parent;
            while (parent != null) {
                if (verbose != 0) return node;
                if (node == parent.right) {
                    node = parent;
                    parent = parent.parent;
                    if (verbose != 0) break;
                } else {
                    break;
                }
            }
            return parent;
        }
    }

    /**
     * Returns a cursor over the elements in this teep, in order.
     */
    public YCursor cursor2() {
        YList list = toList();
        return list.cursor();
    }

    /**
     * Returns list containing elements stored by this teep.
     */
    public YList toList() {
        YList l = new YList();
        if (getRoot() != null) {
            collectInOrder(getRoot(), l);
        }
        return l;
    }

    private void collectInOrder(AvlNode n, YList l) {
        if (n.getLeft() != null)
            collectInOrder(n.getLeft(), l);
        l.add(n.key);
        if (n.getRight() != null)
            collectInOrder(n.getRight(), l);
    }

}
