package y.base;

/**
 * The cursor type of the cell lists of a graph: it serves as a node or an edge cursor.
 */
interface Cursor2 extends NodeCursor, EdgeCursor {
}
