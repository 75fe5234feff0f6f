/*
 * Holds the configuration of a parse: deserialization properties, lookups, deserialization
 * handlers, input handler providers and one event dispatcher. Reading from a stream builds a
 * namespace-aware DOM with external entities and DTD loading turned off. The resulting document, a
 * RootContext over the target graph and the element factory then go to a new
 * GraphMLDocumentReader. RootContext reads the parser's maps and lists directly, so settings
 * changed during a parse take effect at once.
 */
package y.io.graphml.input;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import y.base.Graph;

/**
 * Reads GraphML documents into graphs. The input handler providers supply the handlers for the
 * keys, the deserialization handlers turn XML into objects.
 */
public class GraphMLParser {
  private final Map deserializationProperties = new HashMap();
  private final Map lookups = new HashMap();
  private final List deserializationHandlers = new ArrayList();
  private final List inputHandlerProviders = new ArrayList();
  /**
   * The parser has one dispatcher, and the constructor also stores it in lookups under its own
   * class, so code holding only a context can look it up.
   */
  private final b parseEvents = new b();

  public GraphMLParser() {
    lookups.put(b.class, parseEvents);
  }

  public void setDeserializationProperty(Object key, Object value) {
    deserializationProperties.put(key, value);
  }

  public void setLookup(Class type, Object value) {
    lookups.put(type, value);
  }

  public void addDeserializationHandler(DeserializationHandler handler) {
    deserializationHandlers.add(handler);
  }

  public void addInputHandlerProvider(InputHandlerProvider provider) {
    inputHandlerProviders.add(provider);
  }

  public ParseEventHandler getParseEventHandler() {
    return parseEvents;
  }

  public void parse(InputStream in, Graph graph, GraphElementFactory factory) throws GraphMLParseException {
    Document doc;
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // Namespace awareness is required, because XPathUtils matches on local names and namespace
      // URIs, which a non-aware DOM leaves null.
      dbf.setNamespaceAware(true);
      // External general and parameter entities and the external DTD are not loaded, so the
      // document is built from the stream's content alone.
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      dbf.setXIncludeAware(false);
      doc = dbf.newDocumentBuilder().parse(in);
    } catch (ParserConfigurationException | SAXException | IOException e) {
      // Configuration, XML syntax and I/O failures all become one GraphMLParseException that keeps
      // the original cause.
      throw new GraphMLParseException("Cannot read the XML document: " + e.getMessage(), e);
    }
    parse(doc, graph, factory);
  }

  /** Reads the document, which must have been built namespace aware, into the graph. */
  public void parse(Document doc, Graph graph, GraphElementFactory factory) throws GraphMLParseException {
    // Each call makes a new reader, and the root context wraps the same graph that is passed in.
    new GraphMLDocumentReader(this, factory).parse(new RootContext(graph), doc, graph);
  }

  /** Asks every input handler provider for the handlers of the key element. */
  public Collection getInputHandlers(GraphMLParseContext context, Element keyDefinition)
      throws GraphMLParseException {
    QueryInputHandlersEvent event = new QueryInputHandlersEvent(context, keyDefinition);
    // Iterates over a copy, so a provider may register providers while being asked. Every provider
    // is called, even after one has marked the event handled, so handlers from several providers
    // add up.
    for (Iterator it = new ArrayList(inputHandlerProviders).iterator(); it.hasNext();) {
      ((InputHandlerProvider) it.next()).onQueryInputHandler(event);
    }
    return event.getInputHandlers();
  }

  /**
   * The root of the context chain. It answers from the parser's own maps, its current object is
   * the graph, and it alone runs the deserialization handlers.
   */
  private class RootContext implements GraphMLParseContext {
    private final Graph graph;

    RootContext(Graph graph) {
      this.graph = graph;
    }

    public Object lookup(Class type) {
      return lookups.get(type);
    }

    public Graph getGraph() {
      return graph;
    }

    public Object getCurrentObject() {
      return graph;
    }

    public List getObjectStack() {
      // An immutable one-element list; a ChildParseContext given a current object copies it into a
      // new list instead of adding to it.
      return Collections.singletonList(graph);
    }

    public Object getDeserializationProperty(Object key) {
      return deserializationProperties.get(key);
    }

    public ParseEventHandler getParseEvents() {
      return parseEvents;
    }

    public Object deserialize(GraphMLParseContext context, Node node, Class targetType)
        throws GraphMLParseException {
      // A null node yields null without asking any handler.
      if (node == null) {
        return null;
      }
      DeserializationEvent event = new DeserializationEvent(context, node);
      // Handlers are asked in the order they were added, over a copy of the list. The loop stops
      // at the first one that sets a result, and a result of null still counts as handled.
      for (Iterator it = new ArrayList(deserializationHandlers).iterator(); it.hasNext() && !event.isHandled();) {
        ((DeserializationHandler) it.next()).onHandleDeserialization(event);
      }
      if (!event.isHandled()) {
        // When no handler takes the node, the whole parse fails with the node's name.
        throw new GraphMLParseException("No deserializer for element " + node.getNodeName());
      }
      return event.getResult();
    }
  }
}
