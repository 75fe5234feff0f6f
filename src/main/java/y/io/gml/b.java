package y.io.gml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Base64;

/**
 * The text form of style property values that have no string converter: the serialized object,
 * in Base64. Only externalizable classes are read back.
 */
class b {
  private static final b instance = new b();

  static b b() {
    return instance;
  }

  String convertToString(Object value, Class type) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(value);
      out.close();
      return Base64.getEncoder().encodeToString(bytes.toByteArray());
    } catch (IOException e) {
      throw new IllegalArgumentException("Cannot write " + value + ": " + e);
    }
  }

  Object convertToObject(String text) {
    try {
      return new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text))) {
        // only the externalizable values that convertToString is given are read back
        protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
          Class type = super.resolveClass(desc);
          if (!Externalizable.class.isAssignableFrom(type)) {
            throw new InvalidClassException(desc.getName(), "not externalizable");
          }
          return type;
        }
      }.readObject();
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot read " + text + ": " + e);
    }
  }
}
