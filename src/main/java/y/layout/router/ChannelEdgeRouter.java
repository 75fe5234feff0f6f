package y.layout.router;

import y.base.DataProvider;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.layout.LayoutGraph;
import y.layout.Layouter;

/**
 * Routes edges orthogonally in two steps: the path finder strategy gives
 * each edge its path, then the edge distribution strategy spreads the
 * segments that share a channel between the nodes.
 */
public class ChannelEdgeRouter implements Layouter
{
  private Layouter pathFinderStrategy = new OrthogonalShortestPathPathFinder();
  private Layouter edgeDistributionStrategy = new OrthogonalSegmentDistributionStage();

  public boolean canLayout(LayoutGraph graph)
  {
    return true;
  }

  public void doLayout(LayoutGraph graph)
  {
    pathFinderStrategy.doLayout(graph);
    edgeDistributionStrategy.doLayout(graph);
  }

  public Layouter getPathFinderStrategy()
  {
    return pathFinderStrategy;
  }

  public void setPathFinderStrategy(Layouter pathFinderStrategy)
  {
    this.pathFinderStrategy = pathFinderStrategy;
  }

  public Layouter getEdgeDistributionStrategy()
  {
    return edgeDistributionStrategy;
  }

  /**
   * Returns the edges that the DataProvider under the key marks, or all
   * edges if there is no key or no such DataProvider.
   */
  static EdgeList affectedEdges(LayoutGraph graph, Object affectedEdgesDPKey)
  {
    DataProvider affected = affectedEdgesDPKey != null ? graph.getDataProvider(affectedEdgesDPKey) : null;
    EdgeCursor ec = graph.edges();
    return affected != null ? new EdgeList(ec, affected) : new EdgeList(ec);
  }

  /**
   * A path finder that gives each edge the cheapest orthogonal path around
   * the nodes, with segments in the channels between them. It keeps no
   * distance from the nodes but runs at the center to space ratio of each
   * gap between two node borders.
   */
  public static class OrthogonalShortestPathPathFinder implements Layouter
  {
    private final OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
    private Object affectedEdgesDPKey;

    public OrthogonalShortestPathPathFinder()
    {
      router.setMinimumDistance(0);
      router.centerToSpaceRatio = 1.0;
      setRoutingStyle((byte) 1);
    }

    public boolean canLayout(LayoutGraph graph)
    {
      return true;
    }

    public void doLayout(LayoutGraph graph)
    {
      router.route(graph, affectedEdges(graph, affectedEdgesDPKey));
    }

    /**
     * Sets the routing style: 0 lets a bend cost little, so that paths are as
     * short as can be; any other style avoids bends.
     */
    public void setRoutingStyle(byte routingStyle)
    {
      router.bendCost = routingStyle == 0 ? 1.0 : 20.0;
    }

    /**
     * Sets where the segments run in a gap between two node borders: at 1 in
     * its middle, at 0 next to the borders, and in between at that share of
     * half the gap from either border.
     */
    public void setCenterToSpaceRatio(double centerToSpaceRatio)
    {
      router.centerToSpaceRatio = centerToSpaceRatio;
    }

    /**
     * Sets the key of an edge DataProvider that marks the edges to route;
     * without it all edges are routed.
     */
    public void setAffectedEdgesDPKey(Object affectedEdgesDPKey)
    {
      this.affectedEdgesDPKey = affectedEdgesDPKey;
    }
  }
}
