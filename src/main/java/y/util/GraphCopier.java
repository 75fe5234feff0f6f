package y.util;

import java.util.HashMap;
import java.util.Map;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.GraphCopyFactory;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;

/**
 * Utility class to copy graphs. Edges in the source graph, whose source and
 * target nodes are not both included in the copy set, will be ignored.
 * Registered maps and data provider contents are not copied by default.
 * <p>
 * A graph copier is essentially controlled by its {@link y.util.GraphCopier.CopyFactory}
 * (see {@link #getCopyFactory()} and {@link #setCopyFactory(CopyFactory)}).
 * The CopyFactory performs the actual copy operation of items from the source to the target graph.
 * By default, a CopyFactory of type {@link y.base.GraphCopyFactory} is used.
 * This class contains basic support for a couple of common additional copy operations that can be
 * set to be performed via the {@link #setDataProviderContentCopying(boolean)},
 * {@link #setNodeMapCopying(boolean)}, and {@link #setEdgeMapCopying(boolean)} methods simply by
 * decorating the main CopyFactory with appropriate decorators.
 * </p>
 * <p>
 * Further data can be copied by decorating the CopyFactory with one of the following classes:
 * </p>
 * <ul>
 * <li>{@link NodeDataProviderCopyFactory}</li>
 * <li>{@link EdgeDataProviderCopyFactory}</li>
 * <li>{@link ItemDataProviderCopyFactory}</li>
 * <li>{@link NodeMapCopyFactory}</li>
 * <li>{@link EdgeMapCopyFactory}</li>
 * </ul>
 */
public class GraphCopier {
  private CopyFactory copyFactory;
  private boolean dataProviderContentCopying;
  private boolean nodeMapCopying;
  private boolean edgeMapCopying;

  /**
   * Creates a new instance of the graph copier that uses a {@link y.base.GraphCopyFactory}.
   */
  public GraphCopier() {
    copyFactory = new GraphCopyFactory();
  }

  /**
   * Returns the copy behavior of all registered node maps.
   */
  public boolean isNodeMapCopying() {
    return nodeMapCopying;
  }

  /**
   * Sets the copy behavior of all registered node maps. By default, the
   * maps of the source graph are not copied to the target
   * graph.
   * The copying of the NodeMaps is done by using
   * a {@link GraphCopier.NodeMapCopyFactory}.
   */
  public void setNodeMapCopying(boolean nodeMapCopying) {
    this.nodeMapCopying = nodeMapCopying;
  }

  /**
   * Returns the copy behavior of all registered edge maps.
   */
  public boolean isEdgeMapCopying() {
    return edgeMapCopying;
  }

  /**
   * Sets the copy behavior of all registered edge maps. By default, the
   * maps of the source graph are not copied to the target
   * graph.
   * The copying of the EdgeMaps is done by using
   * a {@link GraphCopier.EdgeMapCopyFactory}. 
   */
  public void setEdgeMapCopying(boolean edgeMapCopying) {
    this.edgeMapCopying = edgeMapCopying;
  }

  /**
   * Returns the copy behavior of all DataProviders.
   */
  public boolean isDataProviderContentCopying() {
    return dataProviderContentCopying;
  }

  /**
   * Sets the copy behavior for all DataProviders.
   */
  public void setDataProviderContentCopying(boolean dataProviderContentCopying) {
    this.dataProviderContentCopying = dataProviderContentCopying;
  }

  /**
   * Creates a new instance of GraphCopier with the given CopyFactory.
   *
   * @param copyFactory The factory that allows customizations for graph copy operations.
   * @see #getCopyFactory()
   * @see #setCopyFactory(CopyFactory)
   */
  public GraphCopier(CopyFactory copyFactory) {
    if (copyFactory == null) {
      throw new NullPointerException("copyFactory");
    }
    this.copyFactory = copyFactory;
  }

  /**
   * Copies the whole graph <code>source</code> to graph <code>target</code>.
   * Copies will be added to <code>target</code> graph.
   *
   * @return a list of all nodes that have been copied.
   * @see #copy(y.base.Graph, y.base.NodeCursor, y.base.Graph)
   * @see #copy(y.base.Graph, y.base.NodeCursor, y.base.EdgeCursor, y.base.Graph)
   */
  public NodeList copy(Graph source, Graph target) {
    return copy(source, getSourceNodes(source), target);
  }

  /**
   * Copies the whole graph <code>source</code>.
   *
   * @return a reference to the graph where the copied elements resided.
   * @see #copy(y.base.Graph, y.base.NodeCursor, y.base.EdgeCursor, y.base.Graph)
   * @see #copy(y.base.Graph, y.base.NodeCursor, y.base.Graph)
   */
  public Graph copy(Graph source) {
    return copy(source, getSourceNodes(source));
  }

  /**
   * Copies the given <code>nodes</code> from graph <code>source</code>.
   * All connecting edges of the nodes are copied as well.
   *
   * @return a reference to the graph where the copied elements resided.
   * @see #copy(y.base.Graph, y.base.NodeCursor, y.base.EdgeCursor, y.base.Graph)
   * @see #copy(y.base.Graph, y.base.NodeCursor, y.base.Graph)
   */
  public Graph copy(Graph source, NodeCursor nodes) {
    CopyFactory factory = decorateFactory(copyFactory, source);
    Graph target = createGraph(factory, source);
    copyElements(factory, source, nodes, null, target);
    return target;
  }

  /**
   * Returns the <code>copyFactory</code> used for steering the copying operations.
   *
   * @see #setCopyFactory(CopyFactory)
   */
  public CopyFactory getCopyFactory() {
    return copyFactory;
  }

  /**
   * Specifies the <code>copyFactory</code> used for steering the copying operations.
   *
   * @param copyFactory The nonnull to-be-used factory.
   * @see #getCopyFactory()
   */
  public void setCopyFactory(CopyFactory copyFactory) {
    if (copyFactory == null) {
      throw new NullPointerException();
    }
    this.copyFactory = copyFactory;
  }

  /**
   * Creates a new instance of {@link y.base.Graph} for content to be copied into.
   */
  protected Graph createGraph(CopyFactory factory, Graph source) {
    return factory.createGraph();
  }

  /**
   * Returns an instance of the given CopyFactory <code>factory</code> that is decorated according to the
   * current {@link #isNodeMapCopying() nodeMap}, {@link #isEdgeMapCopying() edgeMap} and
   * {@link #isDataProviderContentCopying() dataProvider} copy flags of this class.
   */
  private CopyFactory decorateFactory(CopyFactory factory, Graph source) {
    if (nodeMapCopying) {
      factory = new NodeMapCopyFactory(factory);
    }
    if (edgeMapCopying) {
      factory = new EdgeMapCopyFactory(factory);
    }
    if (dataProviderContentCopying) {
      Object[] dpKeys = source.getDataProviderKeys();
      for (int i = 0; i < dpKeys.length; i++) {
        Object dpKey = dpKeys[i];
        factory = new ItemDataProviderCopyFactory(factory, dpKey);
      }
    }
    return factory;
  }

  /**
   * Copies the given <code>nodes</code> from graph <code>source</code> to <code>target</code>.
   * All connecting edges of the nodes are copied as well.
   *
   * @return a list of all nodes that have been copied.
   * @see #copy(y.base.Graph, y.base.NodeCursor, y.base.EdgeCursor, y.base.Graph)
   * @see #copy(y.base.Graph, y.base.Graph)
   */
  public NodeList copy(Graph source, NodeCursor nodes, Graph target) {
    return copyElements(decorateFactory(copyFactory, source), source, nodes, null, target);
  }

  /**
   * Copies the given <code>nodes</code> and <code>edges</code> from graph <code>source</code> to
   * graph <code>target</code>.
   *
   * @return a list of all nodes that have been copied.
   * @see #copy(y.base.Graph, y.base.Graph)
   * @see #copy(y.base.Graph, y.base.NodeCursor, y.base.Graph)
   */
  public NodeList copy(Graph source, NodeCursor nodes, EdgeCursor edges, Graph target) {
    return copyElements(decorateFactory(copyFactory, source), source, nodes, edges, target);
  }

  /**
   * Copies the elements from <code>source</code> to <code>target</code>.
   */
  private NodeList copyElements(CopyFactory factory, Graph source, NodeCursor sourceNodes, EdgeCursor sourceEdges, Graph target) {
    preCopyGraphData(factory, source, target);
    NodeList nl = new NodeList();
    Map nodeMap = createNodeMap(); // ad-hoc map for mapping from source to target nodes
    Map edgeMap = createEdgeMap(); // ad-hoc map for mapping from source to target edges
    if (source == target) {
      // we are copying on the same source graph and this is not a good idea without copying the sourceNodes cursor!!
      sourceNodes = new NodeList(sourceNodes).nodes();
    }
    for (; sourceNodes.ok(); sourceNodes.next()) {
      Node n = sourceNodes.node();
      Node nd = copyNode(factory, target, n);
      nodeMap.put(n, nd);
      nl.add(nd);
    }

    if (sourceEdges == null) {
      sourceEdges = getSourceEdges(source);
    }

    if (source == target) {
      // we are copying on the same source graph and this is not a good idea without copying the sourceEdges cursor!!
      sourceEdges = new EdgeList(sourceEdges).edges();
    }

    for (; sourceEdges.ok(); sourceEdges.next()) {
      Edge e = sourceEdges.edge();
      Node src = e.source();
      Node tgt = e.target();
      Node s = (Node) nodeMap.get(src);
      Node t = (Node) nodeMap.get(tgt);
      if ((s != null) && (t != null)) {
        Edge newEdge = copyEdge(factory, target, s, t, e);
        if (edgeMap != null) {
          edgeMap.put(e, newEdge);
        }
      }
    }

    postCopyGraphData(factory, source, target, nodeMap, edgeMap);
    return nl;
  }

  /**
   * Delegates to the factory's {@link CopyFactory#preCopyGraphData(Graph, Graph)}.
   */
  protected void preCopyGraphData(CopyFactory factory, Graph source, Graph target) {
    factory.preCopyGraphData(source, target);
  }

  /**
   * Delegates to the factory's {@link CopyFactory#postCopyGraphData(Graph, Graph, Map, Map)}.
   */
  protected void postCopyGraphData(CopyFactory factory, Graph source, Graph target, Map nodeMap, Map edgeMap) {
    factory.postCopyGraphData(source, target, nodeMap, edgeMap);
  }

  /**
   * Copies the given edge using the factory.
   */
  protected Edge copyEdge(CopyFactory factory, Graph target, Node s, Node t, Edge e) {
    return factory.copyEdge(target, s, t, e);
  }

  /**
   * Copies the given node using the factory.
   */
  protected Node copyNode(CopyFactory factory, Graph target, Node n) {
    return factory.copyNode(target, n);
  }

  /**
   * Provides the graph copy source edges for the specified
   * graph. Subclasses may overwrite this method.
   */
  protected EdgeCursor getSourceEdges(Graph source) {
    return source.edges();
  }

  /**
   * Creates a temporary data object that will be used to map nodes of the source graph to
   * corresponding copied nodes in the target graph. Overwrite this method to provide customized
   * data objects.
   */
  protected Map createNodeMap() {
    return new HashMap();
  }

  /**
   * Creates a temporary data object that will be used to map edges of the source graph to
   * corresponding copied edges in the target graph. Overwrite this method to provide customized
   * data objects.
   */
  protected Map createEdgeMap() {
    return new HashMap();
  }

  /**
   * Provides the graph copy source nodes for the specified
   * graph. Subclasses may overwrite this method.
   */

  protected NodeCursor getSourceNodes(Graph source) {
    return source.nodes();
  }


  /**
   * Interface for the copy factory that performs the copy
   * operation of items from the source graph to the target graph.
   */
  public static interface CopyFactory {

    /**
     * Initializes the internal data structure for modification.
     * This method is called before copying of graph data takes place.
     *
     * @param source Data are copied from this graph.
     * @param target Data are copied to this graph.
     */
    public void preCopyGraphData(Graph source, Graph target);

    /**
     * Called after all nodes and edges of the copy set have been copied
     * from the given <code>Graph</code> <code>source</code> to
     * the given target <code>Graph</code> <code>target</code>.
     *
     * @param source         the original graph
     * @param target         the graph to which the copies have been added.
     * @param nodeMap        a map that maps nodes of the source graph to corresponding
     *                       copies in the target graph.
     * @param edgeMap        a map that maps edges of the source graph to corresponding
     *                       copies in the target graph.
     */
    public void postCopyGraphData(Graph source, Graph target, Map nodeMap, Map edgeMap);

    /**
     * Adds a copy of node <code>n</code> to graph <code>target</code>.
     *
     * @return A newly created item in <code>target</code>.
     * @see #copyEdge(Graph, Node, Node, Edge)
     * @see #createGraph()
     */
    public Node copyNode(Graph target, Node n);

    /**
     * Adds a copy of edge <code>e</code> to
     * graph <code>target</code>. Its endpoints
     * are <code>s</code> and <code>t</code>.
     *
     * @return A newly created item in <code>target</code>.
     * @see #copyNode(Graph, Node)
     * @see #createGraph()
     */
    public Edge copyEdge(Graph target, Node s, Node t, Edge e);

    /**
     * Creates a new instance of {@link y.base.Graph}.
     */
    public Graph createGraph();
  }


  /**
   * Decorator for a CopyFactory that delegates the creation of items to another
   * CopyFactory and offers hooks for copying additional data.
   * <br/><br/>
   * Sub-classes should overwrite the methods {@link #preCopyData(Graph, Graph)},
   * {@link #copyData(Node, Node)}, {@link #copyData(Edge, Edge)} and {@link #postCopyData(Graph, Graph, Map, Map)}.
   *
   */
  public abstract static class GraphDataCopyFactory implements CopyFactory {

    private final CopyFactory delegate;


    protected GraphDataCopyFactory(CopyFactory delegatingFactory) {
      if (delegatingFactory == null) {
        throw new NullPointerException("delegatingFactory");
      }
      this.delegate = delegatingFactory;
    }

    /**
     * Prepares the data copy and then delegates.
     */
    public void preCopyGraphData(Graph source, Graph target) {
      preCopyData(source, target);
      delegate.preCopyGraphData(source, target);
    }

    public void postCopyGraphData(Graph source, Graph target, Map nodeMap, Map edgeMap) {
      delegate.postCopyGraphData(source, target, nodeMap, edgeMap);
      postCopyData(source, target, nodeMap, edgeMap);
    }

    /**
     * Copies the given node using the delegate.
     *
     * @return The new Node.
     */
    public Node copyNode(Graph target, Node n) {
      Node newNode = delegate.copyNode(target, n);
      if (n != null) {
        copyData(n, newNode);
      }
      return newNode;
    }

    public Graph createGraph() {
      return delegate.createGraph();
    }

    protected void preCopyData(Graph source, Graph target) {
      //do nothing by default
    }

    protected void postCopyData(Graph source, Graph target, Map nodeMap, Map edgeMap) {
      //do nothing by default
    }

    /**
     * May be overwritten to copy the data from <code>fromNode</code> to <code>toNode</code>.
     * By default no action is performed.
     *
     * @param fromNode node of the source graph.
     * @param toNode   the copy of <code>fromNode</code> in the target graph.
     */
    protected void copyData(Node fromNode, Node toNode) {
      //do nothing
    }

    /**
     * May be overwritten to copy the data from <code>fromEdge</code> to <code>toEdge</code>.
     * By default no action is performed.
     *
     * @param fromEdge edge of the source graph.
     * @param toEdge   the copy of <code>fromEdge</code> in the target graph.
     */
    protected void copyData(Edge fromEdge, Edge toEdge) {
      //do nothing
    }

    /**
     * Copies the given edge using the delegate.
     *
     * @return The new Edge.
     */
    public Edge copyEdge(Graph target, Node src, Node tgt, Edge e) {
      Edge newEdge = delegate.copyEdge(target, src, tgt, e);
      if (e != null) {
        copyData(e, newEdge);
      }
      return newEdge;
    }

  }

  /**
   * Decorator for a CopyFactory that copies the values of all registered
   * node maps of the source graph into newly created node maps of the target graph.
   * The copied values can be customized by overriding
   * {@link NodeMapCopyFactory#copy(Node, Node, Object)}.
   *
   */
  public static class NodeMapCopyFactory extends GraphDataCopyFactory {

    /**
     * The source NodeMaps that are copied.
     */
    private NodeMap[] sourceNodeMaps;
    /**
     * The copied NodeMaps.
     */
    private NodeMap[] copiedNodeMaps;

    /**
     * Creates a new NodeMapCopyFactory.
     * @param delegatingFactory Provides the base for creating and copying
     * graph.
     */
    public NodeMapCopyFactory(CopyFactory delegatingFactory) {
      super(delegatingFactory);
    }

    /**
     * Init internal data.
     */
    protected void preCopyData(Graph source, Graph target) {
      super.preCopyData(source, target);
      sourceNodeMaps = source.getRegisteredNodeMaps();
      copiedNodeMaps = new NodeMap[sourceNodeMaps.length];
      for (int i = 0; i < sourceNodeMaps.length; i++) {
        copiedNodeMaps[i] = target.createNodeMap();
      }
    }

    /**
     * Copies the node maps.
     */
    protected void copyData(Node fromNode, Node toNode) {
      super.copyData(fromNode, toNode);
      for (int i = 0; i < sourceNodeMaps.length; i++) {
        NodeMap sourceNodeMap = sourceNodeMaps[i];
        copiedNodeMaps[i].set(toNode, copy(fromNode, toNode, sourceNodeMap.get(fromNode)));
      }
    }

    /**
     * Copies the given value.
     * By default, this method returns the unchanged value. Subclasses may
     * override this method for example to perform a deep copy of the given value.
     *
     * @param fromNode    The node in the source graph.
     * @param toNode      The corresponding node in the target graph.
     * @param sourceValue The value to be copied.
     * @return The value to be establish for the newly created node in the target graph.
     */
    protected Object copy(Node fromNode, Node toNode, Object sourceValue) {
      return sourceValue;
    }
  }

  /**
   * Decorator for a CopyFactory that copies the values of all registered
   * edge maps of the source graph into newly created edge maps of the target graph.
   * The copied values can be customized by overriding
   * {@link #copy(Edge, Edge, Object)}.
   *
   */
  public static class EdgeMapCopyFactory extends GraphDataCopyFactory {

    /**
     * The source EdgeMaps that are copied.
     */
    private EdgeMap[] sourceEdgeMaps;
    /**
     * The copied EdgeMaps.
     */
    private EdgeMap[] copiedEdgeMaps;

    /**
     * Creates a new EdgeMapCopyFactory.
     * @param delegatingFactory Provides the base for creating and copying
     * graph.
     */
    public EdgeMapCopyFactory(CopyFactory delegatingFactory) {
      super(delegatingFactory);
    }

    /**
     * Init internal data.
     */
    protected void preCopyData(Graph source, Graph target) {
      super.preCopyData(source, target);
      sourceEdgeMaps = source.getRegisteredEdgeMaps();
      copiedEdgeMaps = new EdgeMap[sourceEdgeMaps.length];
      for (int i = 0; i < sourceEdgeMaps.length; i++) {
        copiedEdgeMaps[i] = target.createEdgeMap();
      }
    }

    /**
     * Copies the edge maps.
     */
    protected void copyData(Edge fromEdge, Edge toEdge) {
      super.copyData(fromEdge, toEdge);
      for (int i = 0; i < sourceEdgeMaps.length; i++) {
        EdgeMap sourceEdgeMap = sourceEdgeMaps[i];
        copiedEdgeMaps[i].set(toEdge, copy(fromEdge, toEdge, sourceEdgeMap.get(fromEdge)));
      }
    }

    /**
     * Copies the given value.
     * By default, this method returns the unchanged value. Subclasses may
     * override this method for example to perform a deep copy of the given value.
     *
     * @param fromEdge    The edge in the source graph.
     * @param toEdge      The corresponding edge in the target graph.
     * @param sourceValue The value to be copied.
     * @return The value to be establish for the newly created edge in the target graph.
     */
    protected Object copy(Edge fromEdge, Edge toEdge, Object sourceValue) {
      return sourceValue;
    }
  }

  /**
   * Sub decorator for a CopyFactory that supports the copy of data providers
   * associated with <code>Node</code>s.
   * <br/><br/>
   * This class takes care of the creation and initialisation of the data providers.
   * Sub-classes may overwrite the methods {@link #createMap(Graph)} and
   * {@link #copy(Object, Node, Node, Object)}.
   *
   */
  public static class NodeDataProviderCopyFactory extends DataProviderCopyFactory {

    /**
     * Creates a new decorator for specified data provider.
     */
    public NodeDataProviderCopyFactory(CopyFactory delegatingFactory, Object dpkey) {
      super(delegatingFactory, dpkey);
    }

    /**
     * Creates a new NodeMap for the given graph.
     *
     * @see y.base.Graph#createNodeMap()
     */
    protected DataMap createMap(Graph target) {
      return target.createNodeMap();
    }

    /**
     * Copies the data from <code>fromNode</code> to <code>toNode</code>.
     */
    protected void copyData(Node fromNode, Node toNode) {
      super.copyData(fromNode, toNode);
      DataProvider dp = fromNode.getGraph().getDataProvider(dpKey);
      if (dp != null) {
        Object sourceValue = dp.get(fromNode);
        Object targetValue = copy(dpKey, fromNode, toNode, sourceValue);
        getMap(toNode.getGraph()).set(toNode, targetValue);
      }
    }

    /**
     * Copies the given value.
     * By default, this method returns the unchanged value. Subclasses may
     * override this method for example to perform a deep copy of the given value.
     *
     * @param dpKey       The key of the data provider that has been copied.
     * @param fromNode    The node in the source graph.
     * @param toNode      The corresponding node in the target graph.
     * @param sourceValue The value to be copied.
     * @return The value to be establish for the newly created node in the target graph.
     */
    protected Object copy(Object dpKey, Node fromNode, Node toNode, Object sourceValue) {
      return sourceValue;
    }
  }

  /**
   * Sub decorator for a CopyFactory that supports the copy of data providers
   * associated with <code>Edge</code>s.
   * <br/><br/>
   * This class takes care of the creation and initialisation of the data providers.
   * Sub-classes may overwrite the methods {@link #createMap(Graph)} and
   * {@link #copy(Object, Edge, Edge, Object)}.
   *
   */
  public static class EdgeDataProviderCopyFactory extends DataProviderCopyFactory {

    /**
     * Creates a new decorator for specified data provider.
     */
    public EdgeDataProviderCopyFactory(CopyFactory delegatingFactory, Object dpkey) {
      super(delegatingFactory, dpkey);
    }

    /**
     * Creates a new EdgeMap for the given graph.
     *
     * @see y.base.Graph#createEdgeMap()
     */
    protected DataMap createMap(Graph newGraph) {
      return newGraph.createEdgeMap();
    }

    /**
     * Copies the data from <code>fromEdge</code> to <code>toEdge</code>.
     */
    protected void copyData(Edge fromEdge, Edge toEdge) {
      super.copyData(fromEdge, toEdge);
      DataProvider dp = fromEdge.getGraph().getDataProvider(dpKey);
      if (dp != null) {
        Object sourceValue = dp.get(fromEdge);
        Object targetValue = copy(dpKey, fromEdge, toEdge, sourceValue);
        getMap(toEdge.getGraph()).set(toEdge, targetValue);
      }
    }

    /**
     * Copies the given value.
     * By default, this method returns the unchanged value. Subclasses may
     * override this method for example to perform a deep copy of the given value.
     *
     * @param dpKey       The key of the data provider that has been copied.
     * @param fromEdge    The edge in the source graph.
     * @param toEdge      The corresponding edge in the target graph.
     * @param sourceValue The value to be copied.
     * @return The value to be establish for the newly created edge in the target graph.
     */
    protected Object copy(Object dpKey, Edge fromEdge, Edge toEdge, Object sourceValue) {
      return sourceValue;
    }
  }

  /**
   * Abstract sub decorator for a CopyFactory that supports the copy of data providers.
   * <br/><br/>
   * This class takes care of the creation and initialisation of a data map in the
   * target graph that receives the values copied from items of the source graph.
   * <br/>
   * Subclasses should overwrite {@link #createMap(Graph)} and some more specific copy methods.
   *
   */
  public abstract static class DataProviderCopyFactory extends GraphDataCopyFactory {

    /**
     * The key of the data provider.
     */
    protected final Object dpKey;

    /**
     * The target data map, lazily initialized by {@link #getMap(Graph)}.
     */
    private DataMap dataMap;

    /**
     * Creates a new decorator for specified data provider.
     * @param delegatingFactory Provides functionality for creating and copying
     * of graph items like nodes and edges.
     * @param dpkey the key to locate the data objects in the graph.
     */
    protected DataProviderCopyFactory(CopyFactory delegatingFactory, Object dpkey) {
      super(delegatingFactory);
      this.dpKey = dpkey;
    }

    /**
     * Uses the target graph's data map for the key, or creates a new data map and registers it if the key is unused.
     */
    protected void preCopyData(Graph source, Graph target) {
      super.preCopyData(source, target);
      DataProvider existing = target.getDataProvider(dpKey);
      if (existing instanceof DataMap) {
        dataMap = (DataMap) existing;
      } else {
        dataMap = createMap(target);
        if (existing == null) {
          target.addDataProvider(dpKey, dataMap);
        }
      }
    }

    /**
     * Creates the appropriate <code>DataMap</code> for the type of this factory.
     * @param target The new graph for which an instance of a data map is to be created.
     * @return A newly created data map.
     */
    protected abstract DataMap createMap(Graph target);

    /**
     * Get an instance of the data map.
     * Delegates to {@link #createMap(Graph)} in case it was not done before.
     * @return An instance of the data map. NOT NULL.
     */
    protected DataMap getMap(Graph newGraph) {
      if (dataMap == null) {
        dataMap = createMap(newGraph);
      }
      return dataMap;
    }
  }

  /**
   * Sub decorator for a CopyFactory that supports the copy of data providers
   * associated with <code>Node</code>s and and <code>Edge</code>s.
   * <br/><br/>
   * This class takes care of the creation and initialisation of the data providers.
   * Sub-classes should overwrite the methods {@link #createMap(Graph)}, {@link #copy(Object, Node, Node, Object)}
   * and {@link #copy(Object, Edge, Edge, Object)}.
   *
   */
  public static class ItemDataProviderCopyFactory extends DataProviderCopyFactory {

    /**
     * Creates a new decorator for specified data provider.
     */
    public ItemDataProviderCopyFactory(CopyFactory delegatingFactory, Object dpkey) {
      super(delegatingFactory, dpkey);
    }

    /**
      * Creates a new hashed data map that can hold values for both nodes and edges.
      */
    protected DataMap createMap(Graph newGraph) {
      return Maps.createHashedDataMap();
    }

    /**
     * Copies the data from <code>fromNode</code> to <code>toNode</code>.
     */
    protected void copyData(Node fromNode, Node toNode) {
      super.copyData(fromNode, toNode);
      DataProvider dp = fromNode.getGraph().getDataProvider(dpKey);
      if (dp != null) {
        Object sourceValue = dp.get(fromNode);
        Object targetValue = copy(dpKey, fromNode, toNode, sourceValue);
        if (targetValue != null) {
          getMap(toNode.getGraph()).set(toNode, targetValue);
        }
      }
    }

    /**
     * Copies the given value.
     * By default, this method returns the unchanged value. Subclasses may
     * override this method for example to perform a deep copy of the given value.
     *
     * @param dpKey       The key of the data provider that has been copied.
     * @param fromNode    The node in the source graph.
     * @param toNode      The corresponding node in the target graph.
     * @param sourceValue The value to be copied.
     * @return The value to be establish for the newly created node in the target graph.
     */
    protected Object copy(Object dpKey, Node fromNode, Node toNode, Object sourceValue) {
      return sourceValue;
    }

    /**
     * Copies the data from <code>fromEdge</code> to <code>toEdge</code>.
     */
    protected void copyData(Edge fromEdge, Edge toEdge) {
      super.copyData(fromEdge, toEdge);
      DataProvider dp = fromEdge.getGraph().getDataProvider(dpKey);
      if (dp != null) {
        Object sourceValue = dp.get(fromEdge);
        Object targetValue = copy(dpKey, fromEdge, toEdge, sourceValue);
        if (targetValue != null) {
          getMap(toEdge.getGraph()).set(toEdge, targetValue);
        }
      }
    }

    /**
     * Copies the given value.
     * By default, this method returns the unchanged value. Subclasses may
     * override this method for example to perform a deep copy of the given value.
     *
     * @param dpKey       The key of the data provider that has been copied.
     * @param fromEdge    The edge in the source graph.
     * @param toEdge      The corresponding edge in the target graph.
     * @param sourceValue The value to be copied.
     * @return The value to be establish for the newly created edge.
     */
    protected Object copy(Object dpKey, Edge fromEdge, Edge toEdge, Object sourceValue) {
      return sourceValue;
    }
  }
}
