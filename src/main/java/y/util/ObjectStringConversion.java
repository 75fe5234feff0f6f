package y.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts objects to strings and back, through the converter registered for their class:
 * strings and the primitive types with their wrappers.
 */
public class ObjectStringConversion implements ObjectStringConverter {

  private static final ObjectStringConversion instance = new ObjectStringConversion();

  private final Map converters = new HashMap();

  private ObjectStringConversion() {
    Class[] types = {String.class, Boolean.class, Boolean.TYPE, Byte.class, Byte.TYPE,
        Short.class, Short.TYPE, Integer.class, Integer.TYPE, Long.class, Long.TYPE,
        Float.class, Float.TYPE, Double.class, Double.TYPE};
    for (int i = 0; i < types.length; i++) {
      converters.put(types[i], new ValueConverter());
    }
  }

  public static ObjectStringConversion getInstance() {
    return instance;
  }

  /** the converter for objects of class c, or null if there is none. */
  public ObjectStringConverter findObjectStringConverter(Class c) {
    return (ObjectStringConverter) converters.get(c);
  }

  public String convertToString(Object o, Class c) {
    return converter(c).convertToString(o, c);
  }

  public Object convertToObject(String s, Class c) {
    return converter(c).convertToObject(s, c);
  }

  private ObjectStringConverter converter(Class c) {
    ObjectStringConverter converter = findObjectStringConverter(c);
    if (converter == null) {
      throw new IllegalArgumentException("No converter for " + c);
    }
    return converter;
  }

  /**
   * Converts strings, booleans and numbers through toString and their valueOf methods; a
   * string that is not a number gives a NumberFormatException, an IllegalArgumentException.
   */
  static final class ValueConverter implements ObjectStringConverter {
    public String convertToString(Object o, Class c) {
      return o == null ? null : o.toString();
    }

    public Object convertToObject(String s, Class c) {
      if (s == null || c == String.class) return s;
      String t = s.trim();
      if (c == Boolean.class || c == Boolean.TYPE) return Boolean.valueOf(t);
      if (c == Byte.class || c == Byte.TYPE) return Byte.valueOf(t);
      if (c == Short.class || c == Short.TYPE) return Short.valueOf(t);
      if (c == Integer.class || c == Integer.TYPE) return Integer.valueOf(t);
      if (c == Long.class || c == Long.TYPE) return Long.valueOf(t);
      if (c == Float.class || c == Float.TYPE) return Float.valueOf(t);
      return Double.valueOf(t);
    }
  }
}
