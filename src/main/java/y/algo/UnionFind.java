/*
 * Keeps disjoint sets of arbitrary objects as trees of Element2 nodes linked by parent pointers,
 * where an element without a parent is the root that names its set. makeSet wraps an object as a
 * one-element set, and find walks to the root and compresses the path. union links the smaller
 * tree below the larger one using the sizes kept at the roots, and connected compares roots.
 * detach and detachAll cut parent links again.
 */
package y.algo;

import java.util.Collection;
import java.util.Iterator;

/**
 * Union-find structure with union by size and path compression.
 */
class UnionFind {
    /**
     * The structure of the nodes in this class. Each node can carry any data.
     */
    static class Element2 {
        /**
         * Null for a root; otherwise another element of the same set.
         */
        Element2 parent;

        /**
         * Element count of the tree; union keeps it accurate only on roots.
         */
        int size;

        Object data;

        Element2(Object data) {
            this.parent = null;
            this.size = 1;
            this.data = data;
        }
    }

    /**
     * Creates a UnionFind object.
     */
    public UnionFind() {
    }

    /**
     * Creates a new <code>Element2</code> object that represents a union that
     * only contains this object, and stores the given object inside.
     */
    public Element2 makeSet(Object nodeObj) {
        return new Element2(nodeObj);
    }

    /**
     * Finds the union to which the given element belongs: this is the
     * representing element for all elements in the union.
     * 
     * @return the representing element for the union.
     */
    public Element2 find(Element2 node) {
        int abortFlag = GraphConnectivity.abortFlag;

        if (node.parent == null)
            return node;

        Element2 sav, root = node;

        // The first pass finds the root. The second points every element on the path directly at
        // the root, so later finds from these elements take one step.
        while (root.parent != null) {
            root = root.parent;
            if (abortFlag != 0)
                return root;
        }

        do {
            sav = node.parent;
            node.parent = root;
            node = sav;

            if (abortFlag != 0)
                return root;
        } while (node != root);

        return root;
    }

    /**
     * Checks if the given nodes are connected.
     * 
     * @param node1
     *            first Element2 to check connectivity for
     * @param node2
     *            second Element2 to check connectivity for
     * @return <code>true</code> if the elements are connected, otherwise
     *         <code>false</code>.
     */
    public boolean connected(Element2 node1, Element2 node2) {
        return find(node1) == find(node2);
    }

    /**
     * Performs the union of the two union-find trees referred by node1 and
     * node2.
     * 
     * @param node1
     *            first Element2 to take union of
     * @param node2
     *            second Element2 to take union of
     */
    public void union(Element2 node1, Element2 node2) {
        node1 = find(node1);
        node2 = find(node2);

        if (node1 == node2)
            return;

        // Union by size: the root of the smaller tree goes below the other root, and on a tie
        // node1's root goes below node2's. Example: two trees of size 3 give node2's root a size
        // of 6.
        if (node1.size > node2.size) {
            node2.parent = node1;
            node1.size += node2.size;
        } else {
            node1.parent = node2;
            node2.size += node1.size;
        }
    }

    /**
     * Detaches an element from its parent and resets the parent's size to 1.
     */
    void detach(Element2 tn) {
        // Only this one link is cut. The former parent's size becomes 1 whatever other children it
        // keeps, and elements below tn stay attached to tn.
        if (tn.parent != null) {
            tn.parent.size = 1;
            tn.parent = null;
        }
    }

    /**
     * Detaches all elements of the given collection from their parents.
     * 
     * @param coll
     *            a collection containing Element2s to be detached.
     */
    public void detachAll(Collection coll) {
        int abortFlag = GraphConnectivity.abortFlag;

        for (Iterator it = coll.iterator(); it.hasNext();) {
            detach((Element2) it.next());

            if (abortFlag != 0)
                break;
        }
    }

    /**
     * Returns the data inside an Element2 object.
     * 
     * @param element
     *            The Element2 to get data from.
     * @return the data inside the Element2.
     */
    public Object getData(Element2 element) {
        return element.data;
    }
}
