package y.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.GraphFactory;
import y.base.Node;
import y.base.NodeCursor;
import y.layout.LayoutGraphCopyFactory;
import y.layout.grouping.GroupingKeys;
import y.util.DataProviders;
import y.util.GraphCopier;
import y.view.hierarchy.HierarchyManager;

/**
 * Default GraphCopier.CopyFactory for Graph2Ds that copies the Realizers
 * accordingly.
 */
public class Graph2DCopyFactory implements GraphCopier.CopyFactory, GraphFactory {
  private static final GraphCopier.CopyFactory fallbackCopyFactory = new LayoutGraphCopyFactory();

  public Graph createGraph(Object contextGraph) {
    if (contextGraph instanceof Graph2D) {
      return new Graph2D((Graph2D) contextGraph);
    } else {
      return new Graph2D();
    }
  }

   public Node createNode(Graph targetGraph, Object originalNode) {
    if ((originalNode instanceof Node) &&
        (((Node) originalNode).getGraph() instanceof Graph2D)) {
      Node node = (Node) originalNode;
      Graph2D gr = (Graph2D)node.getGraph();
      return ((Graph2D)targetGraph).createNode(copyRealizer(gr.getRealizer(node)));
    }
    return targetGraph.createNode();
  }

   public Edge createEdge(Graph targetGraph, Node newSource, Node newTarget,
     Object originalEdge) {
    if ((originalEdge instanceof Edge) &&
        (((Edge) originalEdge).getGraph() instanceof Graph2D)) {
      Edge edge = (Edge) originalEdge;
      Graph2D gr = (Graph2D)edge.getGraph();
      return ((Graph2D)targetGraph).createEdge(newSource, newTarget,
                                              copyRealizer(gr.getRealizer(edge)));
    }
    return targetGraph.createEdge(newSource, newTarget);
  }

  protected EdgeRealizer copyRealizer(final EdgeRealizer er) {
    return er.createCopy();
  }

  public Node copyNode(Graph targetGraph, Node node) {
    final Graph g = node.getGraph();
    if(g instanceof Graph2D) {
      return ((Graph2D)targetGraph).createNode(copyRealizer(((Graph2D)g).getRealizer(node)));
    }
    return fallbackCopyFactory.copyNode(targetGraph, node);
  }

  protected NodeRealizer copyRealizer(final NodeRealizer nr) {
    return nr.createCopy();
  }

  public Edge copyEdge(Graph targetGraph, Node sourceCopy, Node targetCopy,
      Edge edge) {
    final Graph g = edge.getGraph();
    if(g instanceof Graph2D) {
      return ((Graph2D)targetGraph).createEdge(sourceCopy, targetCopy, copyRealizer(((Graph2D)g).getRealizer(edge)));
    }
    return fallbackCopyFactory.copyEdge(targetGraph, sourceCopy, targetCopy, edge);
  }

  public Graph createGraph() {
    return new Graph2D();
  }

  public void preCopyGraphData(Graph sourceGraph, Graph targetGraph) {

  }

  public void postCopyGraphData(Graph sourceGraph, Graph targetGraph, Map oldToNewNode, Map oldToNewEdge) {

  }

  /**
   * Specialized Graph2DCopyFactory that copies a folder structure accordingly.
   * The folder node is replaced by a new folder node and the nested graph is also
   * copied if present. Edges which are mapped to interedges are also reconstructed
   * in the target graph.
   */
  public static class RecursiveGraph2DCopyFactory implements GraphCopier.CopyFactory {
    private final GraphCopier.CopyFactory delegate;

    private GraphCopier folderGraphCopier;
    private HierarchyManager targetHierarchy;
    private HierarchyManager sourceHierarchy;
    private Map copiedNodes;
    private int folderDepth;

    /**
     * Creates a new GraphCopyFactory that delegates to the specified delegate.
     *
     * @param delegate the CopyFactory that will be used for creating the copy structure.
     */
    public RecursiveGraph2DCopyFactory(final GraphCopier.CopyFactory delegate) {
      this.delegate = delegate;
      folderGraphCopier = new GraphCopier(this);
    }

    /**
     * Calls <code>copyEdge</code> on the delegate.
     * @see y.util.GraphCopier.CopyFactory#copyEdge(y.base.Graph, y.base.Node, y.base.Node, y.base.Edge)
     * @param targetGraph the graph that contains the copies
     * @param targetSource the source node in the target graph
     * @param targetTarget the target node in the target graph
     * @param e the edge to copy
     * @return the copy of the given edge as created by the delegate
     */
    public Edge copyEdge(Graph targetGraph, Node targetSource, Node targetTarget, Edge e) {
      return delegate.copyEdge(targetGraph, targetSource, targetTarget, e);
    }

    /**
     * Calls <code>copyNode</code> on the delegate.
     * @see y.util.GraphCopier.CopyFactory#copyNode(y.base.Graph, y.base.Node)
     * @param targetGraph the graph that contains the copies
     * @param n the node to copy
     * @return the copy of the given node as created by the delegate
     */
    public Node copyNode(Graph targetGraph, Node n) {
      return delegate.copyNode(targetGraph, n);
    }

    /**
     * Copies a Graph2D recursively, including its nested folders and graphs.
     * During the recursive copy process the graph copier of this factory is set
     * to a new instance.
     * @param source source graph
     * @param target target graph
     */
    public void copyRecursively(final Graph2D source, final Graph2D target) {
      final GraphCopier gc2 = new GraphCopier(this); //we create a *new* inner gc here...
      setFolderGraphCopier(gc2);
      gc2.copy(source,target);
    }

    /**
     * Calls <code>createGraph</code> on the delegate.
     * @see y.util.GraphCopier.CopyFactory#createGraph()
     * @return new graph
     */
    public Graph createGraph() {
      return delegate.createGraph();
    }

    /**
     * Returns the graph copier this factory uses to copy inner graphs
     * @return the previously set graph copier or a default implementation
     * of type <code>GraphCopier</code>.
     */
    public GraphCopier getFolderGraphCopier() {
      return folderGraphCopier;
    }

    /**
     * Sets the graph copier this factory uses to copy inner graphs.
     * @param gc the graph copier that will be used.
     */
    public void setFolderGraphCopier(final GraphCopier gc) {
      this.folderGraphCopier = gc;
    }

    /**
     * Calls <code>postCopyGraphData</code> on the delegate.
     * In addition, this method converts copied nodes to folder nodes where the
     * originals were folder nodes and reconstructs their interedges.
     * @see y.util.GraphCopier.CopyFactory#postCopyGraphData(y.base.Graph, y.base.Graph, java.util.Map, java.util.Map)
     * @param sourceGraph the graph that is the origin of the copy
     * @param targetGraph the target graph to which <code>sourceGraph</code> is copied,
     *                    or already has been copied
     * @param oldToNewNode a Map mapping nodes from <code>sourceGraph</code> to the
     *                     their copies
     * @param oldToNewEdge a Map mapping edges from <code>sourceGraph</code> to the
     *                     their copies
     */
    public void postCopyGraphData(Graph sourceGraph, Graph targetGraph, Map oldToNewNode, Map oldToNewEdge) {
      delegate.postCopyGraphData(sourceGraph, targetGraph, oldToNewNode, oldToNewEdge);
      copyFolderStructure(sourceGraph, oldToNewNode, oldToNewEdge);
      if(folderDepth == 0) {
        targetHierarchy = null;
        sourceHierarchy = null;
        copiedNodes = null;
      }
    }

    /**
     * Calls <code>preCopyGraphData</code> on the delegate.
     * This also determines the HierarchyManagers from the Graph2Ds.
     * @see y.util.GraphCopier.CopyFactory#preCopyGraphData(y.base.Graph, y.base.Graph)
     * @param sourceGraph the graph that is the origin of the copy
     * @param targetGraph the target graph to which <code>sourceGraph</code> is copied
     */
    public void preCopyGraphData(Graph sourceGraph, Graph targetGraph) {
      delegate.preCopyGraphData(sourceGraph, targetGraph);
      if(folderDepth == 0) {
        copiedNodes = new HashMap();
        sourceHierarchy = hierarchyOf(sourceGraph);
        targetHierarchy = hierarchyOf(targetGraph);
        if(sourceHierarchy != null && targetHierarchy == null &&
          targetGraph instanceof Graph2D) {
          targetHierarchy = new HierarchyManager(targetGraph);
          ((Graph2D)targetGraph).setHierarchyManager(targetHierarchy);
        }
      }
    }

    /**
     * Replaces all simple nodes by folder nodes that were folder nodes in the original graph.
     * It also copies all inner graphs from the source version to the target version.
     * Assumes that sourceHierarchy, targetHierarchy, copiedNodes were already
     * correctly gathered from the graphs.
     * @param src source of the copy process
     * @param oldToNewNode node mapping
     * @param oldToNewEdge edge mapping
     */
    private void copyFolderStructure(Graph src, Map oldToNewNode, Map oldToNewEdge) {
      final boolean z = NodeRealizer.z;
      //Fill the copiedNodes map for easier data access
      for (NodeCursor nc = src.nodes();nc.ok(); nc.next()) {
        final Node n = nc.node();
        final Object x = oldToNewNode.get(n);
        if (z) {
          return;
        }
        if (x != null) {
          copiedNodes.put(n, x);
        }
      }

      if(sourceHierarchy != null && targetHierarchy != null &&
        getFolderGraphCopier() != null) {

        //Replace simple nodes by folder nodes if they were used as folder nodes in the
        //original graph
        int interEdgeEndpoints = 0;
        final List folderNodes = new ArrayList();
        for (NodeCursor nc = src.nodes(); nc.ok(); nc.next()) {
          final Node n = nc.node();
          final Node nn = (Node)oldToNewNode.get(n);
          if (z) {
            return;
          }
          //node was not created anew or is not a folder node or was already converted to folder node
          //(e.g. another copy factory did this for us or this factory is called twice)
          if (nn != null && sourceHierarchy.isFolderNode(n) && !targetHierarchy.isFolderNode(nn)) {
            folderNodes.add(n); //remember it
            interEdgeEndpoints += n.degree();
            //convert to folder node
            targetHierarchy.convertToFolderNode(nn);
            folderDepth++;
            try {
              copyFolderNodeContents(n, sourceHierarchy, nn, targetHierarchy);
            } finally {
              folderDepth--;
            }
          }
        }

        //handle adjacent interedges at folder nodes if they were present at all
        if(interEdgeEndpoints > 0) {
          for (int i = 0; i < folderNodes.size(); i++) {
            final Node n = (Node)folderNodes.get(i);
            for(EdgeCursor ec = n.edges(); ec.ok(); ec.next()) //improvement: we only need the conv. interedges...
            {
              final Edge e = ec.edge();
              final Edge et = (Edge)oldToNewEdge.get(e);
              if (z) {
                return;
              }
              if (et != null && sourceHierarchy.isInterEdge(e)) {
                //forward interedge to copy if it's converted to interedge in the copy
                final Node source = sourceHierarchy.getRealSource(e),
                    target = sourceHierarchy.getRealTarget(e);
                final Node nsource = (Node)copiedNodes.get(source);
                final Node ntarget = (Node)copiedNodes.get(target);
                if (nsource != null && ntarget != null) {
                  convertToInterEdge(e, targetHierarchy, et, nsource, ntarget);
                }
              }
            }
          }
        }
      }
    }

    /**
     * Converts simple edge to interedge in the given manager.
     * The default behavior is to simply delegate to the
     * HierarchyManager.convertToInterEdge(Edge,Node,Node).
     * @param sourceEdge the original edge before copying that needs to be
     * converted to an interedge
     * @param manager the hierarchy manager for the copy
     * @param copyEdge the copy that will be converted to an interedge
     * @param realSource real source in the copy
     * @param realTarget real target in the copy
     */
    protected void convertToInterEdge(final Edge sourceEdge, final HierarchyManager manager, final Edge copyEdge, final Node realSource, final Node realTarget) {
      manager.convertToInterEdge(copyEdge, realSource, realTarget);
    }

    /**
     * Returns the HierarchyManager of a graph.
     * @param graph the graph in question
     * @return the hierarchy manager for that graph or null if it has none
     */
    private HierarchyManager hierarchyOf(final Graph graph) {
      HierarchyManager h = null;
      if(graph instanceof Graph2D) {
        h = ((Graph2D)graph).getHierarchyManager();
      } else if(HierarchyManager.getInstance(graph) != null) {
        h = HierarchyManager.getInstance(graph);
      }
      return h;
    }

    /**
     * Copies the inner graph of a folder node into the inner graph of its copy,
     * using the graph copier returned by <code>getFoldedGraphCopier</code>.
     * @param sourceHierarchy hierarchy of source host
     * @param sourceNode folder node to copy from
     * @param copyHierarchy hierarchy of copy host
     * @param copyNode copy of sourceNode that should be customized
     */
    protected void copyFolderNodeContents(final Node sourceNode, final HierarchyManager sourceHierarchy, final Node copyNode, final HierarchyManager copyHierarchy) {
      final Graph targetGraph = copyHierarchy.getInnerGraph(copyNode);
      final GraphCopier gc = getFoldedGraphCopier(sourceNode, sourceHierarchy, copyNode, copyHierarchy);
      if (gc.getCopyFactory() != this) {
        final CopyForwarder f = new CopyForwarder(gc.getCopyFactory());
        gc.setCopyFactory(f);
        try {
          gc.copy(sourceHierarchy.getInnerGraph(sourceNode), targetGraph);
        } finally {
          gc.setCopyFactory(f.next);     
        }
      } else {
        gc.copy(sourceHierarchy.getInnerGraph(sourceNode), targetGraph);
      }
    }

    /**
     * Returns the graph copier that copies the inner graph of the given folder node.
     * Override for custom behavior.
     * The default implementation delegates to <code>getFolderGraphCopier()</code>
     *
     * @param sourceNode source folder node
     * @param sourceHierarchy the source hierarchy manager
     * @param destinationNode the node that contains the copy
     * @param destinationHierarchy the target hierarchy manager
     * @return the graph copier instance that should be used
     */
    protected GraphCopier getFoldedGraphCopier(Node sourceNode, HierarchyManager sourceHierarchy, Node destinationNode, HierarchyManager destinationHierarchy) {
      return getFolderGraphCopier();
    }

    /**
     * A forwarder that delegates to the given delegate copy factory.
     * It automatically has the functionality of this RecursiveGraph2DCopyFactory too.
     */
    private class CopyForwarder implements GraphCopier.CopyFactory {
      final GraphCopier.CopyFactory next;

      public CopyForwarder(GraphCopier.CopyFactory next) {
        this.next = next;
      }

      public Edge copyEdge(Graph targetGraph, Node targetSource, Node targetTarget, Edge e) {
        return next.copyEdge(targetGraph, targetSource, targetTarget, e);
      }

      public Node copyNode(Graph targetGraph, Node n) {
        return next.copyNode(targetGraph, n);
      }

      public Graph createGraph() {
        return next.createGraph();
      }

      public void postCopyGraphData(Graph sourceGraph, Graph targetGraph, Map oldToNewNode, Map oldToNewEdge) {
        next.postCopyGraphData(sourceGraph, targetGraph, oldToNewNode, oldToNewEdge);
        copyFolderStructure(sourceGraph, oldToNewNode, oldToNewEdge);
      }

      public void preCopyGraphData(Graph sourceGraph, Graph targetGraph) {
        next.preCopyGraphData(sourceGraph, targetGraph);
      }
    }
  }

  /**
   * The HierarchicGraph2DCopyFactory copies hierarchy related data along with
   * the topology of a graph. In particular, the nodes that are to be considered
   * as group nodes or as children of group nodes, respectively, are passed
   * along when copying a graph.
   * 
   */
  public static class HierarchicGraph2DCopyFactory extends GraphCopier.GraphDataCopyFactory {
    private DataProvider groupNodes;
    private HierarchyManager targetHierarchy;
    
    /**
     * Creates a new HierarchicGraph2DCopyFactory on top of the GraphDataCopyFactory using
     * a new Graph2DCopyFactory as delegate.
     */
    public HierarchicGraph2DCopyFactory() {
      this(new Graph2DCopyFactory());
    }
   
    /**
     * Creates a new HierarchicGraph2DCopyFactory on top of the GraphDataCopyFactory using
     * the given delegate.
     * @param delegate the delegate to use
     */
    public HierarchicGraph2DCopyFactory(final GraphCopier.CopyFactory delegate) {
      super(delegate);
    }
    
    /**
     * This sets up data providers etc. to be in the proper state for copying.
     * @param sourceGraph the graph that is the origin of the copy
     * @param targetGraph the target graph to which <code>sourceGraph</code> is copied
     */
    protected void preCopyData(final Graph sourceGraph, final Graph targetGraph) {
      final boolean z = NodeRealizer.z;
      super.preCopyData(sourceGraph, targetGraph);
      final HierarchyManager manager = hierarchyOf(sourceGraph);
      if(manager != null) {
        groupNodes = manager.getGroupNodeDataProvider(); // DataProvider marking group nodes.
        if (z) groupNodes = sourceGraph.getDataProvider(GroupingKeys.GROUP_DPKEY); 
      } else {
        groupNodes = sourceGraph.getDataProvider(GroupingKeys.GROUP_DPKEY); // DataProvider marking group nodes.
      }
      if(groupNodes == null) { // If null we create a dummy DataProvider to avoid checks later on
        groupNodes = DataProviders.createConstantDataProvider(Boolean.FALSE);
        if (!z) return;
      }
      targetHierarchy = hierarchyOf(targetGraph);
      if(targetHierarchy == null) {
        targetHierarchy = new HierarchyManager(targetGraph);
        ((Graph2D)targetGraph).setHierarchyManager(targetHierarchy);
      }
    }

    /**
     * This constructs the hierarchy structure that existed in the original graph for
     * the copy.<br/>
     * This is done by assigning each copied node to the copy of the parent node of the
     * source node. It is important that this is called after all other data providers
     * have set up their data.
     * If the source graph has a Hierarchy Manager the corresponding DataProviders
     * are used; the DataProviders registered with <code>GroupingKeys.NODE_ID_DPKEY</code>
     * and <code>GroupingKeys.PARENT_NODE_ID_DPKEY</code> otherwise.
     * @param sourceGraph the graph that is the origin of the copy
     * @param targetGraph the target graph to which <code>sourceGraph</code> is copied,
     *                    or already has been copied
     * @param nodeDP a Map mapping nodes from <code>sourceGraph</code> to
     *                     their copies in <code>targetGraph</code>
     * @param edgeDP a Map mapping edges from <code>sourceGraph</code> to
     *                     their copies in <code>targetGraph</code>
     */
    public void postCopyGraphData(final Graph sourceGraph, final Graph targetGraph, final Map nodeDP, final Map edgeDP) {
      final boolean z = NodeRealizer.z;
      super.postCopyGraphData(sourceGraph, targetGraph, nodeDP, edgeDP);
      final HierarchyManager manager = hierarchyOf(sourceGraph);
      DataProvider nodeIds, parentNodeIds;
      if(manager != null) {
        nodeIds = manager.getNodeIdDataProvider(); // DataProvider mapping nodes to their IDs.
        parentNodeIds = manager.getParentNodeIdDataProvider(); // DataProvider mapping nodes to their parents' IDs.
        if (z) {
          nodeIds = sourceGraph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
          parentNodeIds = sourceGraph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
        }
      } else {
        nodeIds = sourceGraph.getDataProvider(GroupingKeys.NODE_ID_DPKEY); // DataProvider mapping nodes to their IDs.
        parentNodeIds = sourceGraph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY); // DataProvider mapping nodes to their parents' IDs.
      }
      if (this.targetHierarchy != null && nodeIds != null && parentNodeIds != null) {
        final Map ids = new HashMap(); // Maps IDs to nodes.
        final Map parents = new HashMap(); // Maps nodes to their parents.
        NodeCursor nc = sourceGraph.nodes();
        for(;nc.ok(); nc.next()) { // Find a node for each ID and map them.
          Node n = nc.node();
          ids.put(nodeIds.get(n), n);
          if (z) break;
        }
        nc = sourceGraph.nodes();
        for(;nc.ok(); nc.next()) { // Use the IDs-to-node mapping to map nodes to their parents.
          Node n = nc.node();
          parents.put(n, ids.get(parentNodeIds.get(n)));
          if (z) break;
        }
        nc = sourceGraph.nodes();
        for(;nc.ok(); nc.next()) { // Use the nodes-to-parents mapping to map node copies to their parent's copies.
          final Node n = nc.node();
          final Node realParent = (Node) parents.get(n);
          if (z) return;
          if (realParent != null) {
            Node nCopy   = (Node) nodeDP.get(n);
            if (nCopy  != null) {
              Node nParentCopy = (Node) nodeDP.get(realParent);
              targetHierarchy.setParentNode(nCopy, nParentCopy);
            }
          }
        }
      }
      targetHierarchy = null;
      groupNodes = null;
    }
    
    /**
     * Returns the hierarchy manager of a graph.
     * @param graph the graph that might have one
     * @return a hierarchy manager or null
     */
    private HierarchyManager hierarchyOf(final Graph graph) {
      HierarchyManager h = null;
      if(graph instanceof Graph2D) {
        h = ((Graph2D)graph).getHierarchyManager();
      } else if(HierarchyManager.getInstance(graph) != null) {
        h = HierarchyManager.getInstance(graph);
      }
      return h;
    }

    /**
     * Copies the auxilliary data for nodes.<br/>
     * This copies the information whether it is to be viewed as
     * a group node as well.
     * @param sn a node from the source graph
     * @param tn the corresponding node in the target graph
     */
    protected void copyData(final Node sn, final Node tn) {
      super.copyData(sn, tn);
      if(groupNodes.getBool(sn)) {
        targetHierarchy.convertToGroupNode(tn);
      }
    }

    /**
     * Copies the auxiliary data for edges using the super implementation.
     *
     * @param se the edge from which the data will be copied
     * @param te the edge to which the data will be copied
     */
    protected void copyData(final Edge se, final Edge te) {
      super.copyData(se,te);
    }
  }
}
