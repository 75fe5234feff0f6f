package y.layout.orthogonal.planarization;

import y.algo.GraphConnectivity;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.layout.orthogonal.core.structure.NodeMapping;
import y.layout.planar.Embedder;
import y.layout.planar.PlanarInformation;

/**
 * The OrthogonalEmbedder class implements the Embedder interface. It
 * computes a spanning subgraph, orthogonalizes the graph and can
 * optionally restore the edges of its biconnected components.
 *
 * @see y.layout.orthogonal.planarization.SubgraphStrategy
 * @see y.layout.orthogonal.planarization.TreeSubgraphStrategy
 * @see y.layout.orthogonal.planarization.ChainSubgraphStrategy
 */
public class OrthogonalEmbedder implements Embedder
{
  // the graph to embed
  private Graph graph;
  // the layout strategies's layout data
  private NodeMapping orthogonalRep;
  // information about the planar graph
  private PlanarInformation planarInfo;
  // The EmbeddingManager
  private EmbeddingManager context;
  // the spanning subgraph edges
  private EdgeList subgraphEdges;
  // the algorithm of the OrthogonalEmbedder
  private int algorithm = ALGORITHM_FIRST;
  // indicates if heuristics is to be used in the Orthogonalization phase
  private boolean useHeuristic = true;
  // indicates if the block edges are restored at the end of the embedding
  private boolean reinsertEdges = false;

  /**
   * Selects the tree subgraph strategy.
   * @see #setAlgorithm
   */
  public static final int ALGORITHM_FIRST = 0;
  /**
   * Selects the chain subgraph strategy.
   * @see #setAlgorithm
   */
  public static final int ALGORITHM_SECOND = 1;

  /**
   * Creates a new planar embedder for orthogonal node placement.
   * @param context the layout context
   */
  public OrthogonalEmbedder(EmbeddingManager context)
  {
    init(context);
  }

  public void dispose()
  {
  }

  public void init(EmbeddingManager context)
  {
    this.context = context;
    this.graph = this.context.getGraph();
    this.orthogonalRep = this.context.getLayoutData();
  }

  /**
   * Sets the planar information.
   * Used to build the EmbeddingManager context.
   * @param planarInfo the planar routing data
   */
  public void setPlanarInformation(PlanarInformation planarInfo)
  {
    this.planarInfo = planarInfo;
  }

  /**
   * Retrieves the layout context of the planar embedder.
   * @return the planar embedder layout context
   */
  public EmbeddingManager getContext()
  {
    return context;
  }

  /**
   * Sets an algorithm property. Choose either ALGORITHM_FIRST or ALGORITHM_SECOND.
   *
   * @param algorithm a property arrangement
   * @see #ALGORITHM_FIRST
   * @see #ALGORITHM_SECOND
   */
  public void setAlgorithm(int algorithm)
  {
    this.algorithm = algorithm;
  }

  /**
   * Gets the current algorithm property.
   * 0 indicates the default, 1 indicates the second arrangement.
   * @return indicator for the current algorithmic arrangement
   */
  public int getAlgorithm()
  {
    return algorithm;
  }

  /**
   * Sets if heuristics is to be used in the Orthogonalization phase.
   * @param useHeuristic if heuristics is to be used
   */
  public void setUseHeuristic(boolean useHeuristic)
  {
    this.useHeuristic = useHeuristic;
  }

  /**
   * Indicates if heuristics is to be used in the Orthogonalization phase.
   * @return if heuristics is to be used
   */
  public boolean isUseHeuristic()
  {
    return useHeuristic;
  }

  /**
   * Sets if the block edges are to be restored at the end of the
   * embedding phase.
   * @param reinsertEdges the new state of edge reinsertion
   */
  public void setReinsertEdges(boolean reinsertEdges)
  {
    this.reinsertEdges = reinsertEdges;
  }

  /**
   * Indicates if the block edges are to be restored at the end of the
   * embedding phase. True indicates they are.
   * @return the current state of edge reinsertion
   */
  public boolean isReinsertEdges()
  {
    return reinsertEdges;
  }

  // collect the edges of biconnected components of size > 1
  private EdgeList collectBlockEdges()
  {
    int flag = EmbeddingManager.flag;
    EdgeList edges = new EdgeList();

    EdgeList[] blocks = GraphConnectivity.biconnectedComponents(graph);
    for (int i = 0; i < blocks.length; i++)
    {
      EdgeList ec = blocks[i];
      if (flag != 0)
        return ec;
      // skip bridges
      if (ec.size() > 1)
        edges.splice(ec);

      if (flag != 0)
        break;
    }

    return edges;
  }

  /**
   * Main embedding method -- collect the edges of the biconnected
   * components, compute a spanning subgraph, normalize, compact and
   * orthogonalize, then optionally restore the collected edges.
   */
  public void embed()
  {
    // initialize the context for the embedder
    context.setPlanarInformation(planarInfo);

    // collect the edges of the biconnected components of size > 1
    EdgeList blockEdges = collectBlockEdges();

    // perform spanning subgraph algorithms and computations
    SubgraphStrategy subgraph = createSubgraphAlgorithm();
    subgraph.init(context);

    // determine the spanning subgraph edges
    subgraphEdges = subgraph.getSubgraphEdges();

    if (algorithm == ALGORITHM_SECOND)
      restoreSubgraph(subgraphEdges);

    Normalizer.normalize(context);
    Compactor.compact(context);

    // compute the initial partitioning
    context.partitionAllEdges();

    // embed the graph
    Orthogonalizer embed = new Orthogonalizer(context);
    embed.setUseHeuristic(useHeuristic);
    embed.setEdges(subgraphEdges);
    embed.run();

    if (reinsertEdges)
      (new EdgeRestorer(context)).restoreEdgeList(blockEdges);

    context.sortAllNodeEdges();
  }

  private SubgraphStrategy createSubgraphAlgorithm()
  {
    SubgraphStrategy subgraph;

    switch (algorithm)
    {
      case ALGORITHM_FIRST:
        subgraph = new TreeSubgraphStrategy();
        break;
      case ALGORITHM_SECOND:
        subgraph = new ChainSubgraphStrategy();
        break;
      default:
        throw new RuntimeException("Bad subgraph algorithm!");
    }
    return subgraph;
  }

  /*
   * Test the planarity of the graph. If it is planar, its node edges are
   * sorted; otherwise the inserted edges are removed, the subgraph edges
   * are unhidden and the TreeSubgraphStrategy is employed.
   */
  private void restoreSubgraph(EdgeList subgraphEdges)
  {
    int flag = EmbeddingManager.flag;
    // compute the initial partitioning
    context.partitionAllEdges();

    // keep the current state if the graph is planar
    if (PlanarityChecker.isPlanar(graph, orthogonalRep))
    {
      context.sortAllNodeEdges();
      return;
    } else
    {
      Edge[] allEdges = graph.getEdgeArray();
      for (int i = 0; i < allEdges.length; i++)
      {
        Edge e = allEdges[i];
        if (flag != 0)
          break;
        if (context.isInsertedEdge(e))
          graph.removeEdge(e);
      }
      unhide:
      {
        // unhide the subgraph edges
        for (EdgeCursor ec = subgraphEdges.edges(); ec.ok(); ec.next())
        {
          graph.unhide(ec.edge());
          if (flag != 0)
            break unhide;
        }

        // set algorithm to TreeSubgraphStrategy && create the subgraph
        this.subgraphEdges = null;
        setAlgorithm(ALGORITHM_FIRST);
      }
    }

    SubgraphStrategy subgraph = createSubgraphAlgorithm();
    setAlgorithm(ALGORITHM_SECOND);
    subgraph.init(context);
    this.subgraphEdges = subgraph.getSubgraphEdges();
  }
}
