/*
 * Runs an orthogonal layout. It builds an embedding of the graph and splits edges whose end cells
 * are nested into two-edge chains through zero-size helper nodes. After a planarity check, it
 * configures and runs a grid layouter whose embedder, compactor, label handler and node handlers
 * all share that embedding. doLayoutCore owns all run state: it fills the fields at the start,
 * uses them through helpers such as splitEdgesWithNodes and removeBendNodes, and clears them at
 * the end. Edge labels are sorted by preferred placement and, for split edges, divided between the
 * two halves of the chain.
 */
package y.layout.orthogonal.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YDimension;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;
import y.layout.RemoveColinearBendsStage;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.layout.grouping.IsolatedGroupComponentLayouter;
import y.layout.orthogonal.planarization.EdgeChainUtil;
import y.layout.orthogonal.planarization.EmbeddingManager;
import y.layout.orthogonal.planarization.LabelSubdivisionHandler;
import y.layout.orthogonal.planarization.OrthogonalEmbedder;
import y.layout.orthogonal.planarization.PlanarityChecker;
import y.layout.orthogonal.core.structure.CellUtil;
import y.layout.orthogonal.core.structure.NodeMapping;
import y.layout.orthogonal.core.structure.NodeMappingFactory;
import y.layout.orthogonal.core.structure.OrthogonalCell;
import y.layout.orthogonal.core.structure.OrthogonalNode;
import y.layout.orthogonal.grid.OrthogonalGridLayouter;
import y.layout.orthogonal.kandinsky.Compactor;
import y.layout.planar.FaceCursor;
import y.layout.planar.SimplePlanarInformation;
import y.util.DataProviders;

/**
 * <p>An orthogonal layout algorithm.</p>
 */
public class OrthogonalLayouter extends CanonicMultiStageLayouter {
  
  // Additional information about the nodes, if applicable.
  private NodeMapping userNodeInfo = null;

  // The node information of the current run.
  private NodeMapping nodeInfo = null;
  
  // The orthogonalGraph data structure that contains all necessary data for the routines
  private EmbeddingManager orthogonalGraph;
  
  /**
   * Graph of the current run; it is set at the start of doLayoutCore and cleared at its end, so
   * the helper methods only work during a run.
   */
  private LayoutGraph layoutGraph;
  
  // The grid size passed on to the grid layouter.
  private int gridSize;
  
  /**
   * Passed to the embedder through setAlgorithm.
   */
  private int mergeMode = 1;
  
  /**
   * Passed to the embedder through setUseHeuristic.
   */
  private boolean compactEdges = true;
  
  /**
   * Passed to the embedder through setReinsertEdges.
   */
  private boolean keepBends = true;
  
  /**
   * Snapshot of the input edges, taken before any helper edges exist and handed to the
   * original-edge handler.
   */
  private EdgeList allEdges;
  
  private NodeList allNodes;
  
  
  /**
   * Defaults: group nodes are not hidden, the parallel edge layouter is off, components are laid
   * out by an isolated-group component layouter, and the grid size is 25.
   */
  public OrthogonalLayouter() {
    super();
    setGroupNodeHidingEnabled(false);
    setParallelEdgeLayouterEnabled(false);
    setComponentLayouter(new IsolatedGroupComponentLayouter());
    setComponentLayouterEnabled(true);
    setGridSize(25);
  }
  
  /**
   * Sets optional information about the nodes as a {@link NodeMapping}.
   * If none is set, a default mapping is created for the graph
   * (see {@link NodeMappingFactory#createDefaultMapping(y.layout.LayoutGraph)}).
   */
  public void setNodeInfo(final NodeMapping info) {
    userNodeInfo = info;
  }
  
  public void setGridSize(final int size) {
    gridSize = size;
  }
  
  public int getGridSize() {
    return gridSize;
  }
  
  public void setMergeMode(final int mergeMode) {
    this.mergeMode = mergeMode;
  }
  
  public int getMergeMode() {
    return this.mergeMode;
  }
  
  public void setCompactEdges(final boolean compactEdges) {
    this.compactEdges = compactEdges;
  }
  
  public boolean isCompactEdges() {
    return this.compactEdges;
  }
  
  public void setKeepBends(final boolean keepBends) {
    this.keepBends = keepBends;
  }
  
  public boolean isKeepBends() {
    return this.keepBends;
  }
  
  /**
   * Accepts every graph.
   */
  public boolean canLayoutCore(final LayoutGraph graph) {
    return true;
  }
  
  public void doLayoutCore(final LayoutGraph layoutGraph) {
    this.layoutGraph = layoutGraph;
    allNodes = new NodeList();
    allEdges = new EdgeList();
    // The snapshots are taken before splitting, so they hold only the input's nodes and edges.
    allNodes.addAll(this.layoutGraph.nodes());
    allEdges.addAll(this.layoutGraph.edges());
    // Sort label list edge wise according to their preferred placement
    final EdgeMap edgeLabels = layoutGraph.createEdgeMap();
    final DataProvider placements =
      layoutGraph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    // Each edge with label data gets a sorted list of its labels in edgeLabels; later steps read
    // and redistribute labels through this map.
    if (placements != null) {
      for (EdgeCursor ec = layoutGraph.edges(); ec.ok(); ec.next()) {
        final Edge e = ec.edge();
        final LabelLayoutData[] llds = (LabelLayoutData[])placements.get(e);
        if (llds != null) {
          final ArrayList<LabelLayoutData> llList = copyToList(llds);
          Collections.sort(llList, new PlacementComparator());
          edgeLabels.set(e, llList);
        }
      }
    }
    // A mapping set by the caller is used; otherwise a default mapping is built for this graph.
    nodeInfo = userNodeInfo;
    if (nodeInfo == null) {
      nodeInfo = NodeMappingFactory.createDefaultMapping(this.layoutGraph);
    }
    // Take care of group nodes, if necessary 
    DataProvider minSize = layoutGraph.getDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY);
    // Resizable group nodes grow to at least their minimum size in each dimension, e.g. a current
    // size of 100 by 40 with a minimum of 80 by 60 becomes 100 by 60; sizes are never reduced.
    if (minSize != null) {
      // There are group nodes in the graph, enlarge them if necessary
      Grouping grouping = new Grouping(layoutGraph);
      Node node;
      for (NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
        node = nc.node();
        final OrthogonalNode cell = nodeInfo.getCell(node);
        if (cell != null && cell.isResizable() && grouping.isGroupNode(node)) {
          final YDimension size = (YDimension) minSize.get(node);
          final YDimension curSize = layoutGraph.getSize(node);
          if (size != null) {
            layoutGraph.setSize(node, Math.max(curSize.width, size.width),
                    Math.max(curSize.height, size.height));
          }
        }
      }
      grouping.dispose();
    }
    // Now we can construct the internal representation of the Graph ...
    orthogonalGraph = new EmbeddingManager(layoutGraph, nodeInfo);
    for (EdgeCursor ec = orthogonalGraph.getGraph().edges(); ec.ok(); ec.next()) {
      orthogonalGraph.markSibling(ec.edge());
    }
    
    // ... and split the edges where necessary
    splitEdgesWithNodes(edgeLabels);
    // The planarity check runs on the embedding's graph after splitting, and each edge in the list
    // it returns is marked as checked.
    for (EdgeCursor ec = PlanarityChecker.check(orthogonalGraph.getGraph(),
            orthogonalGraph.getLayoutData()).edges(); ec.ok(); ec.next()) {
      orthogonalGraph.markChecked(ec.edge());
    }
    // Now reconnect all split edges
    EdgeChainUtil.reconnectEdges(orthogonalGraph, edgeLabels);
        
    // The grid layouter runs without its own component layouter and with pre- and post-processing
    // turned off.
    final OrthogonalGridLayouter orthExt = new OrthogonalGridLayouter();
    orthExt.setGridSize(gridSize);
    orthExt.setComponentLayouterEnabled(false);
    orthExt.setEmbeddingManager(orthogonalGraph);
    final OrthogonalEmbedder embExt = new OrthogonalEmbedder(orthogonalGraph);
    embExt.setAlgorithm(mergeMode);
    embExt.setReinsertEdges(keepBends);
    embExt.setUseHeuristic(compactEdges);
    orthExt.setEmbedder(embExt);
    orthExt.setGroupNodeHidingEnabled(false);
    orthExt.setOriginalEdgeHandler(new OriginalEdgeHandler(orthogonalGraph, allEdges));

    SpecialNodeHandler specialNodes = new SpecialNodeHandler();
    specialNodes.setNodeInfo(nodeInfo);
    specialNodes.setEmbeddingManager(orthogonalGraph);
    orthExt.setSpecialNodeHandler(specialNodes);

    ClusterEdgeSplitter splitter = new ClusterEdgeSplitter();
    splitter.setMode(1);
    // Every key of this provider yields the constant 5; it is removed again after the layout.
    this.layoutGraph.addDataProvider(Compactor.PARAMETER_DPKEY, DataProviders.createConstantDataProvider(new Integer(5)));
    orthExt.setCompactor(splitter);
    
    
    // Labeling is enabled only when the graph carries the matching label layout provider.
    orthExt.setNodeLabelingEnabled(
            this.layoutGraph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY) != null);
    orthExt.setEdgeLabelingEnabled(
            this.layoutGraph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY) != null);
    orthExt.setLabelHandler(new LabelSubdivisionHandler(edgeLabels));
    orthExt.setPostProcessingEnabled(false);
    orthExt.setPreProcessingEnabled(false);
    orthExt.doLayout(this.layoutGraph);
   
    // Helper nodes are removed while the embedding still holds the link lists, so this must
    // precede orthogonalGraph.dispose.
    removeBendNodes();
    orthogonalGraph.dispose();
    layoutGraph.disposeEdgeMap(edgeLabels);
    layoutGraph.removeDataProvider(Compactor.PARAMETER_DPKEY);
    (new RemoveColinearBendsStage()).doLayout(this.layoutGraph);
    nodeInfo = null;
    orthogonalGraph = null;
    this.layoutGraph = null;
    allEdges = null;
    allNodes = null;
  }
  
  /**
   * Fills a new list so that sorting it does not reorder the provider's array.
   */
  private static ArrayList copyToList(Object[] array) {
    ArrayList list = new ArrayList(array.length);
    for (int i = 0; i < array.length; i++) {
      list.add(array[i]);
    }
    return list;
  }
  
  /**
   * For each edge with a link list, the helper node is the target of the chain's first edge; its
   * cell is removed from the mapping and the node is removed from the graph together with its
   * edges.
   */
  void removeBendNodes() {
    EdgeCursor ec;
    for (ec = layoutGraph.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      final EdgeList path = orthogonalGraph.getLinkList(e);
      if (path != null) {
        final Node helper = path.firstEdge().target();
        nodeInfo.remove(nodeInfo.getCell(helper));
        layoutGraph.removeNode(helper);
      }
    }    
  }

  /**
   * Splits each edge whose source or target cell is the common cell of both
   * end nodes into two edges joined by a helper node.
   */
   private void splitEdgesWithNodes(final EdgeMap edgeLabels) {
    // Walks backward from the edge that is last when the walk begins, so the helper edges created
    // during the walk, which come after it, are not visited.
    EdgeCursor ec = layoutGraph.edges();
    for (ec.toLast(); ec.ok(); ec.prev()) {
      final Edge origEdge = ec.edge();
    
      // Self-loops are not split.
      if (origEdge.source() != origEdge.target()) {
        OrthogonalCell first = nodeInfo.getCell(origEdge.source());
        OrthogonalCell last = nodeInfo.getCell(origEdge.target());
        final OrthogonalCell node = (OrthogonalCell)CellUtil.findCommonCell(first, last);
      
        // When the common cell is the source's own cell, the helper's cell goes under that cell's
        // parent, and the mirrored case uses the target cell's parent; edges between unrelated
        // cells are not split.
        if (node == first) {
          OrthogonalCell subroot = node.getParent();
          final Node helper = layoutGraph.createNode();
          layoutGraph.setSize(helper, 0.0, 0.0);
          subroot.addChild(nodeInfo.createCell(subroot, helper));
          final Edge helper1 = layoutGraph.createEdge(origEdge.source(), helper);
          final Edge helper2 = layoutGraph.createEdge(helper, origEdge.target());
          EdgeList ll = new EdgeList();
          ll.addLast(helper1);
          ll.addLast(helper2);
          distributeLabels(origEdge, ll, edgeLabels, false);
          // The chain replaces the original edge: it is registered as the edge's link list and the
          // original edge is hidden.
          orthogonalGraph.setLinkList(origEdge, ll);
          layoutGraph.hide(origEdge);
        } else if (node == last) {
          OrthogonalCell root = node.getParent();
          final Node helper = layoutGraph.createNode();
          layoutGraph.setSize(helper, 0.0, 0.0);
          root.addChild(nodeInfo.createCell(root, helper));
          final Edge helper1 = layoutGraph.createEdge(origEdge.source(), helper);
          final Edge helper2 = layoutGraph.createEdge(helper, origEdge.target());
          EdgeList ll = new EdgeList();
          ll.addLast(helper1);
          ll.addLast(helper2);
          distributeLabels(origEdge, ll, edgeLabels, false);
          orthogonalGraph.setLinkList(origEdge, ll);
          layoutGraph.hide(origEdge);
        }
      }
    }
  }

  private void distributeLabels(final Edge e, final EdgeList ll,
          final EdgeMap edgeLabels, boolean insideClusterEdge) {
    final ArrayList lldList = (ArrayList) edgeLabels.get(e);
    if (lldList != null && !lldList.isEmpty()) {
      final ArrayList list1 = new ArrayList();
      final ArrayList list2 = new ArrayList();
      for (Iterator it = lldList.iterator(); it.hasNext();) {
        LabelLayoutData lld = (LabelLayoutData) it.next();
        // Only the lowest three bits of the preferred placement are compared.
        int predefPlacement = (lld.getPreferredPlacement() & 7);
        // For an edge that is not inside a cluster, placement 2 goes to the chain's last edge and
        // all others go to the first edge, e.g. placements 1, 4, 2 give first = [1, 4] and last =
        // [2]. Inside a cluster, only placement 1 goes to the first edge.
        if (insideClusterEdge) {
          if (predefPlacement == 1) {
            list1.add(lld);
          } else {
            list2.add(lld);
          }
        } else {
          if (predefPlacement == 2) {
            list2.add(lld);
          } else {
            list1.add(lld);
          }
        }
        
      }
      // Both halves get a list, which may be empty.
      edgeLabels.set(ll.firstEdge(), list1);
      edgeLabels.set(ll.lastEdge(), list2);
    }
  }
  
  /**
   * Prints each node's out-edges in the given planar information to standard output.
   */
  protected void printNodeEdges(SimplePlanarInformation info) {
    for (NodeCursor c = info.getGraph().nodes(); c.ok(); c.next()) {
      Node n = c.node();
      System.out.println("\nNode [" + n + "]: ");

      System.out.println("Outedges: ");
      for (EdgeCursor d = n.outEdges(); d.ok(); d.next())
        System.out.println("\t" + d.edge());
    }
  }
  
  /**
   * Prints every face of the given planar information to standard output.
   */
  protected void printFaces(SimplePlanarInformation sci) {
    System.out.println("\nFaces: \n------");

    // FACES
    for (FaceCursor fc = sci.faces(); fc.ok(); fc.next()) {
      System.out.println(fc.face());
    }
  }
  
  /**
   * Orders label data by the lowest three bits of its preferred placement: 1 ranks first, 2 ranks
   * last, and any other value falls in between. Collections.sort is stable, so labels of equal
   * rank keep their original order.
   */
  static class PlacementComparator implements Comparator {

    private final static int FIRST_RANK = 0;
    private final static int MIDDLE_RANK = 1;
    private final static int LAST_RANK = 2;
    
    public int compare(Object o1, Object o2) {
      LabelLayoutData data1 = (LabelLayoutData)o1;
      LabelLayoutData data2 = (LabelLayoutData)o2;
      
      int p1 = rank((data1.getPreferredPlacement() & 7));
      int p2 = rank((data2.getPreferredPlacement() & 7));
      if (p1 < p2) {
        return -1;
      } else
      if (p1 > p2) {
        return 1;
      } else {
        return 0;
      }
    }
    
    private int rank(final int preferredPlacement) {
      if (preferredPlacement == 1) {
        return FIRST_RANK;
      } else
      if (preferredPlacement == 2) {
        return LAST_RANK;
      } else {
        return MIDDLE_RANK; 
      }
    }
    
  }

}
