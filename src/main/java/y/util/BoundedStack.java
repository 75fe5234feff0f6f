package y.util;

/**
 * A stack that holds at most a given number of elements.
 */
public class BoundedStack {

  private final Object[] elements;
  private int size;

  public BoundedStack(int capacity) {
    elements = new Object[capacity];
  }

  public void push(Object o) {
    elements[size++] = o;
  }

  /** removes the top element and returns it. */
  public Object pop() {
    Object o = elements[--size];
    elements[size] = null;
    return o;
  }

  public Object top() {
    return elements[size - 1];
  }

  public boolean isEmpty() {
    return size == 0;
  }
}
