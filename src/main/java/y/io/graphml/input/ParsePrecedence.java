package y.io.graphml.input;

/**
 * When a handler reads its data: before its element is created, before the child elements, after
 * them, or after everything else of the element.
 */
public enum ParsePrecedence {
  BEFORE_OWNER, BEFORE_CHILDREN, AFTER_CHILDREN, AFTER_OWNER
}
