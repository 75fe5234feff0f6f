/*
 * Reads a Graph from GraphML and writes a Graph to GraphML. A long-lived handler collects
 * settings, property maps, handler providers, serialization and deserialization handlers and event
 * listeners. Each read or write call builds a fresh GraphMLParser or GraphMLWriter, feeds those
 * settings in through overridable configure hooks, and then adds bridge callbacks that route the
 * parser's or writer's queries back into the handler's own lists. Registration helpers attach
 * typed data handlers per GraphML key, matched on the key's name, type and scope. Nested
 * multicasters fan parse and write events out to listeners, and nested typed handlers convert
 * primitive values to and from element text.
 */
package y.io.graphml;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import y.base.DataAcceptor;
import y.base.DataProvider;
import y.base.Graph;
import y.io.graphml.graph2d.GraphicsSerializationToolkit;
import y.io.graphml.input.AbstractDataAcceptorInputHandler;
import y.io.graphml.input.AbstractInputHandler;
import y.io.graphml.input.ComplexDataAcceptorInputHandler;
import y.io.graphml.input.DefaultGraphElementFactory;
import y.io.graphml.input.DeserializationEvent;
import y.io.graphml.input.DeserializationHandler;
import y.io.graphml.input.GraphElementFactory;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.input.GraphMLParser;
import y.io.graphml.input.InputHandlerProvider;
import y.io.graphml.input.ParseEvent;
import y.io.graphml.input.ParseEventHandler;
import y.io.graphml.input.ParseEventListener;
import y.io.graphml.input.ParseEventListenerAdapter;
import y.io.graphml.input.QueryInputHandlersEvent;
import y.io.graphml.output.AbstractDataProviderOutputHandler;
import y.io.graphml.output.ComplexDataProviderOutputHandler;
import y.io.graphml.output.DomXmlWriter;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.GraphMLWriter;
import y.io.graphml.output.OutputHandlerProvider;
import y.io.graphml.output.QueryOutputHandlersEvent;
import y.io.graphml.output.SerializationEvent;
import y.io.graphml.output.SerializationHandler;
import y.io.graphml.output.WriteEvent;
import y.io.graphml.output.WriteEventHandler;
import y.io.graphml.output.WriteEventListener;
import y.io.graphml.output.XmlWriter;
import y.util.Maps;
import y.util.YVersion;

/**
 * Keeps configuration across calls; nothing here is bound to one document, because every read and
 * write builds its own parser or writer and only borrows these lists and maps while it runs.
 */
public class GraphMLHandler {
  /**
   * Copied into each new parser after configureDeserializationProperties has run, so an entry here
   * overrides a value that hook set under the same key.
   */
  private final Map deserializationProperties;
  /**
   * Copied into each new writer after configureSerializationProperties, so a "HeaderComment" entry
   * here replaces the default header. Keys later set by configureNamespaces and
   * configureSchemaLocations ("ToplevelNamespaces", "GraphMLRootPrefix", "SchemaLocations",
   * "WriteSchemaLocations") overwrite entries here, because those steps run afterwards.
   */
  private final Map serializationProperties;
  /**
   * Passed to the writer as the "WriteSchemaLocations" property; the schema location map is still
   * passed when this is false.
   */
  private boolean writeXMLSchema;
  /**
   * When true, parseWith empties the target graph before parsing; when false, parsed elements are
   * added to what the graph already holds.
   */
  private boolean clearGraphBeforeRead;

  /**
   * Maps namespace URI to prefix; a second addNamespace for the same URI replaces the earlier
   * prefix.
   */
  private final Map namespaces;
  private final Map schemaLocations;
  /**
   * New providers are inserted at the front, so the most recently added provider is queried first.
   */
  private List outputHandlerProviders;
  /**
   * Kept newest first; fireSerializationEvent stops at the first handler that marks the event
   * handled, so a later registration takes precedence over earlier ones.
   */
  private List serializationHandlers;
  /**
   * A single dispatcher shared by every writer this handler creates; listeners added or removed on
   * the handler take effect for any later write without reconfiguring.
   */
  private WriteEventMulticaster writeEventDispatcher;
  /**
   * Unlike the other handler lists, providers are appended, so they are queried in registration
   * order.
   */
  private List inputHandlerProviders;
  /**
   * Kept newest first, like serializationHandlers, so the latest registration gets the first
   * chance to handle an event.
   */
  private List deserializationHandlers;
  /**
   * Shared by every parser this handler creates, so listeners registered on the handler see events
   * from each read.
   */
  private ParseEventMulticaster parseEventDispatcher;

  /**
   * Defaults: schema locations are written and the graph is cleared before reading; all lists
   * start empty.
   */
  public GraphMLHandler() {
    deserializationProperties = new HashMap();
    serializationProperties = new HashMap();
    writeXMLSchema = true;
    clearGraphBeforeRead = true;
    namespaces = new HashMap();
    schemaLocations = new HashMap();
    outputHandlerProviders = new LinkedList();
    serializationHandlers = new LinkedList();
    writeEventDispatcher = new WriteEventMulticaster();
    inputHandlerProviders = new LinkedList();
    deserializationHandlers = new LinkedList();
    parseEventDispatcher = new ParseEventMulticaster();
  }

  public boolean isWriteXMLSchema() {
    return writeXMLSchema;
  }

  /**
   * Read only when a writer is configured, so a change affects the next write call, not one
   * already running.
   */
  public void setWriteXMLSchema(boolean writeXMLSchema) {
    this.writeXMLSchema = writeXMLSchema;
  }

  public boolean isClearGraphBeforeRead() {
    return clearGraphBeforeRead;
  }

  /**
   * Checked in parseWith at the start of each read.
   */
  public void setClearGraphBeforeRead(boolean clearGraphBeforeRead) {
    this.clearGraphBeforeRead = clearGraphBeforeRead;
  }

  /**
   * Registering the GraphML namespace itself with a non-empty prefix makes configureNamespaces use
   * that prefix for the root element.
   */
  public void addNamespace(String uri, String prefix) {
    namespaces.put(uri, prefix);
  }

  /**
   * Consulted per write by configureSchemaLocations; an entry for the GraphML namespace replaces
   * the built-in default location.
   */
  public void addSchemaLocation(String namespace, String location) {
    schemaLocations.put(namespace, location);
  }

  /**
   * Writes with UTF-8 encoding.
   */
  public void write(Graph graph, OutputStream stream) throws GraphMLWriteException {
    write(graph, stream, "UTF-8");
  }

  /**
   * Both arguments are checked before any writer is built, so nothing is written for a null graph
   * or stream; the null file name means no "DocumentLocation" property is set.
   */
  public void write(Graph graph, OutputStream stream, String encoding) throws GraphMLWriteException {
    if (graph == null) {
      throw new IllegalArgumentException("graph may not be null");
    }

    if (stream == null) {
      throw new IllegalArgumentException("os may not be null");
    }

    writeGraph(graph, null, createXMLWriter(stream, encoding));
  }

  /**
   * Character-stream variant: encoding is left to the Writer, and the same null checks run before
   * anything is created.
   */
  public void write(Graph graph, Writer writer) throws GraphMLWriteException {
    if (graph == null) {
      throw new IllegalArgumentException("graph may not be null");
    }

    if (writer == null) {
      throw new IllegalArgumentException("os may not be null");
    }

    writeGraph(graph, null, createXMLWriter(writer));
  }

  /**
   * Builds and configures a new GraphMLWriter per call, writes the graph, and then calls
   * flushDocument so the document is pushed to the underlying stream or writer; without that final
   * call the output may stay incomplete.
   */
  private void writeGraph(Graph g, String fileName, XmlWriter xmlWriter) throws GraphMLWriteException {

    GraphMLWriter graphMLWriter = createGraphMLWriter(g);

    if (fileName != null) {
      // File.toURI resolves a relative file name against the working directory and yields an
      // absolute file URI.
      graphMLWriter.setSerializationProperty("DocumentLocation", new File(fileName).toURI());
    }

    graphMLWriter.write(g, xmlWriter);
    xmlWriter.flushDocument();
  }

  /**
   * Passes an empty URI, which createDataProviderOutputHandler ignores because it only adds
   * non-empty URIs to the key definition.
   */
  public void addOutputDataProvider(String name, DataProvider provider, KeyScope scope, KeyType keyType) {
    addOutputDataProvider(name, "", provider, scope, keyType);
  }

  /**
   * Registers a provider whose predicate accepts every query; a new output handler is built on
   * each query, so every write gets its own handler instance, while the same DataProvider object
   * is reused across writes.
   */
  public void addOutputDataProvider(String name, String uri, final DataProvider provider, final KeyScope scope,
      final KeyType keyType) {
    addOutputDataHandler(new QueryOutputPredicate() {
      public boolean accepts(QueryOutputHandlersEvent event) {
        return true;
      }
    }, new DataProviderFactory() {
      public DataProvider provide(QueryOutputHandlersEvent event) {
        return provider;
      }
    }, new OutputHandlerFactory() {
      public AbstractDataProviderOutputHandler create(QueryOutputHandlersEvent event) {
        return createDataProviderOutputHandler(name, uri, scope, keyType);
      }
    }, scope);
  }

  /**
   * Uses KeyType.COMPLEX and no URI; the callback does the actual value serialization.
   */
  public void addOutputDataProvider(String name, DataProvider provider, KeyScope scope,
      SerializationHandler serializationCallback) {
    addOutputDataProvider(name, "", provider, scope, KeyType.COMPLEX, serializationCallback);
  }

  /**
   * Always builds a ComplexDataProviderOutputHandler, whatever keyType is, and hands it the
   * serializer callback; the URI is passed to addUriToKeyDefinition as given, without the empty
   * check that createDataProviderOutputHandler applies.
   */
  public void addOutputDataProvider(String name, String uri, final DataProvider provider, final KeyScope scope,
      final KeyType keyType, final SerializationHandler serializationCallback) {
    addOutputDataHandler(new QueryOutputPredicate() {
      public boolean accepts(QueryOutputHandlersEvent event) {
        return true;
      }
    }, new DataProviderFactory() {
      public DataProvider provide(QueryOutputHandlersEvent event) {
        return provider;
      }
    }, new OutputHandlerFactory() {
      public AbstractDataProviderOutputHandler create(QueryOutputHandlersEvent event) {
        ComplexDataProviderOutputHandler handler = new ComplexDataProviderOutputHandler(name, scope, keyType);
        handler.setSerializer(serializationCallback);
        handler.addUriToKeyDefinition(uri);
        handler.setWriteKeyDefault(false); //do not write default values.
        return handler;
      }
    }, scope);
  }

  /**
   * Uses the key name itself as the registry tag, so the graph must have a DataProvider registered
   * under that name string.
   */
  public void addRegisteredOutputDataProvider(String name, KeyScope scope, KeyType keyType) {
    addRegisteredOutputDataProvider(name, null, name, scope, keyType);
  }

  /**
   * No URI is added to the key definition, because null is passed on.
   */
  public void addRegisteredOutputDataProvider(String name, Object registryTag, KeyScope scope, KeyType keyType) {
    addRegisteredOutputDataProvider(name, null, registryTag, scope, keyType);
  }

  /**
   * The DataProvider is looked up on the graph being written at query time, not at registration.
   * If the graph has nothing registered under registryTag, the lookup gives null and
   * addOutputDataHandler adds no handler, so that key is left out of the output.
   */
  public void addRegisteredOutputDataProvider(String name, String uri, final Object registryTag, final KeyScope scope,
      final KeyType keyType) {
    addOutputDataHandler(new QueryOutputPredicate() {
      public boolean accepts(QueryOutputHandlersEvent event) {
        return true;
      }
    }, new DataProviderFactory() {
      public DataProvider provide(QueryOutputHandlersEvent event) {
        Graph g = event.getContext().getGraph();
        return g.getDataProvider(registryTag);
      }
    }, new OutputHandlerFactory() {
      public AbstractDataProviderOutputHandler create(QueryOutputHandlersEvent event) {
        return createDataProviderOutputHandler(name, uri, scope, keyType);
      }
    }, scope);
  }

  /**
   * Picks a handler class by comparing keyType to the constants by identity; any other type,
   * including COMPLEX, gets a ComplexDataProviderOutputHandler that carries keyType. Example:
   * ("weight", null, scope, KeyType.DOUBLE) yields a DoubleDataProviderOutputHandler with no URI
   * attached.
   */
  static AbstractDataProviderOutputHandler createDataProviderOutputHandler(String name, String uri, KeyScope scope,
      KeyType keyType) {
    AbstractDataProviderOutputHandler adch;
    if (KeyType.STRING == keyType) {
      adch = new StringDataProviderOutputHandler(name, scope);
    } else if (KeyType.INT == keyType) {
      adch = new IntDataProviderOutputHandler(name, scope);
    } else if (KeyType.DOUBLE == keyType) {
      adch = new DoubleDataProviderOutputHandler(name, scope);
    } else if (KeyType.FLOAT == keyType) {
      adch = new FloatDataProviderOutputHandler(name, scope);
    } else if (KeyType.BOOLEAN == keyType) {
      adch = new BooleanDataProviderOutputHandler(name, scope);
    } else if (KeyType.LONG == keyType) {
      adch = new LongDataProviderOutputHandler(name, scope);
    } else {
      adch = new ComplexDataProviderOutputHandler(name, scope, keyType);
    }

    if (uri != null && uri.length() > 0) {
      adch.addUriToKeyDefinition(uri);
    }
    return adch;
  }

  /**
   * Wraps three strategy objects into one OutputHandlerProvider. For each accepted query it builds
   * the handler first and then asks for the provider; if the provider is null the fresh handler is
   * dropped and nothing is added, otherwise the handler is bound to the provider and added under
   * the registration scope.
   */
  private void addOutputDataHandler(final QueryOutputPredicate queryPredicate,
      final DataProviderFactory mapperFactory, final OutputHandlerFactory outputHandlerFactory,
      final KeyScope scope) {
    addOutputHandlerProvider(new OutputHandlerProvider() {

      public void onQueryOutputHandler(QueryOutputHandlersEvent event) {
        if (queryPredicate.accepts(event)) {
          AbstractDataProviderOutputHandler outputDataChannelHandler = outputHandlerFactory.create(event);
          DataProvider mapper = mapperFactory.provide(event);
          if (mapper != null) {
            outputDataChannelHandler.setDataProvider(mapper);
            event.addOutputHandler(outputDataChannelHandler, scope);
          }
        }
      }
    });
  }

  /**
   * Builds a writer in a fixed order: default properties, then user properties (which can override
   * them), lookup, namespaces and schema locations (which override user properties with the same
   * keys). Subclass handler hooks run before the bridge provider and bridge serialization handler
   * are added, which route queries into this handler's lists at write time.
   */
  protected GraphMLWriter createGraphMLWriter(Graph g) {
    GraphMLWriter graphMLWriter = new GraphMLWriter();
    configureSerializationProperties(g, graphMLWriter);
    applySerializationProperties(g, graphMLWriter);
    configureLookup(g, graphMLWriter);
    configureNamespaces(graphMLWriter);
    configureSchemaLocations(graphMLWriter);

    configureOutputHandlers(g, graphMLWriter);
    // The bridge reads outputHandlerProviders when the writer queries, so it sees every provider
    // registered on this handler up to that moment.
    graphMLWriter.addOutputHandlerProvider(new OutputHandlerProvider() {
      public void onQueryOutputHandler(QueryOutputHandlersEvent event) throws GraphMLWriteException {
        onGraphMLWriterQueryOutputHandlers(event);
      }
    });

    configureSerializationHandlers(g, graphMLWriter);
    configureWriteEvents(g, graphMLWriter);
    // The bridge delegates to fireSerializationEvent, which walks this handler's
    // serializationHandlers newest first.
    graphMLWriter.addSerializationHandler(new SerializationHandler() {
      public void onHandleSerialization(SerializationEvent event) throws GraphMLWriteException {
        onGraphMLWriterHandleSerialization(event);
      }
    });

    return graphMLWriter;
  }

  /**
   * Hook for subclasses; empty here.
   */
  protected void configureLookup(Graph graph, GraphMLWriter graphMLWriter) {
  }

  /**
   * Sets the header comment; a user "HeaderComment" serialization property replaces it, because
   * applySerializationProperties runs afterwards.
   */
  protected void configureSerializationProperties(Graph g, GraphMLWriter graphMLWriter) {
    graphMLWriter.setSerializationProperty("HeaderComment", "Created by yFiles for Java "
        + YVersion.currentVersionString());
  }

  /**
   * Stored and copied into every writer created afterwards; a second call with the same key
   * replaces the value.
   */
  public void setSerializationProperty(Object key, Object value) {
    serializationProperties.put(key, value);
  }

  public void removeSerializationProperty(Object key) {
    serializationProperties.remove(key);
  }

  public Object getSerializationProperty(Object key) {
    return serializationProperties.get(key);
  }

  /**
   * Copies every stored entry onto the writer; the isEmpty test only skips building an iterator.
   */
  void applySerializationProperties(Graph g, GraphMLWriter graphMLWriter) {
    if (!serializationProperties.isEmpty()) {
      for (Iterator it = serializationProperties.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry)it.next();
        graphMLWriter.setSerializationProperty(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * The configureXMLWriter hook runs on the new writer before it is returned, so subclasses can
   * adjust it before any output is produced.
   */
  protected XmlWriter createXMLWriter(Writer writer) throws GraphMLWriteException {
    XmlWriter result = new DomXmlWriter(writer);
    configureXMLWriter(result);
    return result;
  }

  /**
   * Same as the Writer variant but the DomXmlWriter encodes bytes itself with the given encoding
   * name.
   */
  protected XmlWriter createXMLWriter(OutputStream os, String encoding) throws GraphMLWriteException {
    XmlWriter result = new DomXmlWriter(os, encoding);
    configureXMLWriter(result);
    return result;
  }

  /**
   * Hook for subclasses; empty here.
   */
  protected void configureXMLWriter(XmlWriter xmlWriter) {
  }

  /**
   * Works on a copy so the built-in default never lands in the schemaLocations field. The default
   * location is added for the GraphML namespace only when no user entry exists for it; the map is
   * always passed, and isWriteXMLSchema decides through "WriteSchemaLocations" whether it is
   * written.
   */
  protected void configureSchemaLocations(GraphMLWriter graphMLWriter) {
    final Map sloc = new HashMap();

    for (final Iterator iter = schemaLocations.entrySet().iterator(); iter.hasNext();) {
      final Map.Entry entry = (Map.Entry)iter.next();
      sloc.put(entry.getKey(), entry.getValue());
    }

    if (!sloc.containsKey("http://graphml.graphdrawing.org/xmlns")) {
      sloc.put("http://graphml.graphdrawing.org/xmlns",
          "http://www.yworks.com/xml/schema/graphml/1.1/ygraphml.xsd");
    }

    graphMLWriter.setSerializationProperty("WriteSchemaLocations", Boolean.valueOf(isWriteXMLSchema()));
    graphMLWriter.setSerializationProperty("SchemaLocations", sloc);
  }

  /**
   * Builds the top-level namespace map from a copy. Example: addNamespace(graphml URI, "g") gives
   * root prefix "g"; with no GraphML entry it maps to "" and the root prefix is set to "". An
   * explicit empty prefix for the GraphML namespace sets no root prefix here at all. The "y"
   * prefix is added only when its URI has no entry.
   */
  protected void configureNamespaces(GraphMLWriter graphMLWriter) {
    final Map ns = new HashMap();
    for (final Iterator iter = namespaces.entrySet().iterator(); iter.hasNext();) {
      final Map.Entry entry = (Map.Entry)iter.next();
      final String uri = (String)entry.getKey();
      final String prefix = (String)entry.getValue();
      ns.put(uri, prefix);
      if ("http://graphml.graphdrawing.org/xmlns".equals(uri)) {
        if (prefix != null && prefix.length() > 0) {
          graphMLWriter.setSerializationProperty("GraphMLRootPrefix", prefix);
        }
      }
    }

    // A user registration for this URI keeps its own prefix; otherwise the prefix "y" is used.
    if (!ns.containsKey("http://www.yworks.com/xml/graphml")) {
      ns.put("http://www.yworks.com/xml/graphml", "y");
    }

    if (!ns.containsKey("http://graphml.graphdrawing.org/xmlns")) {
      ns.put("http://graphml.graphdrawing.org/xmlns", "");
      graphMLWriter.setSerializationProperty("GraphMLRootPrefix", "");
    }

    graphMLWriter.setSerializationProperty("ToplevelNamespaces", ns);
  }

  /**
   * Hook for subclasses; runs before the bridge provider is added to the writer.
   */
  protected void configureOutputHandlers(Graph g, GraphMLWriter graphMLWriter) {
  }

  /**
   * Hook for subclasses; runs before the bridge serialization handler is added to the writer.
   */
  protected void configureSerializationHandlers(Graph g, GraphMLWriter graphMLWriter) {
  }

  /**
   * Attaches the shared multicaster, so listeners registered through addWriteEventListener receive
   * this writer's events.
   */
  protected void configureWriteEvents(Graph g, GraphMLWriter graphMLWriter) {
    graphMLWriter.getWriteEventHandler().addWriteEventListener(writeEventDispatcher);
  }

  /**
   * Front insertion makes the newest provider the first one queried.
   */
  public void addOutputHandlerProvider(OutputHandlerProvider oh) {
    outputHandlerProviders.add(0, oh);
  }

  /**
   * Removes by equals, so only the first matching entry goes.
   */
  public void removeOutputHandlerProvider(OutputHandlerProvider oh) {
    if (outputHandlerProviders != null) {
      outputHandlerProviders.remove(oh);
    }
  }

  /**
   * Iterates a snapshot so a provider may add or remove providers while being called without
   * disturbing this loop; unlike serialization, every provider is called and no handled flag stops
   * the loop.
   */
  protected void fireQueryOutputHandlersEvent(QueryOutputHandlersEvent event) throws GraphMLWriteException {
    if (outputHandlerProviders != null) {
      final List l = new ArrayList(outputHandlerProviders);
      for (final Iterator it = l.iterator(); it.hasNext();) {
        final OutputHandlerProvider oh = (OutputHandlerProvider)it.next();
        oh.onQueryOutputHandler(event);
      }
    }
  }

  /**
   * Subclasses can override this to change how writer queries reach the providers.
   */
  protected void onGraphMLWriterQueryOutputHandlers(QueryOutputHandlersEvent event) throws GraphMLWriteException {
    fireQueryOutputHandlersEvent(event);
  }

  /**
   * Front insertion gives the newest handler the first chance.
   */
  public void addSerializationHandler(SerializationHandler handler) {
    serializationHandlers.add(0, handler);
  }

  public void removeSerializationHandler(SerializationHandler handler) {
    if (serializationHandlers != null) {
      serializationHandlers.remove(handler);
    }
  }

  /**
   * Example: A registered, then B, gives the list [B, A]; if B marks the event handled, A is never
   * called. An exception from a handler ends the loop and reaches the writer.
   */
  protected void fireSerializationEvent(SerializationEvent event) throws GraphMLWriteException {
    if (serializationHandlers != null) {
      List eventHandlers = new ArrayList(serializationHandlers);
      for (Iterator it = eventHandlers.iterator(); !event.isHandled() && it.hasNext();) {
        SerializationHandler sh = (SerializationHandler) it.next();
        sh.onHandleSerialization(event);
        if (event.isHandled()) {
          break;
        }
      }
    }
  }

  /**
   * Subclasses can override this to change how serialization requests reach the handlers.
   */
  protected void onGraphMLWriterHandleSerialization(SerializationEvent event) throws GraphMLWriteException {
    fireSerializationEvent(event);
  }

  public void addWriteEventListener(WriteEventListener listener) {
    writeEventDispatcher.addWriteEventListener(listener);
  }

  public void removeWriteEventListener(WriteEventListener listener) {
    writeEventDispatcher.removeWriteEventListener(listener);
  }

  /**
   * The stream is checked before the graph; parsing goes through parseWith with no URL, so no
   * "DocumentLocation" property is set.
   */
  public void read(final Graph g, final InputStream is) throws GraphMLParseException {
    if (is == null) {
      throw new IllegalArgumentException("stream must not be null");
    }

    if (g == null) {
      throw new IllegalArgumentException("graph must not be null");
    }

    parseWith(g, new ParseAction() {
      public void execute(Graph g, GraphMLParser parser, GraphElementFactory geh) throws GraphMLParseException {
        parser.parse(is, g, geh);
      }
    }, null);
  }

  /**
   * Same flow as the stream variant, but parses an already built DOM Document.
   */
  public void read(final Graph g, final Document doc) throws GraphMLParseException {
    if (doc == null) {
      throw new IllegalArgumentException("doc must not be null");
    }

    if (g == null) {
      throw new IllegalArgumentException("graph must not be null");
    }

    parseWith(g, new ParseAction() {
      public void execute(Graph g, GraphMLParser parser, GraphElementFactory geh) throws GraphMLParseException {
        parser.parse(doc, g, geh);
      }
    }, null);
  }

  /**
   * Creates and configures the parser before touching the graph, then clears the graph if
   * configured, then builds the element factory and runs the parse. Since clearing happens before
   * parsing, a parse that throws leaves the graph cleared or partly filled.
   */
  private void parseWith(Graph g, ParseAction parseAction, URL url) throws GraphMLParseException {
    final GraphMLParser parser = createGraphMLParser(g);
    if (url != null) {
      parser.setDeserializationProperty("DocumentLocation", url);
    }
    if (isClearGraphBeforeRead()) {
      g.clear();
    }
    parseAction.execute(g, parser, createGraphElementFactory(parser, g));
  }

  /**
   * Lets each read variant pass its own source to the shared parseWith flow.
   */
  private interface ParseAction {
    void execute(Graph g, GraphMLParser parser, GraphElementFactory geh) throws GraphMLParseException;
  }

  /**
   * Maps the key type to a parser for its text; BOOLEAN maps to BoolDataAcceptorInputHandler, and
   * every other type, COMPLEX included, gets a ComplexDataAcceptorInputHandler with no
   * deserialization handler.
   */
  static AbstractDataAcceptorInputHandler createDataAcceptorInputHandler(KeyType keyType) {
    if (KeyType.STRING == keyType) {
      return new StringDataAcceptorInputHandler();
    } else if (KeyType.INT == keyType) {
      return new IntDataAcceptorInputHandler();
    } else if (KeyType.DOUBLE == keyType) {
      return new DoubleDataAcceptorInputHandler();
    } else if (KeyType.FLOAT == keyType) {
      return new FloatDataAcceptorInputHandler();
    } else if (KeyType.BOOLEAN == keyType) {
      return new BoolDataAcceptorInputHandler();
    } else if (KeyType.LONG == keyType) {
      return new LongDataAcceptorInputHandler();
    } else {
      return new ComplexDataAcceptorInputHandler();
    }
  }

  /**
   * Matches on the key's name only, not its type or scope; each matching key definition gets its
   * own handler, all writing into the same acceptor. A null name matches every key. Initialization
   * from the key definition is deferred until graph parsing starts.
   */
  public void addInputDataAcceptor(final String name, final DataAcceptor acceptor, final KeyType keyType) {
    addInputHandlerProvider(new InputHandlerProvider() {
      public void onQueryInputHandler(QueryInputHandlersEvent event) throws GraphMLParseException {
        if (matchesName(event.getKeyDefinition(), name)) {
          AbstractDataAcceptorInputHandler dch = createDataAcceptorInputHandler(keyType);
          dch.setDataAcceptor(acceptor);
          initializeInputHandler(event, dch, true);
          event.addInputHandler(dch);
        }
      }
    });
  }

  /**
   * Like the name variant, but the caller's predicate decides which key definitions get a handler.
   */
  public void addInputDataAcceptor(final InputHandlerQueryPredicate queryPredicate, final DataAcceptor acceptor,
                         final KeyType keyType) {
    addInputHandlerProvider(new InputHandlerProvider() {
      public void onQueryInputHandler(QueryInputHandlersEvent event) throws GraphMLParseException {
        if (queryPredicate.isValid(event)) {
          AbstractDataAcceptorInputHandler dch = createDataAcceptorInputHandler(keyType);
          dch.setDataAcceptor(acceptor);
          initializeInputHandler(event, dch, true);
          event.addInputHandler(dch);
        }
      }
    });
  }

  /**
   * Matches on name and scope; keyType is not checked, and a ComplexDataAcceptorInputHandler
   * delegates value parsing to the given deserialization handler.
   */
  public void addInputDataAcceptor(final String name, final DataAcceptor acceptor, final KeyScope scope,
                         final DeserializationHandler deserializationHandler) {
    registerInputHandler(new InputHandlerQueryPredicate() {
          public boolean isValid(final QueryInputHandlersEvent event) {
            return matchesName(event.getKeyDefinition(), name) && matchesScope(event.getKeyDefinition(), scope);
          }
        },
                         new DataAcceptorFactory() {
          public DataAcceptor create(final QueryInputHandlersEvent event) {
            return acceptor;
          }
        },
                         new InputHandlerFactory() {
          public AbstractDataAcceptorInputHandler create(final QueryInputHandlersEvent event) {
            return new ComplexDataAcceptorInputHandler(deserializationHandler);
          }
        }, false, false
    );
  }

  /**
   * Accepts a key only if name, type and scope all match, then builds the typed handler for
   * keyType bound to the given acceptor.
   */
  public void addInputDataAcceptor(final String name, final DataAcceptor acceptor, final KeyScope scope,
                         final KeyType keyType) {
    registerInputHandler(new InputHandlerQueryPredicate() {
          public boolean isValid(final QueryInputHandlersEvent event) {
            return matchesName(event.getKeyDefinition(), name) &&
                   matchesType(event.getKeyDefinition(), keyType) &&
                   matchesScope(event.getKeyDefinition(), scope);
          }
        },
                         new DataAcceptorFactory() {
          public DataAcceptor create(final QueryInputHandlersEvent event) {
            return acceptor;
          }
        },
                         new InputHandlerFactory() {
          public AbstractDataAcceptorInputHandler create(final QueryInputHandlersEvent event) {
            return createDataAcceptorInputHandler(keyType);
          }
        }, false, false
    );
  }

  /**
   * The acceptor comes from the graph being parsed. The predicate rejects the key unless the graph
   * currently has a DataAcceptor registered under registryTag, and the factory looks the same tag
   * up again to bind it.
   */
  public void addInputDataAcceptor(final String name, final Object registryTag, final KeyScope scope,
                         final KeyType keyType) {
    registerInputHandler(new InputHandlerQueryPredicate() {
          public boolean isValid(final QueryInputHandlersEvent event) {
            GraphMLParseContext ctx = event.getContext();
            Graph graph = ctx.getGraph();
            Object dp = graph.getDataProvider(registryTag);
            return dp instanceof DataAcceptor &&
                   matchesName(event.getKeyDefinition(), name) &&
                   matchesType(event.getKeyDefinition(), keyType) &&
                   matchesScope(event.getKeyDefinition(), scope);

          }
        },
                         new DataAcceptorFactory() {
          public DataAcceptor create(final QueryInputHandlersEvent event) {
            GraphMLParseContext ctx = event.getContext();
            Graph graph = ctx.getGraph();
            return (DataAcceptor) graph.getDataProvider(registryTag);
          }
        },
                         new InputHandlerFactory() {
          public AbstractDataAcceptorInputHandler create(final QueryInputHandlersEvent event) {
            return createDataAcceptorInputHandler(keyType);
          }
        }, false, false
    );
  }

  /**
   * The caller's predicate selects keys; every match shares the acceptor and uses the given
   * deserialization handler.
   */
  public void addInputDataAcceptor(InputHandlerQueryPredicate queryPredicate, final DataAcceptor acceptor, final DeserializationHandler deserializationHandler) {
    registerInputHandler(queryPredicate, new DataAcceptorFactory() {
          public DataAcceptor create(QueryInputHandlersEvent event) {
            return acceptor;
          }
        },
                         new InputHandlerFactory() {
          public AbstractDataAcceptorInputHandler create(QueryInputHandlersEvent event) {
            return new ComplexDataAcceptorInputHandler(deserializationHandler);
          }
        }, false, false
    );
  }

  // simple usecase: let graphml reader write data into a map
  public Future addInputDataAcceptorFuture(final String name, final KeyType keyType) {
    // Each matching key gets a new data map backed by a WeakHashMap, so entries disappear once
    // their key objects become unreachable. The returned Future receives that map when the
    // document has been parsed, once per matching key definition and parse.
    return registerInputHandler(new InputHandlerQueryPredicate() {
          public boolean isValid(final QueryInputHandlersEvent event) {
            return matchesName(event.getKeyDefinition(), name);
          }
        },
                         new DataAcceptorFactory() {
          public DataAcceptor create(QueryInputHandlersEvent event) {
            return Maps.createDataMap(new WeakHashMap());
          }
        },
                         new InputHandlerFactory() {
          public AbstractDataAcceptorInputHandler create(QueryInputHandlersEvent event) {
            return createDataAcceptorInputHandler(keyType);
          }
        }, false, false
    );
  }

  // simple usecase: let graphml reader write data into a map
  public Future addInputDataAcceptorFuture(final String name, final KeyScope scope, final KeyType keyType) {
    // Same as the name-only variant, but the key must also match the requested scope and type.
    return registerInputHandler(new InputHandlerQueryPredicate() {
          public boolean isValid(final QueryInputHandlersEvent event) {
            return matchesName(event.getKeyDefinition(), name)
                    && matchesScope(event.getKeyDefinition(), scope)
                    && matchesType(event.getKeyDefinition(), keyType);
          }
        },
                         new DataAcceptorFactory() {
          public DataAcceptor create(QueryInputHandlersEvent event) {
            return Maps.createDataMap(new WeakHashMap());
          }
        },
                         new InputHandlerFactory() {
          public AbstractDataAcceptorInputHandler create(QueryInputHandlersEvent event) {
            return createDataAcceptorInputHandler(keyType);
          }
        }, false, false
    );
  }

  /**
   * Caller-supplied predicate; each match gets a fresh WeakHashMap-backed map delivered through
   * the Future after the document is parsed.
   */
  public Future addInputDataAcceptorFuture(InputHandlerQueryPredicate queryPredicate, final KeyType keyType) {
    return registerInputHandler(queryPredicate,
                         new DataAcceptorFactory() {
          public DataAcceptor create(QueryInputHandlersEvent event) {
            return Maps.createDataMap(new WeakHashMap());
          }
        },
                         new InputHandlerFactory() {
          public AbstractDataAcceptorInputHandler create(QueryInputHandlersEvent event) {
            return createDataAcceptorInputHandler(keyType);
          }
        }, false, false
    );
  }

  /**
   * Common registration. discardHandled skips queries another provider already handled;
   * fallThrough puts the handled flag back after adding, so later providers still see the event as
   * it was. Every caller in this class passes false for both. The handler's deferred
   * initialization is scheduled before the acceptor is obtained.
   */
  private Future registerInputHandler(
          final InputHandlerQueryPredicate queryPredicate,
          final DataAcceptorFactory dataAcceptorFactory,
          final InputHandlerFactory inputHandlerFactory,
          final boolean fallThrough,
          final boolean discardHandled) {
    // One Future per registration, shared by every read done with this handler.
    final Future mapperFuture = new Future();
    addInputHandlerProvider(new InputHandlerProvider() {
      public void onQueryInputHandler(QueryInputHandlersEvent event) throws GraphMLParseException {
        if (discardHandled && event.isHandled())
            return;
        if (queryPredicate.isValid(event)) {
          AbstractDataAcceptorInputHandler dch = inputHandlerFactory.create(event);
          initializeInputHandler(event, dch, true);
          final DataAcceptor mapper = dataAcceptorFactory.create(event);
          if (mapper != null) {
            dch.setDataAcceptor(mapper);
            // Saved before addInputHandler so fallThrough can restore it afterwards.
            boolean handled= event.isHandled();
            event.addInputHandler(dch);
            if(fallThrough) event.setHandled(handled);
            // Registered on the current parse context, so the map is delivered for this parse
            // only, after the whole document has been read.
            event.getContext().getParseEvents().addParseEventListener(new ParseEventListenerAdapter() {
              public void onDocumentParsed(ParseEvent pe) {
                mapperFuture.onValueDetermined(mapper);
              }
            });
          }
        }
      }
    });
    return mapperFuture;
  }

  /**
   * A null name matches every key. A key without attr.name has name "", so it matches only a
   * request for "".
   */
  public static boolean matchesName(final Element keyDefinition, final String name) {
    String kn = getKeyName(keyDefinition);
    if (name == null) {
      return true;
    }
    return name.equals(kn);
  }

  /**
   * A key without the namespaced attr.uri attribute matches any uri; otherwise the strings must be
   * equal, so a null uri never matches a key that has one.
   */
  public static boolean matchesUri(final Element keyDefinition, final String uri) {
    String ku = getKeyUri(keyDefinition);
    if (ku == null) {
      return true;
    }
    return ku.equals(uri);
  }

  /**
   * getKeyType reports COMPLEX for a key without attr.type, so such a key matches only a COMPLEX
   * request; otherwise the constants are compared by identity.
   */
  public static boolean matchesType(final Element keyDefinition, final KeyType keyType) {
    KeyType kt = getKeyType(keyDefinition);
    if (kt == null) {
      return true;
    }
    return keyType == kt;
  }

  /**
   * Example: a request for NODE matches only for="node"; a key with no for attribute counts as ALL
   * and does not match NODE. A GRAPHML request matches for="graphml" and keys with no for
   * attribute, and an ALL request matches any key.
   */
  public static boolean matchesScope(final Element keyDefinition, final KeyScope scope) {
    if (scope == KeyScope.ALL) {
      return true;
    } else if (scope == KeyScope.GRAPHML) {
      final KeyScope s = getKeyScope(keyDefinition);
      return s == KeyScope.ALL || s == KeyScope.GRAPHML;
    }
    return scope == getKeyScope(keyDefinition);
  }

  /**
   * Upper-cases with Locale.US so the name resolves the same under every default locale (the
   * Turkish dotless i is the usual case); for example for="node" yields NODE.
   */
  public static KeyScope getKeyScope(final Element e) {
    final Attr a = e.getAttributeNode("for");
    if (a == null) {
      return KeyScope.ALL;
    }
    return KeyScope.valueOf(a.getNodeValue().toUpperCase(Locale.US));
  }

  /**
   * For example attr.type="double" yields DOUBLE; a missing attribute yields COMPLEX rather than
   * null.
   */
  public static KeyType getKeyType(final Element e) {
    final Attr a = e.getAttributeNode("attr.type");
    if (a == null) {
      return KeyType.COMPLEX;
    }
    return KeyType.valueOf(a.getNodeValue().toUpperCase(Locale.US));
  }

  /**
   * Returns "" rather than null when attr.name is absent.
   */
  public static String getKeyName(final Element e) {
    final Attr a = e.getAttributeNode("attr.name");
    if (a == null) {
      return "";
    }
    return a.getNodeValue();
  }

  /**
   * Reads attr.uri only in its XML namespace; an un-namespaced attr.uri attribute is not seen and
   * gives null.
   */
  public static String getKeyUri(final Element e) {
    final Attr a = e.getAttributeNodeNS("http://www.yworks.com/xml/yfiles-common/2.0", "attr.uri");
    if (a == null) {
      return null;
    }
    return a.getNodeValue();
  }

  /**
   * Hook for subclasses; the parser and graph are passed so an override can depend on them.
   */
  protected GraphElementFactory createGraphElementFactory(final GraphMLParser parser, final Graph g) {
    return new DefaultGraphElementFactory();
  }

  /**
   * Configures in this order: property hook, user properties (which override it), deserialization
   * handler hook, lookup, input handler hook and parse events. The two bridges are added last,
   * after any handlers and providers the hooks register, and route parser queries into this
   * handler's lists.
   */
  protected GraphMLParser createGraphMLParser(Graph g) {
    GraphMLParser parser = new GraphMLParser();
    configureDeserializationProperties(g, parser);
    applyDeserializationProperties(g, parser);
    configureDeserializationHandlers(g, parser);
    configureLookup(g, parser);

    configureInputHandlers(g, parser);
    configureParseEvents(g, parser);

    parser.addDeserializationHandler(new DeserializationHandler() {
      public void onHandleDeserialization(DeserializationEvent event) throws GraphMLParseException {
        onGraphMLParserHandleDeserialization(event);
      }
    });

    parser.addInputHandlerProvider(new InputHandlerProvider() {
      public void onQueryInputHandler(QueryInputHandlersEvent event) throws GraphMLParseException {
        onGraphMLParserQueryInputHandlers(event);
      }
    });

    return parser;
  }

  /**
   * Attaches the shared multicaster, so listeners registered on the handler receive this parser's
   * events.
   */
  protected void configureParseEvents(Graph g, GraphMLParser graphMLParser) {
    graphMLParser.getParseEventHandler().addParseEventListener(parseEventDispatcher);
  }

  /**
   * Hook for subclasses; empty here.
   */
  protected void configureLookup(Graph g, GraphMLParser graphMLParser) {
  }

  /**
   * Hook for subclasses; runs before the bridge provider is added to the parser.
   */
  protected void configureInputHandlers(Graph g, GraphMLParser graphMLParser) {
  }

  /**
   * With deferral, a listener runs initializeFromKeyDefinition at the next graph-parsing event and
   * then removes itself, so initialization happens once per query even when graphs are nested.
   * Without deferral it runs right away against the captured key definition.
   */
  static void initializeInputHandler(final QueryInputHandlersEvent event, final AbstractInputHandler handler,
                                     boolean deferUntilGraphParsing) throws GraphMLParseException {
    final GraphMLParseContext ctx = event.getContext();
    final Element keyDefinition = event.getKeyDefinition();

    if (deferUntilGraphParsing) {
      final ParseEventListener listener = new ParseEventListenerAdapter() {
        public void onGraphParsing(ParseEvent pe) throws GraphMLParseException {
          handler.initializeFromKeyDefinition(ctx, keyDefinition);
          ctx.getParseEvents().removeParseEventListener(this);
        }
      };

      ctx.getParseEvents().addParseEventListener(listener);
    } else {
      handler.initializeFromKeyDefinition(ctx, keyDefinition);
    }
  }

  /**
   * Hook for subclasses; runs before the bridge deserialization handler is added.
   */
  protected void configureDeserializationHandlers(Graph g, GraphMLParser graphMLParser) {
  }

  /**
   * Hook for subclasses; entries set here can be overridden by user deserialization properties.
   */
  protected void configureDeserializationProperties(Graph g, GraphMLParser graphMLParser) {
  }

  /**
   * Stored and copied into every parser created afterwards; the same key replaces the earlier
   * value.
   */
  public void setDeserializationProperty(Object key, Object value) {
    deserializationProperties.put(key, value);
  }

  public void removeDeserializationProperty(Object key) {
    deserializationProperties.remove(key);
  }

  public Object getDeserializationProperty(Object key) {
    return deserializationProperties.get(key);
  }

  /**
   * Copies every stored entry onto the parser; the isEmpty test only skips building an iterator.
   */
  void applyDeserializationProperties(Graph g, GraphMLParser parser) {
    if (!deserializationProperties.isEmpty()) {
      for (Iterator it = deserializationProperties.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry)it.next();
        parser.setDeserializationProperty(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * Appends, so providers are queried in the order they were added.
   */
  public void addInputHandlerProvider(InputHandlerProvider ih) {
    inputHandlerProviders.add(ih);
  }

  public void removeInputHandlerProvider(InputHandlerProvider ih) {
    if (inputHandlerProviders != null) {
      inputHandlerProviders.remove(ih);
    }
  }

  /**
   * Walks a snapshot so providers may register or remove providers during the call; every provider
   * sees the event, whether or not an earlier one handled it.
   */
  protected void fireQueryInputHandlersProviders(QueryInputHandlersEvent event) throws GraphMLParseException {
    if (inputHandlerProviders != null) {
      final List l = new ArrayList(inputHandlerProviders);
      for (final Iterator it = l.iterator(); it.hasNext();) {
        final InputHandlerProvider dh = (InputHandlerProvider)it.next();
        dh.onQueryInputHandler(event);
      }
    }
  }

  /**
   * Subclasses can override this to change how parser queries reach the providers.
   */
  protected void onGraphMLParserQueryInputHandlers(QueryInputHandlersEvent event) throws GraphMLParseException {
    fireQueryInputHandlersProviders(event);
  }

  /**
   * Front insertion gives the newest handler the first chance.
   */
  public void addDeserializationHandler(DeserializationHandler dh) {
    deserializationHandlers.add(0, dh);
  }

  public void removeDeserializationHandler(DeserializationHandler dh) {
    if (deserializationHandlers != null) {
      deserializationHandlers.remove(dh);
    }
  }

  /**
   * Stops at the first handler that marks the event handled; for example, with handlers added A
   * then B, B runs first and A runs only if B leaves the event unhandled.
   */
  protected void fireDeserializationEvent(DeserializationEvent event) throws GraphMLParseException {
    if (deserializationHandlers != null) {
      final List l = new ArrayList(deserializationHandlers);
      for (Iterator it = l.iterator(); !event.isHandled() && it.hasNext();) {
        DeserializationHandler dh = (DeserializationHandler) it.next();
        dh.onHandleDeserialization(event);
        if (event.isHandled()) {
          break;
        }
      }
    }
  }

  /**
   * Subclasses can override this to change how deserialization requests reach the handlers.
   */
  protected void onGraphMLParserHandleDeserialization(DeserializationEvent event) throws GraphMLParseException {
    fireDeserializationEvent(event);
  }

  /**
   * Added to the shared multicaster, which each later parser is attached to.
   */
  public void addParseEventListener(ParseEventListener listener) {
    parseEventDispatcher.addParseEventListener(listener);
  }

  public void removeParseEventListener(ParseEventListener listener) {
    parseEventDispatcher.removeParseEventListener(listener);
  }

  /**
   * Builds a new output handler per writer query.
   */
  private interface OutputHandlerFactory {
    AbstractDataProviderOutputHandler create(QueryOutputHandlersEvent event);
  }

  /**
   * Supplies the DataProvider per query; a null result means no handler is added.
   */
  private interface DataProviderFactory {
    DataProvider provide(QueryOutputHandlersEvent event);
  }

  /**
   * Decides whether a writer query gets a handler; every registration shown here accepts all
   * queries.
   */
  private interface QueryOutputPredicate {
    boolean accepts(QueryOutputHandlersEvent event);
  }

  /**
   * Decides, per key definition, whether an input data registration applies.
   */
  public static interface InputHandlerQueryPredicate {
    boolean isValid(QueryInputHandlersEvent event);
  }

  /**
   * Builds a new input handler per matching key definition.
   */
  private interface InputHandlerFactory {
    AbstractDataAcceptorInputHandler create(QueryInputHandlersEvent event);
  }

  /**
   * Supplies the acceptor per match; a null result means no handler is added.
   */
  private interface DataAcceptorFactory {
    DataAcceptor create(QueryInputHandlersEvent event);
  }

  /**
   * Serves both as the parse-event handler that listeners register on and as a listener registered
   * on each parser. Every callback forwards to the listeners in registration order over a snapshot
   * copy, so listeners added or removed during dispatch take effect from the next event; an
   * exception from one listener stops delivery to the rest.
   */
  static class ParseEventMulticaster implements ParseEventHandler, ParseEventListener {
    private List listeners;

    public ParseEventMulticaster() {
      listeners = new LinkedList();
    }

    /**
     * Snapshot iteration lets a listener remove itself or others during this callback without
     * breaking the loop.
     */
    public void onDocumentParsing(ParseEvent event) throws GraphMLParseException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((ParseEventListener)it.next()).onDocumentParsing(event);
        }
      }
    }

    public void onDocumentParsed(ParseEvent event) throws GraphMLParseException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((ParseEventListener)it.next()).onDocumentParsed(event);
        }
      }
    }

    public void onNodeParsing(ParseEvent event) throws GraphMLParseException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((ParseEventListener)it.next()).onNodeParsing(event);
        }
      }
    }

    public void onNodeParsed(ParseEvent event) throws GraphMLParseException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((ParseEventListener)it.next()).onNodeParsed(event);
        }
      }
    }

    public void onEdgeParsing(ParseEvent event) throws GraphMLParseException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((ParseEventListener)it.next()).onEdgeParsing(event);
        }
      }
    }

    public void onEdgeParsed(ParseEvent event) throws GraphMLParseException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((ParseEventListener)it.next()).onEdgeParsed(event);
        }
      }
    }

    public void onPortParsing(ParseEvent event) throws GraphMLParseException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((ParseEventListener)it.next()).onPortParsing(event);
        }
      }
    }

    public void onPortParsed(ParseEvent event) throws GraphMLParseException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((ParseEventListener)it.next()).onPortParsed(event);
        }
      }
    }

    public void onGraphParsing(ParseEvent event) throws GraphMLParseException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((ParseEventListener)it.next()).onGraphParsing(event);
        }
      }
    }

    public void onGraphParsed(ParseEvent event) throws GraphMLParseException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((ParseEventListener)it.next()).onGraphParsed(event);
        }
      }
    }

    public void onGraphMLParsing(ParseEvent event) throws GraphMLParseException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((ParseEventListener)it.next()).onGraphMLParsing(event);
        }
      }
    }

    public void onGraphMLParsed(ParseEvent event) throws GraphMLParseException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((ParseEventListener)it.next()).onGraphMLParsed(event);
        }
      }
    }

    public void onDataParsing(ParseEvent event) throws GraphMLParseException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((ParseEventListener)it.next()).onDataParsing(event);
        }
      }
    }

    public void onDataParsed(ParseEvent event) throws GraphMLParseException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((ParseEventListener)it.next()).onDataParsed(event);
        }
      }
    }

    public void onKeyParsing(ParseEvent event) throws GraphMLParseException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((ParseEventListener)it.next()).onKeyParsing(event);
        }
      }
    }

    public void onKeyParsed(ParseEvent event) throws GraphMLParseException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((ParseEventListener)it.next()).onKeyParsed(event);
        }
      }
    }

    /**
     * Duplicates are allowed, so a listener added twice receives each event twice.
     */
    public void addParseEventListener(ParseEventListener listener) {
      listeners.add(listener);
    }

    /**
     * List.remove removes only the first equal entry, so one call undoes one addition.
     */
    public void removeParseEventListener(ParseEventListener listener) {
      listeners.remove(listener);
    }
  }

  /**
   * Same pattern as ParseEventMulticaster for writing: it is added to each writer and forwards
   * every write callback, in registration order, to a snapshot of its listeners.
   */
  static class WriteEventMulticaster implements WriteEventHandler, WriteEventListener {
    private List listeners;

    public WriteEventMulticaster() {
      listeners = new LinkedList();
    }

    /**
     * The snapshot lets listeners change the list during dispatch; the changes apply from the next
     * event.
     */
    public void onDocumentWriting(WriteEvent event) throws GraphMLWriteException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((WriteEventListener)it.next()).onDocumentWriting(event);
        }
      }
    }

    public void onDocumentWritten(WriteEvent event) throws GraphMLWriteException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((WriteEventListener)it.next()).onDocumentWritten(event);
        }
      }
    }

    public void onNodeWriting(WriteEvent event) throws GraphMLWriteException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((WriteEventListener)it.next()).onNodeWriting(event);
        }
      }
    }

    public void onNodeWritten(WriteEvent event) throws GraphMLWriteException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((WriteEventListener)it.next()).onNodeWritten(event);
        }
      }
    }

    public void onEdgeWriting(WriteEvent event) throws GraphMLWriteException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((WriteEventListener)it.next()).onEdgeWriting(event);
        }
      }
    }

    public void onEdgeWritten(WriteEvent event) throws GraphMLWriteException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((WriteEventListener)it.next()).onEdgeWritten(event);
        }
      }
    }

    public void onPortWriting(WriteEvent event) throws GraphMLWriteException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((WriteEventListener)it.next()).onPortWriting(event);
        }
      }
    }

    public void onPortWritten(WriteEvent event) throws GraphMLWriteException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((WriteEventListener)it.next()).onPortWritten(event);
        }
      }
    }

    public void onGraphWriting(WriteEvent event) throws GraphMLWriteException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((WriteEventListener)it.next()).onGraphWriting(event);
        }
      }
    }

    public void onGraphWritten(WriteEvent event) throws GraphMLWriteException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((WriteEventListener)it.next()).onGraphWritten(event);
        }
      }
    }

    public void onGraphMLWriting(WriteEvent event) throws GraphMLWriteException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((WriteEventListener)it.next()).onGraphMLWriting(event);
        }
      }
    }

    public void onGraphMLWritten(WriteEvent event) throws GraphMLWriteException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((WriteEventListener)it.next()).onGraphMLWritten(event);
        }
      }
    }

    public void onDataWriting(WriteEvent event) throws GraphMLWriteException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((WriteEventListener)it.next()).onDataWriting(event);
        }
      }
    }

    public void onDataWritten(WriteEvent event) throws GraphMLWriteException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((WriteEventListener)it.next()).onDataWritten(event);
        }
      }
    }

    public void onKeyWriting(WriteEvent event) throws GraphMLWriteException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((WriteEventListener)it.next()).onKeyWriting(event);
        }
      }
    }

    public void onKeyWritten(WriteEvent event) throws GraphMLWriteException {
      if (listeners != null) {
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
          ((WriteEventListener)it.next()).onKeyWritten(event);
        }
      }
    }

    /**
     * Duplicates are allowed and each copy is called.
     */
    public void addWriteEventListener(WriteEventListener listener) {
      listeners.add(listener);
    }

    /**
     * Removes only the first equal entry.
     */
    public void removeWriteEventListener(WriteEventListener listener) {
      listeners.remove(listener);
    }
  }

  /**
   * Parses a data element whose content is a decimal int, for example <data>42</data> gives 42.
   */
  public static class IntDataAcceptorInputHandler extends AbstractDataAcceptorInputHandler {

    protected Object parseDataCore(GraphMLParseContext ctx, Node dataNode) throws GraphMLParseException {
      // normalize merges adjacent text nodes, so a single first child carries the whole text.
      dataNode.normalize();
      Node n = dataNode.getFirstChild();
      // An empty element, or one whose first child is a comment, element or CDATA section, is
      // rejected; Integer.valueOf also does not trim, so " 42" raises NumberFormatException rather
      // than GraphMLParseException.
      if (n != null && n.getNodeType() == Node.TEXT_NODE) {
        return Integer.valueOf(n.getNodeValue());
      } else {
        throw new GraphMLParseException("Invalid child content for value type int");
      }
    }

    protected void setValue(GraphMLParseContext ctx, Object id, Object value) {
      // Unboxes the Integer produced by parseDataCore and stores it through setInt.
      getDataAcceptor().setInt(id, ((Integer)value).intValue());
    }
  }

  /**
   * Parses the text with Long.valueOf; content must be a single text node as in the int variant,
   * and surrounding whitespace fails parsing.
   */
  public static class LongDataAcceptorInputHandler extends AbstractDataAcceptorInputHandler {

    protected Object parseDataCore(GraphMLParseContext ctx, Node dataNode) throws GraphMLParseException {
      dataNode.normalize();
      Node n = dataNode.getFirstChild();
      if (n != null && n.getNodeType() == Node.TEXT_NODE) {
        return Long.valueOf(n.getNodeValue());
      } else {
        throw new GraphMLParseException("Invalid child content for value type long");
      }
    }
  }

  /**
   * Double.valueOf trims whitespace and accepts forms such as "2.5", "1e3" and "NaN"; a non-text
   * first child raises GraphMLParseException.
   */
  public static class DoubleDataAcceptorInputHandler extends AbstractDataAcceptorInputHandler {

    protected Object parseDataCore(GraphMLParseContext ctx, Node dataNode) throws GraphMLParseException {
      dataNode.normalize();
      Node n = dataNode.getFirstChild();
      if (n != null && n.getNodeType() == Node.TEXT_NODE) {
        return Double.valueOf(n.getNodeValue());
      } else {
        throw new GraphMLParseException("Invalid child content for value type double");
      }
    }

    protected void setValue(GraphMLParseContext ctx, Object id, Object value) {
      getDataAcceptor().setDouble(id, ((Double)value).doubleValue());
    }
  }

  /**
   * Parses with Float.valueOf, which, like Double.valueOf, trims whitespace and accepts exponent
   * notation.
   */
  public static class FloatDataAcceptorInputHandler extends AbstractDataAcceptorInputHandler {

    protected Object parseDataCore(GraphMLParseContext ctx, Node dataNode) throws GraphMLParseException {
      dataNode.normalize();
      Node n = dataNode.getFirstChild();
      if (n != null && n.getNodeType() == Node.TEXT_NODE) {
        return Float.valueOf(n.getNodeValue());
      } else {
        throw new GraphMLParseException("Invalid child content for value type float");
      }
    }

    protected void setValue(GraphMLParseContext ctx, Object id, Object value) {
      // The float is widened to double for storage, so "0.1" is stored as 0.10000000149011612, not
      // 0.1.
      getDataAcceptor().setDouble(id, ((Float)value).floatValue());
    }
  }

  /**
   * Boolean.valueOf never fails on text: "true" in any letter case gives true and anything else,
   * including "1" or "yes", gives false.
   */
  public static class BoolDataAcceptorInputHandler extends AbstractDataAcceptorInputHandler {

    protected Object parseDataCore(GraphMLParseContext ctx, Node dataNode) throws GraphMLParseException {
      dataNode.normalize();
      Node n = dataNode.getFirstChild();
      if (n != null && n.getNodeType() == Node.TEXT_NODE) {
        return Boolean.valueOf(n.getNodeValue());
      } else {
        throw new GraphMLParseException("Invalid child content for value type bool");
      }
    }

    protected void setValue(GraphMLParseContext ctx, Object id, Object value) {
      getDataAcceptor().setBool(id, ((Boolean)value).booleanValue());
    }
  }

  /**
   * Takes the element's inner text through the graphics toolkit; unlike the other input handlers
   * it makes no first-child check.
   */
  public static class StringDataAcceptorInputHandler extends AbstractDataAcceptorInputHandler {

    protected Object parseDataCore(GraphMLParseContext ctx, Node dataNode) throws GraphMLParseException {
      return GraphicsSerializationToolkit.getInnerText(dataNode);
    }
  }

  /**
   * Reads ints from the provider, boxes them, and writes their decimal text, for example 42
   * becomes "42".
   */
  public static class IntDataProviderOutputHandler extends AbstractDataProviderOutputHandler {
    public IntDataProviderOutputHandler(String keyName, KeyScope keyScope) {
      super(keyName, keyScope, KeyType.INT);
    }

    protected Object getValue(GraphMLWriteContext ctx, Object id) {
      int i = getDataProvider().getInt(id);
      return Integer.valueOf(i);
    }

    protected void writeValueCore(GraphMLWriteContext ctx, Object value) {
      ctx.getWriter().writeText(value.toString());
    }
  }

  /**
   * Writes the toString form of the value obtained by the inherited getValue.
   */
  public static class LongDataProviderOutputHandler extends AbstractDataProviderOutputHandler {
    public LongDataProviderOutputHandler(String keyName, KeyScope keyScope) {
      super(keyName, keyScope, KeyType.LONG);
    }

    protected void writeValueCore(GraphMLWriteContext ctx, Object value) {
      ctx.getWriter().writeText(value.toString());
    }
  }

  public static class FloatDataProviderOutputHandler extends AbstractDataProviderOutputHandler {
    public FloatDataProviderOutputHandler(String keyName, KeyScope keyScope) {
      super(keyName, keyScope, KeyType.FLOAT);
    }

    /**
     * Narrows the provider's double to float before writing: 1.23456789 is written as "1.2345679",
     * and values beyond float range become "Infinity".
     */
    protected Object getValue(GraphMLWriteContext ctx, Object id) {
      double d = getDataProvider().getDouble(id);
      return Float.valueOf((float) d);
    }

    protected void writeValueCore(GraphMLWriteContext ctx, Object value) {
      ctx.getWriter().writeText(value.toString());
    }
  }

  public static class DoubleDataProviderOutputHandler extends AbstractDataProviderOutputHandler {
    public DoubleDataProviderOutputHandler(String keyName, KeyScope keyScope) {
      super(keyName, keyScope, KeyType.DOUBLE);
    }

    /**
     * Writes Double.toString, which switches to exponent form from 10^7 upward, for example
     * 10000000.0 is written as "1.0E7".
     */
    protected Object getValue(GraphMLWriteContext ctx, Object id) {
      double d = getDataProvider().getDouble(id);
      return new Double(d);
    }

    protected void writeValueCore(GraphMLWriteContext ctx, Object value) {
      ctx.getWriter().writeText(value.toString());
    }
  }

  public static class BooleanDataProviderOutputHandler extends AbstractDataProviderOutputHandler {
    public BooleanDataProviderOutputHandler(String keyName, KeyScope keyScope) {
      super(keyName, keyScope, KeyType.BOOLEAN);
    }

    /**
     * Written as "true" or "false", which BoolDataAcceptorInputHandler reads back to the same
     * value.
     */
    protected Object getValue(GraphMLWriteContext ctx, Object id) {
      boolean b = getDataProvider().getBool(id);
      return Boolean.valueOf(b);
    }

    protected void writeValueCore(GraphMLWriteContext ctx, Object value) {
      ctx.getWriter().writeText(value.toString());
    }
  }

  /**
   * Starts with no default and no key default; the setDefaultValue override ties the
   * write-key-default flag to whether a non-null default is set.
   */
  public static class StringDataProviderOutputHandler extends AbstractDataProviderOutputHandler {
    public StringDataProviderOutputHandler(String keyName, KeyScope keyScope) {
      super(keyName, keyScope, KeyType.STRING);
      setDefaultValue(null);
      setWriteKeyDefault(false);
    }

    /**
     * Setting a non-null default turns on writing it into the key definition, and setting null
     * turns that off, so the flag never disagrees with the value.
     */
    public void setDefaultValue(Object defaultValue) {
      super.setDefaultValue(defaultValue);
      if (defaultValue != null) {
        setWriteKeyDefault(true);
      } else {
        setWriteKeyDefault(false);
      }
    }

    /**
     * Values are written as CDATA, so markup characters in the string need no escaping; a null
     * value produces no text.
     */
    protected void writeValueCore(GraphMLWriteContext ctx, Object value) {
      if (value != null) {
        ctx.getWriter().writeCData((String) value);
      }
    }
  }
}
