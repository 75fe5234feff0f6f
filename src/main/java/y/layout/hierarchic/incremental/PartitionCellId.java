package y.layout.hierarchic.incremental;

/**
 * Identifies the cell of a {@link PartitionGrid} that a node belongs to, or a range of
 * cells that a (group) node spans.
 */
public class PartitionCellId {
  /** The row and the column of the cell, the first ones of a range. */
  final RowDescriptor row;
  final ColumnDescriptor column;
  private final boolean spanning;

  PartitionCellId(RowDescriptor row, ColumnDescriptor column, boolean spanning) {
    this.row = row;
    this.column = column;
    this.spanning = spanning;
  }

  /** Whether the id stands for more than one cell. */
  public boolean isSpanning() {
    return spanning;
  }
}
