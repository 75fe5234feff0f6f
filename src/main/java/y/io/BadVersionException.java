package y.io;

import java.io.IOException;

/** Thrown when a serialized object carries a version that the reading code does not know. */
public class BadVersionException extends IOException {
  public BadVersionException() {
    super("Unsupported version");
  }
}
