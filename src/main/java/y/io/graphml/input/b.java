/*
 * Keeps the parse event listeners in a list and relays each kind of event to all of them. There is
 * one package-private method per callback, and each takes a snapshot of the list first. The parser
 * registers its one instance in its lookups and returns it from the root context's getParseEvents,
 * which child contexts forward. If a listener throws, the relay stops for that event: later
 * listeners are not called, and the exception reaches the caller.
 */
package y.io.graphml.input;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the parser's events on to the listeners. The parser puts it into the lookup of its root
 * context and returns it from every context's getParseEvents().
 */
class b implements ParseEventHandler {
  /**
   * Insertion order is call order. A listener added twice is called twice, and a remove takes out
   * only its first occurrence.
   */
  private final List listeners = new ArrayList();

  public void addParseEventListener(ParseEventListener listener) {
    listeners.add(listener);
  }

  public void removeParseEventListener(ParseEventListener listener) {
    listeners.remove(listener);
  }

  /** A copy, so that a listener may remove itself while it is told. */
  private ParseEventListener[] listeners() {
    // Sized to the list, so toArray fills the given array and returns it.
    return (ParseEventListener[]) listeners.toArray(new ParseEventListener[listeners.size()]);
  }

  /**
   * Every relay method follows the same pattern: take a snapshot, then call one callback on each
   * listener in order. The single-letter names do not follow the callbacks' order, so the callback
   * a method reaches is known only from its body.
   */
  void o(ParseEvent event) throws GraphMLParseException {
    ParseEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onDocumentParsing(event);
    }
  }

  void g(ParseEvent event) throws GraphMLParseException {
    ParseEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onDocumentParsed(event);
    }
  }

  /**
   * The local array named l inside method l is a variable, not a call to the method.
   */
  void l(ParseEvent event) throws GraphMLParseException {
    ParseEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onGraphMLParsing(event);
    }
  }

  /**
   * This b is the method that relays the end of the graphml element; the class is also named b.
   */
  void b(ParseEvent event) throws GraphMLParseException {
    ParseEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onGraphMLParsed(event);
    }
  }

  void j(ParseEvent event) throws GraphMLParseException {
    ParseEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onKeyParsing(event);
    }
  }

  void f(ParseEvent event) throws GraphMLParseException {
    ParseEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onKeyParsed(event);
    }
  }

  /**
   * The data relays sit between the key and graph relays here, unlike in the listener interface.
   * The order of methods has no effect on dispatch.
   */
  void c(ParseEvent event) throws GraphMLParseException {
    ParseEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onDataParsing(event);
    }
  }

  void d(ParseEvent event) throws GraphMLParseException {
    ParseEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onDataParsed(event);
    }
  }

  void n(ParseEvent event) throws GraphMLParseException {
    ParseEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onGraphParsing(event);
    }
  }

  void m(ParseEvent event) throws GraphMLParseException {
    ParseEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onGraphParsed(event);
    }
  }

  void k(ParseEvent event) throws GraphMLParseException {
    ParseEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onNodeParsing(event);
    }
  }

  void e(ParseEvent event) throws GraphMLParseException {
    ParseEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onNodeParsed(event);
    }
  }

  void p(ParseEvent event) throws GraphMLParseException {
    ParseEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onEdgeParsing(event);
    }
  }

  void h(ParseEvent event) throws GraphMLParseException {
    ParseEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onEdgeParsed(event);
    }
  }

  void q(ParseEvent event) throws GraphMLParseException {
    ParseEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++) {
      l[i].onPortParsing(event);
    }
  }

  void i(ParseEvent event) throws GraphMLParseException {
    ParseEventListener[] l = listeners();
    // The loop index i inside method i is a plain int with no link to the method.
    for (int i = 0; i < l.length; i++) {
      l[i].onPortParsed(event);
    }
  }
}
