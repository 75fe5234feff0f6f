package y.io.graphml;

/** The value types of GraphML data; the lower-case name is the key's "attr.type" value. */
public enum KeyType {
  BOOLEAN, INT, LONG, FLOAT, DOUBLE, STRING, COMPLEX
}
