package y.io.graphml.output;

/** When data is written: DEFAULT before the element's children, LAST after them. */
public enum WritePrecedence {
  DEFAULT, LAST
}
