/*
 * Walks a GraphML DOM tree and builds the graph through a GraphElementFactory, passing each data
 * element to InputHandlers that the GraphMLParser supplies for the key elements. parse records the
 * root's namespace, and parseRoot turns every key into handler bindings grouped by KeyScope and
 * sorted by precedence. Graph, node, port and edge elements are then visited recursively, each in
 * a child context that carries the current key scope and a CreationProperties lookup. Every
 * element runs its handlers in phases around its child elements. Created nodes, edges and ports
 * are kept in maps, so that later edges and the LookupResolver can find them by id or name.
 */
package y.io.graphml.input;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import y.base.Edge;
import y.base.Graph;
import y.io.graphml.KeyScope;
import y.io.graphml.Port;

/** Used to parse the DOM tree obtained from a GraphML document. */
class GraphMLDocumentReader {
  private final GraphMLParser parser;
  private final GraphElementFactory factory;
  /**
   * Set only for the length of one parse call and reset to null afterwards, so every method that
   * fires events must be reached from inside parse.
   */
  private b listener;
  /**
   * Maps GraphML node id strings to created nodes for the whole document, not per graph, so an
   * edge in one graph can name a node from a nested graph.
   */
  private Map nodesById;
  private Map edgesById;
  /**
   * Maps each node to an insertion-ordered map of port name to Port, filled by parsePort and read
   * by parseEdge and resolvePort.
   */
  private Map portsByNode;
  /**
   * Holds one list of HandlerBinding for every KeyScope; the lists are sorted once all key
   * elements have been read.
   */
  private Map handlersByScope;

  public GraphMLDocumentReader(final GraphMLParser parser, final GraphElementFactory factory) {
    this.parser = parser;
    this.factory = factory;
  }

  /**
   * Fires a start event before the root and an end event after it; the content is parsed only when
   * the document element's local name is "graphml", otherwise just the two events fire.
   */
  void parse(final GraphMLParseContext ctx, final Document doc, final Graph graph)
      throws GraphMLParseException {
    // A listener placed in the context is used, so callers can observe the parse; otherwise a
    // default instance takes its place.
    listener = (b)ctx.lookup(b.class);
    if(listener == null) {
      listener = new b();
    }
    try {
      final ParseEvent pe = new ParseEvent(this, ctx, doc.getDocumentElement());
      listener.o(pe);

      final Element e = doc.getDocumentElement();

      // getLocalName is null for elements from a DOM built without namespace awareness, so such a
      // document is read as having no graphml root.
      if(e != null && "graphml".equals(e.getLocalName())) {
        final ChildParseContext rootContext = new ChildParseContext(ctx);
        // Storing the root's namespace makes every later child and data lookup match only elements
        // in that same namespace.
        rootContext.setDeserializationProperty(
            "y.io.graphml.input.DeserializationProperties.GRAPHML_CORE_NAMESPACE",
            e.getNamespaceURI());
        parseRoot(e, rootContext );
      }
      listener.g(pe);
    } finally {
      // Runs even when parsing throws, so the reader never keeps a listener between calls.
      listener = null;
    }
  }

  /**
   * Returns null when the property is absent or not a String; findDataElement then matches only
   * elements that have no namespace.
   */
  private static String getCoreNamespace(final GraphMLParseContext ctx) {
    final Object val = ctx
        .getDeserializationProperty("y.io.graphml.input.DeserializationProperties.GRAPHML_CORE_NAMESPACE");
    return val instanceof String ? (String) val : null;
  }

  // parses the key elements first, then the data and content of the root element
  private void parseRoot(final Element root, final GraphMLParseContext ctx)
      throws GraphMLParseException {
    final ChildParseContext childCtx = new ChildParseContext(ctx);
    listener.l( new ParseEvent(this, childCtx, root) );
    // The maps are created afresh for each document, so ids from an earlier parse never resolve.
    nodesById = new HashMap();
    edgesById = new HashMap();
    portsByNode = new HashMap();

    // The resolver reads these maps live, so it can only find elements that have already been
    // parsed.
    childCtx.setLookup(GraphElementResolver.class, new LookupResolver());
    // Root default; parseGraph replaces it for each graph according to its edgedefault attribute.
    childCtx.setDeserializationProperty(Directedness.class, Directedness.DIRECTED);
    // process key elements!
    final Collection keys = XPathUtils.selectChildElements(root, "key",
        getCoreNamespace(ctx));
    // Every scope gets an empty list before any key is read, so parseKey and the later get calls
    // never see null, even for a scope that has no keys.
    handlersByScope = new HashMap();

    for(final Iterator keysIter = KeyScope.getValues().iterator(); keysIter
        .hasNext(); ) {
      final KeyScope keyScope = (KeyScope) keysIter.next();
      handlersByScope.put(keyScope, new ArrayList());
    }

    for(final Iterator keyIter = keys.iterator(); keyIter.hasNext(); ) {
      final Element key = (Element) keyIter.next();
      parseKey(key, childCtx);
    }

    for(final Iterator handlerList = handlersByScope.values().iterator(); handlerList
        .hasNext(); ) {
      final List handlerBindings = (List) handlerList.next();
      // HandlerBinding.compareTo orders by precedence, then by index, and Collections.sort is
      // stable. Bindings that tie, such as the first handlers of two different keys (both index
      // 0), therefore keep the key order of the document.
      Collections.sort(handlerBindings);
    }
    final Collection rootHandlers = (Collection) handlersByScope.get(KeyScope.GRAPHML);

    /*
     * handlers are installed and the ChildContext object is fully configured.
     */
    
    childCtx.setDeserializationProperty(
    "y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE",
    KeyScope.GRAPHML);

    // The order matters: early handlers run before the content, the content step runs
    // before-children handlers, the child elements and then the during-children handlers, and
    // after-owner handlers run last.
    parseEarlyData(childCtx, root, rootHandlers);
    parseGraphContent(childCtx, root, rootHandlers);
    parseAfterOwner(childCtx, root, rootHandlers);

    nodesById.clear();
    listener.b( new ParseEvent(this, childCtx, root) );
  }

  /**
   * Children are visited by kind rather than in document order: graphs, nodes, ports, then edges.
   * An edge can therefore name a node that appears after it in the same parent, or inside a
   * sibling node's nested graph.
   */
  private void parseGraphContent(final GraphMLParseContext ctx, final Element root,
      final Collection rootHandlers) throws GraphMLParseException {
    // process data children ...
    parseBeforeChildren(ctx, root, rootHandlers);
    Collection graphs = XPathUtils.selectChildElements(root, "graph",
        getCoreNamespace(ctx));
    for(final Iterator graphIter = graphs.iterator(); graphIter.hasNext(); ) {
      final Element graph = (Element) graphIter.next();
      parseGraph(graph, ctx);
    }
    graphs = XPathUtils.selectChildElements(root, "node", getCoreNamespace(ctx));
    for(final Iterator nodeIter = graphs.iterator(); nodeIter.hasNext(); ) {
      final Element node = (Element) nodeIter.next();
      parseNode(node, ctx);
    }

    // Ports are skipped only when IGNORE_PORTS holds Boolean.TRUE; parseEdge then also resolves no
    // ports.
    if(!getBooleanProperty(ctx, "y.io.graphml.input.DeserializationProperties.IGNORE_PORTS")) {
      graphs = XPathUtils.selectChildElements(root, "port", getCoreNamespace(ctx));
      for(final Iterator portIter = graphs.iterator(); portIter.hasNext(); ) {
        final Element port = (Element) portIter.next();
        parsePort(port, ctx);
      }
    }
    graphs = XPathUtils.selectChildElements(root, "edge", getCoreNamespace(ctx));
    for(final Iterator edgeIter = graphs.iterator(); edgeIter.hasNext(); ) {
      final Element edge = (Element) edgeIter.next();
      parseEdge(edge, ctx);
    }
    parseDuringChildren(ctx, root, rootHandlers);
  }

  /**
   * Runs handlers whose precedence is BEFORE_OWNER or earlier. For nodes, edges and ports this
   * happens before the factory call, while the CreationProperties lookup is already in place.
   */
  private void parseEarlyData(final GraphMLParseContext ctx, final Element root,
      final Collection rootHandlers) throws GraphMLParseException {
    for(final Iterator handlerIter = rootHandlers.iterator(); handlerIter
        .hasNext(); ) {
      final HandlerBinding rootHandler = (HandlerBinding) handlerIter.next();
      final ParsePrecedence precedence = rootHandler.getHandler().getPrecedence();
      if(precedence.compareTo(ParsePrecedence.BEFORE_OWNER) <= 0) {
        applyHandler(rootHandler, root, ctx);
      }
    }
  }

  /**
   * Only handlers whose precedence is exactly BEFORE_CHILDREN, run after the early phase and
   * before any child element.
   */
  private void parseBeforeChildren(final GraphMLParseContext ctx, final Element root,
      final Collection rootHandlers) throws GraphMLParseException {
    for(final Iterator handlerIter = rootHandlers.iterator(); handlerIter
        .hasNext(); ) {
      final HandlerBinding rootHandler = (HandlerBinding) handlerIter.next();
      final ParsePrecedence precedence = rootHandler.getHandler().getPrecedence();
      if(precedence == ParsePrecedence.BEFORE_CHILDREN) {
        applyHandler(rootHandler, root, ctx);
      }
    }
  }

  /**
   * Takes the range after BEFORE_CHILDREN up to and including AFTER_CHILDREN, so no handler runs
   * twice across the phases.
   */
  private void parseDuringChildren(final GraphMLParseContext ctx, final Element root,
      final Collection rootHandlers) throws GraphMLParseException {
    for(final Iterator handlerIter = rootHandlers.iterator(); handlerIter
        .hasNext(); ) {
      final HandlerBinding rootHandler = (HandlerBinding) handlerIter.next();
      final ParsePrecedence precedence = rootHandler.getHandler().getPrecedence();
      if(precedence.compareTo(ParsePrecedence.BEFORE_CHILDREN) > 0
          && precedence.compareTo(ParsePrecedence.AFTER_CHILDREN) <= 0) {
        applyHandler(rootHandler, root, ctx);
      }
    }
  }

  /**
   * Runs handlers at AFTER_OWNER or later, after all child elements have been processed.
   */
  private void parseAfterOwner(final GraphMLParseContext ctx, final Element root,
      final Collection rootHandlers) throws GraphMLParseException {
    for(final Iterator handlerIter = rootHandlers.iterator(); handlerIter
        .hasNext(); ) {
      final HandlerBinding rootHandler = (HandlerBinding) handlerIter.next();
      final ParsePrecedence precedence = rootHandler.getHandler().getPrecedence();
      if(precedence.compareTo(ParsePrecedence.AFTER_OWNER) >= 0) {
        applyHandler(rootHandler, root, ctx);
      }
    }
  }

  private void parseKey(final Element key, final GraphMLParseContext ctx)
      throws GraphMLParseException {
    // A key without an id throws, because data elements refer to keys by that id.
    final Attr idAttr = key.getAttributeNode("id");

    if(idAttr == null) {
      throw new GraphMLParseException("Missing id attribute for key element");
    } else {
      final String identifier = idAttr.getNodeValue();
      listener.j(new ParseEvent(this, ctx, key));
      Attr forAttr = key.getAttributeNode("for");
      KeyScope scope;
      if(forAttr == null) {
        scope = KeyScope.ALL;
      } else {
        // Upper-casing with Locale.US keeps the enum lookup independent of the default locale; for
        // example, "node" becomes KeyScope.NODE.
        scope = KeyScope.valueOf(forAttr.getValue().toUpperCase(Locale.US));
      }
      // Each handler becomes a binding that carries this key's id and an index counting up from 0,
      // which breaks ties between equal precedences.
      final Collection handlers = parser.getInputHandlers(ctx, key);
      // A key with for="all" or with no for attribute is bound into every scope's list, so its
      // handlers run for graphml, graph, node, edge and port elements alike.
      if(scope == KeyScope.ALL) {
        int count = 0;
        for(final Iterator scopeIter = handlersByScope.entrySet().iterator(); scopeIter
            .hasNext(); ) {
          final Map.Entry handlerEntry = (Map.Entry) scopeIter.next();
          final Collection bindings = (Collection) handlerEntry.getValue();
          for(final Iterator handlerIter = handlers.iterator(); handlerIter
              .hasNext(); ) {
            final InputHandler handler = (InputHandler) handlerIter.next();
            bindings.add(new HandlerBinding(handler, identifier, count++));
          }
        }
      } else {
        final Collection bindings = (Collection) handlersByScope.get(scope);
        int count = 0;
        for(final Iterator handlerIter = handlers.iterator(); handlerIter
            .hasNext(); ) {
          final InputHandler handler = (InputHandler) handlerIter.next();
          bindings.add(new HandlerBinding(handler, identifier, count++));
        }
      }
      listener.f( new ParseEvent(this, ctx, key));
    }
  }

  private void applyHandler(final HandlerBinding handlerBinding, final Node target,
      final GraphMLParseContext ctx) throws GraphMLParseException {
    // Only the first data child whose key attribute equals the binding's id is used.
    final Element data = findDataElement((Element) target, handlerBinding.getId(),
        ctx);
    if(data == null) {
      // With no matching data child, the handler falls back to applyDefault, so every bound
      // handler runs once for every element of its scope.
      handlerBinding.getHandler().applyDefault(ctx);
    } else {
      listener.c( new ParseEvent(this, ctx, data));
      handlerBinding.getHandler().parseData(ctx, data);
      listener.d( new ParseEvent(this, ctx, data));
    }
  }

  /**
   * Looks only at direct children, never deeper descendants, and requires element nodes named
   * "data" in the core namespace; the first match in document order wins.
   */
  static Element findDataElement(final Element target, final String keyId,
      final GraphMLParseContext ctx) {
    final NodeList children = target.getChildNodes();
    for(int i = 0; i < children.getLength(); i++) {
      final Node child = children.item(i);
      final String uri = child.getNamespaceURI();
      final String coreNamespace = getCoreNamespace(ctx);
      if(child.getNodeType() == Node.ELEMENT_NODE
          && "data".equals(child.getLocalName())
          && (coreNamespace == null ? uri == null : coreNamespace.equals(uri))) {
        final Element elem = (Element) child;
        if(elem.getAttribute("key").equals(keyId)) {
          return elem;
        }
      }
    }
    return null;
  }

  protected void parseGraph(final Element graphElement, final GraphMLParseContext pCtx)
      throws GraphMLParseException {
    final Collection stack = pCtx.getObjectStack();
    Graph graph = null;
    // More than two objects on the stack means this graph lies inside a node.
    if(stack.size() > 2) {
      // nested graph element: take the graph from the node on the object stack
      graph = ((y.base.Node) stack.iterator().next()).getGraph();
    } else {
      graph = pCtx.getGraph();
    }
    // This context makes the chosen graph current for the factory and the handlers below.
    final ChildParseContext ctx = new ChildParseContext(pCtx, graph);
    ctx.setDeserializationProperty(
        "y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE",
        KeyScope.GRAPH);
    final CreationProperties cProp = new CreationProperties();
    ctx.setLookup(CreationProperties.class, cProp);

    listener.n( new ParseEvent( this, ctx, graphElement));

    final String defet = graphElement.getAttribute("edgedefault");
    // For example, edgedefault="undirected" yields Directedness.UNDIRECTED; an absent or empty
    // attribute yields DIRECTED.
    if(defet != null && defet.length() > 0) {
      final Directedness directedness = Directedness.valueOf(defet.toUpperCase(Locale.US));
      ctx.setDeserializationProperty(Directedness.class, directedness);
    } else {
      ctx.setDeserializationProperty(Directedness.class, Directedness.DIRECTED);
    }
    final Attr graphId = graphElement.getAttributeNode("id");
    String id = null;
    if(graphId != null) {
      id = graphId.getNodeValue();
    }
    // The graph id, which may be null, is stored both as a property and through the id acceptor.
    ctx.setDeserializationProperty("GraphId", id);
    this.getIdAcceptor(pCtx).storeId(ctx.getGraph(), id, ctx);
    final Collection rootHandlers = (Collection) handlersByScope.get(KeyScope.GRAPH);
    parseEarlyData(ctx, graphElement, rootHandlers);
    parseGraphContent(ctx, graphElement, rootHandlers);
    parseAfterOwner(ctx, graphElement, rootHandlers);
    listener.m( new ParseEvent(this, ctx, graphElement));

  }

  private GraphElementIdAcceptor getIdAcceptor(final GraphMLParseContext ctx) {
    final GraphElementIdAcceptor acceptor = (GraphElementIdAcceptor) ctx
        .lookup(GraphElementIdAcceptor.class);
    // Falls back to a shared default acceptor when the context supplies none.
    return acceptor == null ? d.b : acceptor;
  }

  /**
   * Parsing runs in two contexts: the first holds the creation properties used by the listener,
   * the early handlers and the factory, and the second makes the new node current for its data and
   * children.
   */
  protected void parseNode(final Element nodeElement, final GraphMLParseContext pCtx)
      throws GraphMLParseException {
    final Attr nodeId = nodeElement.getAttributeNode("id");

    if(nodeId == null) {
      throw new GraphMLParseException("Missing id attribute for node element");
    } else {
      final String id = nodeId.getNodeValue();
      final ChildParseContext ctx = new ChildParseContext(pCtx);
      ctx.setDeserializationProperty(
          "y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE",
          KeyScope.NODE);
      final CreationProperties cProp = new CreationProperties();
      // Putting the id into CreationProperties lets early handlers and the factory see it before
      // the node exists.
      cProp.put("y.io.graphml.input.CreationPropertyKeys.NODE_ID", id);
      ctx.setLookup(CreationProperties.class, cProp);
      listener.k( new ParseEvent(this, ctx, nodeElement));
      // The listener event fires before this check, so a listener may preset IS_GROUP_NODE;
      // otherwise a node is treated as a group when it has at least one graph child.
      if(!cProp.containsKey("y.io.graphml.input.CreationPropertyKeys.IS_GROUP_NODE")) {
        cProp.put("y.io.graphml.input.CreationPropertyKeys.IS_GROUP_NODE", XPathUtils.selectChildElements(
            nodeElement, "graph", getCoreNamespace(ctx)).size() > 0);
      }
      final Collection rootHandlers = (Collection) handlersByScope.get(KeyScope.NODE);
      parseEarlyData(ctx, nodeElement, rootHandlers);
      // A node id that has been seen before reuses that node: no second node is created, and the
      // repeated element's data and children apply to the first one.
      y.base.Node newNode = (y.base.Node) nodesById.get(id);

      if(newNode == null) {
        newNode = factory.createNode(ctx);

        getIdAcceptor(ctx).storeId(newNode, id, ctx);
        nodesById.put(id, newNode);
      }

      // With the node as current object, child port elements find it through getCurrentObject, and
      // nested graph elements find it on the object stack.
      final ChildParseContext ctx2 = new ChildParseContext(pCtx, newNode);
      ctx2.setDeserializationProperty(
          "y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE",
          KeyScope.NODE);
      ctx2.setLookup(CreationProperties.class, cProp);
      parseGraphContent(ctx2, nodeElement, rootHandlers);
      parseAfterOwner(ctx2, nodeElement, rootHandlers);
      listener.e( new ParseEvent(this, ctx2, nodeElement));
    }
  }

  protected void parseEdge(final Element edgeElement, final GraphMLParseContext pCtx)
      throws GraphMLParseException {
    final Attr edgeId = edgeElement.getAttributeNode("id");

    final Attr source = edgeElement.getAttributeNode("source");
    final Attr target = edgeElement.getAttributeNode("target");
    final Attr directed = edgeElement.getAttributeNode("directed");
    final Attr sourcePort = edgeElement.getAttributeNode("sourceport");
    final Attr targetPort = edgeElement.getAttributeNode("targetport");
    // The directedness starts from the enclosing graph's edgedefault; a directed attribute of
    // "true" or "false", in any case, overrides it, and any other value is ignored.
    Directedness d = (Directedness) pCtx.getDeserializationProperty(Directedness.class);

    if(directed != null) {
      if("true".equalsIgnoreCase(directed.getNodeValue())) {
        d = Directedness.DIRECTED;
      }

      if("false".equalsIgnoreCase(directed.getNodeValue())) {
        d = Directedness.UNDIRECTED;
      }
    }

    if(source == null) {
      throw new GraphMLParseException(
          "Missing source node id attribute for key element");
    }
    final String sourceId = source.getNodeValue();
    if(target == null) {
      throw new GraphMLParseException(
          "Missing target node id attribute for key element");
    }
    final String targetId = target.getNodeValue();

    final String sourcePortName = sourcePort == null ? null : sourcePort
        .getNodeValue();
    final String targetPortName = targetPort == null ? null : targetPort
        .getNodeValue();
    final String id = edgeId == null ? null : edgeId.getNodeValue();
    final ChildParseContext ctx = new ChildParseContext(pCtx);
    ctx.setDeserializationProperty(
        "y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE",
        KeyScope.EDGE);
    final CreationProperties cProp = new CreationProperties();
    cProp.put("y.io.graphml.input.CreationPropertyKeys.EDGE_DIRECTEDNESS", d);
    ctx.setLookup(CreationProperties.class, cProp);
    listener.p( new ParseEvent(this, ctx, edgeElement));

    final Collection rootHandlers = (Collection) handlersByScope.get(KeyScope.EDGE);
    parseEarlyData(ctx, edgeElement, rootHandlers);

    // Both endpoints are looked up among nodes parsed anywhere in the document so far; an id that
    // is not yet known throws.
    final y.base.Node sourceNode = (y.base.Node) nodesById.get(sourceId);
    final y.base.Node targetNode = (y.base.Node) nodesById.get(targetId);
    if(sourceNode == null) {
      throw new GraphMLParseException("Source node id " + sourceId
          + " not defined in this graph!");
    }
    if(targetNode == null) {
      throw new GraphMLParseException("Target node id " + targetId
          + " not defined in this graph!");
    }
    // With ports in use, a named sourceport or targetport must already have been declared on that
    // exact node, otherwise parsing throws.
    final boolean usePorts = !getBooleanProperty(pCtx,
        "y.io.graphml.input.DeserializationProperties.IGNORE_PORTS");
    Port sp = null;
    if(usePorts && sourcePortName != null) {
      final Map m = (Map) portsByNode.get(sourceNode);
      if(m == null) {
        throw new GraphMLParseException("Source port " + sourcePortName
            + " not defined at node!" + sourceId);
      } else {
        if(!m.containsKey(sourcePortName)) {
          throw new GraphMLParseException("Source port " + sourcePortName
              + " not defined at node!" + sourceId);
        } else {
          sp = (Port) m.get(sourcePortName);
        }
      }
    }
    Port tp = null;
    if(usePorts && targetPortName != null) {
      final Map m = (Map) portsByNode.get(targetNode);
      if(m == null) {
        throw new GraphMLParseException("Target port " + targetPortName
            + " not defined at node!" + targetId);
      } else {
        if(!m.containsKey(targetPortName)) {
          throw new GraphMLParseException("Target port " + targetPortName
              + " not defined at node!" + targetId);
        } else {
          tp = (Port) m.get(targetPortName);
        }
      }
    }
    if(sp != null) {
      cProp.put("y.io.graphml.input.CreationPropertyKeys.SOURCE_PORT", sp);
    }
    if(tp != null) {
      cProp.put("y.io.graphml.input.CreationPropertyKeys.TARGET_PORT", tp);
    }
    // An edge element whose id was seen before reuses that edge instead of creating a new one.
    Edge newEdge = null;
    if(id != null) {
      newEdge = (Edge) edgesById.get(id);
    }
    if(newEdge == null) {
      newEdge = factory.createEdge(ctx, sourceNode, sp, targetNode, tp);
      getIdAcceptor(pCtx).storeId(newEdge, id, pCtx);
      edgesById.put(id, newEdge);
    }
    // The new edge becomes the current object for its data and children, while the creation
    // properties stay shared with the first context.
    final ChildParseContext ctx2 = new ChildParseContext(pCtx, newEdge);
    ctx2.setDeserializationProperty(
        "y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE",
        KeyScope.EDGE);
    ctx2.setLookup(CreationProperties.class, cProp);
    parseGraphContent(ctx2, edgeElement, rootHandlers);
    parseAfterOwner(ctx2, edgeElement, rootHandlers);
    listener.h( new ParseEvent(this, ctx2, edgeElement));

  }

  private static boolean getBooleanProperty(final GraphMLParseContext pCtx,
      final Object key) {
    final Object prop = pCtx.getDeserializationProperty(key);
    // True only for a Boolean TRUE value; a missing or non-Boolean property counts as false.
    return prop != null && prop instanceof Boolean && (Boolean) prop;
  }

  /**
   * Only works inside an element whose context has a node as current object, which in this code is
   * the second context that parseNode builds; a null current object throws.
   */
  protected void parsePort(final Element nodeElement, final GraphMLParseContext pCtx)
      throws GraphMLParseException {
    final Attr portName = nodeElement.getAttributeNode("name");
    if(portName == null) {
      throw new GraphMLParseException("Port name not defined!");
    }
    final String name = portName.getValue();
    final ChildParseContext ctx = new ChildParseContext(pCtx, null);
    ctx.setDeserializationProperty(
        "y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE",
        KeyScope.PORT);
    final CreationProperties cProp = new CreationProperties();
    ctx.setLookup(CreationProperties.class, cProp);

    listener.q( new ParseEvent(this, ctx, nodeElement));

    final Collection rootHandlers = (Collection) handlersByScope.get(KeyScope.PORT);
    parseEarlyData(ctx, nodeElement, rootHandlers);
    Port newPort = null;
    final y.base.Node node = (y.base.Node) pCtx.getCurrentObject();
    if(node == null) {
      throw new GraphMLParseException("Ports as port children are not supported!");
    }
    Map m = (Map) portsByNode.get(node);
    if(m == null) {
      // LinkedHashMap keeps ports in declaration order. Its values view is live, so NODE_PORTS in
      // the node's creation properties also shows ports added later.
      m = new LinkedHashMap();
      portsByNode.put(node, m);
      final CreationProperties ncp = (CreationProperties) pCtx
          .lookup(CreationProperties.class);
      if(ncp != null) {
        ncp.put("y.io.graphml.input.CreationPropertyKeys.NODE_PORTS", m.values());
      }
    }
    // A repeated port name on the same node reuses the existing port rather than asking the
    // factory for another.
    if(!m.containsKey(name)) {
      newPort = factory.createPort(ctx, node);
      getIdAcceptor(pCtx).storeId(newPort, name, pCtx);
      m.put(name, newPort);
    } else {
      newPort = (Port) m.get(name);
    }
    final ChildParseContext ctx2 = new ChildParseContext(pCtx, newPort);
    // The content and after-owner phases run only when a port exists, but the end event fires
    // either way.
    if(newPort != null) {
      ctx2.setDeserializationProperty(
          "y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE",
          KeyScope.PORT);
      ctx2.setLookup(CreationProperties.class, cProp);

      parseGraphContent(ctx2, nodeElement, rootHandlers);
      parseAfterOwner(ctx2, nodeElement, rootHandlers);
    }
    listener.i(new ParseEvent(this, ctx2, nodeElement));

  }

  /**
   * Ties a handler to the key id it reads and to its position among that key's handlers, so the
   * phase loops can find data by id and keep a stable order.
   */
  private final class HandlerBinding implements Comparable {
    private final InputHandler handler;

    private final String id;

    private final int index;

    public InputHandler getHandler() {
      return handler;
    }

    public String getId() {
      return id;
    }

    public int getIndex() {
      return index;
    }

    public HandlerBinding(final InputHandler handler, final String id, final int i) {
      super();
      this.handler = handler;
      this.index = i;
      this.id = id;
    }

    /**
     * Orders first by ParsePrecedence, then by index. Precedences are compared by identity, and
     * the index difference stays small because it counts handlers per key.
     */
    public int compareTo(final Object o) {
      final HandlerBinding binding = (HandlerBinding) o;
      if(handler.getPrecedence() == binding.handler.getPrecedence()) {
        return index - binding.getIndex();
      } else {
        return handler.getPrecedence().compareTo(binding.handler.getPrecedence());
      }
    }
  }

  /**
   * Answers id queries from the reader's live maps, so only elements already parsed in the current
   * document can be resolved.
   */
  private class LookupResolver implements GraphElementResolver {
    public y.base.Node resolveNode(final GraphMLParseContext ctx, final String id) {
      return (y.base.Node) nodesById.get(id);
    }

    public Graph resolveGraph(final GraphMLParseContext ctx, final String id) {
      // Ignores the id and always returns the context's current graph.
      return ctx.getGraph();
    }

    public Port resolvePort(final GraphMLParseContext ctx, final String nodeId,
        final String portName) {
      // An unknown node id gives a null node; that lookup then finds no port map, so the result is
      // null.
      final y.base.Node n = resolveNode(ctx, nodeId);
      final Map m = (Map) portsByNode.get(n);
      return m == null ? null : (Port) m.get(portName);
    }

    public Edge resolveEdge(final GraphMLParseContext ctx, final String id) {
      return (Edge) edgesById.get(id);
    }
  }
}
