package y.base;

/**
 * Thrown when a graph does not have the structure an algorithm requires.
 */
public class WrongGraphStructure extends IllegalArgumentException {

  public WrongGraphStructure(String message) {
    super(message);
  }
}
