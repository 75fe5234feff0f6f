/*
 * Holds the configuration of a write: serialization properties, lookups keyed by class, output
 * handler providers and serialization handlers. A root context exposes all of these. write asks
 * every provider for handlers through one shared QueryOutputHandlersEvent, then passes the
 * collected handlers and the context to GraphMLWriter2. Serialization goes through the
 * SerializationHandler found by lookup. By default that handler tries the registered handlers in
 * order until one marks the event handled.
 */
package y.io.graphml.output;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;

import y.base.Graph;

/**
 * Writes graphs as GraphML. The output handler providers supply the handlers for the data, the
 * serialization handlers write objects as XML.
 */
public class GraphMLWriter {
  /**
   * RootContext reads this map live, so a property set here applies to every later write.
   */
  private final Map serializationProperties = new HashMap();
  /**
   * The constructor seeds entries for b and SerializationHandler. A setLookup with either class
   * replaces them; for example, setLookup(SerializationHandler.class, h) bypasses the whole
   * handler list.
   */
  private final Map lookups = new HashMap();
  private final List outputHandlerProviders = new ArrayList();
  private final List serializationHandlers = new ArrayList();
  /** Also declares the namespaces and schema locations on the graphml element. */
  private final b writeEvents = new b() {
    void n(WriteEvent event) throws GraphMLWriteException {
      // The attributes are written before the listeners run, so they land on the element the
      // writer currently has open.
      writeNamespaces(event.getContext());
      super.n(event);
    }
  };

  public GraphMLWriter() {
    // Registered under b.class so that code holding a context can reach the listener dispatcher.
    lookups.put(b.class, writeEvents);
    lookups.put(SerializationHandler.class, new SerializationHandler() {
      public void onHandleSerialization(SerializationEvent event) throws GraphMLWriteException {
        // Iterates over a copy, so handlers added meanwhile don't disturb the loop, and stops at
        // the first handler that marks the event handled. With no handlers the event stays
        // unhandled.
        for (Iterator it = new ArrayList(serializationHandlers).iterator(); it.hasNext() && !event.isHandled();) {
          ((SerializationHandler) it.next()).onHandleSerialization(event);
        }
      }
    });
  }

  public void setSerializationProperty(Object key, Object value) {
    serializationProperties.put(key, value);
  }

  public void setLookup(Class type, Object value) {
    lookups.put(type, value);
  }

  public void addOutputHandlerProvider(OutputHandlerProvider provider) {
    outputHandlerProviders.add(provider);
  }

  public void addSerializationHandler(SerializationHandler handler) {
    serializationHandlers.add(handler);
  }

  public WriteEventHandler getWriteEventHandler() {
    return writeEvents;
  }

  public void write(Graph graph, XmlWriter writer) throws GraphMLWriteException {
    GraphMLWriteContext context = new RootContext(graph, writer);
    QueryOutputHandlersEvent event = new QueryOutputHandlersEvent(context);
    // Providers run in the order they were added, each adding to the same event.
    for (Iterator it = new ArrayList(outputHandlerProviders).iterator(); it.hasNext();) {
      ((OutputHandlerProvider) it.next()).onQueryOutputHandler(event);
    }
    // The map holds a list for every KeyScope, possibly empty.
    new GraphMLWriter2(event.getOutputHandlers()).write(context);
  }

  /** Writes the item through the SerializationHandler that the context looks up. */
  static void serialize(GraphMLWriteContext context, Object item) throws GraphMLWriteException {
    SerializationEvent event = new SerializationEvent(context, item);
    ((SerializationHandler) context.lookup(SerializationHandler.class)).onHandleSerialization(event);
    if (!event.isHandled()) {
      // The message uses the item's string form, for example "No serializer for null".
      throw new GraphMLWriteException("No serializer for " + item);
    }
  }

  /** Writes the "ToplevelNamespaces" (uri to prefix) and, if "WriteSchemaLocations", the "SchemaLocations". */
  private static void writeNamespaces(GraphMLWriteContext context) {
    XmlWriter writer = context.getWriter();
    Map namespaces = (Map) context.getSerializationProperty("ToplevelNamespaces");
    if (namespaces != null) {
      for (Iterator it = namespaces.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        String prefix = (String) entry.getValue();
        // An empty prefix becomes the local name "xmlns", which DomXmlWriter treats as a
        // default-namespace declaration. Each entry maps a URI to a prefix.
        writer.writeAttribute(new GraphMLXmlAttribute(prefix.length() == 0 ? XMLConstants.XMLNS_ATTRIBUTE : prefix,
            XMLConstants.XMLNS_ATTRIBUTE_NS_URI, (String) entry.getKey()));
      }
    }
    Map locations = (Map) context.getSerializationProperty("SchemaLocations");
    // Requires exactly Boolean.TRUE and a non-empty map.
    if (Boolean.TRUE.equals(context.getSerializationProperty("WriteSchemaLocations")) && locations != null
        && !locations.isEmpty()) {
      StringBuffer value = new StringBuffer();
      for (Iterator it = locations.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        // Joins URI and location pairs with spaces in the map's iteration order. For example,
        // {A=a.xsd, B=b.xsd} gives "A a.xsd B b.xsd".
        value.append(value.length() > 0 ? " " : "").append(entry.getKey()).append(' ').append(entry.getValue());
      }
      // Declares the xsi prefix first, so the next attribute is written as xsi:schemaLocation.
      writer.writeAttribute(new GraphMLXmlAttribute("xsi", XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
          XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI));
      writer.writeAttribute(new GraphMLXmlAttribute("schemaLocation", XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI,
          value.toString()));
    }
  }

  /**
   * The object stack holds only the graph, so DefaultGraphElementIdProvider sees size 1 and
   * returns "G".
   */
  private class RootContext implements GraphMLWriteContext {
    private final Graph graph;
    private final XmlWriter writer;

    RootContext(Graph graph, XmlWriter writer) {
      this.graph = graph;
      this.writer = writer;
    }

    public XmlWriter getWriter() {
      return writer;
    }

    public Graph getGraph() {
      return graph;
    }

    public Object getCurrentObject() {
      return graph;
    }

    public List getObjectStack() {
      return Collections.singletonList(graph);
    }

    public Object getSerializationProperty(Object key) {
      return serializationProperties.get(key);
    }

    public Object lookup(Class type) {
      return lookups.get(type);
    }

    public void serialize(Object item) throws GraphMLWriteException {
      // Throws if no handler takes the item.
      GraphMLWriter.serialize(this, item);
    }
  }
}
