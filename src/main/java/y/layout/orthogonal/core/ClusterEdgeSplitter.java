/*
 * Turns per-edge insets and cluster minimum sizes, read from graph data providers, into grid
 * constraints for the inherited compaction step. Inset values are scaled to grid units and written
 * to both an edge and its opposite. Cluster edges are grouped by their cluster node, and the
 * corner nodes of each group are found from the directions of their out-edges. Distance
 * constraints sized to the cluster's minimum width and height are then added. Each part is skipped
 * when its data providers are absent, and super.setupConstraints runs last, after both parts have
 * added their constraints.
 */
package y.layout.orthogonal.core;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YDimension;
import y.geom.YInsets;
import y.layout.grouping.GroupingKeys;
import y.layout.orthogonal.grid.Direction;
import y.layout.orthogonal.grid.DistanceConstraint;
import y.layout.orthogonal.kandinsky.Compactor;

public class ClusterEdgeSplitter extends Compactor {

  public void setupConstraints() {
    DataProvider insets = graph.getDataProvider(
            "y.layout.orthogonal.cluster.NodeSplitter.INSETS_KEY");

    if (insets != null) {

      Edge eh;
      EdgeCursor edges = graph.edges();

      for (; edges.ok(); edges.next()) {
        eh = edges.edge();

        // Dummy edges and edges without inset data get no insets.
        if (constraints.isDummy(eh)) {
          continue;
        }

        YInsets ins = YInsets.asYInsets(insets.get(eh));
        Direction eh1 = constraints.getDirection(eh);

        if (ins == null) {
          continue;
        }

        // leading takes the left or top inset, trailing the right or bottom inset
        double leading = 0.0;
        double trailing = 0.0;

        // The edge's direction picks which side of the insets applies: left or top sets the
        // leading value, right or bottom the trailing one; a direction matching none of them
        // leaves both at zero.
        if (eh1.matches(Direction.LEFT)) {
          leading = ins.left;
        }
        if (eh1.matches(Direction.TOP)) {
          leading = ins.top;
        }
        if (eh1.matches(Direction.RIGHT)) {
          trailing = ins.right;
        }
        if (eh1.matches(Direction.BOTTOM)) {
          trailing = ins.bottom;
        }

        // Insets are rounded up to whole grid cells, e.g. a 30 inset with grid spacing 25 gives
        // ceil(1.2) = 2.
        trailing = Math.ceil(trailing / gridSpacing);
        leading = Math.ceil(leading / gridSpacing);

        constraints.setTrailingInset(eh, (int) trailing);
        // The opposite edge receives the same values, so both edges of the pair carry matching
        // insets.
        constraints.setTrailingInset(constraints.getOpposite(eh), (int) trailing);
        constraints.setLeadingInset(eh, (int) leading);
        constraints.setLeadingInset(constraints.getOpposite(eh), (int) leading);
      }
    }

    DataProvider clusterSizes = graph.getDataProvider(
            GroupingKeys.MINIMUM_NODE_SIZE_DPKEY);
    DataProvider edgeBorderInfo = graph.getDataProvider(
            "y.layout.orthogonal.cluster.NodeSplitter.BORDER_INFO_KEY");

    //this data provider stores for each edge the respective cluster node
    if (clusterSizes != null && edgeBorderInfo != null) {
      // clusterNodes records each cluster once, in first-seen order, so the clusters can be walked
      // later; the node map collects each cluster's edges.
      NodeList clusterNodes = new NodeList();
      NodeMap clustersToEdgesMap = graph.createNodeMap();
      EdgeCursor edges = graph.edges();
      Edge ej;
      Node containingCluster;
      for (; edges.ok(); edges.next()) {
        ej = edges.edge();
        containingCluster = (Node) edgeBorderInfo.get(ej);
        if (constraints.isDummy(ej)) {
          continue;
        }

        if (containingCluster == null) {
          continue;
        }

        // The first edge of a cluster creates its list and registers the cluster; later edges are
        // appended to that list.
        EdgeList tmp = (EdgeList) clustersToEdgesMap.get(containingCluster);
        if (tmp != null) {
          tmp.add(ej);
        } else {
          clustersToEdgesMap.set(containingCluster, new EdgeList(ej));
          clusterNodes.add(containingCluster);
        }
      }

      EdgeList tmp;
      YDimension dim;
      CornerNodes corners;
      for (NodeCursor nodes = clusterNodes.nodes(); nodes.ok(); nodes.next()) {
        containingCluster = nodes.node();
        tmp = (EdgeList) clustersToEdgesMap.get(containingCluster);
        dim = (YDimension) clusterSizes.get(containingCluster);
        // Clusters without a minimum size get no constraints.
        if (dim == null) {
          continue;
        }

        // Sizes are rounded up to grid units, e.g. 110 by 60 with spacing 25 gives a width of 5
        // and a height of 3.
        int width = (int) Math.ceil(dim.getWidth() / gridSpacing);
        int height = (int) Math.ceil(dim.getHeight() / gridSpacing);

        corners = findCorners(tmp);
        Direction edgeSig;

        DistanceConstraint ereg;
        edgeSig = Direction.TOP;
        // Two constraints are added between the same pair of corner nodes: one with the width
        // under direction TOP and one with the height under direction RIGHT.
        ereg = new DistanceConstraint(corners.rightNode, corners.bottomNode,
                width, 1, edgeSig);
        constraints.addConstraint(ereg);

        edgeSig = Direction.RIGHT;
        ereg = new DistanceConstraint(corners.rightNode, corners.bottomNode,
                height, 1, edgeSig);
        constraints.addConstraint(ereg);
      }

      graph.disposeNodeMap(clustersToEdgesMap);
    }

    super.setupConstraints();
  }
  
  /**
   * Classifies each source node of the given edges by concatenating the string forms of the
   * directions of all its out-edges. A node whose signature equals one of the four listed
   * two-character pairs, in either order, is stored as the matching corner. A later match
   * overwrites an earlier one, and corners that are never matched stay null.
   */
  private CornerNodes findCorners(EdgeList edges) {
    CornerNodes corners = new CornerNodes();
    Node currentNode;
    for (EdgeCursor pEC = edges.edges(); pEC.ok(); pEC.next()) {
      currentNode = pEC.edge().source();
      String cornerSignature = "";
      for (EdgeCursor ec = currentNode.outEdges(); ec.ok(); ec.next()) {
        Edge ehi = ec.edge();
        Direction eSig2 = constraints.getDirection(ehi);
        cornerSignature += eSig2;
      }
      if (cornerSignature.equals(">_") || cornerSignature.equals("_>")) {
        corners.rightNode = currentNode;
      }
      if (cornerSignature.equals("<_") || cornerSignature.equals("_<")) {
        corners.leftNode = currentNode;
      }
      if (cornerSignature.equals(">^") || cornerSignature.equals("^>")) {
        corners.topNode = currentNode;
      }
      if (cornerSignature.equals("<^") || cornerSignature.equals("^<")) {
        corners.bottomNode = currentNode;
      }
    }
    return corners;
  }
  
  /**
   * Holds the corner nodes found for one cluster; any of them may be null.
   */
  static class CornerNodes {

    Node rightNode;
    Node leftNode;
    Node bottomNode;
    Node topNode;
  }
}
