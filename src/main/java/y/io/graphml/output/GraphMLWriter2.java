/*
 * Serializes a graph into a GraphML document by walking it top-down and writing the graphml, key,
 * graph, node, edge, port and data elements through the context's XML writer. The constructor
 * groups the given output handlers by key scope, then builds a second registry in which each
 * scope's list also holds the ALL-scope handlers and is sorted by write precedence. During
 * writing, writeKeys gives every handler entry its key id, and the element writers read those ids
 * back from the sorted registry. This works because both registries hold the same HandlerEntry
 * objects. Inside each element, data for handlers up to DEFAULT precedence comes before the nested
 * content, and data for higher-precedence handlers comes after it.
 */
package y.io.graphml.output;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeList;
import y.io.graphml.KeyScope;
import y.io.graphml.Port;

class GraphMLWriter2
{
  /**
   * Maps each key scope from KeyScope.getValues() to its own list of handler entries, so
   * getEntries on any of those scopes returns a list, possibly empty, that callers add to
   * directly.
   */
  static class HandlerRegistry
  {
    private HashMap entriesByScope;
    
    public HandlerRegistry()
    {
      int z = GraphMLWriteException.z;
      this.entriesByScope = new HashMap();
      Iterator keyScopeIterator = KeyScope.getValues().iterator();
      while (keyScopeIterator.hasNext())
      {
        this.entriesByScope.put(keyScopeIterator.next(), new LinkedList());
        if (z != 0) {
          break;
        }
      }
    }
    
    public Collection getEntries(KeyScope scope)
    {
      return (Collection)this.entriesByScope.get(scope);
    }
    
    public void addEntry(KeyScope scope, HandlerEntry entry)
    {
      getEntries(scope).add(entry);
    }
    
    public Map getEntryMap()
    {
      return this.entriesByScope;
    }
  }
  
  /**
   * Pairs an output handler with the key id it is written under. The id is null until writeKeys
   * assigns it, so data must not be written before the keys.
   */
  private static class HandlerEntry
  {
    private OutputHandler handler;
    private String id;
    
    public HandlerEntry(OutputHandler handler, String id)
    {
      this.handler = handler;
      this.id = id;
    }
    
    public OutputHandler getHandler()
    {
      return this.handler;
    }
    
    public String getId()
    {
      return this.id;
    }
    
    public void setId(String id)
    {
      this.id = id;
    }
  }
  
  /**
   * Handlers in the order they were supplied, per scope. writeKeys walks this one, so each handler
   * gets exactly one key definition.
   */
  private HandlerRegistry handlers = null;
  /**
   * The same entries sorted by precedence, with ALL-scope entries merged into every other scope.
   * It is used when writing data elements.
   */
  private HandlerRegistry orderedHandlers = null;
  /**
   * Resolved once per write call and shared by every element writer for node, edge, port and graph
   * ids.
   */
  private GraphElementIdProvider idProvider = null;
  private b listener = null;
  /**
   * Lazily filled Class caches for the context lookups, each loaded by name through loadClass on
   * first use.
   */
  static Class graphElementIdProviderClass = null; // y.io.graphml.output.GraphElementIdProvider
  static Class listenerClass = null; // y.io.graphml.output.b
  static Class hierarchySupportClass = null; // y.io.graphml.output.HierarchySupport
  static Class portProviderClass = null; // y.io.graphml.output.PortProvider
  
  /**
   * The map must hold a collection for every key scope, because iterator() is called on whatever
   * get returns. Entries start without ids, and the sorted registry is built only after all
   * entries are collected.
   */
  public GraphMLWriter2(Map outputHandlerMap)
  {
    int z = GraphMLWriteException.z;
    this.handlers = new HandlerRegistry();
    Iterator keyScopeIterator = KeyScope.getValues().iterator();
    while (keyScopeIterator.hasNext())
    {
      KeyScope scope = (KeyScope)keyScopeIterator.next();
      Collection handlersForScope = (Collection)outputHandlerMap.get(scope);
      Iterator handlerIterator = handlersForScope.iterator();
      while (handlerIterator.hasNext())
      {
        OutputHandler handler = (OutputHandler)handlerIterator.next();
        this.handlers.addEntry(scope, new HandlerEntry(handler, null));
        if (z != 0) {
          return;
        }
      }
    }
    this.orderedHandlers = sortHandlers(this.handlers);
  }

  /**
   * Copies entry references rather than the entries themselves, so ids set later on the unsorted
   * registry show up here too. Collections.sort is stable, so among equal precedences the scope's
   * own handlers stay ahead of the merged ALL handlers, in their original order.
   */
  private HandlerRegistry sortHandlers(HandlerRegistry registryA)
  {
    int z = GraphMLWriteException.z;
    HandlerRegistry registryB = new HandlerRegistry();
    Collection globalHandlers = registryA.getEntries(KeyScope.ALL);
    Iterator keyScopeIterator = KeyScope.getValues().iterator();
    while (z == 0 && keyScopeIterator.hasNext())
    {
      KeyScope scope = (KeyScope)keyScopeIterator.next();
      Collection currentScopeHandlers = registryA.getEntries(scope);
      ArrayList handlerEntryList = new ArrayList(currentScopeHandlers);
      if (scope != KeyScope.ALL)
      {
        // ALL-scope handlers take part in every scope's data output. The ALL list itself is not
        // merged into itself, which would duplicate its entries.
        handlerEntryList.addAll(globalHandlers);
      }
      Collections.sort(handlerEntryList, new Comparator()
      {
        public int compare(Object o1, Object o2)
        {
          HandlerEntry he1 = (HandlerEntry)o1;
          HandlerEntry he2 = (HandlerEntry)o2;
          return he1.getHandler().getPrecedence().compareTo(he2.getHandler().getPrecedence());
        }
      });
      Iterator handlerEntryIterator = handlerEntryList.iterator();
      while (z == 0 && handlerEntryIterator.hasNext())
      {
        HandlerEntry entry = (HandlerEntry)handlerEntryIterator.next();
        registryB.addEntry(scope, entry);
      }
    }
    return registryB;
  }

  /**
   * Uses the id provider and listener found in the context. If there is no id provider, a default
   * one is created and registered in a child context, so that handlers looking it up during the
   * write get the same instance the writer uses.
   */
  void write(GraphMLWriteContext ctx)
    throws GraphMLWriteException
  {
    int z = GraphMLWriteException.z;
    GraphElementIdProvider idProviderA = (GraphElementIdProvider)ctx.lookup((graphElementIdProviderClass == null) ? (graphElementIdProviderClass = loadClass("y.io.graphml.output.GraphElementIdProvider")) : graphElementIdProviderClass);
    if (idProviderA != null && z == 0)
    {
      this.idProvider = idProviderA;
    }
    else
    {
      this.idProvider = new DefaultGraphElementIdProvider();
      ChildWriteContext childCtx = new ChildWriteContext(ctx);
      childCtx.setLookup((graphElementIdProviderClass == null) ? (graphElementIdProviderClass = loadClass("y.io.graphml.output.GraphElementIdProvider")) : graphElementIdProviderClass, this.idProvider);
      ctx = childCtx;
    }
    b listenerA = (b)ctx.lookup((listenerClass == null) ? (listenerClass = loadClass("y.io.graphml.output.b")) : listenerClass);
    this.listener = ((listenerA != null) ? listenerA : new b());
    writeDocument(ctx);
    if (Graph.z) {
      z++;
      GraphMLWriteException.z = z;
    }
  }
  
  /**
   * Wraps the graphml element in the start and end of the XML document and calls the listener with
   * an event just before and just after it.
   */
  private void writeDocument(GraphMLWriteContext ctx)
    throws GraphMLWriteException
  {
    XmlWriter writer = ctx.getWriter();
    writer.writeStartDocument();
    WriteEvent e = new WriteEvent(this, ctx, null);
    this.listener.h(e);
    writeGraphmlElement(ctx);
    e = new WriteEvent(this, ctx, null);
    this.listener.g(e);
    writer.writeEndDocument();
  }
  
  /**
   * Writes the root element with the optional prefix from the GraphMLRootPrefix property, then the
   * optional header comment and all key definitions, then the top-level graph mixed with
   * graph-document data. Keys must come first, because they assign the ids that writeData uses.
   */
  private void writeGraphmlElement(GraphMLWriteContext ctx)
    throws GraphMLWriteException
  {
    int z = GraphMLWriteException.z;
    String rootPrefix = (String)ctx.getSerializationProperty("GraphMLRootPrefix");
    if (rootPrefix != null)
    {
      ctx.getWriter().writeStartElement(rootPrefix, "graphml", "http://graphml.graphdrawing.org/xmlns");
      if (z != 0) {
        ctx.getWriter().writeStartElement("graphml", "http://graphml.graphdrawing.org/xmlns");
      }
    }
    else
    {
      ctx.getWriter().writeStartElement("graphml", "http://graphml.graphdrawing.org/xmlns");
    }
    WriteEvent e = new WriteEvent(this, ctx, null);
    this.listener.n(e);
    String headerComment = (String)ctx.getSerializationProperty("HeaderComment");
    // An empty header comment is treated like a missing one.
    if (headerComment != null && headerComment.length() > 0)
    {
      ctx.getWriter().writeComment(headerComment);
    }
    writeKeys(ctx);
    boolean graphWritten = false;
    Iterator handlers = this.orderedHandlers.getEntries(KeyScope.GRAPHML).iterator();
    while (z == 0 && handlers.hasNext())
    {
      HandlerEntry entry = (HandlerEntry)handlers.next();
      // the graph goes before the first data whose precedence is above DEFAULT
      if (!graphWritten && entry.getHandler().getPrecedence().compareTo(WritePrecedence.DEFAULT) > 0)
      {
        ChildWriteContext graphCtx = new ChildWriteContext(ctx, ctx.getGraph());
        graphCtx.setSerializationProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", KeyScope.GRAPH);
        writeGraph(graphCtx, graphCtx.getGraph());
        graphWritten = true;
      }
      writeData(ctx, entry.getId(), entry.getHandler());
    }
    // If no GRAPHML-scope handler ranks above DEFAULT, the graph is written after all
    // graphml-level data.
    if (!graphWritten)
    {
      // The graph gets its own child context whose current key scope is GRAPH, so handlers called
      // inside it see the right scope.
      ChildWriteContext graphCtx = new ChildWriteContext(ctx, ctx.getGraph());
      graphCtx.setSerializationProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", KeyScope.GRAPH);
      writeGraph(graphCtx, graphCtx.getGraph());
    }
    e = new WriteEvent(this, ctx, null);
    this.listener.k(e);
    ctx.getWriter().writeEndElement();
  }
  
  /**
   * Assigns each handler a unique key id and writes its key element. The default id is "d" plus a
   * running counter. A GraphML id attribute from the handler's key definition attributes takes the
   * place of the default, and any id already used pushes the counter forward until a free id turns
   * up. Example: if the first handler declares "d1", it keeps it and the counter becomes 1. The
   * next handler's default "d1" is taken, so the counter moves to 2 and it gets "d2".
   */
  private void writeKeys(GraphMLWriteContext ctx)
    throws GraphMLWriteException
  {
    int z = GraphMLWriteException.z;
    int currentID = 0;
    HashSet writtenIDs = new HashSet();
    Iterator keyScopes = KeyScope.getValues().iterator();
    while (z == 0 && keyScopes.hasNext())
    {
      KeyScope scope = (KeyScope)keyScopes.next();
      Iterator handlers = this.handlers.getEntries(scope).iterator();
      while (z == 0 && handlers.hasNext())
      {
        HandlerEntry entry = (HandlerEntry)handlers.next();
        String id = "d" + currentID;
        Iterator atts = entry.getHandler().getKeyDefinitionAttributes().iterator();
        while (z == 0 && atts.hasNext())
        {
          GraphMLXmlAttribute a = (GraphMLXmlAttribute)atts.next();
          // An id attribute counts only when it has no namespace or the GraphML namespace; ids in
          // other namespaces are ordinary attributes.
          if ((a.getNamespace() == null || a.getNamespace().equals("http://graphml.graphdrawing.org/xmlns")) && "id".equals(a.getLocalName()))
          {
            id = a.getValue();
            break;
          }
        }
        if (z != 0) {
          return;
        }
        while (writtenIDs.contains(id))
        {
          currentID += 1;
          id = "d" + currentID;
          if (z != 0) {
            break;
          }
        }
        // Recording the id before the next handler is processed keeps a later explicit id from
        // silently repeating it, since the while loop above renames any repeat.
        writtenIDs.add(id);
        entry.setId(id);
        writeKeyDefinition(ctx, entry.getHandler(), id, scope);
        currentID += 1;
      }
    }
  }
  
  /**
   * Copies the handler's key attributes, leaving out its GraphML id, because the resolved id is
   * written separately. A handler's own "for" attribute replaces the generated one.
   */
  private void writeKeyDefinition(GraphMLWriteContext ctx, OutputHandler handler, String id, KeyScope scope)
    throws GraphMLWriteException
  {
    int z = GraphMLWriteException.z;
    ctx.getWriter().writeStartElement("key", "http://graphml.graphdrawing.org/xmlns");
    boolean forWritten = false;
    Iterator atts = handler.getKeyDefinitionAttributes().iterator();
    while (z == 0 && atts.hasNext())
    {
      GraphMLXmlAttribute a = (GraphMLXmlAttribute)atts.next();
      if (a.getNamespace() == null || a.getNamespace().equals("http://graphml.graphdrawing.org/xmlns"))
      {
        if ("id".equals(a.getLocalName())) {
          continue;
        }
        if ("for".equals(a.getLocalName())) {
          forWritten = true;
        }
      }
      ctx.getWriter().writeAttribute(a);
      if (z != 0) {
        break;
      }
    }
    ctx.getWriter().writeAttribute("id", id);
    if (!forWritten)
    {
      // The GRAPHML scope gets no "for" attribute. Other scopes use the lowercase scope name, and
      // Locale.US keeps the result the same regardless of the default locale.
      if (scope != KeyScope.GRAPHML) {
        ctx.getWriter().writeAttribute("for", scope.toString().toLowerCase(Locale.US));
      }
    }
    // The listener is called with an event before and after the handler writes the key's content.
    WriteEvent e = new WriteEvent(this, ctx, handler);
    this.listener.j(e);
    handler.writeKeyDefinitionContent(ctx);
    e = new WriteEvent(this, ctx, handler);
    this.listener.q(e);
    ctx.getWriter().writeEndElement();
  }
  
  /**
   * Writes nothing when the handler reports a default value for the current context. Otherwise the
   * data element carries the key id, plus the handler's data attributes except GraphML id and for,
   * which would clash with the key reference.
   */
  private void writeData(GraphMLWriteContext ctx, String key, OutputHandler handler)
    throws GraphMLWriteException
  {
    int z = GraphMLWriteException.z;
    if (!handler.isDefaultValue(ctx))
    {
      ctx.getWriter().writeStartElement("data", "http://graphml.graphdrawing.org/xmlns");
      ctx.getWriter().writeAttribute("key", key);
      Iterator atts = handler.getDataTagAttributes().iterator();
      while (atts.hasNext())
      {
        GraphMLXmlAttribute a = (GraphMLXmlAttribute)atts.next();
        if ((a.getNamespace() == null || a.getNamespace().equals("http://graphml.graphdrawing.org/xmlns")) && ("id".equals(a.getLocalName()) || "for".equals(a.getLocalName()))) {
          continue;
        }
        ctx.getWriter().writeAttribute(a);
        if (z != 0) {
          break;
        }
      }
      WriteEvent e = new WriteEvent(this, ctx, handler);
      this.listener.e(e);
      handler.writeValue(ctx);
      e = new WriteEvent(this, ctx, handler);
      this.listener.d(e);
      ctx.getWriter().writeEndElement();
    }
  }
  
  /**
   * Writes a graph element, always marked as directed, with an id only when the provider returns
   * one. The graph's data is split around the nodes and edges at the first handler whose
   * precedence ranks above DEFAULT.
   */
  private void writeGraph(GraphMLWriteContext ctx, Graph graph)
    throws GraphMLWriteException
  {
    int z = GraphMLWriteException.z;
    ctx.getWriter().writeStartElement("graph", "http://graphml.graphdrawing.org/xmlns");
    String graphID = getIdProvider().getGraphId(graph, ctx);
    if (graphID != null)
    {
      ctx.getWriter().writeAttribute("id", graphID);
    }
    ctx.getWriter().writeAttribute("edgedefault", "directed");
    WriteEvent e = new WriteEvent(this, ctx, graph);
    this.listener.o(e);
    boolean nodesWritten = false;
    Iterator handlers = this.orderedHandlers.getEntries(KeyScope.GRAPH).iterator();
    while (z == 0 && handlers.hasNext())
    {
      HandlerEntry entry = (HandlerEntry)handlers.next();
      if (!nodesWritten && entry.getHandler().getPrecedence().compareTo(WritePrecedence.DEFAULT) > 0)
      {
        writeChildren(ctx);
        nodesWritten = true;
      }
      writeData(ctx, entry.getId(), entry.getHandler());
    }
    // With no such handler, the nodes and edges come after all graph data.
    if (!nodesWritten)
    {
      writeChildren(ctx);
    }
    e = new WriteEvent(this, ctx, graph);
    this.listener.m(e);
    ctx.getWriter().writeEndElement();
  }
  
  /**
   * Chooses which nodes and edges belong to the current graph element, then writes every node
   * before any edge, each in a child context carrying its own key scope. Without hierarchy
   * support, all nodes and edges of the context graph are written.
   */
  private void writeChildren(GraphMLWriteContext ctx)
    throws GraphMLWriteException
  {
    int z = GraphMLWriteException.z;
    HierarchySupport hierarchySupport = (HierarchySupport)ctx.lookup((hierarchySupportClass == null) ? (hierarchySupportClass = loadClass("y.io.graphml.output.HierarchySupport")) : hierarchySupportClass);
    NodeList rootNodes = null;
    EdgeList rootEdges = null;
    if (hierarchySupport != null)
    {
      Node root = null;
      // In a nested graph, the context's object stack is deeper than two. The second item from its
      // iterator is taken as the group node whose children are written. At the top level, the
      // hierarchy's root is used instead.
      if (ctx.getObjectStack().size() > 2)
      {
        Iterator it = ctx.getObjectStack().iterator();
        it.next();
        root = (Node)it.next();
      }
      else
      {
        root = hierarchySupport.getRoot(ctx);
      }
      rootNodes = hierarchySupport.getChildren(ctx, root);
      // Edges are chosen per graph through the hierarchy, not from the whole graph.
      rootEdges = hierarchySupport.getSubgraphEdges(ctx, ctx.getGraph());
    }
    else
    {
      rootNodes = new NodeList(ctx.getGraph().nodes());
      rootEdges = new EdgeList(ctx.getGraph().edges());
    }
    Iterator rootNodesIterator = rootNodes.iterator();
    while (rootNodesIterator.hasNext())
    {
      Node node = (Node)rootNodesIterator.next();
      ChildWriteContext nodeCtx = new ChildWriteContext(ctx, node);
      nodeCtx.setSerializationProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", KeyScope.NODE);
      writeNode(nodeCtx, node);
      if (z != 0) {
        break;
      }
    }
    EdgeCursor edges = rootEdges.edges();
    while (edges.ok())
    {
      Edge edge = edges.edge();
      ChildWriteContext edgeCtx = new ChildWriteContext(ctx, edge);
      edgeCtx.setSerializationProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", KeyScope.EDGE);
      writeEdge(edgeCtx, edge);
      edges.next();
      if (z != 0) {
        break;
      }
    }
  }
  
  /**
   * With hierarchy support, the edge's endpoints come from the hierarchy. If either endpoint is
   * null, the edge is skipped entirely, so no element, listener event or data is written for it.
   */
  private void writeEdge(GraphMLWriteContext ctx, Edge edge)
    throws GraphMLWriteException
  {
    int z = GraphMLWriteException.z;
    HierarchySupport hierarchySupport = (HierarchySupport)ctx.lookup((hierarchySupportClass == null) ? (hierarchySupportClass = loadClass("y.io.graphml.output.HierarchySupport")) : hierarchySupportClass);
    Node source = null;
    Node target = null;
    if (hierarchySupport != null)
    {
      source = hierarchySupport.getSourceNode(ctx, edge);
      target = hierarchySupport.getTargetNode(ctx, edge);
      if (z != 0)
      {
        source = edge.source();
        target = edge.target();
      }
    }
    else
    {
      source = edge.source();
      target = edge.target();
    }
    if (source == null || target == null) {
      return;
    }
    // Endpoint ids are looked up before the element starts, so the source and target attributes
    // use the same provider ids as the node elements.
    String sourceID = getIdProvider().getNodeId(source, ctx);
    String targetID = getIdProvider().getNodeId(target, ctx);
    ctx.getWriter().writeStartElement("edge", "http://graphml.graphdrawing.org/xmlns");
    String edgeID = getIdProvider().getEdgeId(edge, ctx);
    if (edgeID != null)
    {
      ctx.getWriter().writeAttribute("id", edgeID);
    }
    ctx.getWriter().writeAttribute("source", sourceID);
    ctx.getWriter().writeAttribute("target", targetID);
    PortProvider portprov = (PortProvider)ctx.lookup((portProviderClass == null) ? (portProviderClass = loadClass("y.io.graphml.output.PortProvider")) : portProviderClass);
    // Port references are added only when a port provider is registered and returns a port for
    // that end. The port id is built from the port and the edge's own endpoint node.
    if (portprov != null)
    {
      Port sourcePort = portprov.getSourcePort(edge, ctx);
      Port targetPort = portprov.getTargetPort(edge, ctx);
      if (sourcePort != null)
      {
        String portID = getIdProvider().getPortId(sourcePort, edge.source(), ctx);
        ctx.getWriter().writeAttribute("sourceport", portID);
      }
      if (targetPort != null)
      {
        String portID = getIdProvider().getPortId(targetPort, edge.target(), ctx);
        ctx.getWriter().writeAttribute("targetport", portID);
      }
    }
    WriteEvent e = new WriteEvent(this, ctx, edge);
    this.listener.s(e);
    // Edge data has no nested content to place, so every entry is written in sorted order.
    Iterator handlerEntries = this.orderedHandlers.getEntries(KeyScope.EDGE).iterator();
    while (handlerEntries.hasNext())
    {
      HandlerEntry entry = (HandlerEntry)handlerEntries.next();
      writeData(ctx, entry.getId(), entry.getHandler());
      if (z != 0) {
        return;
      }
      if (z != 0) {
        break;
      }
    }
    e = new WriteEvent(this, ctx, edge);
    this.listener.i(e);
    ctx.getWriter().writeEndElement();
  }
  
  /**
   * Writes the node with its provider id, then its data. The nested graph and ports are placed
   * before the first data entry whose precedence ranks above DEFAULT, or after all data if there
   * is none.
   */
  private void writeNode(GraphMLWriteContext ctx, Node node)
    throws GraphMLWriteException
  {
    int z = GraphMLWriteException.z;
    String nodeID = getIdProvider().getNodeId(node, ctx);
    ctx.getWriter().writeStartElement("node", "http://graphml.graphdrawing.org/xmlns");
    
    ctx.getWriter().writeAttribute("id", nodeID);
    WriteEvent e = new WriteEvent(this, ctx, node);
    this.listener.l(e);
    boolean childrenWritten = false;
    Iterator handlers = this.orderedHandlers.getEntries(KeyScope.NODE).iterator();
    while (z == 0 && handlers.hasNext())
    {
      HandlerEntry entry = (HandlerEntry)handlers.next();
      if (!childrenWritten && entry.getHandler().getPrecedence().compareTo(WritePrecedence.DEFAULT) > 0)
      {
        writeNodeChildren(ctx, node);
        childrenWritten = true;
      }
      writeData(ctx, entry.getId(), entry.getHandler());
    }
    if (!childrenWritten)
    {
      writeNodeChildren(ctx, node);
    }
    e = new WriteEvent(this, ctx, node);
    this.listener.f(e);
    ctx.getWriter().writeEndElement();
  }

  /**
   * A nested graph is written only for a non-leaf node in a hierarchy, in a child context for the
   * node's subgraph with scope GRAPH. Ports follow it, each in its own PORT-scoped context. A null
   * port collection means no ports.
   */
  private void writeNodeChildren(GraphMLWriteContext ctx, Node node)
    throws GraphMLWriteException
  {
    int z = GraphMLWriteException.z;
    HierarchySupport hierarchySupport = (HierarchySupport)ctx.lookup((hierarchySupportClass == null) ? (hierarchySupportClass = loadClass("y.io.graphml.output.HierarchySupport")) : hierarchySupportClass);
    if (hierarchySupport != null && !hierarchySupport.isLeafNode(ctx, node))
    {
      ChildWriteContext childCtx = new ChildWriteContext(ctx, hierarchySupport.getSubgraph(ctx, node));
      childCtx.setSerializationProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", KeyScope.GRAPH);
      writeGraph(childCtx, childCtx.getGraph());
    }
    PortProvider portProvider = (PortProvider)ctx.lookup((portProviderClass == null) ? (portProviderClass = loadClass("y.io.graphml.output.PortProvider")) : portProviderClass);
    if (portProvider != null)
    {
      Collection ports = portProvider.getPorts(node, ctx);
      if (ports != null)
      {
        Iterator portIterator = ports.iterator();
        while (portIterator.hasNext())
        {
          Port port = (Port)portIterator.next();
          ChildWriteContext portCtx = new ChildWriteContext(ctx, port);
          portCtx.setSerializationProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", KeyScope.PORT);
          writePort(portCtx, node, port);
          if (z != 0) {
            break;
          }
        }
      }
    }
  }

  
  /**
   * The port's provider id is written as the name attribute, followed by all PORT-scope data in
   * precedence order.
   */
  private void writePort(GraphMLWriteContext ctx, Node node, Port port)
    throws GraphMLWriteException
  {
    int z = GraphMLWriteException.z;
    String portID = getIdProvider().getPortId(port, node, ctx);
    ctx.getWriter().writeStartElement("port", "http://graphml.graphdrawing.org/xmlns");
    ctx.getWriter().writeAttribute("name", portID);
    WriteEvent e = new WriteEvent(this, ctx, port);
    this.listener.r(e);
    Iterator handlers = this.orderedHandlers.getEntries(KeyScope.PORT).iterator();
    while (handlers.hasNext())
    {
      HandlerEntry entry = (HandlerEntry)handlers.next();
      writeData(ctx, entry.getId(), entry.getHandler());
      if (z != 0) {
        return;
      }
      if (z != 0) {
        break;
      }
    }
    e = new WriteEvent(this, ctx, port);
    this.listener.p(e);
    ctx.getWriter().writeEndElement();
  }
  
  private GraphElementIdProvider getIdProvider()
  {
    return this.idProvider;
  }

  /**
   * Resolves a class by name for the lookup caches. A ClassNotFoundException is rethrown as
   * NoClassDefFoundError, an unchecked error, so callers need no checked-exception handling.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    } catch (ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
