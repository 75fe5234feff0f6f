/*
 * Lays out a subtree in a fixed model orientation and maps it into the real orientation through
 * one of eight 2x2 rotation or mirror matrices. The public placeSubtree stores the shape providers
 * and graph in fields and converts the incoming root direction to model space. It then delegates
 * to the abstract placeSubtree(Node, byte), which builds shapes through createRootNodeShape and
 * createSubtreeShape, and finally arranges the result and returns its shape.
 * determineChildConnectors likewise asks the subclass for model directions and converts each one
 * to a real direction. Matrix holds the transforms with precomputed inverses, DirectionVector does
 * the vector arithmetic, and the RootAlignment strategies place a parent relative to its children.
 */
package y.layout.tree;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.layout.GraphLayout;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;

public abstract class AbstractRotatableNodePlacer implements NodePlacer
{
  /**
   * Gap handed to the alignment strategies; LEADING and TRAILING insert it between the parent and
   * the children's bounds.
   */
  protected double spacing = 20;
  /**
   * Set only while placeSubtree or determineChildConnectors runs; helpers such as
   * getSourcePointAbs and getPortConstraint read it and need it to be non-null.
   */
  protected LayoutGraph graph;
  /**
   * Maps real directions to model ones through its inverse and model directions to real ones
   * directly; it is fixed for the placer's lifetime.
   */
  protected final Matrix modificationMatrix;
  protected DataProvider subtreeShapeProvider;
  protected DataProvider nodeShapeProvider;
  /**
   * Replaced by a fresh list on every placeSubtree call; createSubtreeShape appends each shape it
   * builds.
   */
  protected List createdChildren;
  
  protected AbstractRotatableNodePlacer(final Matrix modificationMatrix)
  {
    this.modificationMatrix = modificationMatrix;
  }
  
  public Processor createProcessor(GenericTreeLayouter genericTreeLayouter, LayoutGraph graph, Node rootNode)
  {
    return null;
  }

  /**
   * Converts the edge's absolute source point into model coordinates with the inverse matrix; a
   * null point stays null.
   */
  protected YPoint getSourcePointAbs(final Edge edge)
  {
    return translatePoint(modificationMatrix, graph.getSourcePointAbs(edge));
  }

  /**
   * Passes the matrix and the current graph field along with the edge, so this must run while
   * graph is set.
   */
  c._b b(final Edge e, final f tch)
  {
    return new c._b(modificationMatrix, graph, e, tch);
  }

  c._c b(final Node n, final f tch)
  {
    return new c._c(createRootNodeShape(n), tch);
  }

  protected abstract f placeSubtree(final Node rootNode, final byte rootDirection);

  /**
   * Wraps the node-shape provider's entry for the root together with the matrix; it is only usable
   * during placeSubtree, when nodeShapeProvider is set.
   */
  protected f createRootNodeShape(final Node rootNode)
  {
    return new f(this.modificationMatrix, (GenericTreeLayouter.SubtreeShape) nodeShapeProvider.get(rootNode));
  }

  /**
   * Unlike createRootNodeShape, this reads the subtree provider and records the result in
   * createdChildren, so the call order is the list order.
   */
  protected f createSubtreeShape(final Node n)
  {
    final f result = new f(this.modificationMatrix, (GenericTreeLayouter.SubtreeShape) subtreeShapeProvider.get(n));
    this.createdChildren.add(result);
    return result;
  }

  /**
   * For each outgoing edge, stores the child's connector direction under the target node,
   * converted from model to real. The graph field is cleared in finally so the placer does not
   * keep the graph after the call, even when the subclass throws.
   */
  public void determineChildConnectors(final Node rootNode, final DataMap sink)
  {
    graph = (LayoutGraph) rootNode.getGraph();
    try
    {
      for (Edge adj = rootNode.firstOutEdge(); adj != null; adj = adj.nextOutEdge())
      {
        final Node target = adj.target();
        final byte modelDir = determineChildConnector(target);
        sink.setInt(target, translateDirectionToReal(modelDir));
      }
    }
    finally
    {
      graph = null;
    }
  }

  /**
   * A root without an in-edge, or whose in-edge has no target port constraint, gets a constraint
   * created from side value 0. Either way the result is rotated into model orientation, so the
   * graph field must be set.
   */
  protected PortConstraint getPortConstraint(final Node rootNode)
  {
    Edge ie = rootNode.firstInEdge();
    PortConstraint pc;
    if (ie == null)
    {
      pc = PortConstraint.create((byte) 0);
    }
    else
    {
      pc = PortConstraint.getTPC(graph, ie);
      if (pc == null)
      {
        pc = PortConstraint.create((byte) 0);
      }
    }
    return rotatePortConstraint(pc);
  }

  /**
   * Only constraints on one of the four sides are rotated, using the inverse matrix as
   * translateDirectionToModel does; any other constraint is returned unchanged.
   */
  private PortConstraint rotatePortConstraint(final PortConstraint pc)
  {
    final DirectionVector dv;
    if (pc.isAtNorth()) dv = DirectionVector.NORTH;
    else if (pc.isAtEast()) dv = DirectionVector.EAST;
    else if (pc.isAtSouth()) dv = DirectionVector.SOUTH;
    else if (pc.isAtWest()) dv = DirectionVector.WEST;
    else return pc;
    final DirectionVector rotatedDv = dv.transform(modificationMatrix.getInverse());
    // These identity comparisons work because transform builds its result through create, which
    // returns the shared constants for exact unit vectors.
    if (rotatedDv.equals(DirectionVector.NORTH)) return PortConstraint.create(PortConstraint.NORTH);
    if (rotatedDv.equals(DirectionVector.EAST)) return PortConstraint.create(PortConstraint.EAST);
    if (rotatedDv.equals(DirectionVector.SOUTH)) return PortConstraint.create(PortConstraint.SOUTH);
    if (rotatedDv.equals(DirectionVector.WEST)) return PortConstraint.create(PortConstraint.WEST);
    throw new RuntimeException("Should not reach... " + pc);
  }

  /**
   * Maps a model direction index (0 north, 1 east, 2 south, 3 west) to the real one. Under ROT90,
   * north (0,-1) becomes (-1,0), which is west, so 0 maps to 3. The values -1 and -2 pass through
   * untouched, and any other value throws.
   */
  protected byte translateDirectionToReal(final byte rd)
  {
    final DirectionVector dv;
    switch (rd)
    {
      case -1:
        return -1;
      case -2:
        return -2;
      case 0:
        dv = DirectionVector.NORTH;
        break;
      case 1:
        dv = DirectionVector.EAST;
        break;
      case 2:
        dv = DirectionVector.SOUTH;
        break;
      case 3:
        dv = DirectionVector.WEST;
        break;
      default:
        throw new IllegalArgumentException("Not implemented for " + rd);
    }
    // The row vector is multiplied by the matrix itself; translateDirectionToModel uses the
    // inverse, so the two methods undo each other.
    final DirectionVector r = dv.transform(modificationMatrix);
    if (r.equals(DirectionVector.NORTH)) return 0;
    else if (r.equals(DirectionVector.EAST)) return 1;
    else if (r.equals(DirectionVector.SOUTH)) return 2;
    else if (r.equals(DirectionVector.WEST)) return 3;
    throw new RuntimeException("Should not reach... " + rd);
  }

  /**
   * Inverse of translateDirectionToReal. Under ROT90 the inverse is ROT270, which turns west
   * (-1,0) into (0,-1), so 3 maps back to 0.
   */
  protected byte translateDirectionToModel(final byte direction)
  {
    final DirectionVector dv;
    switch (direction)
    {
      case -1:
        return -1;
      case -2:
        return -2;
      case 0:
        dv = DirectionVector.NORTH;
        break;
      case 1:
        dv = DirectionVector.EAST;
        break;
      case 2:
        dv = DirectionVector.SOUTH;
        break;
      case 3:
        dv = DirectionVector.WEST;
        break;
      default:
        throw new IllegalArgumentException("Not implemented for " + direction);
    }
    final DirectionVector r = dv.transform(modificationMatrix.getInverse());
    if (r.equals(DirectionVector.NORTH)) return 0;
    else if (r.equals(DirectionVector.EAST)) return 1;
    else if (r.equals(DirectionVector.SOUTH)) return 2;
    else if (r.equals(DirectionVector.WEST)) return 3;
    throw new RuntimeException("Should not reach... " + direction);
  }

  protected abstract byte determineChildConnector(final Node child);

  /**
   * Entry point per subtree: store the providers and graph, convert rootDirection into model
   * space, let the subclass build the shape, then arrange it before handing back its shape.
   */
  public GenericTreeLayouter.SubtreeShape placeSubtree(DataProvider nodeShapes,
                                   DataProvider sn,
                                   LayoutGraph information,
                                   final Node rootNode,
                                   final byte rootDirection)
  {
    this.subtreeShapeProvider = sn;
    this.nodeShapeProvider = nodeShapes;
    this.graph = information;
    try
    {
      // A new list per call keeps shapes from an earlier subtree out of this one.
      this.createdChildren = new ArrayList();
      final f tch = placeSubtree(rootNode, translateDirectionToModel(rootDirection));

      tch.arrange();

      return tch.getShape();
    }
    finally
    {
      nodeShapes = null;
      sn = null;
      information = null;
    }
  }

  public Matrix getModificationMatrix()
  {
    return modificationMatrix;
  }

  /**
   * Picks the coordinate used to order children by center and flips the order when the relevant
   * axis runs negative. A zero at (0,0) means the matrix swaps the axes. length() sums the
   * components, so ROT90's column 1, (-1,0), gives -1 and a sign of -1. For ROT180, column 0 is
   * (-1,0), which also gives -1.
   */
  public Comparator createComparator()
  {
    final DefaultNodePlacer.CenterCoordinateComparator result;
    // x and y axes are swapped
    if (modificationMatrix.valueAt(0, 0) == 0)
    {
      result = new DefaultNodePlacer.CenterCoordinateComparator(true);
      // vertical axes points "up" -> inverse relation
      if (modificationMatrix.getColumn(1).length() < 0) result.setSign(-1);
    }
    else
    {
      result = new DefaultNodePlacer.CenterCoordinateComparator(false);
      // horizontal axes points "left" -> inverse relation
      if (modificationMatrix.getColumn(0).length() < 0) result.setSign(-1);
    }
    return result;
  }

  /**
   * Treats the point as a row vector and multiplies it by the inverse matrix. Under ROT90, whose
   * inverse is ROT270, (3,4) becomes (-4,3).
   */
  public static YPoint translatePoint(final Matrix modificationMatrix, final YPoint point)
  {
    if (point == null) return null;
    final DirectionVector dv = DirectionVector.create(point.getX(), point.getY());
    final DirectionVector transformed = dv.transform(modificationMatrix.getInverse());
    return new YPoint(transformed.component(0), transformed.component(1));
  }

  public double getSpacing()
  {
    return spacing;
  }

  public void setSpacing(final double spacing)
  {
    this.spacing = spacing;
  }

  public static abstract class RootAlignment
  {
    /**
     * Centers the parent over the children's bounds. With the node's center x at 15 and the
     * bounds' center x at 100, it passes 85 to setOffset.
     */
    public static final RootAlignment CENTER = new RootAlignment()
    {
      protected void placeParentHorizontal(final f parentNode,
                                           final List children,
                                           final Rectangle2D childrenBounds,
                                           final double spacing)
      {
        parentNode.setOffset(-parentNode.getNodeBounds().getCenterX() + childrenBounds.getCenterX());
      }

    };

    /**
     * Centers the root on the middle child's offset, or on the mean of the two middle offsets for
     * an even count. Four children use indices 1 and 2; three use index 1. An empty list throws at
     * get(0). The root's own center is taken from its layout rotated into model space.
     */
    public static final RootAlignment MEDIAN = new RootAlignment()
    {
      protected void placeParentHorizontal(final f parentShape,
                                           final List children,
                                           final Rectangle2D bounds,
                                           final double spacing)
      {
        final double median;
        Node rootNode = parentShape.getShape().getRoot();
        GraphLayout gl = (GraphLayout) rootNode.getGraph();
        if (children.size() % 2 == 0)
        {
          //even...
          final f prevChild = (f) children.get(children.size() / 2);
          final f nextChild = (f) children.get(children.size() / 2 - 1);
          median = ((prevChild.getOffset() + nextChild.getOffset()) / 2);
        }
        else
        {
          //odd... center on the midpoint
          median = ((f) children.get(children.size() / 2)).getOffset();
        }
        RotatedNodeBounds rotNodeBounds = new RotatedNodeBounds(parentShape.getMatrix().getInverse(), gl.getNodeLayout(rootNode));
        parentShape.setOffset(-rotNodeBounds.getCenter() + median);
      }
    };

    /**
     * Puts the parent's node to the left of the children, spacing away. With bounds.minX 50, node
     * width 30 and spacing 20, the target left edge is 0.
     */
    public static final RootAlignment LEADING = new RootAlignment()
    {
      protected void placeParentHorizontal(final f parentShape,
                                           final List list,
                                           final Rectangle2D bounds,
                                           final double spacing)
      {
        parentShape.setOffset(-parentShape.getMinX() + bounds.getMinX() - parentShape.getNodeBounds().getWidth() - spacing);
      }
    };
    /**
     * Puts the parent's left edge spacing beyond the children's right edge.
     */
    public static final RootAlignment TRAILING = new RootAlignment()
    {
      protected void placeParentHorizontal(final f parentShape,
                                           final List children,
                                           final Rectangle2D bounds,
                                           final double spacing)
      {
        parentShape.setOffset(-parentShape.getMinX() + (bounds.getMaxX() + spacing));
      }
    };
    /**
     * Aligns the parent's left edge with the children's left edge.
     */
    public static final RootAlignment LEFT = new RootAlignment()
    {
      protected void placeParentHorizontal(final f parentShape,
                                           final List children,
                                           final Rectangle2D bounds,
                                           final double spacing)
      {
        parentShape.setOffset(-parentShape.getMinX() + bounds.getMinX());
      }
    };
    /**
     * Aligns the right edge of the parent's node with the children's right edge.
     */
    public static final RootAlignment RIGHT = new RootAlignment()
    {
      protected void placeParentHorizontal(final f parentShape,
                                           final List children,
                                           final Rectangle2D bounds,
                                           final double spacing)
      {
        parentShape.setOffset(-parentShape.getMinX() + bounds.getMaxX() - parentShape.getNodeBounds().getWidth());
      }
    };

    /**
     * Ignores the passed bounds and measures the root's children directly from their layouts,
     * rotated into model space. Children spanning 0..40 and 100..140 give a center of 70, so a
     * width of 30 gives tx 55. With no children, MAX_VALUE and -MAX_VALUE sum to 0, so the center
     * is 0.
     */
    public static final RootAlignment CENTER_OVER_CHILDREN = new RootAlignment()
    {
      protected void placeParentHorizontal(final f parentShape,
                                           final List children,
                                           final Rectangle2D bounds,
                                           final double spacing)
      {
        // the left-most point
        double min = Double.MAX_VALUE;
        // the right-most point
        double max = -Double.MAX_VALUE;
        final Matrix m = parentShape.getMatrix();
        final Node rootNode = parentShape.getShape().getRoot();
        final GraphLayout gl = (GraphLayout) rootNode.getGraph();
        for (Edge e = rootNode.firstOutEdge(); e != null; e = e.nextOutEdge())
        {
          final Node child = e.target();
          RotatedNodeBounds rnb = new RotatedNodeBounds(m.inverse, gl.getNodeLayout(child));
          final double x = rnb.getLeft();
          final double width = rnb.getWidth();
          min = x < min? x: min;
          max = (x + width > max ? x + width: max);
        }
        final double width = parentShape.getWidth();
        // center between the extreme points
        final double center = (min + max) / 2.0;
        final double tx = center - width / 2.0;
        parentShape.setOffset(-parentShape.getMinX() + tx);
      }
    };
    /**
     * Holds six strategies; MEDIAN is not among them.
     */
    public static final RootAlignment[] ALL = new RootAlignment[]{
      CENTER, CENTER_OVER_CHILDREN, LEADING, LEFT, RIGHT, TRAILING};

    /**
     * Computes the children's joint bounds once and hands them to the strategy.
     */
    final void b(final f parentShape, final List children, final double distanceValue)
    {
      placeParentHorizontal(parentShape, children, getBounds(children), distanceValue);
    }

    final void placeParentArray(final f parentShape, final f[] shapes, final double distanceValue)
    {
      b(parentShape, Arrays.asList(shapes), distanceValue);
    }

    protected abstract void placeParentHorizontal(final f parentShape, final List children,
                                                  final Rectangle2D childrenBounds, final double spacing);

    /**
     * Starts from a sentinel rectangle at MAX_VALUE with zero size, which an empty list returns
     * unchanged. A smaller minX moves the left edge while keeping the right one: shapes 10..30 and
     * then 0..15 give x 0 and width 10+20-0 = 30.
     */
    protected static Rectangle2D getBounds(final List shapes)
    {
      final Rectangle2D.Double bounds = new Rectangle2D.Double(Double.MAX_VALUE, Double.MAX_VALUE, 0, 0);
      for (Iterator iterator = shapes.iterator(); iterator.hasNext();)
      {
        final f shape = (f) iterator.next();
        final double minX = shape.getMinX();
        if (minX < bounds.x)
        {
          // On the first shape, bounds.x is still the sentinel, so the width starts at 0 and is
          // extended by the maxX check below.
          bounds.width = bounds.x == Double.MAX_VALUE ? 0 : bounds.x + bounds.width - minX;
          bounds.x = minX;
        }
        final double minY = shape.getMinY();
        if (minY < bounds.y)
        {
          bounds.height = bounds.y == Double.MAX_VALUE ? 0 : bounds.y + bounds.height - minY;
          bounds.y = minY;
        }
        final double maxX = shape.getMaxX();
        if (maxX > bounds.x + bounds.width) bounds.width = maxX - bounds.x;
        final double maxY = shape.getMaxY();
        if (maxY > bounds.y + bounds.height) bounds.height = maxY - bounds.y;
      }
      return bounds;
    }

  }

  /**
   * A 2x2 matrix; a row vector v is mapped to v times the matrix (see DirectionVector.transform).
   */
  public static class Matrix
  {
    public static final Matrix DEFAULT = new Matrix(1, 0, 0, 1); //0
    /**
     * Rotation about 90 degree counterclockwise
     */
    public static final Matrix ROT90 = new Matrix(0, -1, 1, 0); //1
    /**
     * Rotation about 180 degree counterclockwise
     */
    public static final Matrix ROT180 = new Matrix(-1, 0, 0, -1); //2
    /**
     * Rotation about 270 degree counterclockwise
     */
    public static final Matrix ROT270 = new Matrix(0, 1, -1, 0); //3

    /**
     * Mirror about horizontal axis
     */
    public static final Matrix MIR_HOR = new Matrix(1, 0, 0, -1); //4
    /**
     * Mirror about vertical axis
     */
    public static final Matrix MIR_VERT = new Matrix(-1, 0, 0, 1); //5
    /**
     * Mirror about horizontal axis and rotate about 90 degree counterclockwise
     */
    public static final Matrix MIR_HOR_ROT90 = new Matrix(0, -1, -1, 0); //6
    /**
     * Mirror about vertical axis and rotate about 90 degree counterclockwise
     */
    public static final Matrix MIR_VERT_ROT90 = new Matrix(0, 1, 1, 0); //7

    /**
     * The eight constants in the order of their index comments; find searches this list.
     */
    public static final List AVAILABLE;

    static
    {
      final List l = new ArrayList(10);
      l.add(DEFAULT);
      l.add(ROT90);
      l.add(ROT180);
      l.add(ROT270);
      l.add(MIR_HOR);
      l.add(MIR_VERT);
      l.add(MIR_HOR_ROT90);
      l.add(MIR_VERT_ROT90);
      AVAILABLE = Collections.unmodifiableList(l);
      // Inverses are linked only here, so only these eight constants have one. The two quarter
      // turns invert each other, and every other matrix is its own inverse.
      DEFAULT.inverse = DEFAULT;
      ROT90.inverse = ROT270;
      ROT270.inverse = ROT90;
      ROT180.inverse = ROT180;
      MIR_HOR.inverse = MIR_HOR;
      MIR_VERT.inverse = MIR_VERT;
      MIR_HOR_ROT90.inverse = MIR_HOR_ROT90;
      MIR_VERT_ROT90.inverse = MIR_VERT_ROT90;
    }

    /**
     * Exact value match against AVAILABLE, so only the eight constants can come back; anything
     * else throws IllegalArgumentException.
     */
    private static Matrix find(final double m00,
                               final double m01,
                               final double m10,
                               final double m11)
    {
      for (int i = 0; i < AVAILABLE.size(); i++)
      {
        final Matrix curMatrix = (Matrix) AVAILABLE.get(i);
        if ((curMatrix.valueAt(0, 0) == m00) && (curMatrix.valueAt(1, 0) == m10) && (curMatrix.valueAt(0, 1) == m01) && (curMatrix.valueAt(1, 1) == m11))
        {
          return curMatrix;
        }
      }
      throw new IllegalArgumentException("No matrix found for the values "
          + m00 + " "
          + m01 + " "
          + m10 + " "
          + m11);
    }

    /**
     * Indexed [row][column]; valueAt follows the same order.
     */
    private final double[][] values = new double[2][2];
    private Matrix inverse;
    private DirectionVector[] columns;
    private DirectionVector[] rows;

    Matrix(final double m00,
           final double m01,
           final double m10,
           final double m11)
    {
      values[0][0] = m00;
      values[0][1] = m01;
      values[1][0] = m10;
      values[1][1] = m11;

      // Columns and rows are built once so multiply and transform can use dot products without
      // rebuilding them.
      columns = new DirectionVector[]{
        DirectionVector.fromArray(new double[]{values[0][0], values[1][0]}),
        DirectionVector.fromArray(new double[]{values[0][1], values[1][1]}),
      };
      rows = new DirectionVector[]{
        DirectionVector.fromArray(values[0]),
        DirectionVector.fromArray(values[1]),
      };
    }

    double valueAt(final int x,
                   final int y)
    {
      return values[x][y];
    }

    DirectionVector getRow(final int index)
    {
      return rows[index];
    }

    DirectionVector getColumn(final int index)
    {
      return columns[index];
    }

    /**
     * The eight matrices are all the 2x2 signed permutation matrices, so products of them are
     * always found. ROT90 times ROT90 yields (-1,0,0,-1), which is ROT180.
     */
    public Matrix multiply(final Matrix other)
    {
      return find(this.getRow(0).dot(other.getColumn(0)), this.getRow(0).dot(other.getColumn(1)),
                  this.getRow(1).dot(other.getColumn(0)), this.getRow(1).dot(other.getColumn(1)));
    }

    public String toString()
    {
      final StringBuffer result = new StringBuffer("Matrix:\n");
      for (int i = 0; i < values.length; i++)
      {
        final double[] vals = values[i];
        result.append(i).append(": ");
        for (int j = 0; j < vals.length; j++)
        {
          result.append(vals[j]).append(' ');
        }
        result.append('\n');
      }
      return result.toString();
    }

    Matrix getInverse()
    {
      return this.inverse;
    }

    /**
     * Compares row contents rather than identity.
     */
    public boolean equalValues(final Matrix other)
    {
      return rows[0].valueEquals(other.rows[0]) && rows[1].valueEquals(other.rows[1]);
    }
  }

  static class DirectionVector
  {
    /**
     * Screen orientation: y grows downward, so NORTH has y = -1.
     */
    static final DirectionVector NORTH = new DirectionVector(0, -1);
    static final DirectionVector EAST = new DirectionVector(1, 0);
    static final DirectionVector SOUTH = new DirectionVector(0, 1);
    static final DirectionVector WEST = new DirectionVector(-1, 0);
    static final DirectionVector ORIGIN = new DirectionVector(0, 0);

    private final double[] components;
    /**
     * NaN marks the length as not yet computed; it is safe to cache because components is never
     * reassigned.
     */
    private double cachedLength = Double.NaN;

    private DirectionVector(final double[] components)
    {
      this.components = components;
    }

    private DirectionVector(final double x, final double y)
    {
      this(new double[]{x, y});
    }

    /**
     * Loops over this vector's length, so other must have at least as many components.
     */
    double dot(final DirectionVector other)
    {
      double sum = 0.0;
      for (int i = 0; i < components.length; i++)
      {
        sum = sum + components[i] * other.component(i);
      }
      return sum;
    }

    double component(final int index)
    {
      return components[index];
    }

    /**
     * Row vector times matrix: each result component is the dot product with one column. Results
     * go through create, so unit results are the shared constants.
     */
    DirectionVector transform(final Matrix m)
    {
      return create(dot(m.getColumn(0)), dot(m.getColumn(1)));
    }

    public boolean valueEquals(final Object o)
    {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      final DirectionVector that = (DirectionVector) o;
      return Arrays.equals(components, that.components);
    }

    public String toString()
    {
      final StringBuffer result = new StringBuffer("Vector:\n");
      for (int i = 0; i < components.length; i++)
      {
        result.append(components[i]).append(' ');
      }
      if (this == NORTH) result.append("\n NORTH");
      if (this == EAST) result.append("\n EAST");
      if (this == SOUTH) result.append("\n SOUTH");
      if (this == WEST) result.append("\n WEST");
      return result.toString();
    }

    DirectionVector scale(final double d)
    {
      final double[] d2 = new double[components.length];
      for (int i = 0; i < components.length; i++)
      {
        final double component = components[i];
        d2[i] = component * d;
      }
      return DirectionVector.fromArray(d2);
    }

    /**
     * Returns the sum of the components, not the Euclidean norm. For an axis vector such as (-1,0)
     * this is -1, which createComparator uses as a sign test.
     */
    double length()
    {
      if (Double.isNaN(cachedLength))
      {
        cachedLength = 0;
        for (int i = 0; i < components.length; i++)
        {
          cachedLength += components[i];
        }
      }
      return cachedLength;
    }

    /**
     * Identity checks, so only the shared constants count; create and fromArray ensure unit
     * vectors of size 2 are those constants.
     */
    int directionIndex()
    {
      if (this == NORTH) return 0;
      if (this == EAST) return 1;
      if (this == SOUTH) return 2;
      if (this == WEST) return 3;
      throw new IllegalArgumentException("not a direction " + this);
    }

    static DirectionVector fromDirectionIndex(final int index)
    {
      if (index == 0) return NORTH;
      if (index == 1) return EAST;
      if (index == 2) return SOUTH;
      if (index == 3) return WEST;
      throw new IllegalArgumentException("Invalid direction " + index);
    }

    /**
     * Arrays of length 2 are copied through create; other lengths are wrapped without copying, so
     * later changes to the array show in the vector.
     */
    static DirectionVector fromArray(final double[] values)
    {
      if (values.length == 2)
      {
        return create(values[0], values[1]);
      }
      else
      {
        return new DirectionVector(values);
      }
    }

    /**
     * Uses ==, so -0.0 from a dot product still matches the zero components of the constants.
     */
    static DirectionVector create(final double x, final double y)
    {
      if (ORIGIN.components[0] == x && ORIGIN.components[1] == y) return ORIGIN;
      if (NORTH.components[0] == x && NORTH.components[1] == y) return NORTH;
      if (EAST.components[0] == x && EAST.components[1] == y) return EAST;
      if (SOUTH.components[0] == x && SOUTH.components[1] == y) return SOUTH;
      if (WEST.components[0] == x && WEST.components[1] == y) return WEST;
      return new DirectionVector(x, y);
    }

    static DirectionVector fromPoint(YPoint point)
    {
      return create(point.getX(), point.getY());
    }
  }

  public static boolean skipFlag = false;


}
