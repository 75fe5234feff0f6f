package y.layout.planar.planaritytest;

/**
 * An entry of a {@link CircularLinkedList}.
 */
interface ListEntry {
}
