package y.layout.hierarchic.incremental;

/**
 * Identifies the cell of a {@link PartitionGrid} that a node belongs to, or a range of
 * cells that a (group) node spans.
 */
public class PartitionCellId {
  /** The row and the column of the cell, the first ones of a range. */
  final RowDescriptor row;
  final ColumnDescriptor column;
  /** The last row and column of a range; those of the cell for a single cell. */
  final RowDescriptor lastRow;
  final ColumnDescriptor lastColumn;

  PartitionCellId(RowDescriptor row, ColumnDescriptor column, RowDescriptor lastRow, ColumnDescriptor lastColumn) {
    this.row = row;
    this.column = column;
    this.lastRow = lastRow;
    this.lastColumn = lastColumn;
  }

  /** Whether the id stands for more than one cell. */
  public boolean isSpanning() {
    return row != lastRow || column != lastColumn;
  }
}
