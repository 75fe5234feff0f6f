package y.io.graphml;

/** Marks the objects that are written and read as GraphML port elements. */
public interface Port {
}
