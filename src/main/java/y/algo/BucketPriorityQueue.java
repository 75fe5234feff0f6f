/*
 * Keeps nodes in buckets indexed by an integer importance from 0 to maxLevel. removeNext returns a
 * node from the highest non-empty bucket. updateLabel and activate file nodes into buckets.
 * removeNext and isEmpty lower the current level past emptied buckets.
 */
package y.algo;

import y.base.Node;
import y.base.NodeList;

class BucketPriorityQueue implements NodePriorityQueue {

  private int maxLevel;
  /**
   * Highest bucket that may hold nodes, or -1 when none; it only drops lazily, in removeNext and
   * isEmpty.
   */
  private int currentLevel;
  private NodeList[] buckets;
  /**
   * initialize the queue
   */
  public BucketPriorityQueue(int maxLevel) {
    boolean isAbort = GraphConnectivity.abortFlag != 0;
    this.maxLevel = maxLevel;
    currentLevel = -1;
    buckets = new NodeList[maxLevel + 1];
    for (int i = 0; i < maxLevel + 1; i++) {
      buckets[i] = new NodeList();
      if (isAbort) break;
    }
  }

  public Node removeNext() {
    boolean isAbort = GraphConnectivity.abortFlag != 0;
    // If the abort flag was set on entry, at most one level is skipped per call.
    while((currentLevel >= 0 && buckets[currentLevel].isEmpty())) {
      currentLevel--;
      if (isAbort) break;
    }
    if(currentLevel >= 0){
      return buckets[currentLevel].popNode();
    } else {
      return null;
    }
  }

  public void updateLabel(Node n, int importance) {
    buckets[importance].push(n);
    if (importance > currentLevel) {
      currentLevel = importance;
    }
  }

  public void activate(Node n, int importance) {
    // Appends without raising currentLevel, so a node placed above it is not returned until
    // updateLabel reaches that level.
    buckets[importance].add(n);
  }

  public boolean isEmpty() {
    boolean isAbort = GraphConnectivity.abortFlag != 0;
    while((currentLevel >= 0 && buckets[currentLevel].isEmpty())) {
      currentLevel--;
      if (isAbort) break;
    }
    return currentLevel < 0;
  }

  public void clear() {
    boolean isAbort = GraphConnectivity.abortFlag != 0;
    for ( int i = 0; i <= maxLevel; i++) {
      buckets[i].clear();
      if (isAbort) break;
    }
    currentLevel = -1;
  }
}
