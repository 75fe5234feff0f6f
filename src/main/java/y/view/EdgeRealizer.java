package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import y.base.Edge;
import y.geom.YPoint;
import y.layout.EdgeLayout;

/**
 * The visual representation of an edge: its ports, bends, labels, arrows,
 * line style and selection state. The path runs from the source port through
 * the bends to the target port and is clipped at the node outlines.
 */
public abstract class EdgeRealizer implements EdgeLayout
{
  /** The token of the NodePort at the source end, or null. */
  Object vb;
  /** The token of the NodePort at the target end, or null. */
  Object zb;

  private Edge edge;
  private final Port sourcePort = new Port();
  private final Port targetPort = new Port();
  private final BendList bends = new BendList();
  private final ArrayList labels = new ArrayList();
  private Color lineColor = Color.black;
  private LineType lineType = LineType.LINE_1;
  private Arrow sourceArrow = Arrow.NONE;
  private Arrow targetArrow = Arrow.NONE;
  private byte layer;
  private boolean selected;
  private boolean reversedPathRenderingEnabled;

  private boolean dirty = true;
  private List points = Collections.EMPTY_LIST;
  private GeneralPath path;

  public EdgeRealizer()
  {
    sourcePort.setOwner(this);
    targetPort.setOwner(this);
  }

  /**
   * Creates a realizer with the port offsets, bends, labels and style of the given one.
   */
  public EdgeRealizer(EdgeRealizer r)
  {
    this();
    sourcePort.setOffsets(r.sourcePort.getOffsetX(), r.sourcePort.getOffsetY());
    targetPort.setOffsets(r.targetPort.getOffsetX(), r.targetPort.getOffsetY());
    for (BendCursor bc = r.bends(); bc.ok(); bc.next()) {
      appendBend(bc.bend().getX(), bc.bend().getY());
    }
    for (int i = 0; i < r.labelCount(); i++) {
      addLabel((EdgeLabel) r.getLabel(i).clone());
    }
    lineColor = r.lineColor;
    lineType = r.lineType;
    sourceArrow = r.sourceArrow;
    targetArrow = r.targetArrow;
    layer = r.layer;
    reversedPathRenderingEnabled = r.reversedPathRenderingEnabled;
  }

  /** Returns an unbound copy of this realizer. */
  public EdgeRealizer createCopy()
  {
    return createCopy(this);
  }

  /** Returns an unbound copy of the given realizer, of the class of this realizer. */
  public abstract EdgeRealizer createCopy(EdgeRealizer r);

  //
  // binding
  //

  public void bindEdge(Edge edge)
  {
    this.edge = edge;
    setDirty();
  }

  public Edge getEdge()
  {
    return edge;
  }

  /** Returns the graph of the bound edge, or null. */
  public Graph2D getGraph()
  {
    return edge != null && edge.getGraph() instanceof Graph2D ? (Graph2D) edge.getGraph() : null;
  }

  /** Returns the bound edge if it is in a graph, otherwise null. */
  Object h()
  {
    return getGraph() != null ? edge : null;
  }

  public NodeRealizer getSourceRealizer()
  {
    Graph2D graph = getGraph();
    return graph != null ? graph.getRealizer(edge.source()) : null;
  }

  public NodeRealizer getTargetRealizer()
  {
    Graph2D graph = getGraph();
    return graph != null ? graph.getRealizer(edge.target()) : null;
  }

  //
  // ports and bends (the EdgeLayout view)
  //

  public Port getSourcePort()
  {
    return sourcePort;
  }

  public Port getTargetPort()
  {
    return targetPort;
  }

  /** Returns the source port offset from the center of the source node. */
  public YPoint getSourcePoint()
  {
    return new YPoint(sourcePort.getOffsetX(), sourcePort.getOffsetY());
  }

  public void setSourcePoint(YPoint p)
  {
    sourcePort.setOffsets(p.x, p.y);
  }

  /** Returns the target port offset from the center of the target node. */
  public YPoint getTargetPoint()
  {
    return new YPoint(targetPort.getOffsetX(), targetPort.getOffsetY());
  }

  public void setTargetPoint(YPoint p)
  {
    targetPort.setOffsets(p.x, p.y);
  }

  public Bend appendBend(double x, double y)
  {
    Bend bend = new Bend(this, x, y);
    bends.addLast(bend);
    setDirty();
    return bend;
  }

  public void removeBend(Bend bend)
  {
    bends.remove(bend);
    setDirty();
  }

  public int bendCount()
  {
    return bends.size();
  }

  public BendCursor bends()
  {
    return bends.bends();
  }

  /** Returns the list of the bends itself. */
  BendList bendList()
  {
    return bends;
  }

  /** Called when a bend has moved from the given location. */
  protected void bendChanged(Bend bend, double oldX, double oldY)
  {
  }

  public int pointCount()
  {
    return bendCount();
  }

  public YPoint getPoint(int i)
  {
    return ((Bend) bends.elementAt(i)).toPoint();
  }

  public void addPoint(double x, double y)
  {
    appendBend(x, y);
  }

  public void setPoint(int i, double x, double y)
  {
    ((Bend) bends.elementAt(i)).setLocation(x, y);
  }

  public void clearPoints()
  {
    bends.clear();
    setDirty();
  }

  //
  // labels
  //

  public int labelCount()
  {
    return labels.size();
  }

  public EdgeLabel getLabel(int i)
  {
    return (EdgeLabel) labels.get(i);
  }

  /** Returns the first label; a realizer without labels gets one. */
  public EdgeLabel getLabel()
  {
    if (labels.isEmpty()) {
      addLabel(new EdgeLabel());
    }
    return getLabel(0);
  }

  public void addLabel(EdgeLabel label)
  {
    labels.add(label);
    label.bindRealizer(this);
  }

  public void removeLabel(EdgeLabel label)
  {
    labels.remove(label);
  }

  public String getLabelText()
  {
    return labels.isEmpty() ? "" : getLabel(0).getText();
  }

  public void setLabelText(String text)
  {
    getLabel().setText(text);
  }

  //
  // style and state
  //

  public Color getLineColor()
  {
    return lineColor;
  }

  public void setLineColor(Color color)
  {
    lineColor = color;
  }

  public LineType getLineType()
  {
    return lineType;
  }

  public void setLineType(LineType type)
  {
    lineType = type;
  }

  public Arrow getSourceArrow()
  {
    return sourceArrow;
  }

  public void setSourceArrow(Arrow arrow)
  {
    sourceArrow = arrow;
  }

  public Arrow getTargetArrow()
  {
    return targetArrow;
  }

  public void setTargetArrow(Arrow arrow)
  {
    targetArrow = arrow;
  }

  /** Returns whether the path is drawn from the target to the source. */
  public boolean isReversedPathRenderingEnabled()
  {
    return reversedPathRenderingEnabled;
  }

  public void setReversedPathRenderingEnabled(boolean enabled)
  {
    reversedPathRenderingEnabled = enabled;
    setDirty();
  }

  public byte getLayer()
  {
    return layer;
  }

  public void setLayer(byte layer)
  {
    this.layer = layer;
  }

  public boolean isSelected()
  {
    return selected;
  }

  /** Sets the selection state; a change is reported to the graph. */
  public void setSelected(boolean selected)
  {
    if (this.selected != selected) {
      this.selected = selected;
      Graph2D graph = getGraph();
      if (graph != null) {
        graph.fireGraph2DSelectionEvent(edge);
      }
    }
  }

  /** Returns whether the ports of the given realizer are painted: when it is selected. */
  static boolean shouldPaintPorts(EdgeRealizer er, Graphics2D gfx)
  {
    return er.isSelected() && YRenderingHints.isSelectionPaintingEnabled(gfx);
  }

  //
  // path
  //

  /** Marks the path and the label positions for recalculation. */
  public void setDirty()
  {
    dirty = true;
    for (int i = 0; i < labels.size(); i++) {
      getLabel(i).setOffsetDirty();
    }
  }

  /** Returns the drawn path of the edge. */
  public GeneralPath getPath()
  {
    if (dirty) {
      points = calculatePoints();
      List drawn = points;
      if (reversedPathRenderingEnabled) {
        drawn = new ArrayList(points);
        Collections.reverse(drawn);
      }
      path = createPath(drawn);
      dirty = false;
    }
    return path;
  }

  /**
   * Creates the drawn path through the given points, which start and end at
   * the node outlines.
   */
  protected GeneralPath createPath(List points)
  {
    GeneralPath path = new GeneralPath();
    for (int i = 0; i < points.size(); i++) {
      Point2D p = (Point2D) points.get(i);
      if (i == 0) {
        path.moveTo((float) p.getX(), (float) p.getY());
      } else {
        path.lineTo((float) p.getX(), (float) p.getY());
      }
    }
    return path;
  }

  /**
   * Returns the points of the poly-line path: the port locations clipped at
   * the node outlines, with the bends between them.
   */
  List calculatePoints()
  {
    NodeRealizer source = getSourceRealizer();
    NodeRealizer target = getTargetRealizer();
    List list = new ArrayList();
    if (source == null) {
      return list;
    }
    list.add(new Point2D.Double(sourcePort.getX(source), sourcePort.getY(source)));
    if (bends.isEmpty() && source == target) {
      // a self-loop without bends runs around the upper right corner
      double top = source.getY() - 20;
      double right = source.getX() + source.getWidth() + 20;
      list.add(new Point2D.Double(source.getCenterX(), top));
      list.add(new Point2D.Double(right, top));
      list.add(new Point2D.Double(right, source.getCenterY()));
    }
    for (BendCursor bc = bends(); bc.ok(); bc.next()) {
      list.add(new Point2D.Double(bc.bend().getX(), bc.bend().getY()));
    }
    list.add(new Point2D.Double(targetPort.getX(target), targetPort.getY(target)));
    clip(list, 0, 1, source, sourcePort);
    clip(list, list.size() - 1, list.size() - 2, target, targetPort);
    return list;
  }

  private static void clip(List list, int end, int next, NodeRealizer nr, Port port)
  {
    Point2D e = (Point2D) list.get(end);
    Point2D n = (Point2D) list.get(next);
    Point2D result = new Point2D.Double();
    if (port.findIntersection(nr, e.getX(), e.getY(), n.getX(), n.getY(), result)) {
      e.setLocation(result);
    }
  }

  /** Returns whether the given point lies on the path of the edge. */
  public boolean contains(double x, double y)
  {
    getPath();
    for (int i = 1; i < points.size(); i++) {
      Point2D p = (Point2D) points.get(i - 1);
      Point2D q = (Point2D) points.get(i);
      if (Line2D.ptSegDistSq(p.getX(), p.getY(), q.getX(), q.getY(), x, y) <= 9) {
        return true;
      }
    }
    return false;
  }

  /** Adds the path and the labels to r; a negative width marks r empty. */
  public void calcUnionRect(Rectangle2D r)
  {
    getPath();
    for (int i = 0; i < points.size(); i++) {
      Point2D p = (Point2D) points.get(i);
      NodeRealizer.addToRect(r, p.getX(), p.getY(), 0, 0);
    }
    for (int i = 0; i < labels.size(); i++) {
      getLabel(i).calcUnionRect(r);
    }
  }

  /**
   * Paints the path with its arrows, then the bends and ports when the edge
   * is selected, then the labels.
   */
  public void paint(Graphics2D gfx)
  {
    GeneralPath path = getPath();
    int n = points.size();
    if (n >= 2) {
      gfx.setColor(lineColor);
      gfx.setStroke(lineType);
      gfx.draw(path);
      paintArrow(gfx, targetArrow, (Point2D) points.get(n - 1), (Point2D) points.get(n - 2));
      paintArrow(gfx, sourceArrow, (Point2D) points.get(0), (Point2D) points.get(1));
      for (BendCursor bc = bends(); bc.ok(); bc.next()) {
        if (selected || bc.bend().isSelected()) {
          bc.bend().paint(gfx);
        }
      }
      sourcePort.paint(gfx, getSourceRealizer());
      targetPort.paint(gfx, getTargetRealizer());
    }
    for (int i = 0; i < labels.size(); i++) {
      getLabel(i).paint(gfx);
    }
  }

  private static void paintArrow(Graphics2D gfx, Arrow arrow, Point2D tip, Point2D from)
  {
    double dx = tip.getX() - from.getX();
    double dy = tip.getY() - from.getY();
    double length = Math.sqrt(dx * dx + dy * dy);
    if (length > 0) {
      arrow.paint(gfx, tip.getX(), tip.getY(), dx / length, dy / length);
    }
  }
}
