/*
 * Checks that FilterIterator returns only what its Filter accepts, here the strings of length two,
 * in source order. hasNext may be called repeatedly, and next throws NoSuchElementException once
 * the accepted elements are used up.
 */
package y.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.junit.Test;

public class FilterIteratorTest {

  @Test
  public void returnsOnlyAcceptedElements() {
    Iterator source = Arrays.asList(new Object[] {"a", "bb", "c", "dd"}).iterator();
    Iterator it = new FilterIterator(source, new Filter() {
      public boolean accept(Object o) {
        return ((String) o).length() == 2;
      }
    });
    assertTrue(it.hasNext());
    // A second hasNext must not skip anything; the next element is still "bb".
    assertTrue(it.hasNext());
    assertEquals("bb", it.next());
    assertEquals("dd", it.next());
    assertFalse(it.hasNext());
    try {
      it.next();
      fail();
    } catch (NoSuchElementException e) {
    }
  }
}
