package y.view;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * Data-Container class representing a port at a node within a <code>Graph</code>
 * structure.
 */
public class NodePort implements y.io.graphml.Port
{
  private static final Factory factory = new Factory();
  private static final ShapePortConfiguration defaultShapeConfiguration = new ShapePortConfiguration();

  NodeRealizer realizer = null;
  PortLocationModelParameter modelParameter;
  PortConfiguration configuration;
  boolean selected;
  Object userData;

  /**
   * Constructs an empty NodePort object.
   */
  public NodePort()
  {
    super();
    modelParameter = NodeScaledPortLocationModel.NODE_CENTER_ANCHORED;
    configuration = getFactory().getDefaultConfiguration();
    selected = false;
    userData = null;
  }

  /**
   * Constructs this NodePort as a copy of the given <code>NodePort</code>.
   * Note that this <code>NodePort</code> is not associated with a concrete
   * instance of <code>NodeRealizer</code>.
   * <p>
   * Inherited classes that need to extend this implementation should make sure
   * to call the corresponding super constructor.
   * </p>
   * @param port the <code>NodePort</code> to copy.
   * @see #createCopy()
   * @see #createCopy(NodePort)
   */
  public NodePort( NodePort port )
  {
    super();
    modelParameter = port.modelParameter;
    configuration = port.configuration;
    selected = port.selected;
    if ( configuration.userDataHandler != null )
    {
      userData = configuration.userDataHandler.copyUserData( port,
          port.userData, this );
    } else
    {
      userData = port.userData;
    }
  }

  /**
   * Creates a copy of this <code>NodePort</code>.
   * <p>
   * Inherited classes that need to extend this implementation should make sure
   * to override this method and call the corresponding
   * {@link #createCopy(NodePort) factory method} in order to create an
   * instance of the corresponding subclass of <code>NodePort</code>.
   * </p>
   * @return A copy of this <code>NodePort</code>. Note that the returned
   *         <code>NodePort</code> is not associated with a concrete instance of
   *         <code>NodeRealizer</code>.
   * @see #createCopy(NodePort)
   */
  public NodePort createCopy()
  {
    return createCopy( this );
  }

  /**
   * Factory method that should be overwritten by inherited classes that need to
   * extend {@link #createCopy()}.
   * <p>
   * This method should always create an instance of the instance it is invoked
   * on using {@link #NodePort(NodePort) the constructor} that copies all data
   * to the new instance. The inherited {@link #createCopy()} implementation
   * must then be overwritten to call this factory method.
   * </p>
   * @param port the <code>NodePort</code> instance to copy.
   * @return a new <code>NodePort</code> copied from <code>port</code>.
   * @see #createCopy()
   */
  public NodePort createCopy( NodePort port )
  {
    return new NodePort( port );
  }

  /**
   * Hook the realizer so we can use it to access the necessary information. Not
   * needed in the public interface.
   */
  protected void bindRealizer( NodeRealizer realizer )
  {
    this.realizer = realizer;
  }

  /**
   * Returns the NodeRealizer instance associated with this NodePort.
   * @return <code>NodeRealizer</code> associated with the
   *         <code>NodePort</code>
   */
  public NodeRealizer getRealizer()
  {
    return realizer;
  }

  /**
   * Associates the <code>EdgeRealizer</code> with this
   * <code>NodePort</code> at the source endpoint. The passed
   * <code>EdgeRealizer</code> should have this <code>NodePort</code>'s node as
   * its source node.
   */
  public void bindSourcePort( EdgeRealizer re )
  {
    bindSourcePort( this, re );
  }

  /**
   * Associates the given <code>EdgeRealizer</code> with this
   * <code>NodePort</code> at the source endpoint. The passed
   * <code>EdgeRealizer</code> should have the <code>NodePort</code>'s node as
   * its source node.
   */
  public static void bindSourcePort( NodePort port, EdgeRealizer re )
  {
    Object realizerPortData;

    if ( port == null )
    {
      re.vb = null;
      return;
    }
    realizerPortData = getRealizerPortData( port );
    if ( realizerPortData != null )
    {
      re.vb = realizerPortData;
      re.setSourcePoint( getPortOffset( port ) );
    } else
    {
      throw new IllegalArgumentException( "NodePort not in NodeRealizer." );
    }
  }

  /**
   * Returns the NodePort at the source endpoint of the provided
   * EdgeRealizer.
   * 
   * @return the <code>NodePort</code> at the source endpoint of the provided
   *         <code>EdgeRealizer</code>.
   */
  public static NodePort getSourcePort( EdgeRealizer re )
  {
    return findPort( re, true );
  }

  /**
   * Associates the <code>EdgeRealizer</code> with this
   * <code>NodePort</code> at the target endpoint. The passed
   * <code>EdgeRealizer</code> should have this <code>NodePort</code>'s node as
   * its target node.
   */
  public void bindTargetPort( EdgeRealizer re )
  {
    bindTargetPort( this, re );
  }

  /**
   * Associates the given <code>EdgeRealizer</code> with this
   * <code>NodePort</code> at the target endpoint. The passed
   * <code>EdgeRealizer</code> should have the <code>NodePort</code>'s node as
   * its target node.
   */
  public static void bindTargetPort( NodePort port, EdgeRealizer re )
  {
    Object realizerPortData;

    if ( port == null )
    {
      re.zb = null;
      return;
    }
    realizerPortData = getRealizerPortData( port );
    if ( realizerPortData != null )
    {
      re.zb = realizerPortData;
      re.setTargetPoint( getPortOffset( port ) );
    } else
    {
      throw new IllegalArgumentException( "NodePort not in NodeRealizer." );
    }
  }

  /**
   * Returns the NodePort at the target endpoint of the provided
   * EdgeRealizer.
   * 
   * @return the <code>NodePort</code> at the target endpoint of the provided
   *         <code>EdgeRealizer</code>.
   */
  public static NodePort getTargetPort( EdgeRealizer re )
  {
    return findPort( re, false );
  }

  /**
   * Returns the <code>NodePort</code> at the source or target endpoint of the
   * provided <code>EdgeRealizer</code>.
   * @param re the <code>EdgeRealizer</code>
   * @param source <code>true</code> if the source <code>NodePort</code> is to be
   *          returned, <code>false</code> if the target <code>NodePort</code> is
   *          to be returned.
   * @return the <code>NodePort</code> at the source or target endpoint of the
   *         provided <code>EdgeRealizer</code>, depending on the
   *         <code>source</code> argument.
   */
  private static NodePort findPort( EdgeRealizer re, boolean source )
  {
    Object portData = source ? re.vb : re.zb;
    if ( portData != null && re.h() != null )
    {
      NodeRealizer realizer = source ? re.getSourceRealizer() : re
          .getTargetRealizer();
      return realizer.b( portData );
    }
    return null;
  }

  /**
   * Returns a cursor over all edges connected to this node port.
   * @return a cursor over all edges connected to this node port.
   */
  public EdgeCursor edges()
  {
    return collectEdges( true, true ).edges();
  }

  /**
   * Returns a cursor over all incoming edges connected to this node port.
   * @return a cursor over all incoming edges connected to this node port.
   */
  public EdgeCursor inEdges()
  {
    return collectEdges( true, false ).edges();
  }

  /**
   * Returns a cursor over all outgoing edges connected to this node port.
   * @return a cursor over all outgoing edges connected to this node port.
   */
  public EdgeCursor outEdges()
  {
    return collectEdges( false, true ).edges();
  }

  private EdgeList collectEdges( boolean includeIn, boolean includeOut )
  {
    EdgeList result = new EdgeList();
    NodeRealizer nr = getRealizer();
    if ( nr != null )
    {
      Object portData = getRealizerPortData( this );
      Node n = nr.getNode();
      if ( n != null && n.degree() > 0 && n.getGraph() != null )
      {
        Graph2D graph = nr.c();
        Set edges = new HashSet();

        Object realizerData;
        EdgeCursor ec;

        if ( includeIn )
        {
          for ( ec = n.inEdges(); ec.ok(); ec.next() )
          {
            realizerData = graph.getRealizer( ec.edge() ).zb;
            if ( portData == realizerData && edges.add( ec.edge() ) )
            {
              result.add( ec.edge() );
            }
          }
        }
        if ( includeOut )
        {
          for ( ec = n.outEdges(); ec.ok(); ec.next() )
          {
            realizerData = graph.getRealizer( ec.edge() ).vb;
            if ( portData == realizerData && edges.add( ec.edge() ) )
            {
              result.add( ec.edge() );
            }
          }
        }
      }
    }
    return result;
  }

  public static void remove( NodePort port )
  {
    NodeRealizer r = port.getRealizer();
    if ( r == null )
    {
      // not associated with a realizer
      return;
    }
    Graph2D g = r.c();
    Node n = r.getNode();
    if ( g != null && n.degree() > 0 )
    {
      for ( EdgeCursor ec = port.edges(); ec.ok(); ec.next() )
      {
        g.removeEdge( ec.edge() );
      }
    }

    Collection labels = PortLabelModel.findLabels( port );
    Iterator portLabelIterator = labels.iterator();
    if ( portLabelIterator.hasNext() )
    {
      do
      {
        NodeLabel nodeLabel = (NodeLabel) portLabelIterator.next();
        r.removeLabel( nodeLabel );
      } while ( portLabelIterator.hasNext() );
    }
    r.removePort( port );
  }

  /**
   * Determines whether this port is selected.
   * @return <code>true</code> if the port is selected; <code>false</code> otherwise.
   */
  public boolean isSelected()
  {
    return selected;
  }

  /**
   * Selects or unselects this port.
   * @param sel <code>true</code> to select this port;
   *            <code>false</code> to unselect this port.
   */
  public void setSelected( boolean sel )
  {
    if ( this.selected != sel )
    {
      this.selected = sel;
      final NodeRealizer r = getRealizer();
      if ( r != null )
      {
        final Graph2D g = r.c();
        if ( g != null )
        {
          // notify graph about the selection state change
          g.fireGraph2DSelectionEvent( this );
        }
      }
      // notify the configured selection change handler about the
      // selection state change
      if ( this.configuration.selectionChangeHandler != null )
      {
        this.configuration.selectionChangeHandler.selectionChanged( this );
      }
    }
  }

  /**
   * Returns the model and parameter that model the location of the node port.
   * @see PortLocationModelParameter
   * @return the model and parameter that model the location of the node port.
   */
  public PortLocationModelParameter getModelParameter()
  {
    return modelParameter;
  }

  /**
   * Specifies the port location model and the parameter that defines this
   * port's location.
   * @param modelParameter the <code>PortLocationModelParameter</code> specifying 
   *      the model and the parameter of this port's location.
   */
  public void setModelParameter( PortLocationModelParameter modelParameter )
  {
    this.modelParameter = modelParameter;
    updateLayout();
  }

  /**
   * Returns the location of the node port.
   * @return the location of the node port.
   */
  public YPoint getLocation()
  {
    PortLocationModelParameter param = getModelParameter();
    return param.getModel().getLocation( this, param );
  }

  void updateLayout()
  {
    updateLabelOffsets();
    updateEdgePoints();
  }

  private void updateLabelOffsets()
  {
    if ( getRealizer() != null )
    {
      Collection connectedLabels = PortLabelModel.findLabels( this );
      for ( Iterator it = connectedLabels.iterator(); it.hasNext(); )
      {
        ( (NodeLabel) it.next() ).setOffsetDirty();
      }
    }
  }

  private void updateEdgePoints()
  {
    final NodeRealizer n = getRealizer();
    if ( n != null )
    {
      final Graph2D g = n.c();
      if ( g != null )
      {
        Node node = n.getNode();
        YPoint offsetFromCenter = getPortOffset( this );
        Object portData = getRealizerPortData( this );
        for ( EdgeCursor ec = edges(); ec.ok(); ec.next() )
        {
          EdgeRealizer re = g.getRealizer( ec.edge() );
          if ( node == ec.edge().source() && re.vb == portData )
          {
            re.setSourcePoint( offsetFromCenter );
          }
          if ( node == ec.edge().target() && re.zb == portData )
          {
            re.setTargetPoint( offsetFromCenter );
          }
        }
      }
    }
  }

  /**
   * Returns the user data object that was associated with this node port.
   * 
   * @see #setUserData(Object)
   * 
   * @return the user data object that was associated with this node port.
   */
  public Object getUserData()
  {
    return userData;
  }

  /**
   * Sets the user data object associated with this node port.
   * When the port is copied, the data is passed to the
   * {@link y.view.NodePort.UserDataHandler} of the port's configuration, if any.
   * 
   * @param userData your data to be associated with this node port.
   */
  public void setUserData( Object userData )
  {
    this.userData = userData;
  }

  /**
   * Returns the configuration of this node port.
   * @return the configuration of this node port.
   */
  public String getConfiguration()
  {
    return configuration.name;
  }

  /**
   * Specifies the configuration of this node port.
   * @param configuration the name of the configuration to assign; see
   *            {@link Factory#addConfiguration(java.lang.String, java.util.Map)}
   */
  public void setConfiguration( String configuration )
  {
    getFactory().configure( this, configuration );
  }

  /**
   * Returns the single and default factory for <code>NodePort</code> instances.
   * @return the single and default factory instance for <code>NodePort</code>
   *         instances.
   */
  public static Factory getFactory()
  {
    return factory;
  }

  static NodePort getEndpointPort( Graph2D g, Edge e, boolean source )
  {
    EdgeRealizer re = g.getRealizer( e );
    return findPort( re, source );
  }

  static YPoint getPortOffset( NodePort port )
  {
    YPoint portLocation = port.getLocation();
    NodeRealizer nr = port.getRealizer();
    return new YPoint( portLocation.getX() - nr.getCenterX(), portLocation
        .getY()
        - nr.getCenterY() );
  }

  static void setOffsetFromCenter( NodePort port, YPoint offsetFromCenter )
  {
    setOffsetFromCenter( port, offsetFromCenter.getX(), offsetFromCenter.getY() );
  }

  static void setOffsetFromCenter( NodePort port, double xOffsetFromCenter,
      double yOffsetFromCenter )
  {
    NodeRealizer nr = port.getRealizer();
    setLocation( port, nr.getCenterX() + xOffsetFromCenter, nr.getCenterY()
        + yOffsetFromCenter );
  }

  static void setLocation( NodePort port, double xLocation, double yLocation )
  {
    PortLocationModel plm = port.getModelParameter().getModel();
    port.setModelParameter( plm.createParameter( port.getRealizer(),
        new YPoint( xLocation, yLocation ) ) );
  }

  static java.awt.geom.Rectangle2D getBoundsRectangle( NodePort port )
  {
    YRectangle r = port.getBounds();
    return new java.awt.geom.Rectangle2D.Double( r.getX(), r.getY(), r
        .getWidth(), r.getHeight() );
  }

  static Object getRealizerPortData( NodePort port )
  {
    NodeRealizer nr = port.getRealizer();
    return nr == null ? null : nr.c( port );
  }

  static int indexOfPort( NodePort port )
  {
    NodeRealizer nr = port.getRealizer();
    if ( nr != null )
    {
      int idx = 0;
      for ( Iterator portIt = nr.ports(); portIt.hasNext(); ++idx )
      {
        if ( portIt.next() == port )
        {
          return idx;
        }
      }
    }
    return -1;
  }

  static NodePort findClosestPort( NodeRealizer node, double x, double y )
  {
    NodePort portNearest = null;
    int portCount = node.portCount();
    if ( portCount > 0 )
    {
      double distanceMin = Double.POSITIVE_INFINITY;
      for ( ; portCount-- > 0; )
      {
        NodePort port = node.getPort( portCount );
        YPoint offset = port.getLocation();
        double distance = squaredDistance( offset.getX(), offset.getY(), x, y );
        if ( distanceMin > distance )
        {
          portNearest = port;
          distanceMin = distance;
        }
      }
    }
    return portNearest;
  }

  static double squaredDistance( double x1, double y1, double x2, double y2 )
  {
    double dx = x1 - x2;
    double dy = y1 - y2;
    return dx * dx + dy * dy;
  }

  static boolean belongsTo( NodePort port, NodeRealizer r )
  {
    NodeRealizer pr = port.getRealizer();
    return matchesRealizer( pr, r );
  }

  static boolean matchesRealizer( NodeRealizer r1, NodeRealizer r2 )
  {
    return r1 == r2 || r2 instanceof ProxyShapeNodeRealizer &&
        r1 == ( (ProxyShapeNodeRealizer) r2 ).getRealizerDelegate();
  }

  // --- methods that delegate to the port configuration ---

  public boolean contains( double px, double py )
  {
    if ( configuration.containsTest == null )
    {
      return defaultShapeConfiguration.contains( this, px, py );
    }
    return configuration.containsTest.contains( this, px, py );
  }

  public boolean findIntersection( double sx, double sy, double tx, double ty,
      Point2D intersection )
  {
    if ( configuration.intersectionTest == null )
    {
      return defaultShapeConfiguration.findIntersection( this, sx, sy, tx, ty,
          intersection );
    }
    return configuration.intersectionTest.findIntersection( this, sx, sy, tx,
        ty, intersection );
  }

  public void paint( Graphics2D g )
  {
    if ( configuration.painter == null )
    {
      defaultShapeConfiguration.paint( this, g );
      return;
    }
    configuration.painter.paint( this, g );
  }

  public YRectangle getBounds()
  {
    if ( configuration.boundsProvider == null )
    {
      return defaultShapeConfiguration.getBounds( this );
    }
    return configuration.boundsProvider.getBounds( this );
  }

  public void calcUnionRect( Rectangle2D rect )
  {
    if ( configuration.unionRectCalculator == null )
    {
      defaultShapeConfiguration.calcUnionRect( this, rect );
      return;
    }
    configuration.unionRectCalculator.calcUnionRect( this, rect );
  }

  static boolean shouldPaintSelection( NodePort port, Graphics2D gx )
  {
    return port.isSelected() && YRenderingHints.isSelectionPaintingEnabled( gx );
  }

  public static interface Painter
  {
    /**
     * Paints this node port in the specified Graphics context.
     */
    public void paint( NodePort port, Graphics2D gfx );
  }

  public static interface ContainsTest
  {
    /**
     * Determines whether this port implementation contains the specified
     * coordinates.
     * @param port the port to test.
     * @param x x coordinate of the point to test.
     * @param y y coordinate of the point to test.
     * @return <code>true</code> if and only if this port contains the specified
     *         point.
     */
    public boolean contains( NodePort port, double x, double y );
  }

  public static interface IntersectionTest
  {

    /**
     * Returns a boolean value indicating where the specified line segment
     * intersects the boundary of this port.
     * @param port the port to test.
     * @param sx the x-coordinate of the start position of the line segment.
     * @param sy the y-coordinate of the start position of the line segment.
     * @param tx the x-coordinate of the end position of the line segment.
     * @param ty the y-coordinate of the end position of the line segment.
     * @param intersection a point which can should set to the intersection
     *            position. The coordinates remain unchanged if no intesection
     *            point can be determined.
     * @return true if and only if the specified line segment intersects the
     *         boundary of this object; false otherwise.
     */
    boolean findIntersection( NodePort port, double sx, double sy, double tx,
        double ty, Point2D intersection );
  }

  public static interface SelectionChangeHandler
  {
    /**
     * Callback notification that is used to indicate that the selection state
     * of the given port has changed.
     */
    public void selectionChanged( NodePort port );
  }

  public static interface UserDataHandler
  {

    /**
     * Callback intended to provide the necessary user data for the
     * copy of a node port.
     * @param original the original port.
     * @param userData the associated user data object.
     * @param copy the copy of the original port.
     * @return the copied user data for the copied port.
     */
    Object copyUserData( NodePort original, Object userData, NodePort copy );
  }

  public static interface BoundsProvider
  {
    public YRectangle getBounds( NodePort port );
  }

  public static interface UnionRectCalculator
  {
    public void calcUnionRect( NodePort port, java.awt.geom.Rectangle2D rect );
  }

  /**
   * Holds hook implementations for the NodePort class.
   * There exists exactly one instance of <code>NodePort.Factory</code> which
   * can be accessed by the static method
   * {@link NodePort#getFactory() NodePort.getFactory()}.
   */
  public static final class Factory
  {

    final Map configurations = new HashMap();
    final Set availableConfigurations = Collections
        .unmodifiableSet( configurations.keySet() );
    final PortConfiguration defaultConfiguration = new PortConfiguration(
        "DEFAULT" );

    private Factory()
    {
      configurations.put( defaultConfiguration.name, defaultConfiguration );
    }

    public Map createDefaultConfigurationMap()
    {
      return new HashMap();
    }

    /**
     * Reads the callbacks for the various hook interfaces from the given map
     * and puts the resulting configuration under the name
     * <code>identifier</code> into this factory.
     * @param identifier the name of the configuration to add.
     * @param map a map from the hook interface classes, such as
     *            {@link NodePort.Painter}, to their implementations.
     */
    public void addConfiguration( String identifier, Map map )
    {
      PortConfiguration pc = new PortConfiguration( identifier );
      pc.painter = (NodePort.Painter) map
          .get( painterClass == null ? ( painterClass = classForName( "y.view.NodePort$Painter" ) )
              : painterClass );
      pc.containsTest = (NodePort.ContainsTest) map
          .get( containsTestClass == null ? ( containsTestClass = classForName( "y.view.NodePort$ContainsTest" ) )
              : containsTestClass );
      pc.intersectionTest = (NodePort.IntersectionTest) map
          .get( intersectionTestClass == null ? ( intersectionTestClass = classForName( "y.view.NodePort$IntersectionTest" ) )
              : intersectionTestClass );
      pc.boundsProvider = (NodePort.BoundsProvider) map
          .get( boundsProviderClass == null ? ( boundsProviderClass = classForName( "y.view.NodePort$BoundsProvider" ) )
              : boundsProviderClass );
      pc.selectionChangeHandler = (NodePort.SelectionChangeHandler) map
          .get( selectionChangeHandlerClass == null ? ( selectionChangeHandlerClass = classForName( "y.view.NodePort$SelectionChangeHandler" ) )
              : selectionChangeHandlerClass );
      pc.userDataHandler = (NodePort.UserDataHandler) map
          .get( userDataHandlerClass == null ? ( userDataHandlerClass = classForName( "y.view.NodePort$UserDataHandler" ) )
              : userDataHandlerClass );
      pc.unionRectCalculator = (NodePort.UnionRectCalculator) map
          .get( unionRectCalculatorClass == null ? ( unionRectCalculatorClass = classForName( "y.view.NodePort$UnionRectCalculator" ) )
              : unionRectCalculatorClass );
      configurations.put( identifier, pc );
    }

    public void removeConfiguration( String identifier )
    {
      configurations.remove( identifier );
    }

    /**
     * Returns an unmodifiable <code>Set</code> of strings giving the names of
     * the available configurations. These names can be passed to
     * {@link NodePort#setConfiguration(String)}.
     * @return the supported configurations in this <code>NodePort.Factory</code>.
     */
    public Set getAvailableConfigurations()
    {
      return availableConfigurations;
    }

    /**
     * Assigns the configuration with the given name to the given port.
     * @throws IllegalArgumentException if no configuration with the given name
     *           exists.
     */
    public void configure( NodePort port, String identifier )
    {
      PortConfiguration pc = (PortConfiguration) configurations
          .get( identifier );
      if ( pc == null )
      {
        throw new IllegalArgumentException(
            "NodePort configuration does not exist: \"" + identifier + '"' );
      }
      if ( port.configuration != pc )
      {
        port.configuration = pc;
      }
    }

    /**
     * Returns the registered implementation of a specified type for a given
     * factory configuration.
     * @param identifier a String identifying the factory configuration.
     * @param implementationInterface the interface type of the hook
     *            implementation to look for.
     * @return the implementation registered for <code>identifier</code> and
     *         <code>implementationInterface</code>, or <code>null</code> if no
     *         such hook could be found.
     */
    public Object getImplementation( String identifier,
        Class implementationInterface )
    {
      PortConfiguration pc = (PortConfiguration) configurations
          .get( identifier );
      if ( pc != null )
      {
        if ( implementationInterface == ( painterClass == null ? ( painterClass = classForName( "y.view.NodePort$Painter" ) )
            : painterClass ) )
        {
          return pc.painter;
        }
        if ( implementationInterface == ( containsTestClass == null ? ( containsTestClass = classForName( "y.view.NodePort$ContainsTest" ) )
            : containsTestClass ) )
        {
          return pc.containsTest;
        }
        if ( implementationInterface == ( intersectionTestClass == null ? ( intersectionTestClass = classForName( "y.view.NodePort$IntersectionTest" ) )
            : intersectionTestClass ) )
        {
          return pc.intersectionTest;
        }
        if ( implementationInterface == ( boundsProviderClass == null ? ( boundsProviderClass = classForName( "y.view.NodePort$BoundsProvider" ) )
            : boundsProviderClass ) )
        {
          return pc.boundsProvider;
        }
        if ( implementationInterface == ( selectionChangeHandlerClass == null ? ( selectionChangeHandlerClass = classForName( "y.view.NodePort$SelectionChangeHandler" ) )
            : selectionChangeHandlerClass ) )
        {
          return pc.selectionChangeHandler;
        }
        if ( implementationInterface == ( userDataHandlerClass == null ? ( userDataHandlerClass = classForName( "y.view.NodePort$UserDataHandler" ) )
            : userDataHandlerClass ) )
        {
          return pc.userDataHandler;
        }
        if ( implementationInterface == ( unionRectCalculatorClass == null ? ( unionRectCalculatorClass = classForName( "y.view.NodePort$UnionRectCalculator" ) )
            : unionRectCalculatorClass ) )
        {
          return pc.unionRectCalculator;
        }
      }
      return null;
    }

    PortConfiguration getDefaultConfiguration()
    {
      return defaultConfiguration;
    }
  }

  private static final class PortConfiguration
  {
    final String name;
    NodePort.Painter painter;
    NodePort.ContainsTest containsTest;
    NodePort.IntersectionTest intersectionTest;
    NodePort.BoundsProvider boundsProvider;
    NodePort.SelectionChangeHandler selectionChangeHandler;
    NodePort.UserDataHandler userDataHandler;
    NodePort.UnionRectCalculator unionRectCalculator;

    PortConfiguration( String configurationIdentifier )
    {
      this.name = configurationIdentifier;
    }
  }

  static Class classForName( String identifier )
  {
    try
    {
      return Class.forName( identifier );
    } catch ( ClassNotFoundException e )
    {
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }

  static Class painterClass;
  static Class containsTestClass;
  static Class intersectionTestClass;
  static Class boundsProviderClass;
  static Class selectionChangeHandlerClass;
  static Class userDataHandlerClass;
  static Class unionRectCalculatorClass;
}
