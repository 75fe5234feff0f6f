package y.util.pq;

/**
 * A node of an AVL tree; balance is the height of the right subtree less that of the left.
 */
class AvlNode {

  Object key;
  AvlNode left;
  AvlNode right;
  AvlNode parent;
  int balance;

  AvlNode(Object key) {
    this.key = key;
  }

  AvlNode getLeft() {
    return left;
  }

  AvlNode getRight() {
    return right;
  }

  /** Makes child the left child; it gets this node as its parent. */
  void setLeft(AvlNode child) {
    left = child;
    if (child != null) {
      child.parent = this;
    }
  }

  /** Makes child the right child; it gets this node as its parent. */
  void setRight(AvlNode child) {
    right = child;
    if (child != null) {
      child.parent = this;
    }
  }

  public String toString() {
    return key + " (" + balance + ")";
  }
}
