/*
 * Routes edges orthogonally inside a partition grid by wrapping a core layouter chain that
 * contains an OrthogonalEdgeRouter. When the graph carries a PartitionGrid and such a router is
 * found, doLayout frames the grid with temporary dummy nodes and with edges along the column and
 * row borders, and hides nodes whose cell spans several cells. It then narrows the router to a
 * filtered edge selection, runs the core chain, removes every dummy and restores the router
 * settings, the selection provider and the grid's computed geometry. Otherwise the call goes
 * straight to the core layouter, and canLayout probes that chain by swapping in a
 * CoreLayouterInterceptor for one doLayout run.
 */
package y.layout.router;

import java.util.HashMap;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.Layouter;
import y.layout.grouping.Grouping;
import y.layout.hierarchic.incremental.ColumnDescriptor;
import y.layout.hierarchic.incremental.PartitionCellId;
import y.layout.hierarchic.incremental.PartitionGrid;
import y.layout.hierarchic.incremental.RowDescriptor;
import y.util.DataProviderAdapter;
import y.util.GraphHider;

public class PartitionGridRouterStage extends AbstractLayoutStage {

  /**
   * Creates a new instance of PartitionGridRouterStage.
   */
  public PartitionGridRouterStage() {
    super();
  }

  /**
   * Creates a new instance of PartitionGridRouterStage.
   * @param coreLayouter is the underlying layout algorithm.
   */
  public PartitionGridRouterStage(final Layouter coreLayouter) {
    super(coreLayouter);
  }

  /**
   * Determines whether this stage can layout the given graph data.
   *
   * @param graph the graph that possibly will be layouted.
   * @return true if the core Layouter can deal with the graph
   *   and its mode; false otherwise.
   */
  public boolean canLayout(final LayoutGraph graph) {
    // catch the canLayout calls of the stage's core layouter by temporarily
    // inserting an interceptor as core layouter and running the layout
    if (getCoreLayouter() == null) {
      // With no core layouter there is nothing to probe, so the answer is always true.
      return true;
    }
    // The constructor replaces this stage's core layouter with the interceptor, so the doLayout
    // below calls the interceptor instead of the real chain; the interceptor's canLayout must
    // follow, because it puts the original core layouter back.
    final CoreLayouterInterceptor interceptor = new CoreLayouterInterceptor(this);
    doLayout(graph);
    return interceptor.canLayout(graph);
  }

  /**
   * Places a strip node by its upper-left corner and marks it in visitedMap so that it is removed
   * after routing and its edges are never rerouted.
   */
  private Node createDummyNodeAt(final YPoint pos, double width, double height, NodeMap visitedMap, LayoutGraph g) {
    final Node dummy = g.createNode();
    visitedMap.setBool(dummy, true);
    g.setSize(dummy, width, height);
    g.setLocation(dummy, pos);
    return dummy;
  }
  
  /**
   * Unlike the strip nodes, these square nodes are centred on a grid corner and shared through
   * posToNode, so a corner point reached from two columns or rows yields one node.
   */
  private Node getOrCreateDummyNode(final YPoint pos, HashMap posToNode, double width, double height, NodeMap visitedMap, LayoutGraph g) {
    Node result = (Node)posToNode.get(pos);
    if (result != null) {
      return result;
    }
    result = g.createNode();
    visitedMap.setBool(result, true);
    g.setSize(result, width, height);
    g.setCenter(result, pos.getX(), pos.getY());
    posToNode.put(pos, result);
    
    return result;
  }
  
  /**
   * Lays out the specified graph.
   * It is assumed that the core Layouter can layout
   * the graph.
   *
   * @param graph LayoutGraph to be laid out.
   */
  public void doLayout(final LayoutGraph graph) {
    
    // check for an OrthogonalEdgeRouter among the stacked core layouters
    final OrthogonalEdgeRouter orthEdgeRouter = findOrthogonalEdgeRouter(); 
    
    // check for a PartitionGrid
    final PartitionGrid pg = PartitionGrid.getPartitionGrid(graph);
    // if any is missing simply forward the layout request to the next core
    // layout stage
    if (pg != null && orthEdgeRouter != null) {
      
      // Marks every dummy node created below; the edge filter reads it during routing and the
      // cleanup loop reads it afterwards, so it is disposed only at the very end.
      final NodeMap visitedMap = graph.createNodeMap();
      
      // first surround the partition grid with a rectangle consisting of dummy nodes 
      
      // determine the bounds of the grid
      double minX = Double.MAX_VALUE;
      // Bounds come from the original row and column values; with columns at 0 (width 100) and 100
      // (width 50), minX is 0 and maxX is 150.
      double minY = Double.MAX_VALUE;
      double maxX = -Double.MAX_VALUE;
      double maxY = -Double.MAX_VALUE;
      for (YCursor columnCursor = pg.getColumns().cursor(); columnCursor.ok(); columnCursor.next()) {
        final ColumnDescriptor cdesc = (ColumnDescriptor) columnCursor.current();
        minX = Math.min(minX, cdesc.getOriginalPosition());
        maxX = Math.max(maxX, cdesc.getOriginalPosition() + cdesc.getOriginalWidth());
      }
      for (YCursor rowCursor = pg.getRows().cursor(); rowCursor.ok(); rowCursor.next()) {
        final RowDescriptor rdesc = (RowDescriptor) rowCursor.current();
        minY = Math.min(minY, rdesc.getOriginalPosition());
        maxY = Math.max(maxY, rdesc.getOriginalPosition() + rdesc.getOriginalHeight());      
      }

      // The router's minimum distance sets the thickness of the frame strips and the side length
      // of the corner nodes.
      final double minDistance = orthEdgeRouter.getMinimumDistance();

      // create 4 strip nodes which together form the surround
      createDummyNodeAt(new YPoint(minX - minDistance, minY), minDistance, maxY - minY, visitedMap, graph); // left
      // Each strip lies just outside the grid: the left one spans minX - minDistance to minX, the
      // right one starts at maxX, and top and bottom follow the same scheme vertically.
      createDummyNodeAt(new YPoint(maxX, minY), minDistance, maxY - minY, visitedMap, graph);               // right
      createDummyNodeAt(new YPoint(minX, minY - minDistance), maxX - minX, minDistance, visitedMap, graph); // top
      createDummyNodeAt(new YPoint(minX, maxY), maxX - minX, minDistance, visitedMap, graph);         // bottom
      
      // Keys are corner positions, so neighbouring columns that share a border position share a
      // corner node instead of getting two overlapping ones.
      final HashMap posToNode = new HashMap();
      
      // create a row of nodes for top (and bottom)
      for (YCursor columnCursor = pg.getColumns().cursor(); columnCursor.ok(); columnCursor.next()) {
        final ColumnDescriptor cdesc = (ColumnDescriptor) columnCursor.current();
        // Corners sit on the top and bottom grid border at the column's left and right edge.
        final Node topLeft = getOrCreateDummyNode(new YPoint(cdesc.getOriginalPosition(), minY), posToNode, minDistance, minDistance, visitedMap, graph);
        final Node topRight = getOrCreateDummyNode(new YPoint(cdesc.getOriginalPosition() + cdesc.getOriginalWidth(), minY), posToNode, minDistance, minDistance, visitedMap, graph);
        final Node bottomLeft = getOrCreateDummyNode(new YPoint(cdesc.getOriginalPosition(), maxY), posToNode, minDistance, minDistance, visitedMap, graph);
        final Node bottomRight = getOrCreateDummyNode(new YPoint(cdesc.getOriginalPosition() + cdesc.getOriginalWidth(), maxY), posToNode, minDistance, minDistance, visitedMap, graph);
        
        // create top edge for current column
        graph.createEdge(topLeft, topRight);
        // create bottom edge for current column
        graph.createEdge(bottomLeft, bottomRight);
        // link both edges
        final boolean linked = graph.containsEdge(topLeft, bottomLeft);

        if (!linked) {
          // The vertical links are created only when absent, since a column whose left border
          // equals the previous column's right border already has that link.
          graph.createEdge(topLeft, bottomLeft);
        }
        if (!graph.containsEdge(topRight, bottomRight)) {
          graph.createEdge(topRight, bottomRight);
        }
      }

      // virtually the same way create a column of nodes for left (and right)
      for (YCursor rowCursor = pg.getRows().cursor(); rowCursor.ok(); rowCursor.next()) {
        final RowDescriptor rdesc = (RowDescriptor) rowCursor.current();
        // Here the corners lie on the left and right grid border at each row's top and bottom, so
        // the top and bottom corners of the column loop can be reused when positions coincide.
        final Node topLeft = getOrCreateDummyNode(new YPoint(minX, rdesc.getOriginalPosition()), posToNode, minDistance, minDistance, visitedMap, graph);
        final Node topRight = getOrCreateDummyNode(new YPoint(maxX, rdesc.getOriginalPosition()), posToNode, minDistance, minDistance, visitedMap, graph);
        final Node bottomLeft = getOrCreateDummyNode(new YPoint(minX, rdesc.getOriginalPosition() + rdesc.getOriginalHeight()), posToNode, minDistance, minDistance, visitedMap, graph);
        final Node bottomRight = getOrCreateDummyNode(new YPoint(maxX, rdesc.getOriginalPosition() + rdesc.getOriginalHeight()), posToNode, minDistance, minDistance, visitedMap, graph);

        // create top edge for current row
        if (!graph.containsEdge(topLeft, topRight)) {
          graph.createEdge(topLeft, topRight);          
        }
        // create bottom edge for current row
        if (!graph.containsEdge(bottomLeft, bottomRight)) {
          graph.createEdge(bottomLeft, bottomRight);
        }
        // link both edges
        if (!graph.containsEdge(topLeft, bottomLeft)) {
          graph.createEdge(topLeft, bottomLeft);
        }
        if (!graph.containsEdge(topRight, bottomRight)) {
          graph.createEdge(topRight, bottomRight);
        }
      }

      // now route the edges
      
      // but before that hide group nodes that span multiple cells
      // so that no edge will be routed along/through these nodes
      
      final GraphHider hider = new GraphHider(graph);
      // Spanning nodes are hidden during the core layout so that routing ignores them; they are
      // restored by unhideAll right after it.
      final NodeList result = collectSpanningNodes(graph);
      if (!result.isEmpty()) {
        hider.hide(result);
      }
      

      // restrict the routed edges by a filter registered as edge selection
      final Object selectedEdgesDpKey = orthEdgeRouter.getSelectedEdgesDpKey();
      // Both original providers are captured before the selection key is overwritten, so the
      // filter still sees the caller's selection.
      final DataProvider selOrigDP = graph.getDataProvider(selectedEdgesDpKey);
      final DataProvider selNodesDP = graph.getDataProvider(orthEdgeRouter.getSelectedNodesDpKey());
      // Saved so the router can be reset after the run.
      final byte originalSphereOfAction = orthEdgeRouter.getSphereOfAction();
      final DataProviderAdapter sphereFilter = new DataProviderAdapter() {
        public boolean getBool(Object dataHolder) {
          final Edge e = (Edge) dataHolder;
          // never reroute edges that were not originally selected
          if (originalSphereOfAction == 2 && !selOrigDP.getBool(e)) {
            return false;
          }
          // with node selection only reroute edges at selected nodes
          if (originalSphereOfAction == 4) {
            // With sphere of action 4, an edge qualifies when either end node is selected.
            if (!selNodesDP.getBool(e.source()) && !selNodesDP.getBool(e.target())) {
              return false;
            }
          } else {
            // In every other mode, edges starting at a dummy node are rejected, which keeps the
            // frame and border edges out of routing.
            if (visitedMap.getBool(e.source())) {
              return false;
            }
          }
          return true;
        }
      };
      // route selected edges only, i.e. those accepted by the filter
      orthEdgeRouter.setSphereOfAction((byte) 2);
      // The filter replaces any provider under the selection key for the duration of the core
      // layout.
      graph.addDataProvider(selectedEdgesDpKey, sphereFilter);
      
      // hand over graph to core layouter
      getCoreLayouter().doLayout(graph);
      
      // Unhiding happens before dummy removal so the restored graph holds all original nodes
      // again.
      hider.unhideAll();

      // the dummy nodes are no longer necessary
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        if (visitedMap.getBool(nc.node())) {
          // Removing a dummy node also drops the dummy edges attached to it.
          graph.removeNode(nc.node());
        }
      }

      // The router setting and the selection provider are restored; if no provider existed before,
      // the key is left unregistered.
      orthEdgeRouter.setSphereOfAction(originalSphereOfAction);
      graph.removeDataProvider(selectedEdgesDpKey);
      if (selOrigDP != null) {
        graph.addDataProvider(selectedEdgesDpKey, selOrigDP);
      }
      // Disposed only now, because the removal loop above still reads the marks.
      graph.disposeNodeMap(visitedMap);
      

      // IMPORTANT: As the column's and row's position and size information has been lost
      //            by simply applying positions and sizes obtained by another layout algorithm
      //            we now have to copy original values to the respective computed values
      //            So as not to confuse anyone else ...
      for (YCursor columnCursor = pg.getColumns().cursor(); columnCursor.ok(); columnCursor.next()) {
        final ColumnDescriptor cdesc = (ColumnDescriptor) columnCursor.current();
        // Copying the original values into the computed ones makes later readers of the grid see
        // the same geometry that the dummy frame was built from.
        cdesc.setComputedPosition(cdesc.getOriginalPosition());
        cdesc.setComputedWidth(cdesc.getOriginalWidth());
      }
      for (YCursor rowCursor = pg.getRows().cursor(); rowCursor.ok(); rowCursor.next()) {
        final RowDescriptor rdesc = (RowDescriptor) rowCursor.current();
        rdesc.setComputedPosition(rdesc.getOriginalPosition());
        rdesc.setComputedHeight(rdesc.getOriginalHeight());
      }
      
    } else {
      // forwarding the call to the core layouter
      doLayoutCore(graph);
    }
  }

  /**
   * Returns the nodes whose PartitionCellId reports spanning several cells; the list is empty when
   * the graph is not grouped or no cell provider is registered.
   */
  private NodeList collectSpanningNodes(LayoutGraph graph) {
    final NodeList result = new NodeList();

    // check for a valid grouping/grouping DataProvider
    final DataProvider groupingDP = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);

    // we only need those elements if nodes are actually grouped ...
    if (Grouping.isGrouped(graph) && groupingDP != null) {
      // traverse all nodes
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        // Nodes without a cell id are skipped by the null check below.
        final PartitionCellId cid = (PartitionCellId) groupingDP.get(nc.node());
        // check for groups that span multiple cells
        if (cid != null && cid.isSpanning()) {
          result.add(nc.node());
        }
      }
    }

    return result;
  }

  /**
   * Walks the chain of stacked stages and returns the first OrthogonalEdgeRouter; only layouters
   * reached through LayoutStage links are inspected, and the walk ends at the first layouter that
   * is not a stage.
   */
  OrthogonalEdgeRouter findOrthogonalEdgeRouter() {
    Layouter l = getCoreLayouter();
    // obey stacked stages
    while (l instanceof LayoutStage) {
      if (l instanceof OrthogonalEdgeRouter) {
        return (OrthogonalEdgeRouter)l;
      }
      l = ((LayoutStage)l).getCoreLayouter();
    }
    return null; 
  }

  // Helper for catching canLayout calls of the core layouter
  static class CoreLayouterInterceptor extends AbstractLayoutStage {
    /**
     * Starts true and only ever turns false, so one refusal during the run decides the result.
     */
    boolean coreCanLayout = true;
    Layouter originalCoreLayouter;
    LayoutStage wrappedStage;

    /**
     * Saves the wrapped stage's core layouter, takes it as its own core and installs itself in its
     * place; the swap stays in effect until canLayout is called.
     */
    CoreLayouterInterceptor(LayoutStage ls) {
      super(ls.getCoreLayouter());
      wrappedStage = ls;
      originalCoreLayouter = ls.getCoreLayouter();
      ls.setCoreLayouter(this);
    }

    /**
     * Lays nothing out; it only asks its core layouter whether the graph can be laid out and
     * records a refusal.
     */
    public void doLayout(final LayoutGraph graph) {
      if (!getCoreLayouter().canLayout(graph)) {
        coreCanLayout = false;
      }

    }

    /**
     * Restores the wrapped stage's original core layouter before reporting, so calling it is
     * needed even when the result is ignored.
     */
    public boolean canLayout(final LayoutGraph graph) {
      wrappedStage.setCoreLayouter(originalCoreLayouter);
      return coreCanLayout;
    }

  }
}
