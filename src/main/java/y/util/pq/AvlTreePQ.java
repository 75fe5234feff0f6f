/*
 * Keeps comparator-ordered elements in an AVL tree, so the parent class's first and poll find the
 * smallest element at the leftmost node. Each node's balance is the right subtree height minus the
 * left subtree height, and it stays within -1..1. insert and remove change the tree near a leaf,
 * then walk upward through fixInsertBalance or fixRemoveBalance, which adjust balances and call
 * the four rotations. The rotations leave the top node object of the rotated subtree in place and
 * swap keys instead, so the link from above never changes. The check, dump and print methods walk
 * the tree for diagnostics.
 */
package y.util.pq;

import java.util.Comparator;

class AvlTreePQ extends TreePQ {
    public AvlTreePQ(Comparator comparator) {
        super(comparator);
    }

    /**
     * Verifies the stored balances and the key order, and throws on the first inconsistency; an
     * empty tree passes without any checks.
     */
    void checkInvariants() {
        if (!isEmpty()) {
            computeHeight(root); // throws if the stored balances are inconsistent

            checkOrder(root);
        }
    }

    /**
     * Walks the subtree in preorder and requires that each node's key can be found again by a
     * search from the root.
     */
    void checkContainment(AvlNode node) {
        if (node == null) {
            return;
        }
        if (!contains(node.key)) {
            throw new RuntimeException("Internal error: containment trouble" + node.key);
        }

        checkContainment(node.left);
        checkContainment(node.right);
    }


    void checkOrder(AvlNode node) {
        if (node == null) {
            return;
        }

        // Requires each node to compare strictly greater than its left child and strictly less
        // than its right child, so two equal keys in a parent and child fail the check.
        if (node.left != null &&
            compare(node.left.key, node.key) >= 0 ||
            node.right != null &&
            compare(node.right.key, node.key) <= 0) {
            throw new IllegalStateException("Internal error: compare values trouble");
        }

        checkOrder(node.left);
        checkOrder(node.right);
    }

    void printUpPath(AvlNode node) {
        if (node.parent == null) {
            return;
        }

        if (node.parent.left == node) {
            System.out.println("left up " + node.parent);
            if (BHeapIntNodePQ.verbose == 0) {
                printUpPath(node.parent);
                return;
            }
        }
        System.out.println("right up " + node.parent);
        printUpPath(node.parent);
    }

    /**
     * Prints the subtree in preorder and adds one space of indentation per level; non-root nodes
     * are tagged [l] or [r] by the side of their parent they hang from.
     */
    void dump(AvlNode node, String prefix) {
        if (node == null) {
            return;
        }
        if (node != root) {
            System.out.println(prefix + (node.parent.left == node ? "[l] " : "[r] ") + node);
        }
        if (node == root || BHeapIntNodePQ.verbose != 0) {
            System.out.println(prefix + node);
        }
        dump(node.left, prefix + " ");
        dump(node.right, prefix + " ");
    }

    /*
    returns the height of the subtree rooted at node;
    if the stored balances of the subtree are inconsistent an exception is thrown
    */
    int computeHeight(AvlNode node) {
        // A leaf has height 1 and must have balance 0.
        if (node.left == null && node.right == null) {
            if (node.balance != 0) {
                throw new RuntimeException("Internal error: balance trouble");
            }
            return 1;
        } else {
            int h1 = 0;
            int h2 = 0;
            // With one child, that child must be a leaf (height at most 1), and the balance must
            // lean toward it; a lone left leaf gives h1 = 1, balance -1 and a result of 2.
            if (node.right == null) {
                h1 = computeHeight(node.left);
                if (h1 <= 1 && node.balance == -1) {
                    return h1 + 1;
                } else {
                    throw new RuntimeException("Internal error: balance trouble");
                }
            } else if (node.left == null) {
                h2 = computeHeight(node.right);
                if (h2 <= 1 && node.balance == 1) {
                    return h2 + 1;
                } else {
                    throw new RuntimeException("Internal error: balance trouble");
                }
            } else {
                h1 = computeHeight(node.left);
                h2 = computeHeight(node.right);
                // With two children, the stored balance must equal right height minus left height,
                // e.g. heights 2 and 3 need balance 1.
                if (h2 - h1 != node.balance) {
                    throw new RuntimeException("Internal error: balance trouble " + h1 + " " + h2);
                } else {
                    return Math.max(h1, h2) + 1;
                }
            }
        }
    }

    /**
     * Inserts the specified object into this teep at its position according to the comparator.
     * An element that compares equal to an existing one replaces it.
     *
     * @param obj Element to be added to this teep.
     */
    public void insert(Object obj) {
        AvlNode parent = null;
        AvlNode node = root;

        int relation = 0;

        if (root != null) {
            //tree not empty

            // dive down tree (to find place to insert node),
            // keeping track of parent(s) on the way.
            for (;;) {

                if (node == null) {
                    // insert new node here
                    node = new AvlNode(obj);
                    // Compares against the last visited node again to decide whether the new node
                    // goes in its left or its right slot.
                    relation = compare(obj, parent.key);
                    break;
                } else {
                    parent = node;
                    relation = compare(obj, node.key); //<0: obj LESS oldobj, 0: obj EQUALS oldobj, >0: obj GREATER oldobj
                    if (relation < 0) {
                        node = node.left;
                    } else if (compare(obj, node.key) > 0) {
                        //obj is greater than node
                        node = node.right;
                    } else {
                        //obj is equal to node
                        node.key = obj;
                        // An equal element takes the existing node's place, so the shape and size
                        // stay the same and no rebalancing is needed.
                        return;
                    }
                }
            }

            { //connect new node with proper parent

                // update balance information from inserted node up the tree
                if (relation < 0) {
                    //node is left child of parent
                    parent.setLeft(node);
                    // The parent had no left child, so its balance was 0 or 1; at 1 the new leaf
                    // evens it out and its height does not change, but at 0 the parent grows one
                    // level (balance 0 becomes -1 and height 1 becomes 2), so the growth is passed
                    // upward.
                    if (parent.balance == 1) {
                        parent.balance = 0;
                    } else {
                        parent.balance = -1;
                        fixInsertBalance(parent);
                    }
                } else {
                    //node is right child of parent
                    parent.setRight(node);
                    if (parent.balance == -1) {
                        parent.balance = 0;
                    } else {
                        parent.balance = 1;
                        fixInsertBalance(parent);
                    }
                }
            }
        } else {
            //tree was empty
            root = new AvlNode(obj);
        }

        size += 1;
    }



    /**
     * Precondition: node's subtree has just grown one level and node.balance is nonzero; this
     * fixes node's parent and recurses upward only while heights keep growing.
     */
    void fixInsertBalance(AvlNode node) {
        if (node.parent == null) {
            return; //root
        } else {
            AvlNode parent = node.parent;
            if (parent.left == node)
            //node is left child
            {
                switch (parent.balance) {
                // A balanced parent becomes left-heavy and itself grows, so the check continues
                // above it; a right-heavy parent (default case) becomes balanced and the walk
                // stops.
                case 0:
                    parent.balance = -1;
                    fixInsertBalance(parent);
                    break;
                // The parent was already left-heavy, so its left side is now two levels taller and
                // needs a rotation.
                case -1:
                    //fix
                    switch (node.balance) {
                    case -1:
                        //LL case: fix with single rotation
                        rotateRight(parent);
                        parent.balance = 0;
                        parent.right.balance = 0;
                        break;
                    case 1:
                        //LR case: fix with double rotation
                        {
                            // The grandchild's balance is read before the rotation because its key
                            // moves to the top; it decides which side node ends up one level
                            // short. For example, with -1 its shorter right part lands under the
                            // new right node, which then has balance 1.
                            int oldbal = parent.left.right.balance;
                            rotateLeftRight(parent);
                            parent.balance = 0;
                            switch (oldbal) {
                            case -1:
                                parent.left.balance = 0;
                                parent.right.balance = 1;
                                break;
                            case 0:
                                parent.left.balance = 0;
                                parent.right.balance = 0;
                                break;
                            case 1:
                                parent.left.balance = -1;
                                parent.right.balance = 0;
                                break;
                            }
                        }
                        break;
                    default:
                        break; //unreachable
                    }
                    break;
                default: // parent.balance == 1
                    parent.balance = 0;
                    break;
                }
            } else //node is right child
            {
                switch (parent.balance) {
                // A left-heavy parent becomes balanced and keeps its height; a balanced one
                // becomes right-heavy and grows, so the walk continues; a right-heavy one is two
                // levels too tall on the right.
                case -1:
                    parent.balance = 0;
                    break;
                case 0:
                    parent.balance = 1;
                    fixInsertBalance(parent);
                    break;
                case 1:
                    //fix
                    switch (node.balance) {
                    case -1:
                        //RL case: fix with double rotation
                        {
                            // This mirrors the LR case: the balance of parent.right.left picks
                            // which outer node keeps a one-level tilt after the double rotation.
                            int oldbal = parent.right.left.balance;
                            rotateRightLeft(parent);
                            parent.balance = 0;
                            switch (oldbal) {
                            case -1:
                                parent.right.balance = 1;
                                parent.left.balance = 0;
                                break;
                            case 0:
                                parent.right.balance = 0;
                                parent.left.balance = 0;
                                break;
                            case 1:
                                parent.right.balance = 0;
                                parent.left.balance = -1;
                                break;
                            }
                        }
                        break;
                    case 1:
                        //RR case: fix with single rotation
                        rotateLeft(parent);
                        parent.balance = 0;
                        parent.left.balance = 0;
                        break;
                    default:
                        break; //unreachable
                    }
                    break;
                default: //parent.balance is invalid
                    break; //unreachable
                }
            }
        }
    }

    /**
     * Removes the specified element from this teep.
     *
     * @param obj Element to be removed from this teep.
     */
    public void remove(Object obj) {
        // Removing an element that is not present leaves both the tree and its size unchanged.
        AvlNode node = findNode(obj);
        //note: node is null iff obj is not contained

        if (node != null) {
            removeNode(node);
            size -= 1;
        }
    }

    /** Deletes the given node.
     A node with two children swaps its key with its successor,
     which is then removed instead.
     */

    void removeNode(AvlNode node) {
        AvlNode parent = node.parent;

        if (node.left == null && node.right == null) { //node is leaf
            if (parent == null) {
                // This is the only node in the teep !
                root = null;
                return;
            } else {
                // The balances are fixed while the leaf is still attached, because
                // fixRemoveBalance needs node.parent and the side node hangs on; the link is then
                // cut through node.parent, read again after the fix-up, not through the local
                // variable.
                fixRemoveBalance(node);
                if (node.parent.left == node) {
                    node.parent.left = null;
                } else {
                    node.parent.right = null;
                }
            }
        } else if (node.left != null && node.right != null) { //node has two children
            // The successor is the leftmost node of the right subtree, so it has no left child;
            // after the key swap, the recursive call removes a leaf or a node with only a right
            // child.
            AvlNode successor = leftmost(node.right); //leftmost successor
            //not necessarily a leaf

            swapKeys(node, successor); //successor's children unchanged
            //node's children unchanged
            removeNode(successor);
        } else {
            //node has exactly one child: move its key to node and drop the child
            if (node.left != null) {
                // In a valid AVL tree a node with a single child has a leaf child (computeHeight
                // enforces this), so copying that key up and dropping the child turns node into a
                // leaf; its height falls from 2 to 1, and the fix-up starts at node.
                node.key = node.left.key;
            } else {
                node.key = node.right.key;
            }

            node.right = null;
            node.left = null;
            node.balance = 0;

            fixRemoveBalance(node);
        }
    }



    // Restores the balances after the subtree rooted at node has lost one level of height.
    void fixRemoveBalance(AvlNode node) {
        // Precondition: the subtree rooted at node has just lost one level. The walk continues
        // upward only while the parent's height also drops.
        if (node.parent == null) {
            return;
        } else {
            AvlNode parent = node.parent;

            if (parent.left == node) { //node is LEFT child
                switch (parent.balance) {
                // A parent that leaned toward the shrunken left side becomes balanced and loses a
                // level, so the walk goes on; a balanced parent only tilts right and keeps its
                // height.
                case -1:
                    parent.balance = 0;
                    fixRemoveBalance(parent);
                    break;

                case 0:
                    parent.balance = 1;
                    break;

                case 1:
                    // The parent is now two levels taller on the right, and the sibling's balance
                    // picks the rotation.
                    switch (parent.right.balance) {
                    case -1:
                        {
                            int oldbal = parent.right.left.balance;
                            rotateRightLeft(parent);
                            parent.balance = 0;
                            switch (oldbal) {
                            case -1:
                                parent.right.balance = 1;
                                parent.left.balance = 0;
                                break;
                            case 1:
                                parent.right.balance = 0;
                                parent.left.balance = -1;
                                break;
                            case 0:
                                parent.right.balance = 0;
                                parent.left.balance = 0;
                                break;
                            }
                            fixRemoveBalance(parent);
                        }
                        break;

                    case 0:
                        // With a balanced sibling of height h, a single rotation keeps the
                        // subtree's height. The lower node holds the old parent key, with a left
                        // of height h-1 and a right of height h, so its balance is 1. The top has
                        // a left of height h+1 and a right of height h, so its balance is -1, and
                        // the walk stops.
                        rotateLeft(parent);
                        parent.balance = -1;
                        parent.left.balance = 1;
                        break;

                    case 1:
                        // With a right-heavy sibling, the single rotation balances both nodes but
                        // shortens the subtree by one level, so the walk continues above it.
                        rotateLeft(parent);
                        parent.balance = 0;
                        parent.left.balance = 0;
                        fixRemoveBalance(parent);
                        break;

                    }
                    break;
                }

            } else if (parent.right == node) { //node is RIGHT child
                // This mirrors the left-child branch, with the sibling now being parent.left.
                switch (parent.balance) {
                case 1:
                    parent.balance = 0;
                    fixRemoveBalance(parent);
                    break;
                case 0:
                    parent.balance = -1;
                    break;
                case -1:
                    switch (parent.left.balance) {
                    case 0:
                        rotateRight(parent);
                        parent.balance = 1;
                        parent.right.balance = -1;
                        break;

                    case -1:
                        rotateRight(parent);
                        parent.balance = 0;
                        parent.right.balance = 0;
                        fixRemoveBalance(parent);
                        break;

                    case 1:
                        {
                            int oldbal = parent.left.right.balance;
                            rotateLeftRight(parent);
                            parent.balance = 0;
                            switch (oldbal) {
                            case -1:
                                parent.left.balance = 0;
                                parent.right.balance = 1;
                                break;

                            case 1:
                                parent.right.balance = 0;
                                parent.left.balance = -1;
                                break;

                            case 0:
                                parent.right.balance = 0;
                                parent.left.balance = 0;
                                break;
                            }
                            fixRemoveBalance(parent);
                        }
                        break;
                    }
                }

            }
        }
    }

    /**
     * With node N, left A, right child T, and T's children B (left) and C (right): afterward N has
     * left T and right C, T has children A and B, and swapping keys puts T's old key at N, giving
     * a left rotation in place.
     */
    void rotateLeft(AvlNode node) {
        AvlNode temp = node.right;

        node.setRight(temp.right);
        temp.setRight(temp.left);
        temp.setLeft(node.left);
        node.setLeft(temp);

        swapKeys(node, temp);
    }

    /**
     * This mirrors rotateLeft: afterward node's right child holds node's old key, and node holds
     * its old left child's key.
     */
    void rotateRight(AvlNode node) {
        AvlNode temp = node.left;

        node.setLeft(temp.left);
        temp.setLeft(temp.right);
        temp.setRight(node.right);
        node.setRight(temp);

        swapKeys(node, temp);
    }

    /**
     * Node N's right child T has a left child K. K's right subtree becomes T's left, K's old left
     * moves to K's right, N's left moves to K's left, and K becomes N's left. Swapping keys then
     * puts K's key at the top, with N's old key in the left node and T still on the right.
     */
    void rotateRightLeft(AvlNode node) {
        AvlNode temp = node.right; //k2
        AvlNode child = temp.left; //k3

        //rotate
        temp.setLeft(child.right);
        child.setRight(child.left);
        child.setLeft(node.left);
        node.setLeft(child);

        swapKeys(node, child);
    }

    /**
     * This mirrors rotateRightLeft: the key of the left child's right child rises to the top, and
     * node's old key ends up in the new right child.
     */
    void rotateLeftRight(AvlNode node) {
        AvlNode temp = node.left; //k2
        AvlNode child = temp.right; //k3

        //rotate
        temp.setRight(child.left);
        child.setLeft(child.right);
        child.setRight(node.right);
        node.setRight(child);

        swapKeys(node, child);
    }

}
