package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import y.base.EdgeCursor;
import y.base.Node;
import y.io.BadVersionException;
import y.layout.NodeLayout;
import y.view.hierarchy.AutoBoundsFeature;

/**
 * The visual representation of a node: its bounds, colors, labels, ports and
 * selection state.
 */
public abstract class NodeRealizer implements NodeLayout
{
  public static boolean z;
  public static boolean TESTBIT;
  public static boolean alternateFlow;
  public static boolean controlFlag;
  public static boolean fallThrough;

  protected double x;
  protected double y;
  protected double width = 30;
  protected double height = 30;

  private Node node;
  private Color fillColor = new Color(204, 204, 255);
  private Color lineColor = Color.black;
  private LineType lineType = LineType.LINE_1;
  private byte layer;
  private boolean selected;
  private final ArrayList labels = new ArrayList();
  private final ArrayList ports = new ArrayList();

  public NodeRealizer()
  {
  }

  /**
   * Creates a realizer with the bounds, style, labels and ports of the given one.
   */
  public NodeRealizer(NodeRealizer r)
  {
    x = r.x;
    y = r.y;
    width = r.width;
    height = r.height;
    fillColor = r.fillColor;
    lineColor = r.lineColor;
    lineType = r.lineType;
    layer = r.layer;
    for (int i = 0; i < r.labelCount(); i++) {
      addLabel((NodeLabel) r.getLabel(i).clone());
    }
    for (int i = 0; i < r.portCount(); i++) {
      addPort(r.getPort(i).createCopy());
    }
  }

  /** Returns an unbound copy of this realizer. */
  public NodeRealizer createCopy()
  {
    return createCopy(this);
  }

  /** Returns an unbound copy of the given realizer, of the class of this realizer. */
  public abstract NodeRealizer createCopy(NodeRealizer r);

  //
  // binding
  //

  /** Binds this realizer to the given node; the edges at the node take its bounds. */
  public void bindNode(Node node)
  {
    this.node = node;
    boundsChanged();
  }

  public Node getNode()
  {
    return node;
  }

  /** Returns the graph of the bound node, or null. */
  public Graph2D getOwnerGraph2D()
  {
    return node != null && node.getGraph() instanceof Graph2D ? (Graph2D) node.getGraph() : null;
  }

  /** Same as {@link #getOwnerGraph2D()}. */
  Graph2D c()
  {
    return getOwnerGraph2D();
  }

  //
  // geometry
  //

  public double getX()
  {
    return x;
  }

  public double getY()
  {
    return y;
  }

  public double getWidth()
  {
    return width;
  }

  public double getHeight()
  {
    return height;
  }

  public double getCenterX()
  {
    return x + width / 2;
  }

  public double getCenterY()
  {
    return y + height / 2;
  }

  public void setCenter(double cx, double cy)
  {
    setLocation(cx - width / 2, cy - height / 2);
  }

  /** Moves the upper left corner to the given point. */
  public void setLocation(double x, double y)
  {
    setFrame(x, y, width, height);
  }

  /** Sets the size, keeping the upper left corner. */
  public void setSize(double w, double h)
  {
    setFrame(x, y, w, h);
  }

  public void moveBy(double dx, double dy)
  {
    setLocation(x + dx, y + dy);
  }

  /** Sets the bounds of this realizer. */
  public void setFrame(double x, double y, double w, double h)
  {
    this.x = x;
    this.y = y;
    this.width = w;
    this.height = h;
    boundsChanged();
  }

  /**
   * Called when the bounds have changed: labels, ports and the paths of the
   * edges at the node are updated.
   */
  protected void boundsChanged()
  {
    for (int i = 0; i < labelCount(); i++) {
      getLabel(i).setOffsetDirty();
    }
    for (int i = 0; i < portCount(); i++) {
      getPort(i).updateLayout();
    }
    Graph2D graph = getOwnerGraph2D();
    if (graph != null) {
      for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
        graph.getRealizer(ec.edge()).setDirty();
      }
    }
  }

  public Rectangle2D.Double getBoundingBox()
  {
    return new Rectangle2D.Double(x, y, width, height);
  }

  /** Returns whether the node lies completely in the given box. */
  public boolean isInBox(double bx, double by, double bw, double bh)
  {
    return x >= bx && y >= by && x + width <= bx + bw && y + height <= by + bh;
  }

  /** Returns whether the given point lies on the node. */
  public boolean contains(double px, double py)
  {
    return px >= x && px <= x + width && py >= y && py <= y + height;
  }

  /**
   * Finds the point where the segment from (x1,y1) to (x2,y2) crosses the
   * outline of the node, where exactly one of the two points lies on the node.
   * @return whether there is such a point.
   */
  public boolean findIntersection(double x1, double y1, double x2, double y2, Point2D result)
  {
    return findIntersection(getBoundingBox(), x1, y1, x2, y2, result);
  }

  /**
   * Finds the point where the segment from (x1,y1) to (x2,y2) crosses the
   * outline of the shape, where exactly one of the two points lies inside it.
   */
  static boolean findIntersection(Shape shape, double x1, double y1, double x2, double y2, Point2D result)
  {
    boolean inside = shape.contains(x1, y1);
    if (inside == shape.contains(x2, y2)) {
      return false;
    }
    for (int i = 0; i < 40; i++) {
      double mx = (x1 + x2) / 2;
      double my = (y1 + y2) / 2;
      if (shape.contains(mx, my) == inside) {
        x1 = mx;
        y1 = my;
      } else {
        x2 = mx;
        y2 = my;
      }
    }
    result.setLocation((x1 + x2) / 2, (y1 + y2) / 2);
    return true;
  }

  /** Adds the bounds of the node, its labels and ports to r; a negative width marks r empty. */
  public void calcUnionRect(Rectangle2D r)
  {
    addToRect(r, x, y, width, height);
    for (int i = 0; i < labelCount(); i++) {
      getLabel(i).calcUnionRect(r);
    }
    for (int i = 0; i < portCount(); i++) {
      getPort(i).calcUnionRect(r);
    }
  }

  /** As {@link #calcUnionRect(Rectangle2D)}, if the node is on the given layer. */
  public void calcUnionRect(Rectangle2D r, byte layer)
  {
    if (layer == this.layer) {
      calcUnionRect(r);
    }
  }

  /**
   * Adds the given box to r; a rectangle with a negative width is empty and
   * takes the box.
   */
  static void addToRect(Rectangle2D r, double x, double y, double w, double h)
  {
    if (r.getWidth() < 0) {
      r.setFrame(x, y, w, h);
    } else {
      r.add(new Rectangle2D.Double(x, y, w, h));
    }
  }

  //
  // style and state
  //

  public Color getFillColor()
  {
    return fillColor;
  }

  public void setFillColor(Color color)
  {
    fillColor = color;
  }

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
      Graph2D graph = getOwnerGraph2D();
      if (graph != null) {
        graph.fireGraph2DSelectionEvent(node);
      }
    }
  }

  /** Returns the auto-bounds feature of this realizer, or null. */
  public AutoBoundsFeature getAutoBoundsFeature()
  {
    return null;
  }

  /** Returns the size constraints of this realizer, or null. */
  public SizeConstraintProvider getSizeConstraintProvider()
  {
    return null;
  }

  //
  // labels
  //

  /** Creates a new label for this realizer. */
  public NodeLabel createNodeLabel()
  {
    return new NodeLabel();
  }

  public int labelCount()
  {
    return labels.size();
  }

  public NodeLabel getLabel(int i)
  {
    return (NodeLabel) labels.get(i);
  }

  /** Returns the first label; a realizer without labels gets one. */
  public NodeLabel getLabel()
  {
    if (labelCount() == 0) {
      addLabel(createNodeLabel());
    }
    return getLabel(0);
  }

  public void addLabel(NodeLabel label)
  {
    labels.add(label);
    label.bindRealizer(this);
  }

  public void removeLabel(NodeLabel label)
  {
    labels.remove(label);
  }

  public String getLabelText()
  {
    return labelCount() == 0 ? "" : getLabel(0).getText();
  }

  public void setLabelText(String text)
  {
    getLabel().setText(text);
  }

  /** Called when the bounds of one of the labels have changed. */
  protected void labelBoundsChanged(NodeLabel label)
  {
  }

  //
  // ports
  //

  public int portCount()
  {
    return ports.size();
  }

  public NodePort getPort(int i)
  {
    return (NodePort) ports.get(i);
  }

  /** Returns an iterator over the NodePorts of this realizer. */
  public Iterator ports()
  {
    return ports.iterator();
  }

  public void addPort(NodePort port)
  {
    ports.add(port);
    port.bindRealizer(this);
  }

  public void removePort(NodePort port)
  {
    if (ports.remove(port)) {
      port.bindRealizer(null);
    }
  }

  public void removePort(int i)
  {
    removePort(getPort(i));
  }

  /** Returns the token that edge realizers keep for the given port, or null if it is not a port of this realizer. */
  Object c(NodePort port)
  {
    return ports.contains(port) ? port : null;
  }

  /** Returns the port of the given token, or null. */
  NodePort b(Object token)
  {
    return ports.contains(token) ? (NodePort) token : null;
  }

  //
  // painting
  //

  /** Paints the node, its labels and its ports. */
  public void paint(Graphics2D gfx)
  {
    paintNode(gfx);
    paintText(gfx);
    for (int i = 0; i < portCount(); i++) {
      getPort(i).paint(gfx);
    }
  }

  /** Paints the node itself. */
  protected abstract void paintNode(Graphics2D gfx);

  /** Paints the labels. */
  protected void paintText(Graphics2D gfx)
  {
    for (int i = 0; i < labelCount(); i++) {
      getLabel(i).paint(gfx);
    }
  }

  /** Paints the selection marks at the corners and side centers. */
  protected void paintHotSpots(Graphics2D gfx)
  {
    Rectangle2D.Double box = PaintCache.getInstance().tempRectangle;
    box.width = 5;
    box.height = 5;
    gfx.setColor(Color.black);
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        if (i != 1 || j != 1) {
          box.x = x + i * width / 2 - 2.5;
          box.y = y + j * height / 2 - 2.5;
          gfx.fill(box);
        }
      }
    }
  }

  //
  // streams
  //

  public void write(ObjectOutputStream out) throws IOException
  {
    out.writeByte(0);
    out.writeDouble(x);
    out.writeDouble(y);
    out.writeDouble(width);
    out.writeDouble(height);
    out.writeObject(fillColor);
    out.writeObject(lineColor);
    out.writeInt((int) lineType.getLineWidth());
    out.writeByte(lineType.getLineStyle());
    out.writeByte(layer);
    out.writeInt(labelCount());
    for (int i = 0; i < labelCount(); i++) {
      getLabel(i).write(out);
    }
  }

  public void read(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    if (in.readByte() != 0) {
      throw new BadVersionException();
    }
    double x = in.readDouble();
    double y = in.readDouble();
    double w = in.readDouble();
    setFrame(x, y, w, in.readDouble());
    fillColor = (Color) in.readObject();
    lineColor = (Color) in.readObject();
    int lineWidth = in.readInt();
    lineType = LineType.getLineType(lineWidth, in.readByte());
    layer = in.readByte();
    while (labelCount() > 0) {
      removeLabel(getLabel(0));
    }
    for (int n = in.readInt(); n > 0; n--) {
      NodeLabel label = createNodeLabel();
      addLabel(label);
      label.read(in);
    }
  }
}
