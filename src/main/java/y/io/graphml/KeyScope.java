package y.io.graphml;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/** The kinds of GraphML elements a key applies to; the lower-case name is the key's "for" value. */
public enum KeyScope {
  ALL, GRAPHML, GRAPH, NODE, EDGE, PORT;

  private static final Collection VALUES = Collections.unmodifiableList(Arrays.asList(values()));

  public static Collection getValues() {
    return VALUES;
  }
}
