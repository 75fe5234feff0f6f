package y.view;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComponent;

import y.base.Node;
import y.base.NodeList;
import y.geom.YPoint;
import y.util.DataProviders;
import y.view.hierarchy.AutoBoundsFeature;
import y.view.hierarchy.DefaultHierarchyGraphFactory;
import y.view.hierarchy.GenericGroupNodeRealizer;
import y.view.hierarchy.GroupFeature;
import y.view.hierarchy.GroupNodeRealizer;
import y.view.hierarchy.HierarchyManager;

/**
 * Support for drag and drop of node and edge realizers onto graph views.
 * It is possible to create support for multiple graph views by multiple calls
 * to {@link #createRealizerDropSupport(Graph2DView view)}.
 */
public class DropSupport {
  // client property key under which the multiplexing drop listener is stored at the canvas component
  private static final String MULTIPLEXER_PROPERTY = "com.yworks.DropSupport.Multiplexer";
  static boolean macOs = System.getProperty("os.name").
      toLowerCase().startsWith("mac os");

  // 1x1 drag image used on Mac OS
  static BufferedImage dragImage = new BufferedImage(1,1,
                                                     BufferedImage.TYPE_INT_ARGB);
  // offset of the drag image
  static Point dragOffset = new Point(0,0);

  // the realizer objects indexed by a key string that is passed over together with a datatransfer
  private HashMap realizersByKey = new HashMap();
  private long nextKey;

  // realizer object that is dragged
  Object dragRealizer;

  /**
   * Creates a new instance of DropSupport.
   */
  public DropSupport() {
    // no orthogonal movement constraints by default
    snapContext = new MoveSnapContext(null);
    snapContext.setUsingOrthogonalMovementConstraints(false);
  }

  /**
   * Initiates a drag operation.
   * @param source the drag source {@link java.awt.dnd.DragSource}
   * @param realizer the {@link y.view.NodeRealizer} to transfer
   * @param dge the underlying drag gesture
   * @param dragCursor the mouse cursor that represents the drag and drop operation
   */
  public void startDrag(final DragSource source, final NodeRealizer realizer, DragGestureEvent dge, Cursor dragCursor) {
    dragRealizer = realizer;
    if(macOs && DragSource.isDragImageSupported()) {
      source.startDrag(dge, dragCursor, dragImage, dragOffset, createTransferable(realizer), new DropSupportClosure3(this, realizer));
      if (!NodeRealizer.alternateFlow) {
        return;
      }
    }
    source.startDrag(dge, dragCursor, createTransferable(realizer), new DropSupportClosure4(this, realizer));
  }

  /**
   * Initiates a drag operation.
   * @param source the drag source {@link java.awt.dnd.DragSource}
   * @param realizer the {@link y.view.EdgeRealizer} to transfer
   * @param dge the underlying drag gesture
   * @param dragCursor the mouse cursor that represents the drag and drop operation
   */
  public void startDrag(final DragSource source, final EdgeRealizer realizer, DragGestureEvent dge, Cursor dragCursor) {
    dragRealizer = realizer;
    if(macOs && DragSource.isDragImageSupported()) {
      source.startDrag(dge, dragCursor, dragImage, dragOffset, createTransferable(realizer), new DropSupportClosure5(this, realizer));
      if (!NodeRealizer.alternateFlow) {
        return;
      }
    }
    source.startDrag(dge, dragCursor, createTransferable(realizer), new DropSupportClosure6(this, realizer));
  }

  /**
   * Initiates a drag operation.
   * @param source the drag source {@link java.awt.dnd.DragSource}
   * @param listener the listener for the drop operation
   * @param dge the underlying drag gesture
   * @param dragCursor the mouse cursor that represents the drag and drop operation
   */
  public void startDrag(final DragSource source, DropTargetListener listener, DragGestureEvent dge, Cursor dragCursor) {
    dragListener = listener;
    if(macOs && DragSource.isDragImageSupported()) {
      source.startDrag(dge, dragCursor, dragImage, dragOffset, new MultiplexerTransferable(new _j()), new DropSupportClosure(this));
      if (!NodeRealizer.alternateFlow) {
        return;
      }
    }
    source.startDrag(dge, dragCursor, new MultiplexerTransferable(new _j()), new DropSupportClosure2(this));
  }

  // -------------------------- snapping support --------------------------

  private MoveSnapContext snapContext;
  boolean snappingEnabled;
  boolean previewEnabled = true;

  /**
   * Returns true if snapping is enabled for drop.
   * @return true if snapping is enabled for drop
   */
  public boolean isSnappingEnabled() {
    return snappingEnabled;
  }

  /**
   * Enables snapping during drop.
   * If enabled the drop location will be adjusted according to the current
   * snap settings.
   * @param snappingEnabled if true snapping is enabled for drop
   */
  public void setSnappingEnabled(boolean snappingEnabled) {
    this.snappingEnabled = snappingEnabled;
  }

  /**
   * Returns true if a preview is enabled.
   * @return true if a preview is enabled
   */
  public boolean isPreviewEnabled() {
    return previewEnabled;
  }

  /**
   * Enables real-time preview of the node during drop.
   * @param previewEnabled if true a real-time preview is shown during drop
   */
  public void setPreviewEnabled(boolean previewEnabled) {
    this.previewEnabled = previewEnabled;
  }

  /**
   * Returns the move snap context this objects uses for snapping.
   * Parametrize this object to control the snapping during drag and drop.
   * @return the move snap context this objects uses for snapping
   */
  public MoveSnapContext getSnapContext() {
    return snapContext;
  }

  /**
   * Sets the move snap context this objects uses for snapping.
   * @param msc the MoveSnapContext
   */
  public void setSnapContext(MoveSnapContext msc) {
    snapContext = msc;
  }

  // listener that handles the current drop operation
  DropTargetListener dragListener;

  /**
   * The inner drop listener.
   * Uses a preview and allows the snapping support of the view.
   */
  private class NodeDropListener implements DropTargetListener {
    private final Graph2DView view;

    //used to keep track of the offset between the realizer and pointing device 
    //while dragging. It gives better drop indicator for the user
    private Point2D.Double dragLocation;

    private Graph2DViewRepaintManager repaintManager;
    private PreviewDrawable previewDrawable;
    private Point2D.Double anchor;
    private NodeRealizer previewRealizer;

    public NodeDropListener(Graph2DView view) {
      this.view = view;
      dragLocation = new Point2D.Double();
      repaintManager = new Graph2DViewRepaintManager(view);
      previewDrawable = new PreviewDrawable();
      repaintManager.add(previewDrawable);
      repaintManager.add(snapContext.getDrawable());
      anchor = new Point2D.Double();
    }

    public void drop(DropTargetDropEvent event) {
      final Point p = event.getLocation();
      final double worldX = view.toWorldCoordX(p.x);
      final double worldY = view.toWorldCoordY(p.y);
      YPoint point;
      if (snappingEnabled) {
        point = snapContext.adjustMouseCoordinates(new YPoint(worldX, worldY));
        if (NodeRealizer.alternateFlow) {
          point = new YPoint(worldX, worldY);
        }
      } else {
        point = new YPoint(worldX, worldY);
      }

      cleanUp();  // remove preview etc.
      
      try {
        final NodeRealizer nr = nodeRealizerOf(event.getTransferable());
        if (nr != null) {
          double x;
          double y;
          if (previewEnabled || snappingEnabled) {
            x = anchor.x + point.x - dragLocation.x;
            y = anchor.y + point.y - dragLocation.y;
            if (NodeRealizer.alternateFlow) {
              x = worldX;
              y = worldY;
            }
          } else {
            x = worldX;
            y = worldY;
          }
          event.dropComplete(dropNodeRealizer(view, nr, x, y));
          if (!NodeRealizer.alternateFlow) {
            return;
          }
        }
        event.dropComplete(false);
      }
      catch (RuntimeException rte) {
        event.dropComplete(false);
        throw rte;
      }
    }
    
    private void cleanUp() {
      view.removeDrawable(previewDrawable);
      view.getGraph2D().updateViews();
      if (snappingEnabled) {
        snapContext.cleanUp();
        repaintManager.update();
      }
    }

    public void dragEnter(DropTargetDragEvent event) {
      NodeRealizer dragNodeRealizer;
      try {
        dragNodeRealizer = nodeRealizerOf(getDragTransferable(event));
      }
      catch(InvalidDnDOperationException ignoreException) {
        dragNodeRealizer = null;      
      }
      if (dragNodeRealizer != null) {
        acceptOrReject(event);
        final Point p = event.getLocation();
        dragLocation.x = view.toWorldCoordX(p.x);
        dragLocation.y = view.toWorldCoordY(p.y);
        if (previewEnabled || snappingEnabled) {
          final Graph2D previewGraph = previewDrawable.graph;
          previewGraph.clear();
          final NodeRealizer previewNodeRealizer = dragNodeRealizer.createCopy();
          previewNodeRealizer.setCenter(dragLocation.x, dragLocation.y);
          final Node previewNode = previewGraph.createNode(previewNodeRealizer);
          previewRealizer = previewGraph.getRealizer(previewNode);
          anchor.x = previewRealizer.getCenterX();
          anchor.y = previewRealizer.getCenterY();
          if (NodeRealizer.alternateFlow) {
            anchor.x = dragLocation.x;
            anchor.y = dragLocation.y;
          }
        } else {
          anchor.x = dragLocation.x;
          anchor.y = dragLocation.y;
        }
        if (previewEnabled) {
          view.addDrawable(previewDrawable);
        }
        if (snappingEnabled) {
          final ArrayList draggedNodes = new ArrayList(1);
          draggedNodes.add(previewRealizer.getNode());
          snapContext.setView(view);
          snapContext.initializeMove(new YPoint(dragLocation.x, dragLocation.y),
                                     draggedNodes,
                                     Collections.EMPTY_LIST,
                                     Collections.EMPTY_SET,
                                     DataProviders.createConstantDataProvider(new Rectangle2D.Double(previewRealizer.getX(),
                                         previewRealizer.getY(),
                                         previewRealizer.getWidth(),
                                         previewRealizer.getHeight())));
          repaintManager.update();
        }
      }
    }

    // accept if there is a NodeFlavor in the transfer
    private void acceptOrReject(DropTargetDragEvent event) {
      if(hasNodeFlavor(event)) {
        event.acceptDrag(DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY);
        if (!NodeRealizer.alternateFlow) {
          return;
        }
      }
      event.rejectDrag();
    }

    private boolean hasNodeFlavor(DropTargetDragEvent event) {
      DataFlavor[] flavors = event.getCurrentDataFlavors();
      for (int i = 0; i < flavors.length; i++) {
        if (flavors[i] == nodeFlavor) {
          return true;
        }
        if (NodeRealizer.alternateFlow) {
          break;
        }
      }
      return false;
    }

    public void dragExit(DropTargetEvent dte) {
      cleanUp();  // remove preview etc if drop target is exited
    }

    public void dragOver(DropTargetDragEvent event) {
      if (previewEnabled) {
        final Point p = event.getLocation();
        final double worldX = view.toWorldCoordX(p.x);
        final double worldY = view.toWorldCoordY(p.y);
        YPoint point;
        if (snappingEnabled) {
          point = snapContext.adjustMouseCoordinates(new YPoint(worldX, worldY));
          if (NodeRealizer.alternateFlow) {
            point = new YPoint(worldX, worldY);
          }
        } else {
          point = new YPoint(worldX, worldY);
        }
        previewRealizer.setCenter(anchor.x + point.x - dragLocation.x, anchor.y + point.y - dragLocation.y);
        repaintManager.update();
      }
      acceptOrReject(event);    
    }

    public void dropActionChanged(DropTargetDragEvent event) {
      acceptOrReject(event);
    }
    
    class PreviewDrawable implements Drawable {
      Graph2D graph = new Graph2D();
      Graph2DRenderer renderer = new DefaultGraph2DRenderer();

      public void paint(Graphics2D context) {
        renderer.paint(context, graph);
      }
      public Rectangle getBounds() {
        return graph.getBoundingBox();
      }
    }
  }

  /**
   * The drop listener for edge realizers. It accepts the drag and creates
   * an edge through the view's edit mode upon drop.
   */
  private class EdgeDropListener implements DropTargetListener {
    private final Graph2DView view;

    public EdgeDropListener(Graph2DView view) {
      this.view = view;
    }

    public void drop(DropTargetDropEvent dtde) {
      EdgeRealizer er = edgeRealizerOf(dtde.getTransferable());
      Point p = dtde.getLocation();
      double worldX = view.toWorldCoordX(p.x);
      double worldY = view.toWorldCoordY(p.y);
      dtde.dropComplete(dropEdgeRealizer(view, er, worldX, worldY));
    }

    public void dragOver(DropTargetDragEvent dtde) {
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
    }

    public void dragExit(DropTargetEvent dte) {
    }

    public void dragEnter(DropTargetDragEvent dtde) {
      dtde.acceptDrag(dtde.getSourceActions() & (DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY));
    }

  }

  private final class MultiplexingDropListener implements DropTargetListener {
    private final Map listeners = new HashMap();


    public void putListener(DataFlavor flavor, DropTargetListener listener) {
      if (listener != null) {
        listeners.put(flavor, listener);
        if (!NodeRealizer.alternateFlow) {
          return;
        }
      }
      listeners.remove(flavor);
    }

    public void clear() {
      listeners.clear();
    }

    public void setDelegate(DropTargetListener listener) {
      dragListener = listener;
    }

    public void dragEnter(DropTargetDragEvent dtde) {
      DropTargetListener listener = dragListener;
      if (listener == null) {
        DataFlavor[] flavors = dtde.getCurrentDataFlavors();
        for (int i = 0; i < flavors.length; i++) {
          listener = (DropTargetListener) listeners.get(flavors[i]);
          if (NodeRealizer.alternateFlow) {
            break;
          }
          if (listener != null) {
            dragListener = listener;
            break;
          }
        }
      }
      if (listener != null) {
        dragListener.dragEnter(dtde);
        if (!NodeRealizer.alternateFlow) {
          return;
        }
      }
      dtde.rejectDrag();
    }

    public void dragExit(DropTargetEvent dte) {
      if (dragListener != null) {
        dragListener.dragExit(dte);
      }
    }

    public void dragOver(DropTargetDragEvent dtde) {
      if (dragListener != null) {
        dragListener.dragOver(dtde);
      }
    }

    public void drop(DropTargetDropEvent dtde) {
      if (dragListener != null) {
        dragListener.drop(dtde);
        dragListener = null;
        if (!NodeRealizer.alternateFlow) {
          return;
        }
      }
      dtde.dropComplete(false);
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
      if (dragListener != null) {
        dragListener.dropActionChanged(dtde);
        if (!NodeRealizer.alternateFlow) {
          return;
        }
      }
      dtde.rejectDrag();
    }
  }

  private static final class MultiplexingDropTarget extends DropTarget {
    public MultiplexingDropTarget(Component comp, DropTargetListener dtl) throws HeadlessException {
      super(comp, dtl);
    }
  }

  /**
   * Constructs a new DropSupport object and installs the realizer drop support
   * for the given view by calling {@link #createRealizerDropSupport(Graph2DView)}.
   * @param view the view to install the drop support
   */
  public DropSupport(Graph2DView view) {
    this();
    createRealizerDropSupport(view);
  }

  /**
   * Installs the multiplexing drop listener on the given view if it is not present yet.
   * To remove the support use {@link #removeSupport(Graph2DView)}.
   * @param view the view to install the multiplexing drop listener
   */
  public void createSupport(Graph2DView view) {
    final JComponent component = view.getCanvasComponent();
    final MultiplexingDropListener listener = getMultiplexer(component);
    if (listener == null) {
      final MultiplexingDropListener multiplexingDropListener = new MultiplexingDropListener();
      final DropTarget target = new MultiplexingDropTarget(component, multiplexingDropListener);
      component.putClientProperty(MULTIPLEXER_PROPERTY, multiplexingDropListener);
    }
  }

  /**
   * removes the multiplexing drop listener from given view. 
   * 
   * @param view the view to remove the multiplexing drop listener from
   * @see #createSupport(Graph2DView)
   * @see #removeRealizerDropSupport(Graph2DView)
   */
  public void removeSupport(Graph2DView view) {
    final JComponent component = view.getCanvasComponent();
    final MultiplexingDropListener listener = getMultiplexer(component);
    if (listener != null) {
      listener.clear();
      component.putClientProperty(MULTIPLEXER_PROPERTY, null);
      if (component.getDropTarget() instanceof MultiplexingDropTarget) {
        component.setDropTarget(null);
      }
    }
  }
  
  /**
   * Creates the necessary support for node and edge drag and drop for the given view.
   *
   * To remove the support use {@link #removeRealizerDropSupport(Graph2DView)}.
   *
   * @param view the view to install the drop support
   */
  public void createRealizerDropSupport(final Graph2DView view) {
    setListener(view, nodeFlavor, new NodeDropListener(view));
    setListener(view, edgeFlavor, new EdgeDropListener(view));
  }

  /**
   * Removes the support for node and edge drag and drop for the given view.
   * This method removes the previously installed node and edge listeners from
   * the graph view.
   *
   * @param view the view to remove the drop support from
   */
  public void removeRealizerDropSupport(final Graph2DView view) {
    setListener(view, nodeFlavor, null);
    setListener(view, edgeFlavor, null);
  }
  
  /**
   * Sets a drop listener for the given view and data flavor. If you do not use one of the supplied data flavors you need to
   * supply your own transferables.
   * @param view the view to set the drop handler of
   * @param flavor the data flavor to be handled by this drop listener
   * @param listener the drop listener to install or null to remove the listener specified by the given flavor
   * @see #removeListener(Graph2DView, DataFlavor)
   */
  public void setListener(Graph2DView view, DataFlavor flavor, DropTargetListener listener) {
    JComponent canvasComponent = view.getCanvasComponent();
    MultiplexingDropListener multiplexer = getMultiplexer(canvasComponent);    
    if (multiplexer == null && listener != null) {
      createSupport(view);
      multiplexer = getMultiplexer(canvasComponent);
    }
    if (multiplexer != null) {
      multiplexer.putListener(flavor, listener);
    }
  }

  /**
   * Removes the drop listener for the given view for the specified data flavor.
   * @param view the view to remove the drop handler from
   * @param flavor the data flavor to remove the drop handler of
   */
  public void removeListener(Graph2DView view, DataFlavor flavor) {
    setListener(view, flavor, null);
  }

  private MultiplexingDropListener getMultiplexer(JComponent canvasComponent) {
    return (MultiplexingDropListener) canvasComponent.getClientProperty(MULTIPLEXER_PROPERTY);
  }

  /**
   * Finds an EditMode in the given graph view's view modes which is used if an edge realizer is dropped.
   * This implementation returns the last EditMode of the view modes. Override for custom handling.
   * @param view the view to handle the drop for
   * @return the edit mode that will handle the drop or null if no edit mode can be found
   * @see #isEdgeCreationAllowed(EditMode)
   */
  protected EditMode findEditMode(Graph2DView view) {
    final Iterator viewModes = view.getViewModes();
    EditMode editMode = null;
    while (viewModes.hasNext()) {
      ViewMode mode = (ViewMode) viewModes.next();
      if (mode instanceof EditMode) {
        if (NodeRealizer.alternateFlow) {
          return (EditMode) mode;
        }
        editMode = (EditMode) mode;
        if (NodeRealizer.alternateFlow) {
          break;
        }
      }
    }
    return editMode;
  }

  /**
   * Gets the transferable of a dnd event.
   * @param event the dnd event
   * @return the transferable or null if no transferable can be queried
   */
  private Transferable getDragTransferable(DropTargetDragEvent event) {
    Transferable transferable = null;
    if (getTransferableMethod != null) {
      try {
        transferable = (Transferable) getTransferableMethod.invoke(event, new Object[]{});
      } catch (InvocationTargetException exception) {
        // do nothing
      } catch (IllegalAccessException exception) {
        // do nothing
      } catch (Error exception) {
        //Fall back to null
      } catch (Exception e) {
        //Fall back to null too
      }
    }
    return transferable;
  }

  /**
   * Performs a drop of a node realizer at the given world coordinates.
   * This is called by the node drop listener installed by {@link #createRealizerDropSupport(Graph2DView)}.
   * @param view the view to receive the node.
   * @param realizer the realizer to drop
   * @param graphX the x coordinate of the drop in world coordinates
   * @param graphY the y coordinate of the drop in world coordinates
   * @return true if the node has been created upon drop
   * @see #createNode(Graph2DView, NodeRealizer, double, double)
   */
  protected boolean dropNodeRealizer(Graph2DView view, NodeRealizer realizer, double graphX, double graphY) {
    final Node n = createNode(view, realizer, graphX, graphY);
    if (n != null) {
      view.getGraph2D().updateViews();
      return true;
    } else {
      return false;
    }
  }

  /**
   * Creates a node or group node in the graph of the given view at the given graph coordinates.
   * Override to achieve customized behaviour.
   * This implementation provides the ability to drop nodes in groups by using the local hit node of the hierarchy
   * using {@link HitInfo#getHitNode()}.
   * @param view the view of the graph to handle drop.
   * @param realizer the transferred realizer
   * @param graphX the x coordinate of the drop in world coordinates
   * @param graphY the y coordinate of the drop in world coordinates
   * @return the drop node, might be null if no transfer was performed
   */
  protected Node createNode(final Graph2DView view, final NodeRealizer realizer, final double graphX, final double graphY) {
    final Graph2D graph = view.getGraph2D();
    NodeRealizer dropRealizer = realizer.createCopy();
    // snap the center to the grid if grid mode is active
    if (view.getGridMode()) {
      final double grid = view.getGridResolution();
      dropRealizer.setCenter(Math.floor(graphX / grid + 0.5) * grid, Math.floor(graphY / grid + 0.5) * grid);
      if (NodeRealizer.alternateFlow) {
        dropRealizer.setCenter(graphX, graphY);
      }
    } else {
      dropRealizer.setCenter(graphX, graphY);
    }

    Node parent = null;
    final HierarchyManager manager = view.getGraph2D().getHierarchyManager();
    if (manager != null) {
      Node localHitNode = hitInfoAt(view, graphX, graphY).getHitNode();
      if (localHitNode != null) {
        if (!manager.isGroupNode(localHitNode)) {
          parent = manager.getParentNode(localHitNode);
        }
        else {
          parent = localHitNode;
        }
      }
    }
    if (parent != null) {
      graph.firePreEvent();
    }

    final Node newNode = createNodeInHierarchy(graph, dropRealizer);

    if (parent != null) {
      setParent(newNode, parent);
      graph.firePostEvent();
    }
    return newNode;
  }

  private HitInfo hitInfoAt(Graph2DView view, double graphX, double graphY) {
    if (view.getHitInfoFactory() == null) {
      return new HitInfo(view, graphX, graphY, true, HitInfo.NODE);
    } else {
      return view.getHitInfoFactory().createHitInfo(graphX, graphY, 1, true);
    }
  }

  /**
   * Creates a node in graph regarding a group/folder hierarchy manager if applicable. 
   * 
   * @param graph the target graph
   * @param nodeRealizer the realizer of the node to create. 
   * @return a new node in the graph. 
   */
  private Node createNodeInHierarchy(final Graph2D graph, NodeRealizer nodeRealizer) {
    NodeRealizer actualDropRealizer = nodeRealizer;
    NodeRealizer closedGroupNodeRealizer = nodeRealizer;
    if (nodeRealizer instanceof ProxyShapeNodeRealizer) {
      final ProxyShapeNodeRealizer proxyShapeNodeRealizer = (ProxyShapeNodeRealizer) nodeRealizer;
      actualDropRealizer = proxyShapeNodeRealizer.getRealizerDelegate();
      if (proxyShapeNodeRealizer.realizerCount() > 1) {
        closedGroupNodeRealizer = actualDropRealizer == proxyShapeNodeRealizer.getRealizer(0) ? proxyShapeNodeRealizer.getRealizer(1) : proxyShapeNodeRealizer.getRealizer(0);
        closedGroupNodeRealizer.setCenter(actualDropRealizer.getCenterX(), actualDropRealizer.getCenterY());
        if (NodeRealizer.alternateFlow) {
          closedGroupNodeRealizer = actualDropRealizer;
        }
      } else {
        closedGroupNodeRealizer = actualDropRealizer;
      }
    }
    final HierarchyManager manager = graph.getHierarchyManager();
    Node dropNode;
    // special handling for group node creation
    if (manager != null && (actualDropRealizer instanceof GroupNodeRealizer || actualDropRealizer instanceof GenericGroupNodeRealizer)
        && manager.getGraphFactory() instanceof DefaultHierarchyGraphFactory) {
      final DefaultHierarchyGraphFactory factory = ((DefaultHierarchyGraphFactory) manager.getGraphFactory());
      final NodeRealizer groupNodeRealizer = factory.getDefaultGroupNodeRealizer();
      final NodeRealizer folderNodeRealizer = factory.getDefaultFolderNodeRealizer();

      graph.firePreEvent();
      if (((GroupFeature) actualDropRealizer).isGroupClosed()) {
        factory.setDefaultGroupNodeRealizer(closedGroupNodeRealizer);
        factory.setDefaultFolderNodeRealizer(actualDropRealizer);
        dropNode = manager.createFolderNode(graph);
        if (NodeRealizer.alternateFlow) {
          factory.setDefaultGroupNodeRealizer(actualDropRealizer);
          factory.setDefaultFolderNodeRealizer(closedGroupNodeRealizer);
          dropNode = manager.createGroupNode(graph);
        }
      } else {
        factory.setDefaultGroupNodeRealizer(actualDropRealizer);
        factory.setDefaultFolderNodeRealizer(closedGroupNodeRealizer);
        dropNode = manager.createGroupNode(graph);
      }
      graph.firePostEvent();

      // restore the default realizers of the factory
      factory.setDefaultFolderNodeRealizer(folderNodeRealizer);
      factory.setDefaultGroupNodeRealizer(groupNodeRealizer);
    } else {
      //last resort - insert directly into graph
      dropNode = graph.createNode(nodeRealizer);
    }
    return dropNode;
  }

  /**
   * Sets the given parent node to the given node.
   * This uses a {@link y.view.hierarchy.HierarchyManager} to setup the parent node.
   * @param toSet the node to set the parent of
   * @param dropParent the parent to set
   */
  protected void setParent(Node toSet, Node dropParent) {
    final Graph2D graph = (Graph2D)toSet.getGraph();
    final HierarchyManager hierarchyManager = HierarchyManager.getInstance(graph);

    AutoBoundsFeature autoBoundsFeature = null;
    if (dropParent != null) {
      autoBoundsFeature = graph.getRealizer(dropParent).getAutoBoundsFeature();
    }
    // disable autoboundsfeature temporarily
    boolean disableFeature = autoBoundsFeature != null && autoBoundsFeature.isAutoBoundsEnabled();
    if (disableFeature) {
      graph.backupRealizers(new NodeList(dropParent).nodes());
      autoBoundsFeature.setAutoBoundsEnabled(false);
    }

    try {
      hierarchyManager.setParentNode(toSet, dropParent);
    } finally {
      if (disableFeature) {
        autoBoundsFeature.setAutoBoundsEnabled(true);
      }
    }
  }

  /**
   * Performs a drop of an edge realizer at the given world coordinates.
   * This is called by the edge drop listener installed by {@link #createRealizerDropSupport(Graph2DView)}.
   * The edge is created by simulating mouse events on the edit mode found by {@link #findEditMode(Graph2DView)}.
   * @param view the view to receive the edge.
   * @param realizer the realizer to drop
   * @param graphX the x coordinate of the drop in world coordinates
   * @param graphY the y coordinate of the drop in world coordinates
   * @return true if this edge has been successfully dropped
   */
  protected boolean dropEdgeRealizer(Graph2DView view, EdgeRealizer realizer, double graphX, double graphY) {
    final EditMode editMode = findEditMode(view);
    if (editMode != null && isEdgeCreationAllowed(editMode) && editMode.getChild() == null) {
      ViewMode child = editMode.getCreateEdgeMode();
      if (child instanceof CreateEdgeMode) {
        CreateEdgeMode createEdgeMode = (CreateEdgeMode) child;
        Graph2D graph = view.getGraph2D();
        EdgeRealizer defaultRealizer = graph.getDefaultEdgeRealizer();
        if (realizer != null) {
          graph.setDefaultEdgeRealizer(realizer);
        }
        final Point p = new Point(view.toViewCoordX(graphX),
            view.toViewCoordY(graphY));
        Node source;
        if (createEdgeMode.view == null) {
          createEdgeMode.view = view;
          source = createEdgeMode.getHitInfo(graphX, graphY).getHitNode();
          createEdgeMode.view = null;
          if (NodeRealizer.alternateFlow) {
            source = createEdgeMode.getHitInfo(graphX, graphY).getHitNode();
          }
        } else {
          source = createEdgeMode.getHitInfo(graphX, graphY).getHitNode();
        }
        if (source != null && createEdgeMode.acceptSourceNode(source, graphX, graphY)) {
          if (graph.isSelected(source)) {
            graph.setSelected(source, false);
          }
          long timestamp = System.currentTimeMillis() - 6;
          editMode.mousePressed(new MouseEvent(view.getCanvasComponent(),
                                               MouseEvent.MOUSE_PRESSED,
                                               timestamp++, MouseEvent.BUTTON1_MASK, p.x,
                                               p.y,
                                               0, false,
                                               MouseEvent.BUTTON1));

          editMode.mouseDragged(new MouseEvent(view.getCanvasComponent(),
                                               MouseEvent.MOUSE_DRAGGED,
                                               timestamp++,
                                               MouseEvent.BUTTON1_MASK, p.x + 1000,
                                               p.y + 1000, 0,
                                               false));
          // the drag did not activate the create edge mode
          if (editMode.getChild() != createEdgeMode) {
            editMode.mouseDragged(new MouseEvent(view.getCanvasComponent(),
                                                 MouseEvent.MOUSE_DRAGGED,
                                                 timestamp++,
                                                 MouseEvent.BUTTON1_MASK, p.x, p.y, 0,
                                                 false));
            editMode.mouseReleased(
                new MouseEvent(view.getCanvasComponent(),
                               MouseEvent.MOUSE_RELEASED,
                               timestamp++, 0, p.x,
                               p.y, 0,
                               false, MouseEvent.BUTTON1));
            view.getGraph2D().updateViews();
            if (!NodeRealizer.alternateFlow) {
              view.getGraph2D().setDefaultEdgeRealizer(defaultRealizer);
              return false;
            }
          }
          editMode.mouseDragged(new MouseEvent(view.getCanvasComponent(),
                                               MouseEvent.MOUSE_DRAGGED,
                                               timestamp++,
                                               MouseEvent.BUTTON1_MASK, p.x, p.y, 0,
                                               false));
          view.getGraph2D().setDefaultEdgeRealizer(defaultRealizer);
          return true;
        }
        graph.setDefaultEdgeRealizer(defaultRealizer);
      }
    }
    return false;
  }

  /**
   * Template method called by {@link #dropEdgeRealizer(Graph2DView, EdgeRealizer, double, double)}.
   * This implementation returns the result of {@link EditMode#doAllowEdgeCreation()}.
   * Override to prohibit edge creation through edge realizer dnd.
   *
   * @param editMode The mode that possibly creates an edge.
   * @return true if the creation of an edge is allowed via the given editmode.
   * @see EditMode#doAllowEdgeCreation()
   * @see DropSupport#dropEdgeRealizer(Graph2DView, EdgeRealizer, double, double)
   */
  protected boolean isEdgeCreationAllowed(final EditMode editMode) {
    return editMode.doAllowEdgeCreation();
  }

  /**
   * Creates a transferable that will successfully drop to a graph view for node realizers
   * @param realizer the realizer to encapsulate in the transferable
   * @return the created transferable
   */
  public Transferable createTransferable(final NodeRealizer realizer) {
    String key = Long.toString(nextKey++);
    realizersByKey.put(key, new WeakReference(realizer));
    _g data = new _g();
    data.key = key;
    return new NodeTransferable(data);
  }

  /**
   * Creates a transferable that will successfully drop to a graph view for edge realizers
   * @param realizer the realizer to encapsulate in the transferable
   * @return the created transferable
   */
  public Transferable createTransferable(final EdgeRealizer realizer) {
    String key = Long.toString(nextKey++);
    realizersByKey.put(key, new WeakReference(realizer));
    _i data = new _i();
    data.key = key;
    return new EdgeTransferable(data);
  }

  /**
   * Gets the node realizer from the given transferable.
   * Falls back to the currently dragged node realizer if the transferable does not provide one.
   * @param t the transferable to retrieve the node realizer from
   * @return the node realizer that is encapsulated by the given transferable or null if none was found
   */
  NodeRealizer nodeRealizerOf(Transferable t) {
    NodeRealizer realizer = null;
    if (dragRealizer instanceof NodeRealizer) {
      realizer = (NodeRealizer) dragRealizer;
    }

    if (t == null) {
      return realizer;
    }
    try {
      _g data = (_g) t.getTransferData(nodeFlavor);
      return (NodeRealizer) ((WeakReference) realizersByKey.get(data.key)).get();
    } catch (UnsupportedFlavorException e) {
      //Can be safely ignored.
    } catch (java.io.IOException e) {
      //Can be safely ignored.
    } catch (RuntimeException rte) {
      //Can be safely ignored.
    }
    return realizer;
  }

  /**
   * Gets the edge realizer from the given transferable.
   * Falls back to the currently dragged edge realizer if the transferable does not provide one.
   * @param t the transferable to retrieve the edge realizer from
   * @return the edge realizer that is encapsulated by the given transferable or null if none was found
   */
  EdgeRealizer edgeRealizerOf(Transferable t) {
    EdgeRealizer realizer = null;
    if (dragRealizer instanceof EdgeRealizer) {
      realizer = (EdgeRealizer) dragRealizer;
    }

    if (t == null) {
      return realizer;
    }
    try {
      _i data = (_i) t.getTransferData(edgeFlavor);
      return (EdgeRealizer) ((WeakReference) realizersByKey.get(data.key)).get();
    } catch (UnsupportedFlavorException e) {
      //Can be safely ignored.
    } catch (java.io.IOException e) {
      //Can be safely ignored.
    } catch (RuntimeException rte) {
      //Can be safely ignored.
    }
    return realizer;
  }

  /**
   * The data flavor for node realizer transfers.
   */
  private static final DataFlavor nodeFlavor;

  /**
   * The data flavor for edge realizer transfers.
   */
  private static final DataFlavor edgeFlavor;

  private static final DataFlavor dataFlavor;
  final static class _g implements Serializable {
    String key;
  }

  final static class _i implements Serializable {
    String key;
  }

  static final class _j implements Serializable {
    String key;
  }

  static final class NodeTransferable implements Transferable {
    private final _g data;

    NodeTransferable(final _g data) {
      this.data = data;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
      if (flavor == nodeFlavor) {
        return data;
      } else {
        throw new UnsupportedFlavorException(flavor);
      }
    }

    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[]{nodeFlavor};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return nodeFlavor.equals(flavor);
    }
  }

  static final class EdgeTransferable implements Transferable {
    private final _i data;

    EdgeTransferable(final _i data) {
      this.data = data;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
      if (flavor == edgeFlavor) {
        return data;
      } else {
        throw new UnsupportedFlavorException(flavor);
      }
    }

    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[]{edgeFlavor};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return edgeFlavor.equals(flavor);
    }
  }

  static final class MultiplexerTransferable implements Transferable {
    private _j data;

    MultiplexerTransferable(_j data) {
      this.data = data;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
      if (flavor == dataFlavor) {
        return data;
      } else {
        throw new UnsupportedFlavorException(flavor);
      }
    }

    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[]{dataFlavor};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return dataFlavor.equals(flavor);
    }
  }

  static Class loadClass(String classString) {
    try {
      return Class.forName(classString);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static final Method getTransferableMethod;

  static Class dropTargetDragEventClass;
  static Class nodeKeyClass;
  static Class edgeKeyClass;
  static Class dataKeyClass;

  static {
    Method _getTransferableMethod = null;
    try {
      _getTransferableMethod = (dropTargetDragEventClass == null ? dropTargetDragEventClass = loadClass("java.awt.dnd.DropTargetDragEvent") : dropTargetDragEventClass).
          getMethod("getTransferable");
    } catch (NoSuchMethodException e) {
      // ignore
    } catch (Error error) {
      // ignore
    } catch (Exception exception) {
      // ignore
    }
    getTransferableMethod = _getTransferableMethod;

    nodeFlavor = new DataFlavor(nodeKeyClass != null ? nodeKeyClass : (nodeKeyClass = loadClass("y.view.DropSupport$_g")), "Node");
    edgeFlavor = new DataFlavor(edgeKeyClass != null ? edgeKeyClass : (edgeKeyClass = loadClass("y.view.DropSupport$_i")), "Edge");
    dataFlavor = new DataFlavor(dataKeyClass != null ? dataKeyClass : (dataKeyClass = loadClass("y.view.DropSupport$_j")), "Data");
  }
}
