package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import y.base.Node;
import y.base.NodeCursor;
import y.geom.Geom;
import y.geom.YPoint;
import y.view.hierarchy.AutoBoundsFeature;
import y.view.hierarchy.HierarchyManager;

/**
 * Base class for snap contexts.
 * This class maintains additional snap results and snap lines and
 * paints the snap lines of the current snap results.
 * @see #processSnapResults(java.util.List,y.geom.YPoint)
 * @see #addSnapLine(SnapLine)
 */
public class AbstractSnapContext {
  private Drawable drawable;
  
  private Graph2DView view;

  private List snapResults;
  private double snapDistance;

  private double offsetX;
  private double offsetY;

  private List additionalSnapLines;
  private List additionalSnapResults;
  private boolean renderingSnapLines;
  private Color snapLineColor;
  private YPoint initialCoordinates;

  
  public AbstractSnapContext(Graph2DView view) {
    this.offsetX = 0;
    this.offsetY = 0;
    this.snapResults = Collections.EMPTY_LIST;
    this.snapDistance = 5;
    this.additionalSnapLines = new ArrayList();
    this.additionalSnapResults = new ArrayList();
    this.renderingSnapLines = true;
    this.snapLineColor = Color.LIGHT_GRAY;
    this.initialCoordinates = YPoint.ORIGIN;
    
    this.view = view;
    drawable = new Drawable() {
      public void paint(Graphics2D gfx) {
        gfx.setColor(snapLineColor);
        if (snapResults == null || !renderingSnapLines) {
          return;
        }
        YPoint snappedPoint = new YPoint(initialCoordinates.x + offsetX, initialCoordinates.y + offsetY);
        for (int i = 0; i < snapResults.size(); i++) {
          SnapResult sr = (SnapResult) snapResults.get(i);
          sr.getDrawable(AbstractSnapContext.this, snappedPoint).paint(gfx);
        }
      }

      public Rectangle getBounds() {
        Rectangle bounds = new Rectangle(0, 0, -1, -1);
        if (snapResults == null || !renderingSnapLines) {
          return bounds;
        }
        YPoint snappedPoint = new YPoint(initialCoordinates.x + offsetX, initialCoordinates.y + offsetY);
        for (int i = 0; i < snapResults.size(); i++) {
          SnapResult sr = (SnapResult) snapResults.get(i);
          Rectangle bnds = sr.getDrawable(AbstractSnapContext.this, snappedPoint).getBounds();
          Geom.calcUnion(bnds, bounds, bounds);
        }
        return bounds;
      }
    };
  }

  /**
   * Returns the color that is currently used to paint the snap lines.
   * @see #setSnapLineColor(java.awt.Color)
   */
  public Color getSnapLineColor() {
    return snapLineColor;
  }

  /**
   * Sets the color that is used to paint the snap lines.
   * @param snapLineColor The new color.
   */
  public void setSnapLineColor(Color snapLineColor) {
    this.snapLineColor = snapLineColor;
  }
  
  /**
   * Returns whether this context should render {@link y.view.SnapLine}s as returned
   * from {@link y.view.SnapResult}s using {@link y.view.SnapResult#getDrawable(SnapContext,YPoint)}.
   * The default value is <em>true</em>
   * @see #setRenderingSnapLines(boolean)
   */
  public boolean isRenderingSnapLines() {
    return renderingSnapLines;
  }

  /**
   * Enables or disables the rendering of {@link y.view.SnapLine}s as returned
   * from {@link y.view.SnapResult}s using {@link y.view.SnapResult#getDrawable(SnapContext,YPoint)}.
   * @param renderingSnapLines The new value.
   */
  public void setRenderingSnapLines(boolean renderingSnapLines) {
    this.renderingSnapLines = renderingSnapLines;
  }
    
  /**
   * Clears all additional {@link y.view.SnapResult}s that have been registered before.
   * @see #addSnapResult(SnapResult)
   */
  public void clearAdditionalSnapResults() {
    additionalSnapResults.clear();
  }

  /**
   * Removes a previously registered {@link y.view.SnapResult}.
   */
  public void removeSnapResult(SnapResult sr) {
    additionalSnapResults.remove(sr);
  }

  /**
   * Adds an additional SnapResult.
   * The SnapResult will be considered in the next call to
   * {@link #processSnapResults(java.util.List,y.geom.YPoint)}.
   */
  public void addSnapResult(SnapResult sr) {
    additionalSnapResults.add(sr);
  }

  /**
   * Adds the additional SnapResults that have been registered
   * previously, then sorts and processes the snap results.
   * Results that do not apply to the snapped location and results with
   * a duplicate tag are removed.
   * @param snapResults The snapResults to be processed.
   * @param newLocation The new location for the point that is snapped.
   *
   * @return The new location for the point that is snapped.
   * This may be different from <code>newLocation</code>.
   *
   * @see #addSnapResult(SnapResult)
   */
  protected YPoint processSnapResults(List snapResults, YPoint newLocation) {
    YPoint initialCoords = getInitialCoordinates();
    this.snapResults = snapResults;
    this.snapResults.addAll(additionalSnapResults);
    YPoint ret;
    if (this.snapResults.size() > 0) {
      Collections.sort(this.snapResults);
      byte snapLocation = 0;
      Point2D.Double out = new Point2D.Double(newLocation.x, newLocation.y);
      for (int i = 0; i < this.snapResults.size(); i++) {
        SnapResult sr = (SnapResult) this.snapResults.get(i);
        snapLocation = sr.snap(newLocation, out, snapLocation);
      }
      ret = snapLocation != 0 ? new YPoint(out.x, out.y) : newLocation;
      HashSet tags = new HashSet();
      for (int i = this.snapResults.size() - 1; i >= 0; i--) {
        SnapResult sr = (SnapResult) this.snapResults.get(i);
        if (!sr.isSnapped(newLocation, ret, snapLocation)) {
          this.snapResults.remove(i);
          continue;
        }
        if (sr.getTag() != null) {
          if (!tags.add(sr.getTag())) {
            this.snapResults.remove(i);
          }
        }
      }
      // store the delta between initial and snapped coordinates
      this.offsetX = ret.x - initialCoords.x;
      this.offsetY = ret.y - initialCoords.y;
    } else {
      this.offsetX = newLocation.x - initialCoords.x;
      this.offsetY = newLocation.y - initialCoords.y;
      ret = newLocation;
    }
    return ret;
  }
  
  /**
   * Returns the view for which this context was created.
   */
  public Graph2DView getView() {
    return view;
  }

  /**
   * Returns a Drawable that can be used to visualize this
   * SnapContext.
   */
  public Drawable getDrawable() {
    return drawable;
  }

  /**
   * Sets the reference to the view that should be snapped in.
   */
  public void setView(Graph2DView view) {
    this.view = view;
  }

  /**
   * Draws a line with a cross bar and an arrow head at both ends.
   */
  static void drawArrow(Graphics2D gfx, double x1, double y1, double x2, double y2) {
    gfx.draw(new Line2D.Double(x1, y1, x2, y2));
    double dx;
    double dy;
    if (x1 == x2) {
      dx = 0;
      dy = y1 > y2 ? -1 : 1;
    } else if (y1 == y2) {
      dx = x1 > x2 ? -1 : 1;
      dy = 0;
    } else {
      dx = x2 - x1;
      dy = y2 - y1;
      double numerator = dx*dx+dy*dy;
      double len = Math.sqrt(numerator);
      if (numerator == 0) {
        dx = 1;
        dy = 0;
      } else {
        dx /= len;
        dy /= len;
      }
    }
    final double m = 5;
    dx *= m;
    dy *= m;
    double ndx = -dy;
    double ndy = dx;
    gfx.draw(new Line2D.Double(x1 + ndx, y1 + ndy, x1 - ndx, y1 - ndy));
    gfx.draw(new Line2D.Double(x1, y1, x1 + ndx + dx, y1 + ndy + dy));
    gfx.draw(new Line2D.Double(x1, y1, x1 - ndx + dx, y1 - ndy + dy));

    gfx.draw(new Line2D.Double(x2 + ndx, y2 + ndy, x2 - ndx, y2 - ndy));
    gfx.draw(new Line2D.Double(x2, y2, x2 + ndx - dx, y2 + ndy - dy));
    gfx.draw(new Line2D.Double(x2, y2, x2 - ndx - dx, y2 - ndy - dy));
  }

  /**
   * Draws a line with an arrow head at both ends.
   */
  static void drawArrowHeads(Graphics2D gfx, double x1, double y1, double x2, double y2) {
    gfx.draw(new Line2D.Double(x1, y1, x2, y2));
    double dx;
    double dy;
    if (x1 == x2) {
      dx = 0;
      dy = y1 > y2 ? -1 : 1;
    } else if (y1 == y2) {
      dx = x1 > x2 ? -1 : 1;
      dy = 0;
    } else {
      dx = x2 - x1;
      dy = y2 - y1;
      double numerator = dx*dx+dy*dy;
      double len = Math.sqrt(numerator);
      if (numerator == 0) {
        dx = 1;
        dy = 0;
      } else {
        dx /= len;
        dy /= len;
      }
    }
    final double m = 5;
    dx *= m;
    dy *= m;
    double ndx = -dy;
    double ndy = dx;
    gfx.draw(new Line2D.Double(x1, y1, x1 + ndx + dx, y1 + ndy + dy));
    gfx.draw(new Line2D.Double(x1, y1, x1 - ndx + dx, y1 - ndy + dy));

    gfx.draw(new Line2D.Double(x2, y2, x2 + ndx - dx, y2 + ndy - dy));
    gfx.draw(new Line2D.Double(x2, y2, x2 - ndx - dx, y2 - ndy - dy));
  }

  /**
   * Returns true if the given node intersects the visible rectangle
   * of the view.
   */
  protected boolean intersectsView(NodeRealizer nr) {
    return view.getVisibleRect().intersects(nr.getX(), nr.getY(), nr.getWidth(), nr.getHeight());
  }

  /**
   * Returns true if the given line intersects the visible rectangle
   * of the view.
   */
  protected boolean intersectsView(EdgeRealizer er, YPoint start, YPoint target) {
    return view.getVisibleRect().intersectsLine(start.x, start.y, target.x, target.y);
  }

  /**
   * This method expands the given Collection of selected nodes with
   * auto-bounds information, if hierarchical supports is active, and
   * adds all remaining nodes of the graph to the given Collection fixed.
   */
  protected void collectFixedNodes(Collection selectedNodes, Collection fixed) {
    Graph2D graph = view.getGraph2D();
    HierarchyManager hm = graph.getHierarchyManager();
    Set temp = new HashSet();
    if (hm != null) {
      for (Iterator it = selectedNodes.iterator(); it.hasNext();) {
        Node n = (Node) it.next();
        if (!graph.contains(n)) {
          continue;
        }
        for (Node parent = hm.getParentNode(n); parent != null; parent = hm.getParentNode(parent)) {
          if (hasAutoBounds(parent)) {
            if (!temp.add(parent)) {
              break;
            }
          } else {
            break;
          }
        }
      }
    }
    temp.addAll(selectedNodes);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      if (!temp.contains(n)) {
        fixed.add(n);
      }
    }
  }

  private boolean hasAutoBounds(Node node) {
    Graph2D graph = view.getGraph2D();
    if (graph != null) {
      NodeRealizer nr = graph.getRealizer(node);
      AutoBoundsFeature abf = nr.getAutoBoundsFeature();
      return abf != null && abf.isAutoBoundsEnabled();
    } else {
      return true;
    }
  }

  /**
   * Get the distance, up to which this context returns snap result.
   * @return the distance, up to which the contexts returns snap locations in pixels.
   * @see #setSnapDistance(double)
   */
  public double getSnapDistance() {
    return snapDistance;
  }

  /**
   * Set distance, up to which this context returns snap locations in pixels.
   * The default distance for snapping is 5 pixels.
   * @param snapDistance the new distance for snapping.
   */
  public void setSnapDistance(double snapDistance) {
    this.snapDistance = snapDistance;
  }

  /**
   * Removes all additional snap results registered before and removes this SnapContexts
   * drawable from the view. This can be used by subclasses to cleanup.
   * @see #initialize()
   */
  public void cleanUp () {
    clearAdditionalSnapResults();
    if (view != null) {
      view.removeDrawable(getDrawable());
    }
    snapResults = Collections.EMPTY_LIST;
    this.initialCoordinates = YPoint.ORIGIN;
  }

  /**
   * (Re-)Adds the <em>drawable</em> of this context to the associated view.
   * @see #cleanUp() 
   */
  protected void initialize() {
    getView().addDrawable(getDrawable());
  }

  /**
   * Resets the snap results.
   */
  public void resetResults() {
    snapResults = Collections.EMPTY_LIST;
  }

  /**
   * Removes all additional {@link y.view.SnapLine}s registered before.
   * @see #addSnapLine(y.view.SnapLine)
   */
  public void clearAdditionalSnapLines() {
    this.additionalSnapLines.clear();
  }

  /**
   * Adds an additional {@link y.view.SnapLine}.
   * @see #getAdditionalSnapLines()
   */
  public void addSnapLine(SnapLine additional) {
    additionalSnapLines.add(additional);
  }

  /**
   * Returns a list with the additional snap lines previously added
   * by {@link #addSnapLine(SnapLine)}.
   */
  protected List getAdditionalSnapLines() {
    return additionalSnapLines;
  }

  /**
   * Sets the coordinates before snapping occurs.
   * This point is used for rendering auxiliary graphics only.
   * @see #getInitialCoordinates()
   */
  public void setInitialCoordinates(YPoint coords) {
    this.initialCoordinates = coords;
  }

  /**
   * Returns the coordinates before snapping occurs.
   * This point is used for rendering auxiliary graphics only.
   * @see #setInitialCoordinates(y.geom.YPoint) 
   */
  public YPoint getInitialCoordinates() {
    return this.initialCoordinates;
  }
}
