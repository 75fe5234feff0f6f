package y.view.hierarchy;

import java.awt.Color;
import java.util.Iterator;

import y.base.Graph;
import y.base.GraphListener;
import y.base.Node;
import y.view.DefaultGraph2DFactory;
import y.view.Graph2D;
import y.view.Graph2DListener;
import y.view.Graph2DSelectionListener;
import y.view.NodeRealizer;
import y.view.ProxyShapeNodeRealizer;

/**
 * Convenience factory for graphs representing a graph structure according to <em>hierarchy groups</em>.
 * The structure can be managed by an associated {@link HierarchyManager} instance.
 */
public class DefaultHierarchyGraphFactory extends DefaultGraph2DFactory {

  // holds the default realizer to be used for group nodes
  private NodeRealizer defaultGroupNodeRealizer;
  // holds the default realizer to be used for folder nodes
  private NodeRealizer defaultFolderNodeRealizer;
  //if switched on, the realizer of newly created nodes is an instance of ProxyShapeNodeRealizer.
  private boolean proxyNodeRealizerEnabled;

  /**
   * Default constructor that initializes <code>defaultGroupNodeRealizer</code>
   * and <code>defaultFolderNodeRealizer</code>.
   */
  public DefaultHierarchyGraphFactory() {
    initDefaultRealizers();
  }

  /**
   * Creates a graph and configures it using
   * {@link #configureGraph(Graph2D, Object)}.
   */
  public Graph createGraph(Object clone) {
    Graph2D graph = (Graph2D)super.createGraph(clone);
    configureGraph(graph, clone);
    return graph;
  }
  
  /**
   * Configures the newly created graph based on the specified
   * <code>clone</code> object.
   * By default, this method copies all registered graph listeners,
   * {@link Graph2DListener}s listeners, {@link Graph2DSelectionListener}s listeners,
   * default node realizer, and default edge realizer to the new graph.
   * To copy neither the graph listeners, 
   * {@link Graph2DListener}s listeners, {@link Graph2DSelectionListener}s listeners 
   * nor the default realizers to the new graph, just override this method with
   * an empty implementation.
   */
  protected void configureGraph(Graph2D graph, Object clone) {
    if (clone instanceof Graph) {
      for(Iterator it = ((Graph)clone).getGraphListeners(); it.hasNext();) {
        graph.addGraphListener((GraphListener)it.next());
      }
    }
    if (clone instanceof Graph2D) {
      Graph2D g2d = (Graph2D)clone;
      for(Iterator it = g2d.getGraph2DListeners(); it.hasNext();) {
        graph.addGraph2DListener((Graph2DListener)it.next());
      }
      for(Iterator it = g2d.getGraph2DSelectionListeners(); it.hasNext();) {
        graph.addGraph2DSelectionListener((Graph2DSelectionListener)it.next());
      }
      graph.setDefaultNodeRealizer(g2d.getDefaultNodeRealizer());
      graph.setDefaultEdgeRealizer(g2d.getDefaultEdgeRealizer());
    }
  }

  /**
   * Creates a node having the {@link NodeRealizer} 
   * as returned by {@link #createNodeRealizer(Object)} for the specified value.
   * @param graph the graph in which the node is created
   * @param v the value associated with the created node
   */
  public Node createNode(Graph graph, Object v) {
    NodeRealizer nr = createNodeRealizer(v);
    Graph2D g2d = (Graph2D)graph;
    return g2d.createNode(nr);
  }

  /**
   * Returns a NodeRealizer for a new node. A {@link ProxyAutoBoundsNodeRealizer} is
   * created that has copies of the default group node realizer and the default
   * folder node realizer as its realizer delegates. The folder realizer is the
   * active delegate if <code>value</code> is a Graph, otherwise the group realizer.
   * If proxy node realizers are enabled, the proxy is returned,
   * otherwise its active delegate.
   * @see #getDefaultFolderNodeRealizer()
   * @see #getDefaultGroupNodeRealizer()
   */
  public NodeRealizer createNodeRealizer(Object value) {
    NodeRealizer nr = null;
    ProxyShapeNodeRealizer psnr = new ProxyAutoBoundsNodeRealizer();
    NodeRealizer grouped = getDefaultGroupNodeRealizer().createCopy();
    psnr.addRealizer(grouped);
    NodeRealizer folder = getDefaultFolderNodeRealizer().createCopy();
    psnr.addRealizer(folder);
    psnr.setRealizerDelegate((value instanceof Graph ? folder : grouped));
    nr = proxyNodeRealizerEnabled ? psnr : psnr.getRealizerDelegate();
    return nr;
  }

  /**
   * Sets the default realizers that are used to create the node realizers for created nodes. 
   */
  void initDefaultRealizers() {
    // setup default group node realizer prototype
    GroupNodeRealizer nr = new GroupNodeRealizer();
    nr.setSize(100, 60);
    nr.setFillColor(new Color(0xF8ECC9));
    nr.setShapeType(GroupNodeRealizer.RECT_3D);
    nr.setGroupClosed(false);
    defaultGroupNodeRealizer = nr;
    
    // setup folder node realizer prototype
    GroupNodeRealizer lnr = new GroupNodeRealizer();
    lnr.setSize(100, 60);
    lnr.setFillColor(new Color(0xF8ECC9));
    lnr.setShapeType(GroupNodeRealizer.RECT_3D);
    lnr.setGroupClosed(true);
    defaultFolderNodeRealizer = lnr;
  }

  /**
   * Sets the <code>NodeRealizer</code> to be used
   * for newly created group nodes.
   * @param realizer the NodeRealizer to be used for newly created group nodes.
   * @see #getDefaultGroupNodeRealizer()
   */
  public void setDefaultGroupNodeRealizer(NodeRealizer realizer) {
    this.defaultGroupNodeRealizer = realizer;
  }
  
  /**
   * Sets the <code>NodeRealizer</code> to be used
   * for newly created folder nodes.
   * @param folder the NodeRealizer to be used for newly created folder nodes.
   * @see #getDefaultFolderNodeRealizer()
   */
  public void setDefaultFolderNodeRealizer(NodeRealizer folder) {
    this.defaultFolderNodeRealizer = folder;
  }

  /** 
   * Returns the NodeRealizer for group nodes.
   * @see #setDefaultGroupNodeRealizer(y.view.NodeRealizer) 
   */
  public NodeRealizer getDefaultGroupNodeRealizer() {
    return defaultGroupNodeRealizer;
  }

  /** 
   * Returns the NodeRealizer for folder nodes.
   * @see #setDefaultFolderNodeRealizer(y.view.NodeRealizer) 
   */
  public NodeRealizer getDefaultFolderNodeRealizer() {
    return defaultFolderNodeRealizer;
  }

  /** 
   * Sets whether this factory creates <code>ProxyShapeNodeRealizers</code>
   * or the delegate realizers as node realizers.
   * By default, this is <code>false</code>.
   */
  public void setProxyNodeRealizerEnabled(boolean proxyNodeRealizerEnabled) {
    this.proxyNodeRealizerEnabled = proxyNodeRealizerEnabled;
  }
  
  /** 
   * Indicates if this factory creates <code>ProxyShapeNodeRealizers</code>
   * or the delegate realizers as node realizers.
   * By default, this method returns <code>false</code>.
   */
  public boolean isProxyNodeRealizerEnabled() {
    return proxyNodeRealizerEnabled;
  }

}
