/*
 * Temporarily replaces each long edge with a chain of proxy nodes spaced evenly along its current
 * path. The core layouter then places those nodes, and each chain's final route becomes the path
 * of its original edge. doLayout keeps a fixed order: split the edges, wrap the node-marking data
 * provider so proxies report their original edge's marking, run the core layouter, put back the
 * old provider, rebuild the edges, and dispose the maps. A node map from each proxy to its
 * original edge is the state that links splitting and restoring.
 */
package y.layout.organic;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.util.DataProviderAdapter;

/**
 * Splits long edges into chains of proxy nodes, runs the core layouter on the
 * resulting graph and afterwards restores the original edges along the paths
 * of the proxy chains.
 */
public class SplitEdgeLayoutStage implements LayoutStage {

  /**
   * Key under which node markings are read; during doLayout it is bound to a wrapper so proxy
   * nodes answer as well.
   */
  Object splitNodesDpKey;
  /**
   * Key of the edge marking that is looked up for an original edge when one of its proxies is
   * asked for its marking.
   */
  Object splitEdgesDpKey;
  
  /**
   * Width and height of every proxy node; with the default 0, proxies are points on the path.
   */
  double proxyNodeSize = 0;
  
  Layouter coreLayouter;
  
  /**
   * Target spacing of proxies; an edge gets proxies only if its path is at least twice this long.
   */
  double splitSegmentLength = 100;
  
  public SplitEdgeLayoutStage() {
    splitNodesDpKey = Layouter.SELECTED_NODES;
    splitEdgesDpKey = Layouter.SELECTED_EDGES;
  }
  /**
   * @return Object
   */
  public Object getSplitEdgesDpKey() {
    return splitEdgesDpKey;
  }

  /**
   * @param splitEdgesDpKey the splitEdgesDpKey 
   */
  public void setSplitEdgesDpKey(Object splitEdgesDpKey) {
    // A null key is rejected so the lookups in doLayout always have a key.
    if(splitEdgesDpKey == null) {
      throw new IllegalArgumentException("null");
    }
    this.splitEdgesDpKey = splitEdgesDpKey;
  }

  /**
   * @return Object
   */
  public Object getSplitNodesDpKey() {
    return splitNodesDpKey;
  }

  /**
   * @param splitNodesDpKey the splitNodesDpKey
   */
  public void setSplitNodesDpKey(Object splitNodesDpKey) {
    if(splitNodesDpKey == null) {
      throw new IllegalArgumentException("null");
    }
    this.splitNodesDpKey = splitNodesDpKey;
  }

  /**
   * Sets the threshold at which edges are considered worth being modeled by
   * proxy nodes. 
   * @param splitSegmentLength threshold to insert proxy nodes.
   */
  public void setSplitSegmentLength(double splitSegmentLength) {
    this.splitSegmentLength = splitSegmentLength;
  }
  
  /**
   * Gets the threshold at which edges are considered worth being modeled by
   * proxy nodes. 
   * @return double, threshold to insert proxy nodes.
   */
  public double getSplitSegmentLength() {
    return splitSegmentLength;
  }
  /**
   * @return double
   */
  public double getProxyNodeSize() {
    return proxyNodeSize;
  }

  /**
   * @param proxyNodeSize the proxyNodeSize
   */
  public void setProxyNodeSize(double proxyNodeSize) {
    this.proxyNodeSize = proxyNodeSize;
  }

  /* (non-Javadoc)
   * @see y.layout.LayoutStage#canLayout(LayoutGraph)
   */
  public boolean canLayout(LayoutGraph graph) {
    // Any graph is accepted; when no core layouter is set, doLayout leaves the graph unchanged.
    return true;
  }

  /* (non-Javadoc)
   * @see y.layout.LayoutStage#doLayout(LayoutGraph)
   */
  public void doLayout(LayoutGraph graph) {
    if (coreLayouter != null) {
      NodeMap splitNodes = graph.createNodeMap();
      EdgeMap map = graph.createEdgeMap();
      // After this call, splitNodes maps each proxy to the edge it replaces, and those edges are
      // hidden.
      splitEdges(graph, splitNodes, map, getSplitSegmentLength());
      
      Object splitNodesDpKey = getSplitNodesDpKey();
      final DataProvider origSNDP = graph.getDataProvider(splitNodesDpKey);
      final DataProvider sedp = graph.getDataProvider(getSplitEdgesDpKey());
      // Proxies report the split-edges marking of their original edge, or false without that
      // provider; other nodes keep their previous marking, defaulting to false.
      graph.addDataProvider(splitNodesDpKey,
        new DataProviderAdapter() {
          public boolean getBool(Object dataHolder) {
            Object orig = splitNodes.get(dataHolder);
            if (orig != null) {
              if (sedp != null) {
                return sedp.getBool(orig);
              } else {
                return false;
              }
            } else {
              return origSNDP != null && origSNDP.getBool(dataHolder);
            }
          }
        });
      coreLayouter.doLayout(graph);
      // Rebinds the previous provider before the proxies are removed.
      graph.addDataProvider(splitNodesDpKey, origSNDP);
      restoreOriginalEdges(graph, splitNodes);
      graph.disposeNodeMap(splitNodes);
      graph.disposeEdgeMap(map);
    }
  }
  
  private void splitEdges(LayoutGraph graph, NodeMap splitNodes, EdgeMap splitEdgeOrigs,
                           double desiredDistance) {
    Edge[] edges = graph.getEdgeArray();
    for (int i = 0; i < edges.length; i++) {
      Edge edge = edges[i];
      splitEdge(graph, edge, splitNodes, splitEdgeOrigs, desiredDistance);
    }
  }

  private void splitEdge(LayoutGraph graph, Edge edge, NodeMap splitNodes, EdgeMap splitEdgeOrigs,
                         double desiredDistance) {
    double pathLength = LayoutTool.getPathLength(graph, edge);
    // Example: a path of 350 with spacing 100 gives splitCount 3 and nodeDistance about 116.7, so
    // proxies land at 116.7 and 233.3 and the edge becomes three equal pieces; any path shorter
    // than 200 gives a splitCount of at most 1 and is left alone.
    int splitCount = (int) (pathLength / desiredDistance);
    if (splitCount <= 1) return;
    double nodeDistance = pathLength / splitCount;
    YList pathList = graph.getPathList(edge);
    YPoint p2 = (YPoint) (pathList.pop());
    YPoint p1, vec = null;
    Node lastSpawn = edge.source();
    // Resolves the edge that proxies point back to; for an edge without a map entry this is the
    // edge itself.
    Edge splitEdge = splitEdgeOrigs.get(edge) == null ? edge : (Edge) splitEdgeOrigs.get(edge);
    // Length walked since the last proxy, carried across bends so spacing is measured along the
    // whole polyline rather than per segment.
    double nodeDistDiff = 0;

    while (!pathList.isEmpty()) {
      p1 = p2;
      p2 = (YPoint) (pathList.pop());
      double distance = YPoint.distance(p1, p2);
      vec = new YPoint((p2.x - p1.x) / distance, (p2.y - p1.y) / distance);
      double dist = nodeDistance - nodeDistDiff;
      // dist is the offset of the next proxy from p1 along the current segment.
      while (dist < distance) {
        //spawn a proxy node and connect it to the previous one
        double nuX = p1.x+vec.x*dist;
        double nuY = p1.y+vec.y*dist;
        Node spawn = graph.createNode();
        graph.setSize(spawn, proxyNodeSize, proxyNodeSize);
        graph.setCenter(spawn, nuX, nuY);
        splitNodes.set(spawn, splitEdge);
        Edge newEdge = graph.createEdge(lastSpawn, spawn);
        splitEdgeOrigs.set(newEdge, splitEdge);
        lastSpawn = spawn;
        
        dist += nodeDistance;
      }
      dist -= nodeDistance;
      // dist is now the last proxy's offset on this segment, or minus the carried length if none
      // was placed, so nodeDistDiff becomes the length walked since the last proxy; in the 350
      // example, 350 - 233.3 = 116.7.
      nodeDistDiff = distance - dist;
    }
    Edge e = graph.createEdge(lastSpawn, edge.target());
    splitEdgeOrigs.set(e, splitEdge);
    // Hidden rather than removed so restoreOriginalEdges can unhide it; the chain edges stand in
    // for it meanwhile.
    graph.hide(edge);
  }
  
  /**
   * Applies midpoint smoothing the given number of times to each edge in turn.
   */
  private void midpointEdges(LayoutGraph graph, int passes) {
    EdgeCursor ec = graph.edges();
    while (ec.ok()) {
      Edge edge = ec.edge();
      for (int i = 0; i < passes; i++) {
        replacePathWithMidpoints(graph, edge);
      }
      ec.next();
    }
  }
  
  private void replacePathWithMidpoints(LayoutGraph graph, Edge edge) {
    // Edges without bends keep their straight route.
    if (graph.getLayout(edge).pointCount() == 0) return;
    
    YList l = graph.getPathList(edge);
    YPoint iter = (YPoint) (l.pop());
    YList nuList = new YList();
    while (!l.isEmpty()) {
      YPoint next = (YPoint) (l.pop());
      // Example: points (0,0), (10,0), (10,10) become bends (5,0) and (10,5); each further pass
      // cuts the corners more.
      nuList.add(YPoint.midPoint(iter, next));
      iter = next;
    }
    graph.setPoints(edge, nuList);
  }
  
  private void restoreOriginalEdges(LayoutGraph graph, NodeMap splitNodes) {
    Edge e = null;
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node node = nc.node();
      //if there is an edge associated to the node, join it with its predecessors and successor
      if ((e = (Edge) splitNodes.get(node)) != null && !(graph.contains(e))) {
        // Relies on each proxy having one incoming chain edge; walks back until the predecessor is
        // a real node, leaving node as the chain's first proxy.
        Node lastSplitNode = node.inEdges().edge().source();
        while (splitNodes.get(lastSplitNode) != null) {
          node = lastSplitNode;
          lastSplitNode = node.inEdges().edge().source();
        }
        graph.unhide(e);
        // Starts at the edge that leaves the real source node and follows firstOutEdge from proxy
        // to proxy.
        Edge first = node.firstInEdge();
        YPoint last = null;
        YPoint current;
        YList path = new YList();
        while (splitNodes.get(first.target()) != null) {
          current = graph.getSourcePointAbs(first);
          // Skips a point equal to the previous one, such as where consecutive chain edges meet at
          // the same proxy center.
          if (!current.equals(last)) {
            path.add(current);
          }
          path.splice(graph.getPointList(first));
          last = graph.getTargetPointAbs(first);
          if (!last.equals(current)) path.add(last);
          first = first.target().firstOutEdge();
        }
        // The last chain edge ends at the real target and gets the same steps after the loop.
        current = graph.getSourcePointAbs(first);
        if (!current.equals(last)) {
          path.add(current);
        }
        path.splice(graph.getPointList(first));
        last = graph.getTargetPointAbs(first);
        if (!last.equals(current)) path.add(last);
        // The end points and bends gathered along the chain become the route of the original edge.
        graph.setPath(e, path);
      }
      nc.next();
    }
    // Second pass removes every proxy node, which also drops the chain edges attached to them.
    nc = graph.nodes();
    while (nc.ok()) {
      if ((e = (Edge) splitNodes.get(nc.node())) != null) {
        graph.removeNode(nc.node());
      }
      nc.next();
    }
  }
  
  /**
   * Mean endpoint distance over all edges; a graph without edges yields 0/0, which is NaN.
   */
  double averageEdgeDistance(LayoutGraph graph) {
    double dist = 0;
    EdgeCursor ec = graph.edges();
    while (ec.ok()) {
      dist += getEndpointDistance(graph, ec.edge());
      ec.next();
    }
    return dist / (double) graph.E();
  }
  
  double getEndpointDistance(LayoutGraph graph, Edge e) {
    return LayoutTool.getNodeDistance(graph, e.source(), e.target());
  }
  /**
   * @return the coreLayouter
   */
  public Layouter getCoreLayouter() {
    return coreLayouter;
  }
  /**
   * @param coreLayouter the coreLayouter to set
   */
  public void setCoreLayouter(Layouter coreLayouter) {
    // While this is null, doLayout skips both splitting and layout.
    this.coreLayouter = coreLayouter;
  }
}
