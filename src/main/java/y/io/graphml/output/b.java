/*
 * Keeps listeners in registration order. Each of its sixteen one-letter methods copies the list
 * and calls one WriteEventListener callback on each listener. The letters map as follows: h and g
 * the document, n and k the graphml element, j and q keys, e and d data, o and m graphs, l and f
 * nodes, s and i edges, r and p ports. A caller must pick the letter for the callback it needs,
 * since the names don't show it.
 */
package y.io.graphml.output;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the writer's events on to the listeners. GraphMLWriter puts it into the lookup of its root
 * context and returns it as its WriteEventHandler.
 */
class b implements WriteEventHandler {
  /**
   * Duplicates are allowed, so a listener added twice is told twice.
   */
  private final List listeners = new ArrayList();

  public void addWriteEventListener(WriteEventListener listener) {
    listeners.add(listener);
  }

  public void removeWriteEventListener(WriteEventListener listener) {
    // Removes only the first occurrence that equals the listener.
    listeners.remove(listener);
  }

  /** A copy, so that a listener may remove itself while it is told. */
  private WriteEventListener[] listeners() {
    // Because of the copy, listeners added during an event are told only from the next event on.
    return (WriteEventListener[]) listeners.toArray(new WriteEventListener[listeners.size()]);
  }

  void h(WriteEvent event) throws GraphMLWriteException {
    WriteEventListener[] l = listeners();
    // The first exception ends the loop, and the remaining listeners are not told.
    for (int i = 0; i < l.length; i++) {
      l[i].onDocumentWriting(event);
    }
  }

  void g(WriteEvent event) throws GraphMLWriteException {
    WriteEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onDocumentWritten(event);
    }
  }

  /**
   * GraphMLWriter's subclass overrides this method to write namespaces before calling it.
   */
  void n(WriteEvent event) throws GraphMLWriteException {
    WriteEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onGraphMLWriting(event);
    }
  }

  void k(WriteEvent event) throws GraphMLWriteException {
    WriteEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onGraphMLWritten(event);
    }
  }

  void j(WriteEvent event) throws GraphMLWriteException {
    WriteEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onKeyWriting(event);
    }
  }

  void q(WriteEvent event) throws GraphMLWriteException {
    WriteEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onKeyWritten(event);
    }
  }

  void e(WriteEvent event) throws GraphMLWriteException {
    WriteEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onDataWriting(event);
    }
  }

  void d(WriteEvent event) throws GraphMLWriteException {
    WriteEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onDataWritten(event);
    }
  }

  void o(WriteEvent event) throws GraphMLWriteException {
    WriteEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onGraphWriting(event);
    }
  }

  void m(WriteEvent event) throws GraphMLWriteException {
    WriteEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onGraphWritten(event);
    }
  }

  void l(WriteEvent event) throws GraphMLWriteException {
    WriteEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onNodeWriting(event);
    }
  }

  void f(WriteEvent event) throws GraphMLWriteException {
    WriteEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onNodeWritten(event);
    }
  }

  void s(WriteEvent event) throws GraphMLWriteException {
    WriteEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onEdgeWriting(event);
    }
  }

  void i(WriteEvent event) throws GraphMLWriteException {
    WriteEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onEdgeWritten(event);
    }
  }

  void r(WriteEvent event) throws GraphMLWriteException {
    WriteEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onPortWriting(event);
    }
  }

  void p(WriteEvent event) throws GraphMLWriteException {
    WriteEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onPortWritten(event);
    }
  }
}
