/*
 * Converts table group node realizers to and from yWorks GraphML, adding a Table element with
 * default sizes, insets and nested columns and rows to what the generic group serializer handles.
 * Writing wraps the context in a child context that holds a _d lookup, which hands out "column_N"
 * and "row_N" ids, so the Column and Row elements and the column and row labels written through
 * LabelWriter use the same ids. Parsing mirrors this with a _c lookup that maps parsed ids back to
 * Column and Row objects. LabelParser needs that lookup to resolve label parameters, so the table
 * is read before the generic parse. Existing columns and rows are reused by position and missing
 * ones are appended, so structure already on the realizer is updated rather than replaced.
 */
package y.io.graphml.graph2d;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import y.base.Graph;
import y.geom.YInsets;
import y.io.graphml.input.ChildParseContext;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.input.XPathUtils;
import y.io.graphml.output.ChildWriteContext;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.layout.NodeLabelModel;
import y.view.NodeLabel;
import y.view.NodeRealizer;
import y.view.tabular.TableGroupNodeRealizer;

/**
 * This class provides a (de)serialization strategy for table groups.
 */
public class TableGroupNodeRealizerSerializer extends GenericGroupNodeRealizerSerializer {
  /**
   * Flag indicating if the parser should be lenient or not.
   */
  private boolean lenient;
  
  /**
   * Creates a new <code>TableGroupNodeRealizerSerializer</code> instance.
   */
  public TableGroupNodeRealizerSerializer() {
    // Defaults to strict parsing, so label errors in parseLabel propagate to the caller.
    this(false);
  }

  /**
   * Creates a new <code>TableGroupNodeRealizerSerializer</code> instance.
   * @param lenient specifies if lenient parsing is active or not.
   */
  public TableGroupNodeRealizerSerializer(boolean lenient) {
    // Only parseLabel consults this flag; malformed table attributes still throw regardless of it.
    this.lenient = lenient;
  }

  /**
   * Returns the name of this serializer.
   * @return <code>"TableNode"</code>.
   */
  public String getName() {
    return "TableNode";
  }

  /**
   * Both write and parse cast the realizer to TableGroupNodeRealizer, so passing any other
   * realizer type fails with a ClassCastException.
   */
  public Class getRealizerClass() {
    return TableGroupNodeRealizer.class;
  }

  /**
   * Writes the specific data of the specified realizer object.
   * {@link #writeTable(y.view.tabular.TableGroupNodeRealizer, y.io.graphml.output.XmlWriter, y.io.graphml.output.GraphMLWriteContext)} ist called.
   * @param context the specified write context for handling this serialization
   *                operation.
   * @throws y.io.graphml.output.GraphMLWriteException
   */
  public void write(NodeRealizer rlz, XmlWriter writer, GraphMLWriteContext context) throws GraphMLWriteException {
    // A fresh child context per realizer scopes the id lookup, so numbering restarts at column_0
    // and row_0 for every table node written.
    ChildWriteContext childContext = new ChildWriteContext(context);
    // The same _d instance serves both writeTable and any label written through writeNodeLabel,
    // which keeps label references and element ids in agreement.
    childContext.setLookup(_d.class, new _d());

    super.write(rlz, writer, childContext);
    
    // The table comes after the base content; because _d assigns an id on first request, a column
    // first seen by a label written earlier keeps that same id here.
    writeTable((TableGroupNodeRealizer) rlz, writer, childContext);
  }

  /**
   * Writes the table settings and the contained columns and rows.
   */
  protected void writeTable(TableGroupNodeRealizer rlz, XmlWriter writer, GraphMLWriteContext context) {
    // The attribute names match those parseTable reads; autoResizeTable is written as a boolean
    // that parseTable reads back with Boolean.valueOf.
    writer.writeStartElement("Table", "http://www.yworks.com/xml/graphml")
        .writeAttribute("defaultMinimumColumnWidth", rlz.getDefaultMinimumColumnWidth())
        .writeAttribute("defaultColumnWidth", rlz.getDefaultColumnWidth())
        .writeAttribute("defaultMinimumRowHeight", rlz.getDefaultMinimumRowHeight())
        .writeAttribute("defaultRowHeight", rlz.getDefaultRowHeight())
        .writeAttribute("autoResizeTable", rlz.isAutoResizeTable());

    // Child order is DefaultColumnInsets, DefaultRowInsets, Insets, Columns, Rows; parseTable
    // matches children by name, so it does not depend on this order.
    writeInsets(rlz.getDefaultColumnInsets(), "DefaultColumnInsets", writer);
    writeInsets(rlz.getDefaultRowInsets(), "DefaultRowInsets", writer);
    TableGroupNodeRealizer.Table table = rlz.getTable();
    writeInsets(table.getInsets(), "Insets", writer);
    writeColumns(table.getColumns(), writer, context);
    writeRows(table.getRows(), writer, context);

    writer.writeEndElement();
  }

  /**
   * Writes the children of a table or column.
   * @see TableGroupNodeRealizer.ColumnContainer#getColumns()
   */
  private void writeColumns(List columns, XmlWriter writer, GraphMLWriteContext context) {
    boolean z = AbstractNodeRealizerSerializer.z;
    
    // An empty list produces no Columns element at all; on parsing, that leaves the target's
    // existing columns untouched.
    if (columns.isEmpty()) {
      return;
    }

    writer.writeStartElement("Columns", "http://www.yworks.com/xml/graphml");
    // Recursion through writeColumn, which calls writeColumns for nested columns, emits the column
    // tree depth-first in list order.
    for (Iterator it = columns.iterator(); it.hasNext();) {
      writeColumn((TableGroupNodeRealizer.Column) it.next(), writer, context);
      if (z)
        return;
    }
    writer.writeEndElement();
  }

  /**
   * Writes the specified column and its children.
   * The default implementation writes the graphical information and the children.
   */
  protected void writeColumn(TableGroupNodeRealizer.Column column, XmlWriter writer, GraphMLWriteContext context) {
    // The id is assigned on first request; for a table with two top-level columns and no earlier
    // labels, these get column_0 and column_1.
    writer.writeStartElement("Column", "http://www.yworks.com/xml/graphml")
        .writeAttribute("id", ((_d) context.lookup(_d.class)).columnId(column))
        .writeAttribute("minimumWidth", column.getMinimumWidth())
        .writeAttribute("width", column.getWidth());

    writeInsets(column.getInsets(), "Insets", writer);
    // Nested columns are written inside their parent Column element, and parseColumn reproduces
    // the same nesting.
    writeColumns(column.getColumns(), writer, context);

    writer.writeEndElement();
  }

  /**
   * Writes the children of a table or row.
   * @see TableGroupNodeRealizer.RowContainer#getRows()
   */
  private void writeRows(List rows, XmlWriter writer, GraphMLWriteContext context) {
    boolean z = AbstractNodeRealizerSerializer.z;
    
    if (rows.isEmpty()) {
      return;
    }

    writer.writeStartElement("Rows", "http://www.yworks.com/xml/graphml");
    for (Iterator it = rows.iterator(); it.hasNext();) {
      writeRow((TableGroupNodeRealizer.Row) it.next(), writer, context);
      if (z)
        return;
    }
    writer.writeEndElement();
  }

  /**
   * Writes the specified row and its children.
   * The default implementation writes the graphical information and the children.
   */
  protected void writeRow(TableGroupNodeRealizer.Row row, XmlWriter writer, GraphMLWriteContext context) {
    
    // Same scheme as writeColumn, with heights instead of widths and ids of the form row_N.
    writer.writeStartElement("Row", "http://www.yworks.com/xml/graphml")
        .writeAttribute("id", ((_d) context.lookup(_d.class)).rowId(row))
        .writeAttribute("minimumHeight", row.getMinimumHeight())
        .writeAttribute("height", row.getHeight());

    writeInsets(row.getInsets(), "Insets", writer);
    writeRows(row.getRows(), writer, context);

    writer.writeEndElement();
  }

  /**
   * Writes the specified insets as a child element with tag name <code>tagName</code>.
   */
  private void writeInsets(YInsets insets, String tagName, XmlWriter writer) {
    // Insets are always written with all four sides, even when they are zero, so parseInsets never
    // needs its zero fallbacks for output produced here.
    writer.writeStartElement(tagName, "http://www.yworks.com/xml/graphml")
        .writeAttribute("top", insets.top)
        .writeAttribute("left", insets.left)
        .writeAttribute("bottom", insets.bottom)
        .writeAttribute("right", insets.right)
        .writeEndElement();
  }

  /**
   * Writes the specified label as a child element.
   * The default implementation recognizes
   * {@link y.view.tabular.TableGroupNodeRealizer.ColumnNodeLabelModel} and
   * {@link y.view.tabular.TableGroupNodeRealizer.RowNodeLabelModel}.
   */
  protected void writeNodeLabel(NodeLabel label, XmlWriter writer, GraphMLWriteContext context) throws GraphMLWriteException {
    boolean z = AbstractNodeRealizerSerializer.z;
    
    NodeLabelModel model = label.getLabelModel();
    // Labels using the column or row label model get the custom layout written by LabelWriter; the
    // boolean selects which of the two branches it takes.
    if (model instanceof TableGroupNodeRealizer.ColumnNodeLabelModel) {
      new LabelWriter(true).writeLabel(label, writer, context);
      if (!z)
        return;
    }
    if (model instanceof TableGroupNodeRealizer.RowNodeLabelModel) {
      new LabelWriter(false).writeLabel(label, writer, context);
      if (!z)
        return;
    }

    // Any other label model falls through to the inherited label writing.
    super.writeNodeLabel(label, writer, context);
  }

  /**
   * Reads the specified table componentes and the group specific data of the
   * specified realizer object.
   * {@link #parseTable(y.view.tabular.TableGroupNodeRealizer, org.w3c.dom.Node, y.io.graphml.input.GraphMLParseContext)}
   * is called.
   * @param context the specified parse context for handling this deserialization
   *                operation.
   * @throws y.io.graphml.input.GraphMLParseException
   */
  public void parse(NodeRealizer rlz, Node element, GraphMLParseContext context) throws GraphMLParseException {
    // Mirrors write: the _c lookup in this child context collects column and row ids for the
    // duration of this realizer's parse.
    ChildParseContext childContext = new ChildParseContext(context);
    childContext.setLookup(_c.class, new _c());

    TableGroupNodeRealizer trlz = (TableGroupNodeRealizer) rlz;
    // The Table element is optional; without it the table keeps its current columns, rows and
    // defaults.
    Node table = XPathUtils.selectFirstChildElement(element, "Table", "http://www.yworks.com/xml/graphml");
    if (null != table) {
      // The table is parsed before super.parse so that every column and row id is registered in _c
      // before LabelParser looks ids up with getColumn and getRow.
      parseTable(trlz, table, childContext);
    }
    
    // Read after parseTable, so this is the auto-resize value just parsed (or the prior value if
    // the attribute was absent).
    boolean autoResize = trlz.isAutoResizeTable();
    // Auto-resize is switched off while super.parse applies the remaining data, so the table does
    // not resize itself midway, and it is restored afterwards.
    if(autoResize) {
      trlz.setAutoResizeTable(false);
    }
    
    super.parse(rlz, element, childContext);
    
    if(autoResize) {
      trlz.setAutoResizeTable(true);
    }
  }

  /**
   * Reads the settings and child nodes for the specified table.
   */
  public void parseTable(final TableGroupNodeRealizer realizer, Node tableElement, final GraphMLParseContext context) {
    boolean z = AbstractNodeRealizerSerializer.z;
    
    NamedNodeMap attributes = tableElement.getAttributes();
    Node attribute;
    
    // Each default is taken from its attribute when present and otherwise from the realizer's
    // current value; a malformed number throws NumberFormatException, which is not caught here.
    attribute = attributes.getNamedItem("defaultColumnWidth");
    final double defaultColumnWidth = (attribute != null) ? Double.parseDouble(attribute.getNodeValue()) : realizer.getDefaultColumnWidth();
    // The realizer default is zeroed while columns and rows are parsed, so no old default is in
    // effect during that time; the saved value is applied only after all children are read.
    realizer.setDefaultColumnWidth(0.0d);

    attribute = attributes.getNamedItem("defaultMinimumColumnWidth");
    final double defaultMinimumColumnWidth = (attribute != null) ? Double.parseDouble(attribute.getNodeValue()) : realizer.getDefaultMinimumColumnWidth();
    realizer.setDefaultMinimumColumnWidth(0.0d);
  
    attribute = attributes.getNamedItem("defaultRowHeight");
    final double defaultRowHeight = (attribute != null) ? Double.parseDouble(attribute.getNodeValue()) : realizer.getDefaultRowHeight();
    realizer.setDefaultRowHeight(0.0d);
  
    attribute = attributes.getNamedItem("defaultMinimumRowHeight");
    final double defaultMinimumRowHeight= (attribute != null) ? Double.parseDouble(attribute.getNodeValue()) : realizer.getDefaultMinimumRowHeight();
    realizer.setDefaultMinimumRowHeight(0.0d);

    attribute = attributes.getNamedItem("autoResizeTable");
    // Boolean.valueOf yields true only for "true" in any letter case; any other text gives false.
    final boolean autoResizeTable = (attribute != null) ? Boolean.valueOf(attribute.getNodeValue()).booleanValue() : realizer.isAutoResizeTable();

    // The current default insets are saved as fallbacks and cleared on the realizer, and
    // auto-resize is turned off, for the same reason the sizes are zeroed.
    YInsets defaultColumnInsets= realizer.getDefaultColumnInsets();
    realizer.setDefaultColumnInsets(null);
    YInsets defaultRowInsets = realizer.getDefaultRowInsets();
    realizer.setDefaultRowInsets(null);
    realizer.setAutoResizeTable(false);
    
    // An array lets the anonymous visitor replace the values; slot 0 holds column insets and slot
    // 1 row insets, and each keeps the saved value if its element is absent.
    final YInsets defaultInsets[] = {defaultColumnInsets, defaultRowInsets};

    forEachChildElement(tableElement, new ChildNodeVisitor() {
      public boolean visit(Node element) {
        boolean z = AbstractNodeRealizerSerializer.z;
        
        // Only element children in the yWorks GraphML namespace reach the visitor, so matching on
        // the local name alone is enough.
        String localName = element.getLocalName();
        if ("DefaultColumnInsets".equals(localName)) {
          defaultInsets[0] = parseInsets(element);
          if (!z)
            return true;
        }
        if ("DefaultRowInsets".equals(localName)) {
          defaultInsets[1] = parseInsets(element);
          if (!z)
            return true;
        }
        if ("Insets".equals(localName)) {
          // Unlike the defaults, the table's own insets are applied immediately rather than
          // deferred to the end.
          realizer.getTable().setInsets(parseInsets(element));
          if (!z)
            return true;
        }
        if ("Columns".equals(localName)) {
          parseColumns(realizer.getTable(), element, context);
          if (!z)
            return true;
        }
        if ("Rows".equals(localName)) {
          parseRows(realizer.getTable(), element, context);
        }

        return true;
      }
    });

    // Once all children are read, the defaults are restored: parsed values where present,
    // otherwise the saved prior values, with auto-resize set last.
    YInsets newDefaultColumnInsets = defaultInsets[0];
    YInsets newDefaultRowInsets = defaultInsets[1];
    realizer.setDefaultColumnInsets(newDefaultColumnInsets);
    realizer.setDefaultRowInsets(newDefaultRowInsets);
    realizer.setDefaultColumnWidth(defaultColumnWidth);
    realizer.setDefaultMinimumColumnWidth(defaultMinimumColumnWidth);
    realizer.setDefaultRowHeight(defaultRowHeight);
    realizer.setDefaultMinimumRowHeight(defaultMinimumRowHeight);
    realizer.setAutoResizeTable(autoResizeTable);

    if (z) {
      Graph.z = !Graph.z;
    }
  }

  /*
   * Make sure that the existing columns and rows are not "lost" during parsing of the document.
   */

  private void parseColumns(final TableGroupNodeRealizer.ColumnContainer container, Node columnsElement, final GraphMLParseContext context) {
    forEachChildElement(columnsElement, new ChildNodeVisitor() {
      // The existing list and its size are captured when the visitor is created, so columns
      // appended during this pass are never counted as reusable.
      final List columns = container.getColumns();
      final int columnCount = columns.size();
      int index = 0;

      public boolean visit(Node element) {
        boolean z = AbstractNodeRealizerSerializer.z;
        
        // Non-Column children are skipped without advancing the index, so only Column elements are
        // paired with existing columns.
        if (!"Column".equals(element.getLocalName())) {
          return true;
        }
        
        // Pairing is positional: with 2 existing columns and 3 Column elements, the first two are
        // updated in place and a third is appended. With 3 existing columns and 1 element, only
        // the first column changes and the other two remain as they were.
        if (index < columnCount) {
          parseColumn((TableGroupNodeRealizer.Column) columns.get(index), element, context);
          if (z)
            parseColumn(container.addColumn(), element, context);
        } else {
          parseColumn(container.addColumn(), element, context);
        }
        index++;
        return true;
      }
    });
  }

  /**
   * Reads the settings and child nodes for the specified column.
   */
  protected void parseColumn(final TableGroupNodeRealizer.Column column, Node columnElement, final GraphMLParseContext context) {
    NamedNodeMap attributes = columnElement.getAttributes();
    Node attribute;

    // The id is registered before the nested children are parsed; a repeated id overwrites the
    // earlier mapping, so a label then resolves to the column parsed last.
    attribute = attributes.getNamedItem("id");
    if (attribute != null) {
      ((_c) context.lookup(_c.class))
          .putColumn(attribute.getNodeValue(), column);
    }
    
    // Each size attribute is optional; an absent attribute leaves the column's current value
    // unchanged.
    attribute = attributes.getNamedItem("minimumWidth");
    if (attribute != null) {
      column.setMinimumWidth(Double.parseDouble(attribute.getNodeValue()));
    }

    attribute = attributes.getNamedItem("width");
    if (attribute != null) {
      column.setWidth(Double.parseDouble(attribute.getNodeValue()));
    }

    // Nested Columns elements recurse through parseColumns with this column as the container,
    // which applies the same positional reuse to its subcolumns.
    forEachChildElement(columnElement, new ChildNodeVisitor() {
      public boolean visit(Node element) {
        boolean z = AbstractNodeRealizerSerializer.z;
        
        String localName = element.getLocalName();
        if ("Insets".equals(localName)) {
          column.setInsets(parseInsets(element));
          if (!z)
            return true;
        }
        if ("Columns".equals(localName)) {
          parseColumns(column, element, context);
        }

        return true;
      }
    });
  }

  /*
   * Make sure that the existing columns and rows are not "lost" during parsing of the document.
   */
  
  private void parseRows(final TableGroupNodeRealizer.RowContainer container, Node rowsElement, final GraphMLParseContext context) {
    forEachChildElement(rowsElement, new ChildNodeVisitor() {
      // Same positional reuse as parseColumns: rows beyond the captured count are created with
      // addRow.
      final List rows = container.getRows();
      final int rowCount = rows.size();
      int index = 0;

      public boolean visit(Node element) {
        boolean z = AbstractNodeRealizerSerializer.z;
        
        if (!"Row".equals(element.getLocalName())) {
          return true;
        }
        
        if (index < rowCount) {
          parseRow((TableGroupNodeRealizer.Row) rows.get(index), element, context);
          if (z)
            parseRow(container.addRow(), element, context);
        } else {
          parseRow(container.addRow(), element, context);
        }
        index++;
        return true;
      }
    });
  }

  /**
   * Reads the settings and child nodes for the specified row.
   */
  protected void parseRow(final TableGroupNodeRealizer.Row row, Node rowElement, final GraphMLParseContext context) {
    final NamedNodeMap attributes = rowElement.getAttributes();
    Node attribute;

    // Registers the row under its id so LabelParser can resolve row label parameters; duplicate
    // ids keep only the last row.
    attribute = attributes.getNamedItem("id");
    if (attribute != null) {
      ((_c) context.lookup(_c.class))
          .putRow(attribute.getNodeValue(), row);
    }

    attribute = attributes.getNamedItem("minimumHeight");
    if (attribute != null) {
      row.setMinimumHeight(Double.parseDouble(attribute.getNodeValue()));
    }

    attribute = attributes.getNamedItem("height");
    if (attribute != null) {
      row.setHeight(Double.parseDouble(attribute.getNodeValue()));
    }

    // Only Insets and nested Rows children are recognised; any other element inside a Row is
    // ignored.
    forEachChildElement(rowElement, new ChildNodeVisitor() {
      public boolean visit(Node element) {
        boolean z = AbstractNodeRealizerSerializer.z;
        
        String localName = element.getLocalName();
        if ("Insets".equals(localName)) {
          row.setInsets(parseInsets(element));
          if (!z)
            return true;
        }
        if ("Rows".equals(localName)) {
          parseRows(row, element, context);
        }

        return true;
      }
    });
  }

  /**
   * Reads the insets data for the specified table component.
   */
  private static YInsets parseInsets(Node element) {
    NamedNodeMap attributes = element.getAttributes();
    Node attribute;
    // Each side defaults to 0 when its attribute is missing; for example, an element carrying only
    // top="5" yields insets (5, 0, 0, 0).
    double top = 0;
    double left = 0;
    double bottom = 0;
    double right = 0;
    
    attribute = attributes.getNamedItem("top");
    if (attribute != null) {
      top = Double.parseDouble(attribute.getNodeValue());
    }
    attribute = attributes.getNamedItem("left");
    if (attribute != null) {
      left = Double.parseDouble(attribute.getNodeValue());
    }
    attribute = attributes.getNamedItem("bottom");
    if (attribute != null) {
      bottom = Double.parseDouble(attribute.getNodeValue());
    }
    attribute = attributes.getNamedItem("right");
    if (attribute != null) {
      right = Double.parseDouble(attribute.getNodeValue());
    }

    // A new YInsets object is returned on every call, so the result can be assigned directly to a
    // table, column or row.
    return new YInsets(top, left, bottom, right);
  }

  /**
   * Reads the settings and child nodes for the specified label.
   * The default implementation recognizes custom labels for
   * {@link y.view.tabular.TableGroupNodeRealizer.ColumnNodeLabelModel} and
   * {@link y.view.tabular.TableGroupNodeRealizer.RowNodeLabelModel}.
   */
  protected void parseLabel(NodeRealizer rlz, Node labelElement, GraphMLParseContext context) throws GraphMLParseException {
    // In lenient mode any GraphMLParseException or RuntimeException, including
    // IllegalArgumentException and NumberFormatException from LabelParser, is swallowed and the
    // label is simply not added.
    try {
      //try to handle 'special' labels
      if (LabelParser.isCustomLabel(labelElement)) {
        // Each parser is bound to this realizer, because createLabel asks the realizer to create
        // the label.
        LabelParser parser = new LabelParser((TableGroupNodeRealizer) rlz);
        NodeLabel label = parser.createLabel(context, labelElement);
        parser.parseNodeLabel(context, labelElement, label);
        rlz.addLabel(label);
        if (!AbstractNodeRealizerSerializer.z)
          return;
      }
      //use default implementation
      super.parseLabel(rlz, labelElement, context);
    } catch (GraphMLParseException ex) {
      if (!lenient) {
        throw ex;
      }
    } catch (RuntimeException ex) {
      if (!lenient) {
        throw ex;
      }
    }
  }

//utilities

  /**
   * Invokes <code>ChildNodeVisitor#visit(Node)</code> for all elements contained
   * in the specified parent.
   */
  private static void forEachChildElement(Node element, ChildNodeVisitor visitor) {
    boolean z = AbstractNodeRealizerSerializer.z;
    
    // Guards against a null child list; otherwise children are visited in document order.
    NodeList childNodes = element.getChildNodes();
    if(childNodes == null) {
      return;
    }
    
    for(int i = 0, n = childNodes.getLength(); i < n; i++) {
      Node child = childNodes.item(i);
      
      // Text, comment and other non-element nodes are skipped, as are elements from other
      // namespaces.
      if(child.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      
      String ns = child.getNamespaceURI();
      if(!"http://www.yworks.com/xml/graphml".equals(ns)) {
        continue;
      }
      
      // A visitor returns false to stop the iteration early, for example once a match has been
      // found.
      if(!visitor.visit(child)) return;
      if (z)
        return;
    }
  }

//inner types

  /**
   * Utility interface for {@link #forEachChildElement(org.w3c.dom.Node, y.io.graphml.graph2d.TableGroupNodeRealizerSerializer.ChildNodeVisitor)}.
   */
  private static interface ChildNodeVisitor {
    /**
     * Returns true to continue with the next sibling and false to stop visiting the remaining
     * siblings.
     */
    boolean visit(Node element);
  }

  /**
   * Lookup implementation for parsing.
   * @see GraphMLParseContext#lookup(java.lang.Class)
   */
  private static final class _c {
    /**
     * Filled by parseColumn and parseRow while the table is read, and queried by LabelParser; ids
     * are compared as plain strings.
     */
    final Map columnsById = new HashMap();
    final Map rowsById = new HashMap();

    _c() {
    }

    void putColumn(String id, TableGroupNodeRealizer.Column column) {
      columnsById.put(id, column);
    }

    TableGroupNodeRealizer.Column getColumn(String id) {
      return (TableGroupNodeRealizer.Column) columnsById.get(id);
    }

    void putRow(String id, TableGroupNodeRealizer.Row row) {
      rowsById.put(id, row);
    }

    TableGroupNodeRealizer.Row getRow(String id) {
      return (TableGroupNodeRealizer.Row) rowsById.get(id);
    }
  }

  /**
   * Lookup implementation for writing.
   * @see GraphMLWriteContext#lookup(java.lang.Class)
   */
  private static final class _d {
    /**
     * Keyed by the Column and Row objects themselves, so the same object always receives the same
     * id.
     */
    final Map columnIds = new HashMap();
    final Map rowIds = new HashMap();

    _d() {
    }

    String columnId(TableGroupNodeRealizer.Column column) {
      String id = (String) columnIds.get(column);
      if (id == null) {
        // The next id is derived from the current map size, and entries are never removed, so ids
        // are sequential and unique per map: column_0, then column_1, and so on.
        id = "column_" + Integer.toString(columnIds.size());
        columnIds.put(column, id);
      }
      return id;
    }

    String rowId(TableGroupNodeRealizer.Row row) {
      String id = (String) rowIds.get(row);
      if (id == null) {
        id = "row_" + Integer.toString(rowIds.size());
        rowIds.put(row, id);
      }
      return id;
    }
  }

  /**
   * Utility class for parsing custom labels.
   */
  private static final class LabelParser extends NodeLabelDeserializer {
    private final TableGroupNodeRealizer rlz;
    
    LabelParser(TableGroupNodeRealizer rlz) {
      this.rlz = rlz;
    }

    /**
     * Locates the column or row model element inside LabelModel and the matching parameter element
     * inside ModelParameter, validates that they belong together, and builds the label model and
     * its parameter from them.
     */
    protected void parseLabelModel(final GraphMLParseContext context, Node labelElement, final NodeLabel label) {
      boolean z = AbstractNodeRealizerSerializer.z;
      
      // The placeholder names make the prefix check fail whenever an element is missing. With
      // nothing found, "ParameterName" does not start with "ModelName". With only a parameter
      // found, "ColumnNodeLabelModelParameter" does not start with "ModelName" either, so
      // realModels is non-null past that check.
      final String[] names = {"ModelName", "ParameterName"};
      final Node[] realModels = {null, null};
      forEachChildElement(labelElement, new ChildNodeVisitor() {
        public boolean visit(final Node element) {
          String localName = element.getLocalName();
          if ("LabelModel".equals(localName)) {
            forEachChildElement(element, new ChildNodeVisitor() {
              public boolean visit(Node element) {
                String localName = element.getLocalName();
                // The first matching model element wins, and returning false stops the scan of the
                // remaining children.
                if ("ColumnNodeLabelModel".equals(localName) || "RowNodeLabelModel".equals(localName)) {
                  names[0] = localName;
                  realModels[0] = element;
                  return false;
                }
                return true;
              }
            });
            if (!AbstractNodeRealizerSerializer.z)
              return true;
          }
          if ("ModelParameter".equals(localName)) {
            forEachChildElement(element, new ChildNodeVisitor() {
              public boolean visit(Node element) {
                String localName = element.getLocalName();
                if ("ColumnNodeLabelModelParameter".equals(localName) || "RowNodeLabelModelParameter".equals(localName)) {
                  names[1] = localName;
                  realModels[1] = element;
                  return false;
                }
                return true;
              }
            });
          }
          return true;
        }
      });

      // A column model needs a column parameter: "ColumnNodeLabelModelParameter" passes because it
      // starts with "ColumnNodeLabelModel", while a row parameter paired with a column model
      // fails.
      if (!names[1].startsWith(names[0])) {
        throw new IllegalArgumentException("Model parameter not applicable for label model.");
      }

      NamedNodeMap attributes;
      Node attribute;
      
      // The offset attribute is required; it becomes the constructor argument of the label model.
      attributes = realModels[0].getAttributes();
      attribute = attributes.getNamedItem("offset");
      if(attribute == null) {
        throw new IllegalArgumentException("Missing \"offset\" attribute for node " + names[0] + ".");
      }
      double offset = Double.parseDouble(attribute.getNodeValue());

      // Both parameter kinds require id and inside; the extra position attribute depends on
      // whether the label belongs to a column or a row.
      attributes = realModels[1].getAttributes();
      attribute = attributes.getNamedItem("id");
      if(attribute == null) {
        throw new IllegalArgumentException("Missing \"id\" attribute for node " + names[1] + ".");
      }
      String id = attribute.getNodeValue();

      attribute = attributes.getNamedItem("inside");
      if(attribute == null) {
        throw new IllegalArgumentException("Missing \"inside\" attribute for node " + names[1] + ".");
      }
      boolean inside = Boolean.valueOf(attribute.getNodeValue()).booleanValue();
      
      // The kind is chosen by the model name prefix, which the earlier check has already tied to
      // the parameter name.
      if (names[0].startsWith("Column")) {
        // Resolves the id through the _c lookup filled during parseTable; the lookup is only
        // reachable because parse registered it on the child context before any label is parsed.
        TableGroupNodeRealizer.Column column =
            ((_c) context.lookup(_c.class)).getColumn(id);
        if (column == null) {
          throw new IllegalArgumentException("Missing column for label (column id: " + id + ").");
        }
        attribute = attributes.getNamedItem("verticalPosition");
        if (attribute == null) {
          throw new IllegalArgumentException("Missing \"verticalPosition\" attribute for node " + names[1] + ".");
        }
        double verticalPosition = Double.parseDouble(attribute.getNodeValue());
        
        // The model is rebuilt from the parsed offset, and the parameter binds the label to the
        // resolved column together with its inside flag and vertical position.
        label.setLabelModel(new TableGroupNodeRealizer.ColumnNodeLabelModel(offset));
        label.setModelParameter(TableGroupNodeRealizer.ColumnNodeLabelModel.createParameter(column, inside, verticalPosition));
      } else {
        // Row labels follow the same path, using horizontalPosition in place of verticalPosition.
        TableGroupNodeRealizer.Row row =
            ((_c) context.lookup(_c.class)).getRow(id);
        if (row == null) {
          throw new IllegalArgumentException("Missing row for label (row id: " + id + ").");
        }
        attribute = attributes.getNamedItem("horizontalPosition");
        if(attribute == null) {
          throw new IllegalArgumentException("Missing \"horizontalPosition\" attribute for node " + names[1] + ".");
        }
        double horizontalPosition = Double.parseDouble(attribute.getNodeValue());
        
        label.setLabelModel(new TableGroupNodeRealizer.RowNodeLabelModel(offset));
        label.setModelParameter(TableGroupNodeRealizer.RowNodeLabelModel.createParameter(row, inside, horizontalPosition));
      }

      if (Graph.z) {
        AbstractNodeRealizerSerializer.z = !z;
      }
    }

    protected NodeLabel createLabel(GraphMLParseContext context, Node element) {
      // Creates the label through the realizer rather than constructing one directly; parseLabel
      // adds it to the realizer only after parsing succeeds.
      return rlz.createNodeLabel();
    }

    /**
     * A label counts as custom only if its modelName attribute is "custom" and its LabelModel
     * child contains a ColumnNodeLabelModel or RowNodeLabelModel element; otherwise parseLabel
     * uses the inherited handling.
     */
    static boolean isCustomLabel(Node labelElement) {
      NamedNodeMap attributes = labelElement.getAttributes();
      Node modelName = attributes.getNamedItem("modelName");
      if (modelName == null || !"custom".equals(modelName.getNodeValue())) {
        return false;
      }

      Node labelModel = XPathUtils.selectFirstChildElement(labelElement, "LabelModel", "http://www.yworks.com/xml/graphml");
      if (labelModel == null) {
        return false;
      }
      
      final boolean[] match = {false};
      // Stops at the first column or row model element found; other model elements do not count as
      // a match.
      forEachChildElement(labelModel, new ChildNodeVisitor() {
        public boolean visit(Node element) {
          String localName = element.getLocalName();
          if ("ColumnNodeLabelModel".equals(localName) || "RowNodeLabelModel".equals(localName)) {
            match[0] = true;
            return false;
          }
          return true;
        }
      });
      if (match[0]) {
        return true;
      }

      return false;
    }
  }

  /**
   * Utility class for writing custom labels.
   */
  private static final class LabelWriter extends NodeLabelSerializer {
    /**
     * True selects the column layout and false the row layout; writeNodeLabel sets it from the
     * label's model type.
     */
    private final boolean column;
    
    LabelWriter(boolean column) {
      this.column = column;
    }

    void writeLabel(NodeLabel label, XmlWriter writer, GraphMLWriteContext context)
        throws GraphMLWriteException
    {
      // The NodeLabel element wraps whatever serializeContent produces for the label, including
      // the custom model elements written below.
      writer.writeStartElement("NodeLabel", "http://www.yworks.com/xml/graphml");
      serializeContent(label, writer, context);
      writer.writeEndElement();
    }

    protected void writeCustomModelElements(final NodeLabel label, XmlWriter writer, GraphMLWriteContext context) {
      boolean z = AbstractNodeRealizerSerializer.z;
      
      // The element layout mirrors what LabelParser reads: a LabelModel holding the model element
      // with its offset, then a ModelParameter holding the parameter element.
      writer.writeStartElement("LabelModel", "http://www.yworks.com/xml/graphml");
      if (column) {
        writer.writeStartElement("ColumnNodeLabelModel", "http://www.yworks.com/xml/graphml")
            .writeAttribute("offset", ((TableGroupNodeRealizer.ColumnNodeLabelModel) label.getLabelModel()).b());
        writer.writeEndElement();
        if (z) {
          writer.writeStartElement("RowNodeLabelModel", "http://www.yworks.com/xml/graphml")
              .writeAttribute("offset", ((TableGroupNodeRealizer.RowNodeLabelModel) label.getLabelModel()).b());
          writer.writeEndElement();
        }
      } else {
        writer.writeStartElement("RowNodeLabelModel", "http://www.yworks.com/xml/graphml")
            .writeAttribute("offset", ((TableGroupNodeRealizer.RowNodeLabelModel) label.getLabelModel()).b());
        writer.writeEndElement();
      }
      writer.writeEndElement();

      // Ids come from the shared _d lookup, so a label's id matches the id attribute of the Column
      // or Row element that writeTable emits for the same object.
      _d d = (_d) context.lookup(_d.class);
      Object param = label.getModelParameter();
      writer.writeStartElement("ModelParameter", "http://www.yworks.com/xml/graphml");
      if (column) {
        // Writes the column id, the inside flag and verticalPosition, the three attributes
        // LabelParser requires for a column parameter.
        writer.writeStartElement("ColumnNodeLabelModelParameter", "http://www.yworks.com/xml/graphml")
            .writeAttribute("id", d.columnId(TableGroupNodeRealizer.ColumnNodeLabelModel.getColumn(label)))
            .writeAttribute("inside", TableGroupNodeRealizer.ColumnNodeLabelModel.c(param))
            .writeAttribute("verticalPosition", TableGroupNodeRealizer.ColumnNodeLabelModel.getVerticalPosition(param));
        writer.writeEndElement();
        if (!z) {
          writer.writeEndElement();
          return;
        }
      }
      // Row labels use a row id and horizontalPosition, matching the row branch of LabelParser.
      writer.writeStartElement("RowNodeLabelModelParameter", "http://www.yworks.com/xml/graphml")
          .writeAttribute("id", d.rowId(TableGroupNodeRealizer.RowNodeLabelModel.getRow(label)))
          .writeAttribute("inside", TableGroupNodeRealizer.RowNodeLabelModel.c(param))
          .writeAttribute("horizontalPosition", TableGroupNodeRealizer.RowNodeLabelModel.getHorizontalPosition(param));
      writer.writeEndElement();
      writer.writeEndElement();
    }
  }
}
