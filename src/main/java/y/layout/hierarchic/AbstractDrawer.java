/*
 * Computes node coordinates for a layered drawing: y positions come from the layers directly, and
 * x positions are left to subclasses through the abstract assignCoordinates. The public
 * assignCoordinates stores the graph, precomputes a per-node gap to the next node in its layer,
 * lets the subclass place nodes, then drops that gap map. The border and extent getters let
 * subclasses measure nodes together with their border margins. dummyMap must be set before any
 * border getter runs, because each getter reads it.
 */
package y.layout.hierarchic;

import y.base.DataProvider;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.util.Maps;

public abstract class AbstractDrawer
        implements Drawer
{
  protected double minimalNodeDistance = 20;
  protected double minimalLayerDistance = 60;
  protected double minimalEdgeDistance = 5;
  protected double minimalMultiEdgeDistance = 0;
  protected LayoutGraph graph;
  protected NodeMap distanceToNextNode;
  protected NodeMap dummyMap;
  protected Object edgeLengthKey;
  static int z;


  public void setMinimalEdgeDistance(double minimalEdgeDistance)
  {
    this.minimalEdgeDistance = minimalEdgeDistance;
  }

  public void setMinimalMultiEdgeDistance(double minimalMultiEdgeDistance)
  {
    this.minimalMultiEdgeDistance = minimalMultiEdgeDistance;
  }

  public double getMinimalEdgeDistance()
  {
    return minimalEdgeDistance;
  }

  public double getMinimalMultiEdgeDistance()
  {
    return minimalMultiEdgeDistance;
  }


  public void setMinimalNodeDistance(double d)
  {
    minimalNodeDistance = d;
  }

  public void setMinimalLayerDistance(double d)
  {
    minimalLayerDistance = d;
  }

  public void setDummyMap(NodeMap dummyMap)
  {
    this.dummyMap = dummyMap;
  }

  public double getMinimalNodeDistance()
  {
    return minimalNodeDistance;
  }

  public double getMinimalLayerDistance()
  {
    return minimalLayerDistance;
  }

  public void setEdgeLengthKey(Object edgeLengthKey)
  {
    this.edgeLengthKey = edgeLengthKey;
  }

  public void assignYCoords(LayoutGraph graph, NodeList[] layers)
  {
    // Wraps each layer list in a cursor so both overloads share one implementation.
    NodeCursor[] nc = new y.base.NodeCursor[layers.length];
    for (int i = 0; i < layers.length; i++) {
      nc[i] = layers[i].nodes();
    }
    assignYCoords(graph, nc);
  }

  public void assignYCoords(LayoutGraph graph, NodeCursor[] layers)
  {
    // Each layer's height is the tallest node in it; nodes are centred vertically within that
    // height while keeping their x.
    double[] height = new double[layers.length];

    // determine layer height
    double layerY = 0;
    for (int i = 0; i < layers.length; i++) {
      double layerHeight = 0;
      NodeCursor nc = layers[i];
      nc.toFirst();
      while (nc.ok()) {
        layerHeight = Math.max(layerHeight, graph.getHeight(nc.node()));
        nc.next();
      }
      height[i] = layerHeight;
      nc.toFirst();
      double delta = getMinimalLayerDistance();
      while (nc.ok()) {
        // For example, a 20-high node in a 30-high layer gets offset (30 - 20) / 2 = 5 below
        // layerY.
        double h = (height[i] - graph.getHeight(nc.node())) / 2;
        graph.setLocation(nc.node(), new YPoint(graph.getX(nc.node()), layerY + h));
        nc.next();
      }

      // The gap below a layer grows to the longest out-edge length given for its nodes. For
      // example, with layer height 30, minimal distance 60 and an out-edge length of 80, the next
      // layer starts 30 + 80 = 110 lower.
      if (edgeLengthKey != null) {
        DataProvider ddp = graph.getDataProvider(edgeLengthKey);
        if (ddp != null) {
          nc.toFirst();
          while (nc.ok()) {
            for (EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next()) {
              delta = Math.max(delta, ddp.getDouble(ec.edge()));
            }
            nc.next();
          }
        }
      }
      // An empty layer has height 0, so layerY still advances by the minimal layer distance.
      layerY += height[i] + delta;
      // Leaves each cursor at its first node once the layer is done.
      nc.toFirst();
    }
  }

  public void assignCoordinates(LayoutGraph graph, NodeList[] nodes, DataProvider selectedDataProvider)
  {
    // The graph must be stored first, because the distance setup and the border getters read this
    // field.
    this.graph = graph;
    initializeDistancesToNextNode(nodes);
    assignCoordinates(nodes, selectedDataProvider);
    // After this the distance map is null, so getDistanceToNextNode only works inside the
    // subclass's assignCoordinates.
    dispose();
  }

  protected abstract void assignCoordinates(NodeList[] nodes, DataProvider selectedDataProvider);


  public double getLeftX(Node n)
  {
    // getX is the node's upper-left corner, so subtracting the left border gives the outer left
    // edge.
    return graph.getX(n) - getLeftBorder(n);
  }

  public double getRightX(Node n)
  {
    return graph.getX(n) + graph.getWidth(n) + getRightBorder(n);
  }

  public double getTopY(Node n)
  {
    return graph.getY(n) - getTopBorder(n);
  }

  public double getBottomY(Node n)
  {
    return graph.getY(n) + graph.getHeight(n) + getBottomBorder(n);
  }

  public double getFullWidth(Node n)
  {
    // For example, width 40 with left border 5 and right border 3 gives 48.
    return graph.getWidth(n) + getLeftBorder(n) + getRightBorder(n);
  }

  public double getFullHeight(Node n)
  {
    return graph.getHeight(n) + getTopBorder(n) + getBottomBorder(n);
  }

  public double getLeftBorder(Node n)
  {
    // Nodes with a non-null dummyMap entry count as having no border; a missing provider also
    // yields 0.
    if (dummyMap.get(n) != null) return 0;
    DataProvider dp = graph.getDataProvider(Drawer.NODE_BORDER_LEFT);
    return dp != null ? dp.getDouble(n) : 0;
  }

  public double getRightBorder(Node n)
  {
    if (dummyMap.get(n) != null) return 0;
    DataProvider dp = graph.getDataProvider(Drawer.NODE_BORDER_RIGHT);
    return dp != null ? dp.getDouble(n) : 0;
  }

  public double getTopBorder(Node n)
  {
    if (dummyMap.get(n) != null) return 0;
    DataProvider dp = graph.getDataProvider(Drawer.NODE_BORDER_TOP);
    return dp != null ? dp.getDouble(n) : 0;
  }

  public double getBottomBorder(Node n)
  {
    if (dummyMap.get(n) != null) return 0;
    DataProvider dp = graph.getDataProvider(Drawer.NODE_BORDER_BOTTOM);
    return dp != null ? dp.getDouble(n) : 0;
  }

  public double getLeftHalf(Node n)
  {
    // Distance from the node's centre to its outer left edge.
    return graph.getWidth(n) / 2 + getLeftBorder(n);
  }

  public double getRightHalf(Node n)
  {
    return graph.getWidth(n) / 2 + getRightBorder(n);
  }

  public double getTopHalf(Node n)
  {
    return graph.getHeight(n) / 2 + getTopBorder(n);
  }

  public double getBottomHalf(Node n)
  {
    return graph.getHeight(n) / 2 + getBottomBorder(n);
  }

  protected void initializeDistancesToNextNode(NodeList[] nodes)
  {
    DataProvider dpRightBorder = graph.getDataProvider(Drawer.NODE_BORDER_RIGHT);
    DataProvider dpLeftBorder = graph.getDataProvider(Drawer.NODE_BORDER_LEFT);
    DataProvider dpDistance = graph.getDataProvider(Drawer.NODE_DISTANCE);

    // An index-based map sized by the node count, so node indices must lie in 0 .. N-1.
    distanceToNextNode = Maps.createIndexNodeMap(new double[graph.N()]);

    // A NODE_DISTANCE provider, if present, supplies every node's gap directly; otherwise the
    // calculator derives gaps from the minimal node and edge distances.
    if (dpDistance == null) {
      NodeDistanceCalculator calculator = new NodeDistanceCalculator();
      calculator.setMinimalEdgeDistance(getMinimalEdgeDistance());
      calculator.setMinimalNodeDistance(getMinimalNodeDistance());
      calculator.computeDistances(graph, nodes, dummyMap, distanceToNextNode);
    } else {
      for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
        Node n = c.node();
        distanceToNextNode.setDouble(n, dpDistance.getDouble(n));
      }
    }

    // Widens each gap by the right border of the left node and the left border of its right
    // neighbour. For example, gap 20, right border 4 and left border 6 give 30. The last node of a
    // layer keeps its value unchanged.
    for (int i = 0; i < nodes.length; i++) {
      NodeCursor cursor = nodes[i].nodes();
      if (cursor.ok()) {
        Node last = cursor.node();
        cursor.next();
        while (cursor.ok()) {
          Node current = cursor.node();

          double oldDistance = distanceToNextNode.getDouble(last);

          if (dpRightBorder != null) oldDistance += dpRightBorder.getDouble(last);
          if (dpLeftBorder != null) oldDistance += dpLeftBorder.getDouble(current);

          distanceToNextNode.setDouble(last, oldDistance);
          last = current;
          cursor.next();
        }
      }
    }
  }

  protected double getDistanceToNextNode(Node n)
  {
    return distanceToNextNode.getDouble(n);
  }

  protected void dispose()
  {
    distanceToNextNode = null;
  }
}
