package y.io.gml;

import java.io.IOException;

/**
 * Writes the attributes and sections of one object into the current GML section.
 */
public interface ObjectEncoder {
  void encode(Object value, GMLEncoder encoder) throws IOException;
}
