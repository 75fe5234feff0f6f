package y.util;

/**
 * A first-in first-out queue that holds at most a given number of elements.
 */
public class BoundedQueue {

  private final Object[] elements;
  private int head;
  private int size;

  public BoundedQueue(int capacity) {
    elements = new Object[capacity];
  }

  /** appends o at the end of the queue. */
  public void append(Object o) {
    elements[(head + size) % elements.length] = o;
    size++;
  }

  public void enqueue(Object o) {
    append(o);
  }

  /** removes the first element of the queue and returns it. */
  public Object dequeue() {
    Object o = elements[head];
    elements[head] = null;
    head = (head + 1) % elements.length;
    size--;
    return o;
  }

  public Object pop() {
    return dequeue();
  }

  /** the first element of the queue. */
  public Object top() {
    return elements[head];
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public int size() {
    return size;
  }

  public void clear() {
    while (size > 0) {
      dequeue();
    }
  }
}
