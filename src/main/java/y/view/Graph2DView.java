package y.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;

import y.anim.AnimationListener;
import y.base.GraphEvent;
import y.base.GraphListener;

/**
 * A Swing component that shows a Graph2D. The view maps world coordinates to
 * the pixels of its canvas by a zoom factor and the world point at the upper
 * left corner; scroll bars move it over the graph.
 */
public class Graph2DView extends JPanel implements View, AnimationListener
{
  private Graph2D graph;
  private final Graph2DCanvas canvas = new Graph2DCanvas(this);
  private final JScrollBar verticalBar = new JScrollBar(JScrollBar.VERTICAL);
  private final JScrollBar horizontalBar = new JScrollBar(JScrollBar.HORIZONTAL);
  private int verticalPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED;
  private int horizontalPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED;
  private boolean adjustingBars;

  private double zoom = 1;
  // world coordinates of the upper left corner of the canvas
  private double viewX;
  private double viewY;

  private Graph2DRenderer renderer = new DefaultGraph2DRenderer();
  private BackgroundRenderer backgroundRenderer = new BackgroundRenderer()
  {
    public void paint(Graphics2D gfx, int x, int y, int w, int h)
    {
      Color color = gfx.getColor();
      gfx.setColor(canvas.getBackground());
      gfx.fillRect(x, y, w, h);
      gfx.setColor(color);
    }
  };
  private HitInfoFactory hitInfoFactory;
  private final ArrayList drawables = new ArrayList();
  private final ArrayList viewModes = new ArrayList();
  private boolean gridMode;
  private double gridResolution = 10;
  private final GraphObserver observer = new GraphObserver();

  /** Creates a view of a new, empty graph. */
  public Graph2DView()
  {
    this(new Graph2D());
  }

  /** Creates a view of the given graph. */
  public Graph2DView(Graph2D graph)
  {
    super(new BorderLayout());
    canvas.setBackground(Color.white);
    canvas.setForeground(Color.black);
    add(canvas, BorderLayout.CENTER);
    add(verticalBar, BorderLayout.EAST);
    add(horizontalBar, BorderLayout.SOUTH);
    verticalBar.setVisible(false);
    horizontalBar.setVisible(false);
    AdjustmentListener scroller = new AdjustmentListener()
    {
      public void adjustmentValueChanged(AdjustmentEvent e)
      {
        if (!adjustingBars) {
          viewX = horizontalBar.getValue();
          viewY = verticalBar.getValue();
          canvas.repaint();
        }
      }
    };
    verticalBar.addAdjustmentListener(scroller);
    horizontalBar.addAdjustmentListener(scroller);
    setGraph2D(graph);
  }

  //
  // the graph
  //

  public Graph2D getGraph2D()
  {
    return graph;
  }

  /**
   * Shows the given graph; the view registers with it as its current view
   * and fires the property change "Graph2D".
   */
  public void setGraph2D(Graph2D graph)
  {
    Graph2D old = this.graph;
    if (old != null) {
      old.removeView(this);
      old.removeGraphListener(observer);
      old.removeGraph2DListener(observer);
      old.removeGraph2DSelectionListener(observer);
    }
    this.graph = graph;
    graph.registerView(this);
    graph.setCurrentView(this);
    graph.addGraphListener(observer);
    graph.addGraph2DListener(observer);
    graph.addGraph2DSelectionListener(observer);
    firePropertyChange("Graph2D", old, graph);
    updateView();
  }

  public JComponent getComponent()
  {
    return this;
  }

  /** Returns the component on which the graph is painted. */
  public JComponent getCanvasComponent()
  {
    return canvas;
  }

  public void updateView()
  {
    canvas.repaint();
  }

  public void updateView(double x, double y, double w, double h)
  {
    canvas.repaint(toViewCoordX(x) - 1, toViewCoordY(y) - 1,
        (int) Math.ceil(w * zoom) + 3, (int) Math.ceil(h * zoom) + 3);
  }

  //
  // world coordinates
  //

  public double getZoom()
  {
    return zoom;
  }

  /** Sets the zoom factor, keeping the center. */
  public void setZoom(double zoom)
  {
    Point2D center = getCenter();
    this.zoom = zoom;
    setCenter(center.getX(), center.getY());
  }

  /** Returns the world point shown at the center of the canvas. */
  public Point2D getCenter()
  {
    return new Point2D.Double(viewX + canvas.getWidth() / (2 * zoom),
        viewY + canvas.getHeight() / (2 * zoom));
  }

  /** Shows the given world point at the center of the canvas. */
  public void setCenter(double x, double y)
  {
    viewX = x - canvas.getWidth() / (2 * zoom);
    viewY = y - canvas.getHeight() / (2 * zoom);
  }

  /** Zooms and centers the view so that the given world area just fits. */
  public void zoomToArea(double x, double y, double w, double h)
  {
    if (w > 0 && h > 0 && canvas.getWidth() > 0 && canvas.getHeight() > 0) {
      zoom = Math.min(canvas.getWidth() / w, canvas.getHeight() / h);
    }
    setCenter(x + w / 2, y + h / 2);
  }

  /** Zooms and centers the view so that the whole graph fits. */
  public void fitContent()
  {
    Rectangle box = graph.getBoundingBox();
    if (box.width >= 0) {
      zoomToArea(box.x - 10, box.y - 10, box.width + 20, box.height + 20);
    }
  }

  /**
   * Changes zoom and center; an animated change takes the preferred duration
   * of a ViewAnimation.
   */
  public void focusView(double newZoom, Point2D newCenter, boolean animated)
  {
    if (!animated) {
      setZoom(newZoom);
      setCenter(newCenter.getX(), newCenter.getY());
      updateView();
      return;
    }
    final ViewAnimation animation = new ViewAnimation(this, newZoom, newCenter);
    animation.initAnimation();
    final long start = System.currentTimeMillis();
    final Timer timer = new Timer(20, null);
    timer.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        double time = Math.min(1, (System.currentTimeMillis() - start) / (double) animation.preferredDuration());
        animation.calcFrame(time);
        updateView();
        if (time >= 1) {
          timer.stop();
          animation.disposeAnimation();
        }
      }
    });
    timer.start();
  }

  public double toWorldCoordX(int x)
  {
    return viewX + x / zoom;
  }

  public double toWorldCoordY(int y)
  {
    return viewY + y / zoom;
  }

  public int toViewCoordX(double x)
  {
    return (int) Math.floor((x - viewX) * zoom);
  }

  public int toViewCoordY(double y)
  {
    return (int) Math.floor((y - viewY) * zoom);
  }

  /** Returns the area shown by the canvas, in world coordinates. */
  public Rectangle getVisibleRect()
  {
    Rectangle2D.Double world = new Rectangle2D.Double(viewX, viewY,
        canvas.getWidth() / zoom, canvas.getHeight() / zoom);
    return world.getBounds();
  }

  //
  // scroll bars
  //

  public int getVerticalScrollBarPolicy()
  {
    return verticalPolicy;
  }

  public int getHorizontalScrollBarPolicy()
  {
    return horizontalPolicy;
  }

  /** Sets the ScrollPaneConstants policies of the two scroll bars. */
  public void setScrollBarPolicy(int vertical, int horizontal)
  {
    verticalPolicy = vertical;
    horizontalPolicy = horizontal;
    updateScrollBars();
  }

  /** Sets the ranges of the scroll bars to the union of the graph and the visible area. */
  void updateScrollBars()
  {
    Rectangle visible = getVisibleRect();
    Rectangle world = graph.getBoundingBox();
    if (world.width < 0) {
      world = visible;
    }
    world.add(visible);
    adjustingBars = true;
    boolean changed = adjust(horizontalBar, horizontalPolicy == ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS,
        horizontalPolicy == ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER,
        visible.x, visible.width, world.x, world.x + world.width);
    changed |= adjust(verticalBar, verticalPolicy == ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
        verticalPolicy == ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
        visible.y, visible.height, world.y, world.y + world.height);
    adjustingBars = false;
    if (changed) {
      revalidate();
    }
  }

  private static boolean adjust(JScrollBar bar, boolean always, boolean never,
                                int value, int extent, int min, int max)
  {
    bar.setValues(value, extent, min, max);
    boolean visible = always || (!never && extent < max - min);
    boolean changed = bar.isVisible() != visible;
    bar.setVisible(visible);
    return changed;
  }

  //
  // painting
  //

  public Graph2DRenderer getGraph2DRenderer()
  {
    return renderer;
  }

  public void setGraph2DRenderer(Graph2DRenderer renderer)
  {
    this.renderer = renderer;
  }

  public BackgroundRenderer getBackgroundRenderer()
  {
    return backgroundRenderer;
  }

  public void setBackgroundRenderer(BackgroundRenderer backgroundRenderer)
  {
    this.backgroundRenderer = backgroundRenderer;
  }

  /** Adds a drawable that is painted above the graph. */
  public void addDrawable(Drawable drawable)
  {
    drawables.add(drawable);
  }

  public void removeDrawable(Drawable drawable)
  {
    drawables.remove(drawable);
  }

  /** Paints what lies below the graph: the grid, in grid mode. */
  public void paintBeforeGraph(Graphics2D gfx)
  {
    if (gridMode && gridResolution * zoom >= 4) {
      Rectangle world = getVisibleRect();
      gfx.setColor(Color.lightGray);
      Rectangle2D.Double dot = new Rectangle2D.Double(0, 0, 1 / zoom, 1 / zoom);
      for (double x = Math.floor(world.x / gridResolution) * gridResolution; x <= world.getMaxX(); x += gridResolution) {
        for (double y = Math.floor(world.y / gridResolution) * gridResolution; y <= world.getMaxY(); y += gridResolution) {
          dot.x = x;
          dot.y = y;
          gfx.fill(dot);
        }
      }
    }
  }

  /** Paints what lies above the graph: the drawables of the view. */
  public void paintAfterGraph(Graphics2D gfx)
  {
    for (int i = 0; i < drawables.size(); i++) {
      ((Drawable) drawables.get(i)).paint(gfx);
    }
  }

  //
  // interaction
  //

  public Cursor getViewCursor()
  {
    return canvas.getCursor();
  }

  public void setViewCursor(Cursor cursor)
  {
    canvas.setCursor(cursor);
  }

  public boolean getGridMode()
  {
    return gridMode;
  }

  public void setGridMode(boolean gridMode)
  {
    this.gridMode = gridMode;
  }

  public double getGridResolution()
  {
    return gridResolution;
  }

  public void setGridResolution(double gridResolution)
  {
    this.gridResolution = gridResolution;
  }

  /** Returns an iterator over the view modes of this view. */
  public Iterator getViewModes()
  {
    return viewModes.iterator();
  }

  /** Adds a view mode: it gets the mouse events of the canvas and is activated. */
  public void addViewMode(ViewMode mode)
  {
    viewModes.add(mode);
    mode.view = this;
    canvas.addMouseListener(mode);
    canvas.addMouseMotionListener(mode);
    mode.activate(true);
  }

  /** Deactivates and removes a view mode. */
  public void removeViewMode(ViewMode mode)
  {
    if (viewModes.remove(mode)) {
      canvas.removeMouseListener(mode);
      canvas.removeMouseMotionListener(mode);
      mode.activate(false);
    }
  }

  /** Returns the factory of the hit infos of this view, or null for the default hit test. */
  public HitInfoFactory getHitInfoFactory()
  {
    return hitInfoFactory;
  }

  public void setHitInfoFactory(HitInfoFactory hitInfoFactory)
  {
    this.hitInfoFactory = hitInfoFactory;
  }

  /** Repaints the view when its graph changes. */
  private final class GraphObserver implements GraphListener, Graph2DListener, Graph2DSelectionListener
  {
    public void onGraphEvent(GraphEvent e)
    {
      updateView();
    }

    public void onGraph2DEvent(Graph2DEvent e)
    {
      updateView();
    }

    public void onGraph2DSelectionEvent(Graph2DSelectionEvent e)
    {
      updateView();
    }
  }
}
