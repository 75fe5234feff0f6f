package y.view.tabular;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YInsets;
import y.layout.NodeLabelCandidate;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelModel;
import y.layout.NodeLayout;
import y.view.GenericNodeRealizer;
import y.view.NodeLabel;
import y.view.NodeRealizer;
import y.view.hierarchy.GenericGroupNodeRealizer;

/**
 * A group node realizer that shows a table. The table has columns side by
 * side and rows one below the other; columns and rows may hold nested columns
 * and rows. The insets of a column make room around its nested columns: the
 * top and bottom insets are header bands that the rows don't cover. Likewise
 * the left and right insets of the rows are header bands for the rows.
 * <p>
 * The table decides the size of the node: its width is the left offset, the
 * widths of the columns and the right offset, its height the top offset, the
 * heights of the rows and the bottom offset (a table without columns or rows
 * leaves that size free). When the node is resized and the table is
 * auto-resized, the last column and the last row take up the change.
 * The children of the node lie in the cells of the table.
 */
public class TableGroupNodeRealizer extends GenericGroupNodeRealizer
{
  public static boolean z;
  public static boolean flowFlag;

  private static final String CONFIGURATION = "y.view.tabular.TableGroupNodeRealizer";

  static {
    Map map = getFactory().createDefaultConfigurationMap();
    map.put(GenericNodeRealizer.Painter.class, new TablePainter((GenericNodeRealizer.Painter) map.get(GenericNodeRealizer.Painter.class)));
    getFactory().addConfiguration(CONFIGURATION, map);
  }

  private Table table;
  private boolean autoResizeTable = true;
  private double defaultColumnWidth = 80;
  private double defaultMinimumColumnWidth = 10;
  private double defaultRowHeight = 60;
  private double defaultMinimumRowHeight = 10;
  private YInsets defaultColumnInsets = new YInsets(0, 0, 0, 0);
  private YInsets defaultRowInsets = new YInsets(0, 0, 0, 0);

  public TableGroupNodeRealizer()
  {
    table = new Table(this);
    setConfiguration(CONFIGURATION);
  }

  /**
   * Creates a realizer with the values of the given one; a table realizer
   * hands on a copy of its table, and the labels of the copy are placed on
   * the copied columns and rows.
   */
  public TableGroupNodeRealizer(NodeRealizer r)
  {
    super(r);
    table = new Table(this);
    if (!(r instanceof TableGroupNodeRealizer)) {
      setConfiguration(CONFIGURATION);
      return;
    }
    TableGroupNodeRealizer tr = (TableGroupNodeRealizer) r;
    autoResizeTable = tr.autoResizeTable;
    defaultColumnWidth = tr.defaultColumnWidth;
    defaultMinimumColumnWidth = tr.defaultMinimumColumnWidth;
    defaultRowHeight = tr.defaultRowHeight;
    defaultMinimumRowHeight = tr.defaultMinimumRowHeight;
    defaultColumnInsets = tr.defaultColumnInsets;
    defaultRowInsets = tr.defaultRowInsets;
    table.insets = tr.table.insets;
    copySpans(tr.table.columns, table.columns, null);
    copySpans(tr.table.rows, table.rows, null);
    for (int i = 0; i < labelCount(); i++) {
      NodeLabel label = getLabel(i);
      if (label.getModelParameter() instanceof SpanParameter) {
        SpanParameter p = (SpanParameter) label.getModelParameter();
        Span span = p.span instanceof Column ? (Span) TableSupport.findCorrespondingColumn((Column) p.span, this)
            : TableSupport.findCorrespondingRow((Row) p.span, this);
        label.setModelParameter(new SpanParameter(span, p.inside, p.position));
      }
    }
  }

  private void copySpans(List from, List to, Span parent)
  {
    for (int i = 0; i < from.size(); i++) {
      Span s = (Span) from.get(i);
      Span copy = s instanceof Column ? (Span) new Column(this) : new Row(this);
      copy.parent = parent;
      copy.size = s.size;
      copy.minimum = s.minimum;
      copy.insets = s.insets;
      to.add(copy);
      copySpans(s.children, copy.children, copy);
    }
  }

  public NodeRealizer createCopy(NodeRealizer r)
  {
    return new TableGroupNodeRealizer(r);
  }

  public Table getTable()
  {
    return table;
  }

  public boolean isAutoResizeTable()
  {
    return autoResizeTable;
  }

  /** Specifies whether the last column and row take up a change of the node size. */
  public void setAutoResizeTable(boolean autoResizeTable)
  {
    this.autoResizeTable = autoResizeTable;
  }

  //
  // defaults of new columns and rows
  //

  public double getDefaultColumnWidth()
  {
    return defaultColumnWidth;
  }

  public void setDefaultColumnWidth(double width)
  {
    defaultColumnWidth = width;
  }

  public double getDefaultMinimumColumnWidth()
  {
    return defaultMinimumColumnWidth;
  }

  public void setDefaultMinimumColumnWidth(double width)
  {
    defaultMinimumColumnWidth = width;
  }

  public double getDefaultRowHeight()
  {
    return defaultRowHeight;
  }

  public void setDefaultRowHeight(double height)
  {
    defaultRowHeight = height;
  }

  public double getDefaultMinimumRowHeight()
  {
    return defaultMinimumRowHeight;
  }

  public void setDefaultMinimumRowHeight(double height)
  {
    defaultMinimumRowHeight = height;
  }

  /** Returns the insets of new columns; null stands for no insets. */
  public YInsets getDefaultColumnInsets()
  {
    return defaultColumnInsets;
  }

  public void setDefaultColumnInsets(YInsets insets)
  {
    defaultColumnInsets = insets;
  }

  /** Returns the insets of new rows; null stands for no insets. */
  public YInsets getDefaultRowInsets()
  {
    return defaultRowInsets;
  }

  public void setDefaultRowInsets(YInsets insets)
  {
    defaultRowInsets = insets;
  }

  //
  // offsets of the columns and rows from the sides of the node
  //

  /** Returns the distance from the top of the node to the rows: the table inset and the column headers. */
  public double getTopOffset()
  {
    return table.insets.top + depth(table.columns, true);
  }

  public double getBottomOffset()
  {
    return table.insets.bottom + depth(table.columns, false);
  }

  /** Returns the distance from the left side of the node to the columns: the table inset and the row headers. */
  public double getLeftOffset()
  {
    return table.insets.left + depth(table.rows, true);
  }

  public double getRightOffset()
  {
    return table.insets.right + depth(table.rows, false);
  }

  /** Same as {@link #getLeftOffset()}. */
  public double getTableLeftOffset()
  {
    return getLeftOffset();
  }

  /** Same as {@link #getTopOffset()}. */
  double bb()
  {
    return getTopOffset();
  }

  /** Same as {@link #getLeftOffset()}. */
  double db()
  {
    return getLeftOffset();
  }

  /** Returns the deepest sum of header bands, before or after the spans, along their nesting. */
  private static double depth(List spans, boolean before)
  {
    double max = 0;
    for (int i = 0; i < spans.size(); i++) {
      Span s = (Span) spans.get(i);
      max = Math.max(max, (before ? s.crossBefore(s.insets) : s.crossAfter(s.insets)) + depth(s.children, before));
    }
    return max;
  }

  private static double sum(List spans)
  {
    double sum = 0;
    for (int i = 0; i < spans.size(); i++) {
      sum += ((Span) spans.get(i)).size;
    }
    return sum;
  }

  static TableGroupNodeRealizer b(ColumnContainer c)
  {
    return c instanceof Table ? ((Table) c).owner : ((Span) c).owner;
  }

  static TableGroupNodeRealizer b(RowContainer c)
  {
    return c instanceof Table ? ((Table) c).owner : ((Span) c).owner;
  }

  static TableGroupNodeRealizer c(Row row)
  {
    return row.owner;
  }

  //
  // size
  //

  /**
   * Sets the bounds. An auto-resized table first gives the change of the
   * size to its last column and row; the size then is that of the table.
   */
  public void setFrame(double x, double y, double w, double h)
  {
    if (table != null && !isGroupClosed()) {
      if (autoResizeTable) {
        stretchLast(table.columns, w - width);
        stretchLast(table.rows, h - height);
      }
      w = tableWidth(w);
      h = tableHeight(h);
    }
    super.setFrame(x, y, w, h);
  }

  private double tableWidth(double free)
  {
    return table.columns.isEmpty() ? free : getLeftOffset() + sum(table.columns) + getRightOffset();
  }

  private double tableHeight(double free)
  {
    return table.rows.isEmpty() ? free : getTopOffset() + sum(table.rows) + getBottomOffset();
  }

  /** Changes the last span, and its last nested spans, by delta, as far as the minimum size allows. */
  private static void stretchLast(List spans, double delta)
  {
    if (spans.isEmpty() || delta == 0) {
      return;
    }
    List chain = new ArrayList();
    for (List l = spans; !l.isEmpty(); l = ((Span) chain.get(chain.size() - 1)).children) {
      chain.add(l.get(l.size() - 1));
    }
    Span leaf = (Span) chain.get(chain.size() - 1);
    double change = Math.max(leaf.minimum, leaf.size + delta) - leaf.size;
    for (int i = 0; i < chain.size(); i++) {
      ((Span) chain.get(i)).size += change;
    }
  }

  /** Fits the node to the table after a change of the table. */
  void tableChanged()
  {
    if (!isGroupClosed()) {
      super.setFrame(x, y, tableWidth(width), tableHeight(height));
    }
  }

  //
  // the table
  //

  /** A container of columns: the table or a column. */
  public interface ColumnContainer
  {
    Column addColumn();

    Column addColumn(int index);

    int columnCount();

    Column getColumn(int index);

    /** Returns the columns, from left to right, as an unmodifiable list. */
    List getColumns();
  }

  /** A container of rows: the table or a row. */
  public interface RowContainer
  {
    Row addRow();

    Row addRow(int index);

    int rowCount();

    Row getRow(int index);

    /** Returns the rows, from top to bottom, as an unmodifiable list. */
    List getRows();
  }

  /** The table: the top-level columns and rows and the insets around them. */
  public static final class Table implements ColumnContainer, RowContainer
  {
    final TableGroupNodeRealizer owner;
    final List columns = new ArrayList();
    final List rows = new ArrayList();
    YInsets insets = new YInsets(0, 0, 0, 0);

    Table(TableGroupNodeRealizer owner)
    {
      this.owner = owner;
    }

    public YInsets getInsets()
    {
      return insets;
    }

    public void setInsets(YInsets insets)
    {
      this.insets = insets;
      owner.tableChanged();
    }

    public Column addColumn()
    {
      return addColumn(columns.size());
    }

    /** Adds a column; the first column fills the width that the node has for it. */
    public Column addColumn(int index)
    {
      Column c = new Column(owner);
      c.insert(null, index, owner.width - owner.getLeftOffset() - owner.getRightOffset());
      return c;
    }

    public int columnCount()
    {
      return columns.size();
    }

    public Column getColumn(int index)
    {
      return (Column) columns.get(index);
    }

    public List getColumns()
    {
      return Collections.unmodifiableList(columns);
    }

    public Row addRow()
    {
      return addRow(rows.size());
    }

    /** Adds a row; the first row fills the height that the node has for it. */
    public Row addRow(int index)
    {
      Row r = new Row(owner);
      r.insert(null, index, owner.height - owner.getTopOffset() - owner.getBottomOffset());
      return r;
    }

    public int rowCount()
    {
      return rows.size();
    }

    public Row getRow(int index)
    {
      return (Row) rows.get(index);
    }

    public List getRows()
    {
      return Collections.unmodifiableList(rows);
    }

    /** Returns the innermost column at the given point, or null. */
    public Column columnAt(double x, double y)
    {
      Column found = null;
      for (List l = columns; l != null;) {
        List inner = null;
        for (int i = 0; i < l.size(); i++) {
          Column c = (Column) l.get(i);
          if (c.calculateBounds().contains(x, y)) {
            found = c;
            inner = c.children;
            break;
          }
        }
        l = inner;
      }
      return found;
    }
  }

  /**
   * A column or a row: its size along the table (width or height), its
   * minimum size, its insets and its nested spans. The size of a span with
   * nested spans holds its insets and the nested spans.
   */
  abstract static class Span
  {
    final TableGroupNodeRealizer owner;
    // the enclosing span, or null for a span of the table
    Span parent;
    final List children = new ArrayList();
    double size;
    double minimum;
    YInsets insets;

    Span(TableGroupNodeRealizer owner, double size, double minimum, YInsets insets)
    {
      this.owner = owner;
      this.size = size;
      this.minimum = minimum;
      this.insets = insets != null ? insets : new YInsets(0, 0, 0, 0);
    }

    /** The insets before and after the nested spans, along the table. */
    abstract double before(YInsets i);

    abstract double after(YInsets i);

    /** The header bands, across the table. */
    abstract double crossBefore(YInsets i);

    abstract double crossAfter(YInsets i);

    /** The spans of the table of this kind. */
    abstract List tableSpans();

    /** Returns the bounds with the given start and size along the table and extent across it. */
    abstract Rectangle2D bounds(double start, double size, double crossStart, double crossEnd);

    /** Returns the start of the table spans, along the table, and their extent across it. */
    abstract double[] tableExtent();

    List siblings()
    {
      return parent != null ? parent.children : tableSpans();
    }

    int index()
    {
      return siblings().indexOf(this);
    }

    void moveTo(int index)
    {
      siblings().remove(this);
      siblings().add(index, this);
      owner.tableChanged();
    }

    /**
     * Puts this span into the given parent (null for the table) at the given
     * index. The first span of a parent fills the given free size, if that is
     * more than its own; the parent grows as far as it has to.
     */
    void insert(Span parent, int index, double free)
    {
      this.parent = parent;
      List list = siblings();
      double inner = parent == null ? 0 : parent.size - before(parent.insets) - after(parent.insets);
      if (list.isEmpty()) {
        size = Math.max(size, parent == null ? free : inner);
      }
      double growth = list.isEmpty() ? Math.max(0, size - inner) : size;
      list.add(index, this);
      grow(parent, growth);
      owner.tableChanged();
    }

    /** Takes this span out of its parent, which shrinks by its size as far as its minimum allows. */
    void remove()
    {
      siblings().remove(this);
      if (parent != null) {
        grow(parent, Math.max(parent.minimum, parent.size - size) - parent.size);
      }
      parent = null;
    }

    private static void grow(Span span, double delta)
    {
      for (Span s = span; s != null; s = s.parent) {
        s.size += delta;
      }
    }

    void setParentSpan(Object container)
    {
      remove();
      Span p = container instanceof Span ? (Span) container : null;
      insert(p, p != null ? p.children.size() : tableSpans().size(), 0);
    }

    Span addChild(int index)
    {
      Span s = create();
      s.insert(this, index, 0);
      return s;
    }

    /** Creates a new span of this kind with the owner's defaults. */
    abstract Span create();

    /** Returns the bounds of this span in world coordinates. */
    public Rectangle2D calculateBounds()
    {
      double start;
      double crossStart;
      double crossEnd;
      if (parent == null) {
        double[] extent = tableExtent();
        start = extent[0];
        crossStart = extent[1];
        crossEnd = extent[2];
      } else {
        Rectangle2D p = parent.calculateBounds();
        double[] extent = parent.extent(p);
        start = extent[0] + before(parent.insets);
        crossStart = extent[1] + crossBefore(parent.insets);
        crossEnd = extent[2] - crossAfter(parent.insets);
      }
      List list = siblings();
      for (int i = 0; list.get(i) != this; i++) {
        start += ((Span) list.get(i)).size;
      }
      return bounds(start, size, crossStart, crossEnd);
    }

    /** Returns the start along the table and the extent across it of the given bounds. */
    abstract double[] extent(Rectangle2D r);
  }

  /** A column of the table; its size is its width. */
  public static final class Column extends Span implements ColumnContainer
  {
    Column(TableGroupNodeRealizer owner)
    {
      super(owner, owner.defaultColumnWidth, owner.defaultMinimumColumnWidth, owner.defaultColumnInsets);
    }

    Span create()
    {
      return new Column(owner);
    }

    double before(YInsets i)
    {
      return i.left;
    }

    double after(YInsets i)
    {
      return i.right;
    }

    double crossBefore(YInsets i)
    {
      return i.top;
    }

    double crossAfter(YInsets i)
    {
      return i.bottom;
    }

    List tableSpans()
    {
      return owner.table.columns;
    }

    double[] tableExtent()
    {
      return new double[]{owner.x + owner.getLeftOffset(), owner.y + owner.table.insets.top,
          owner.y + owner.height - owner.table.insets.bottom};
    }

    double[] extent(Rectangle2D r)
    {
      return new double[]{r.getX(), r.getY(), r.getMaxY()};
    }

    Rectangle2D bounds(double start, double size, double crossStart, double crossEnd)
    {
      return new Rectangle2D.Double(start, crossStart, size, crossEnd - crossStart);
    }

    public Column addColumn()
    {
      return addColumn(children.size());
    }

    /** Adds a nested column; the first one fills the inner width of this column. */
    public Column addColumn(int index)
    {
      return (Column) addChild(index);
    }

    public int columnCount()
    {
      return children.size();
    }

    public Column getColumn(int index)
    {
      return (Column) children.get(index);
    }

    public List getColumns()
    {
      return Collections.unmodifiableList(children);
    }

    /** Returns the table or the column that holds this column. */
    public ColumnContainer getParent()
    {
      return parent != null ? (ColumnContainer) parent : owner.table;
    }

    /** Moves this column to the end of the given container; the old parent shrinks, the new one grows. */
    public void setParent(ColumnContainer container)
    {
      setParentSpan(container);
    }

    public int getIndex()
    {
      return index();
    }

    /** Moves this column to the given index among its siblings. */
    public void setIndex(int index)
    {
      moveTo(index);
    }

    public double getWidth()
    {
      return size;
    }

    /** Sets the width of this column alone, not of its parents. */
    public void setWidth(double width)
    {
      size = width;
      owner.tableChanged();
    }

    public double getMinimumWidth()
    {
      return minimum;
    }

    public void setMinimumWidth(double width)
    {
      minimum = width;
    }

    public YInsets getInsets()
    {
      return insets;
    }

    public void setInsets(YInsets insets)
    {
      this.insets = insets;
      owner.tableChanged();
    }
  }

  /** A row of the table; its size is its height. */
  public static final class Row extends Span implements RowContainer
  {
    Row(TableGroupNodeRealizer owner)
    {
      super(owner, owner.defaultRowHeight, owner.defaultMinimumRowHeight, owner.defaultRowInsets);
    }

    Span create()
    {
      return new Row(owner);
    }

    double before(YInsets i)
    {
      return i.top;
    }

    double after(YInsets i)
    {
      return i.bottom;
    }

    double crossBefore(YInsets i)
    {
      return i.left;
    }

    double crossAfter(YInsets i)
    {
      return i.right;
    }

    List tableSpans()
    {
      return owner.table.rows;
    }

    double[] tableExtent()
    {
      return new double[]{owner.y + owner.getTopOffset(), owner.x + owner.table.insets.left,
          owner.x + owner.width - owner.table.insets.right};
    }

    double[] extent(Rectangle2D r)
    {
      return new double[]{r.getY(), r.getX(), r.getMaxX()};
    }

    Rectangle2D bounds(double start, double size, double crossStart, double crossEnd)
    {
      return new Rectangle2D.Double(crossStart, start, crossEnd - crossStart, size);
    }

    public Row addRow()
    {
      return addRow(children.size());
    }

    /** Adds a nested row; the first one fills the inner height of this row. */
    public Row addRow(int index)
    {
      return (Row) addChild(index);
    }

    public int rowCount()
    {
      return children.size();
    }

    public Row getRow(int index)
    {
      return (Row) children.get(index);
    }

    public List getRows()
    {
      return Collections.unmodifiableList(children);
    }

    /** Returns the table or the row that holds this row. */
    public RowContainer getParent()
    {
      return parent != null ? (RowContainer) parent : owner.table;
    }

    /** Moves this row to the end of the given container; the old parent shrinks, the new one grows. */
    public void setParent(RowContainer container)
    {
      setParentSpan(container);
    }

    public int getIndex()
    {
      return index();
    }

    /** Moves this row to the given index among its siblings. */
    public void setIndex(int index)
    {
      moveTo(index);
    }

    public double getHeight()
    {
      return size;
    }

    /** Sets the height of this row alone, not of its parents. */
    public void setHeight(double height)
    {
      size = height;
      owner.tableChanged();
    }

    public double getMinimumHeight()
    {
      return minimum;
    }

    public void setMinimumHeight(double height)
    {
      minimum = height;
    }

    public YInsets getInsets()
    {
      return insets;
    }

    public void setInsets(YInsets insets)
    {
      this.insets = insets;
      owner.tableChanged();
    }
  }

  //
  // labels on columns and rows
  //

  /** The parameter of a column or row label: the span, whether the label is inside it, and its position. */
  static final class SpanParameter
  {
    final Span span;
    final boolean inside;
    final double position;

    SpanParameter(Span span, boolean inside, double position)
    {
      this.span = span;
      this.inside = inside;
      this.position = position;
    }
  }

  /**
   * Places labels on the columns or rows of a table. A label inside a span
   * lies at the given position across the span (0 at its start, 1 at its
   * end), the offset away from its sides; a label outside lies the offset
   * before the span. It is centered along the span.
   */
  abstract static class SpanLabelModel implements NodeLabelModel
  {
    private final double offset;

    SpanLabelModel(double offset)
    {
      this.offset = offset;
    }

    /** Returns the offset of the labels from the sides of their spans. */
    public double b()
    {
      return offset;
    }

    public Object getDefaultParameter()
    {
      return null;
    }

    /** Returns the parameter for the span of the table at the center of the box, or null. */
    public Object createModelParameter(OrientedRectangle box, NodeLayout layout)
    {
      TableGroupNodeRealizer owner = (TableGroupNodeRealizer) layout;
      double cx = box.getAnchorX() + box.getWidth() / 2;
      double cy = box.getAnchorY() - box.getHeight() / 2;
      Span span = spanAt(owner.table, cx, cy);
      return span == null ? null : new SpanParameter(span, true, 0);
    }

    abstract Span spanAt(Table table, double x, double y);

    public OrientedRectangle getLabelPlacement(YDimension size, NodeLayout layout, Object param)
    {
      SpanParameter p = (SpanParameter) param;
      Rectangle2D b = p.span.calculateBounds();
      double[] e = p.span.extent(b);
      double length = p.span.size;
      double labelLength = p.span instanceof Column ? size.width : size.height;
      double labelCross = p.span instanceof Column ? size.height : size.width;
      double start = e[0] + (length - labelLength) / 2;
      double cross = p.inside ? e[1] + offset + p.position * (e[2] - e[1] - 2 * offset - labelCross)
          : e[1] - offset - labelCross;
      Rectangle2D box = p.span.bounds(start, labelLength, cross, cross + labelCross);
      return new OrientedRectangle(box.getX(), box.getMaxY(), box.getWidth(), box.getHeight());
    }

    public YList getLabelCandidates(NodeLabelLayout label, NodeLayout layout)
    {
      YList candidates = new YList();
      Object param = label.getModelParameter();
      candidates.add(new NodeLabelCandidate(getLabelPlacement(label.getOrientedBox().getSize(), layout, param), param, label,
          ((SpanParameter) param).inside));
      return candidates;
    }

    /** Returns whether the label of the parameter lies inside its span. */
    static boolean inside(Object param)
    {
      return ((SpanParameter) param).inside;
    }

    static double position(Object param)
    {
      return ((SpanParameter) param).position;
    }
  }

  /** Places labels on columns. */
  public static final class ColumnNodeLabelModel extends SpanLabelModel
  {
    public ColumnNodeLabelModel(double offset)
    {
      super(offset);
    }

    Span spanAt(Table table, double x, double y)
    {
      return table.columnAt(x, y);
    }

    public static Object createParameter(Column column, boolean inside, double verticalPosition)
    {
      return new SpanParameter(column, inside, verticalPosition);
    }

    public static Column getColumn(NodeLabel label)
    {
      return (Column) ((SpanParameter) label.getModelParameter()).span;
    }

    /** Returns whether the label of the parameter lies inside its column. */
    public static boolean c(Object param)
    {
      return inside(param);
    }

    public static double getVerticalPosition(Object param)
    {
      return position(param);
    }
  }

  /** Places labels on rows. */
  public static final class RowNodeLabelModel extends SpanLabelModel
  {
    public RowNodeLabelModel(double offset)
    {
      super(offset);
    }

    Span spanAt(Table table, double x, double y)
    {
      Row found = null;
      for (List l = table.rows; l != null;) {
        List inner = null;
        for (int i = 0; i < l.size(); i++) {
          Row r = (Row) l.get(i);
          if (r.calculateBounds().contains(x, y)) {
            found = r;
            inner = r.children;
            break;
          }
        }
        l = inner;
      }
      return found;
    }

    public static Object createParameter(Row row, boolean inside, double horizontalPosition)
    {
      return new SpanParameter(row, inside, horizontalPosition);
    }

    public static Row getRow(NodeLabel label)
    {
      return (Row) ((SpanParameter) label.getModelParameter()).span;
    }

    /** Returns whether the label of the parameter lies inside its row. */
    public static boolean c(Object param)
    {
      return inside(param);
    }

    public static double getHorizontalPosition(Object param)
    {
      return position(param);
    }
  }

  /** Paints the node with an inner painter, then the outlines of the columns and rows and their header bands. */
  static final class TablePainter implements GenericNodeRealizer.Painter
  {
    private final GenericNodeRealizer.Painter inner;

    TablePainter(GenericNodeRealizer.Painter inner)
    {
      this.inner = inner;
    }

    public void paint(NodeRealizer r, Graphics2D gfx)
    {
      inner.paint(r, gfx);
      Table table = ((TableGroupNodeRealizer) r).table;
      paintSpans(table.columns, gfx, r.getLineColor());
      paintSpans(table.rows, gfx, r.getLineColor());
    }

    private static void paintSpans(List spans, Graphics2D gfx, Color color)
    {
      for (int i = 0; i < spans.size(); i++) {
        Span s = (Span) spans.get(i);
        Rectangle2D b = s.calculateBounds();
        double[] e = s.extent(b);
        gfx.setColor(new Color(0, 0, 0, 24));
        gfx.fill(s.bounds(e[0], s.size, e[1], e[1] + s.crossBefore(s.insets)));
        gfx.setColor(color);
        gfx.draw(b);
        paintSpans(s.children, gfx, color);
      }
    }

    public void paintSloppy(NodeRealizer r, Graphics2D gfx)
    {
      inner.paintSloppy(r, gfx);
    }
  }
}
