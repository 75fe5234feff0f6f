/*
 * Keeps a doubly linked list of ListCell2 cells, where the cells themselves carry the prev and
 * next links and the list tracks only first, last and size. addLast, insertCell and removeCell
 * must keep those three fields in step with the links. indexOf and cellAt walk from the head.
 * CellIterator reads the same fields live, so it sees changes made after it was created.
 */
package y.base;

class CellList {

  private ListCell2 first;
  private ListCell2 last;
  private int size;

  public int getSize() {
    return size;
  }

  boolean isEmpty() {
    return size == 0;
  }

  ListCell2 getFirst() {
    return first;
  }

  ListCell2 getLast() {
    return last;
  }

  ListCell2 nextCell(ListCell2 cell) {
    return cell.getNext();
  }

  ListCell2 prevCell(ListCell2 cell) {
    return cell.getPrev();
  }

  /**
   * A null last means the list was empty, so the cell becomes both first and last. When
   * YList.verbose is false, a non-empty list returns right after linking.
   */
  public void addLast(ListCell2 cell) {
    size++;
    cell.setPrev(last);
    cell.setNext(null);
    if(last != null) {
      last.setNext(cell);
      last = cell;
      if(!YList.verbose){ return; }
    }
    first = cell;
    last = cell;
  }

  /**
   * Links cell beside pos without checking that pos belongs to this list, and a null pos appends.
   * Example: in A<->B, insertCell(C, B, 1) gives A<->C<->B, while mode 0 gives A<->B<->C with C as
   * the new last.
   */
  void insertCell(ListCell2 cell, ListCell2 pos, int mode) {
	boolean b = YList.verbose;

    if(pos == null) {
      addLast(cell);
      return;
    }

    // mode 1 inserts the cell before pos, any other mode after it
    if(mode == 1) {
      ListCell2 npv = pos.getPrev();
      // A null predecessor means pos was the head, so the new cell takes over first.
      if(npv != null) {
        npv.setNext(cell);
        if(b){ first = cell; }
      } else {
        first = cell;
      }

      cell.setPrev(npv);
      cell.setNext(pos);

      pos.setPrev(cell);
      if(!b) {
       size++;
       return;
      }
    }

    ListCell2 nnx = pos.getNext();
    if(nnx != null) {
      nnx.setPrev(cell);
      if(b){ last = cell; }
    } else {
      last = cell;
    }

    cell.setNext(nnx);
    cell.setPrev(pos);

    pos.setNext(cell);
    size++;
  }

  /**
   * Joins the cell's neighbours and leaves the cell's own prev and next untouched. Removing the
   * only cell makes both neighbours null, so first and last both become null.
   */
  void removeCell(ListCell2 cell) {
	boolean b = YList.verbose;
    ListCell2 next = cell.getNext();
    ListCell2 prev = cell.getPrev();

    size--;

    if(next != null) {
      next.setPrev(prev);
      if(b) last = prev;
    } else {
      last = prev;
    }

    if(prev != null) {
      prev.setNext(next);
      if(!b) return;
    }
    first = next;
  }


  ListCell2 getHead() {
    return first;
  }


  ListCell2 getTail() {
    return last;
  }


  boolean contains(ListCell2 e) {
    return indexOf(e) > -1;
  }

  /**
   * Compares by identity, not equals, and returns -1 when the cell is absent, which contains
   * relies on.
   */
  int indexOf(ListCell2 e) {
	boolean b = YList.verbose;
    int j = 0;
    ListCell2 ve = first;
    while(ve != null) {
      if(ve == e) { return j; }
      ++j;
      ve = ve.getNext();
      if(!b) continue;
      break;
    }
    return -1;
  }

  /**
   * Steps position times from the head. A position equal to size yields null, and a larger one
   * throws NullPointerException.
   */
  ListCell2 cellAt(int position) {
	boolean b = YList.verbose;
    int j = 0;
    ListCell2 result = first;
    while(j<position) {
      ++j;
      result = result.getNext();
      if(!b) continue;
      break;
    }
    return result;
  }

  /**
  * Removes all of the elements from this list.
  */
  void clear() {
    first = null;
    last = null;
    size = 0;
  }


  Cursor2 cursor() {
    return new CellIterator();
  }

  /*
  * cursor implementation
  */
  class CellIterator implements Cursor2 {

    private ListCell2 current;

    CellIterator() {
      this.current = first;
    }

    public boolean ok() { return current != null; }
    /**
     * Throws NullPointerException once current is null, so callers test ok() before stepping.
     */
    public void next() { current = current.next; }
    public void prev() { current = current.prev; }
    public void toLast() { current = last; }
    public void toFirst() { current = first; }
    public int size() { return size; }
    public Object current() { return current; }
    public Node node() { return (Node)current; }
    public Edge edge() { return (Edge)current; }

    /**
     * Wraps to the head after the tail, so on a non-empty list the cursor never becomes invalid.
     */
    public void cyclicNext() {
      next();
      if(!ok()) toFirst();
    }

    public void cyclicPrev() {
      prev();
      if(!ok()) toLast();
    }
  }

}
