package y.base;

/**
 * A cell of a {@link YList}.
 */
public class ListCell {

  Object info;
  ListCell next;
  ListCell prev;

  public ListCell(Object info) {
    this.info = info;
  }

  /** the element held by this cell. */
  public Object getInfo() {
    return info;
  }

  public void setInfo(Object info) {
    this.info = info;
  }

  /** the next cell of the list, or null. */
  public ListCell succ() {
    return next;
  }

  /** the previous cell of the list, or null. */
  public ListCell pred() {
    return prev;
  }
}
