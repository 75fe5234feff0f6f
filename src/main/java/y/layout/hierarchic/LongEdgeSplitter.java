/*
 * Replaces each edge spanning more than one layer with a chain of dummy nodes, one per skipped
 * layer, and later folds each chain back into its original edge. splitEdge hides the original edge
 * and records it in origins for every dummy it creates. restoreEdges finds the chains through that
 * map, unhides each original, copies the chain's points into it and deletes every node that has an
 * origin. So both calls must see the same origins map, and real nodes must have none.
 */
package y.layout.hierarchic;

import y.base.Edge;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LayoutGraph;

class LongEdgeSplitter implements EdgeSplitter {

  public LongEdgeSplitter() {
    ;
  }

  
  public void splitLongEdges(LayoutGraph graph, NodeMap layers, NodeMap origins) {
    ListCell edgeElement = graph.getEdgeList().lastCell();
    
    while (edgeElement != null) {
      splitEdge(graph, (Edge)edgeElement.getInfo(), layers, origins);
      edgeElement = edgeElement.pred();
    }
  }

  public Node splitEdge(LayoutGraph graph, Edge e, NodeMap layers, NodeMap origins) {
    Node n = e.source();
    Node m = e.target();

    int skip = layers.getInt(m) - layers.getInt(n);
    
    // A span of 1 or less (adjacent layers, the same layer, or a target in a lower layer) leaves
    // the edge unchanged and returns null.
    if (skip <= 1) {
      return null;
    }
    
    NodeMap spans = HierarchicLayouter.getNodeTypeMap(graph);
    
    Node last = null;
    Edge ee = null;
    Node first = n;
    // Example: source in layer 2 and target in layer 5 give skip 3, so dummies go in layers 3 and
    // 4 with edges source to d3, d3 to d4 and d4 to target. Each dummy is a 1x1 node at the
    // origin, marked as dummy and mapped to e.
    while (skip > 1) {
      last = graph.createNode();
      spans.set(last, HierarchicLayouter.DUMMY_NODE_MARK);
      graph.setSize(last, 1.0d, 1.0d);
      graph.setLocation(last, YPoint.ORIGIN);
      Edge tree = graph.createEdge(first, last);
      
      if (first == n) {
        graph.setSourcePointRel(tree, graph.getSourcePointRel(e));
      }
      
      layers.setInt(last, layers.getInt(first) + 1);
      origins.set(last, e);
      
      first = last;
      --skip;
    }
    
    ee = graph.createEdge(last, m);
    graph.setTargetPointRel(ee, graph.getTargetPointRel(e));
    
    graph.hide(e);
    
    // After the loop first and last are the same node, so the result is the dummy next to the
    // original target.
    return first;
  }

  public void restoreEdges(LayoutGraph graph, NodeMap layers, NodeMap origins) {
    NodeCursor nodes = graph.nodes();
    Edge origin = null;
    
    for (;
         nodes.ok();
         nodes.next()) {
      Node n = nodes.node();
      
      origin = (Edge)origins.get(n);
      
      // Only the first dummy met from a chain does any work, because unhiding its origin makes
      // contains true for the rest of that chain.
      if (origin != null && !graph.contains(origin)) {
        Node last = n;
        Node first = last.firstInEdge().source();
        
        // Follows single in-edges back until a node has no origin, which is the original source;
        // last ends as the chain's first dummy.
        while (origins.get(first) != null) {
          last = first;
          first = last.firstInEdge().source();
        }
        
        graph.unhide(origin);
        
        // segment from the original source to the first dummy node
        Edge e = last.firstInEdge();
        
        YList ph = new YList();
        
        // Each segment adds its source point, its bends and its target point, skipping the target
        // point when it equals the source point, until a segment ends at a node with no origin.
        while (origins.get(e.target()) != null) {
          YPoint sc = graph.getSourcePointAbs(e);
          ph.add(sc);
          ph.splice(graph.getPointList(e));
          YPoint tc = graph.getTargetPointAbs(e);

          if (!tc.equals(sc)) {
            ph.add(tc);
          }

          e = e.target().firstOutEdge();
        }

        // the last segment, which ends at the original target
        {
          YPoint sc = graph.getSourcePointAbs(e);
          ph.add(sc);
          ph.splice(graph.getPointList(e));
          YPoint tc = graph.getTargetPointAbs(e);

          if (!tc.equals(sc)) {
            ph.add(tc);
          }
        }
        
        graph.setPath(origin, ph);
      }
    }
    
    // Dummies are removed only after every chain has been read back in the first pass.
    nodes = graph.nodes();
    
    for (;
         nodes.ok();
         nodes.next()) {
      origin = (Edge)origins.get(nodes.node());
      
      if (origin != null) {
        graph.removeNode(nodes.node());
      }
    }
  }
}
