package y.util;

/**
 * Converts objects of a class to strings and back.
 */
public interface ObjectStringConverter {

  String convertToString(Object o, Class c);

  Object convertToObject(String s, Class c);
}
