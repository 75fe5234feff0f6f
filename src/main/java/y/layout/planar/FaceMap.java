package y.layout.planar;

import java.util.HashMap;
import java.util.Map;

/**
 * Values bound to the faces of a planar embedding, also to faces made after the map.
 */
public class FaceMap {
  private final Map values = new HashMap();

  FaceMap() {
  }

  public Object get(Face f) {
    return values.get(f);
  }

  public void set(Face f, Object value) {
    values.put(f, value);
  }

  /** the int bound to f, 0 if there is none. */
  public int getInt(Face f) {
    Object value = values.get(f);
    return value == null ? 0 : ((Number) value).intValue();
  }

  public void setInt(Face f, int value) {
    values.put(f, Integer.valueOf(value));
  }

  void clear() {
    values.clear();
  }
}
