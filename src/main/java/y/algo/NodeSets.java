package y.algo;

import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;

/**
 * Contains methods for operations on node sets.
 */
class NodeSets {
  /*
    maps each node index to the set the node is contained in
  */
  UnionFind.Element2 sets[];

  /*
    the union-find structure holding the sets
   */
  UnionFind forest;

  /**
   * constructs a new NodeSets object for the graph. Each node is put into its own set.
   */
  public NodeSets(Graph graph) {
    // fill the array with references to sets
    sets = new UnionFind.Element2[graph.N()];

    forest = new UnionFind();

    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      sets[nc.node().index()] = forest.makeSet(nc.node());
    }
  }

  /*
    merges the sets of the two nodes
  */

  public void union(Node w, Node v) {
    forest.union(setOf(w), setOf(v));
  }

  /*
    returns the representative node of the set this node is a member of
  */

  public Node find(Node w) {
    return nodeOf(forest.find(setOf(w)));
  }


  /*
    returns true when the two nodes in question are elements of the same set
  */
  public boolean sameSet(Node w, Node v) {
    return find(w) == find(v);
  }


  /*
    return the key's set
  */

  private UnionFind.Element2 setOf(Node key) {
    return sets[key.index()];
  }


  /*
    returns the node of this set element
  */

  private Node nodeOf(UnionFind.Element2 set) {
    return set != null ? (Node) forest.getData(set) : null;
  }
}
