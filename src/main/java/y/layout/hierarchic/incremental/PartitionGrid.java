package y.layout.hierarchic.incremental;

import y.base.DataProvider;
import y.base.Graph;
import y.base.YList;

/**
 * A grid of rows and columns that partitions a hierarchic layout. The nodes are assigned to
 * cells through the data provider {@link #PARTITION_CELL_DPKEY}; a node lies below the nodes
 * of earlier rows and right of the nodes of earlier columns.
 */
public class PartitionGrid {
  /** Key of a data provider that holds the grid of a graph (for any key). */
  public static final Object PARTITION_GRID_DPKEY = "y.layout.hierarchic.incremental.PartitionGrid.PARTITION_GRID_DPKEY";
  /** Key of a data provider that maps each node to its {@link PartitionCellId}. */
  public static final Object PARTITION_CELL_DPKEY = "y.layout.hierarchic.incremental.PartitionGrid.PARTITION_CELL_DPKEY";

  private final YList rows = new YList();
  private final YList columns = new YList();

  public PartitionGrid(int rowCount, int columnCount) {
    for (int i = 0; i < rowCount; i++) {
      addRow();
    }
    for (int i = 0; i < columnCount; i++) {
      addColumn();
    }
  }

  /** Returns the grid registered on the graph, or <code>null</code>. */
  public static PartitionGrid getPartitionGrid(Graph graph) {
    DataProvider dp = graph.getDataProvider(PARTITION_GRID_DPKEY);
    // the graph as the key: the data providers of a copied graph answer null for a null key
    return dp == null ? null : (PartitionGrid) dp.get(graph);
  }

  /** Appends a new row at the bottom. */
  public RowDescriptor addRow() {
    RowDescriptor row = new RowDescriptor();
    rows.add(row);
    return row;
  }

  /** Appends a new column at the right. */
  public ColumnDescriptor addColumn() {
    ColumnDescriptor column = new ColumnDescriptor();
    columns.add(column);
    return column;
  }

  public RowDescriptor getRow(int index) {
    return (RowDescriptor) rows.get(index);
  }

  public ColumnDescriptor getColumn(int index) {
    return (ColumnDescriptor) columns.get(index);
  }

  /** The rows from top to bottom. */
  public YList getRows() {
    return rows;
  }

  /** The columns from left to right. */
  public YList getColumns() {
    return columns;
  }

  public PartitionCellId createCellId(RowDescriptor row, ColumnDescriptor column) {
    return new PartitionCellId(row, column, row, column);
  }

  /** Creates the id of the range of cells between the given rows and columns. */
  public PartitionCellId createCellSpanId(int fromRow, int fromColumn, int toRow, int toColumn) {
    return new PartitionCellId(getRow(Math.min(fromRow, toRow)), getColumn(Math.min(fromColumn, toColumn)),
        getRow(Math.max(fromRow, toRow)), getColumn(Math.max(fromColumn, toColumn)));
  }
}
