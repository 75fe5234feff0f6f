/*
 * Exercises GraphMLHandler on a plain Graph. Each round trip writes with one handler and reads the
 * text back with a fresh one whose acceptors match keys by name, scope, type or URI. The tests
 * cover typed node, edge and graph data, and complex values through serialization and
 * deserialization handlers. They also cover a hand-written file with defaults, a nested graph and
 * edge directedness, malformed input, and the order of write and parse events. Others cover the
 * key scope seen while graph data is written and the static helpers that inspect key definitions.
 * read fills a new Graph from the XML bytes, so results are checked only through the maps and
 * futures each test registered.
 */
package y.io.graphml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

import y.base.DataMap;
import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;
import y.io.graphml.input.CreationProperties;
import y.io.graphml.input.DefaultGraphElementFactory;
import y.io.graphml.input.DeserializationEvent;
import y.io.graphml.input.DeserializationHandler;
import y.io.graphml.input.GraphElementFactory;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.input.GraphMLParser;
import y.io.graphml.input.ParseEventListener;
import y.io.graphml.output.AbstractDataProviderOutputHandler;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.OutputHandlerProvider;
import y.io.graphml.output.QueryOutputHandlersEvent;
import y.io.graphml.output.SerializationEvent;
import y.io.graphml.output.SerializationHandler;
import y.io.graphml.output.WriteEventListener;
import y.util.Maps;

public class GraphMLHandlerTest {
  /**
   * Default namespace of the hand-written documents, set as xmlns on their root element.
   */
  private static final String NS = "http://graphml.graphdrawing.org/xmlns";

  private static Graph read(GraphMLHandler handler, String xml) throws GraphMLParseException {
    Graph g = new Graph();
    handler.read(g, new ByteArrayInputStream(xml.getBytes()));
    return g;
  }

  @Test
  public void writesAndReadsTypedData() throws Exception {
    Graph g = new Graph();
    Node[] v = {g.createNode(), g.createNode(), g.createNode()};
    Edge e0 = g.createEdge(v[0], v[1]);
    Edge e1 = g.createEdge(v[2], v[0]);
    DataMap ints = Maps.createHashedDataMap(), longs = Maps.createHashedDataMap();
    DataMap bools = Maps.createHashedDataMap(), strings = Maps.createHashedDataMap();
    DataMap weights = Maps.createHashedDataMap(), title = Maps.createHashedDataMap();
    NodeMap floats = g.createNodeMap();
    g.addDataProvider("f", floats);
    // Node i gets i - 1 as int (so -1, 0, 1), 2^40 + i as long, so the value is past int range,
    // and true as boolean only for node 1. Each node also gets i + 0.5 in the graph's own map.
    for (int i = 0; i < 3; i++) {
      ints.setInt(v[i], i - 1);
      longs.set(v[i], new Long((1L << 40) + i));
      bools.setBool(v[i], i == 1);
      // Nodes 0 and 1 get text with "<", "&" and the CDATA terminator "]]>", which the read-back
      // compares character for character. Node 2 gets null and must come back as null.
      strings.set(v[i], i == 2 ? null : "a<" + i + "]]>&");
      floats.setDouble(v[i], i + 0.5);
    }
    weights.setDouble(e0, 2.5);
    weights.setDouble(e1, -1e-3);
    title.set(g, "t");

    GraphMLHandler out = new GraphMLHandler();
    out.addOutputDataProvider("i", ints, KeyScope.NODE, KeyType.INT);
    out.addOutputDataProvider("l", longs, KeyScope.NODE, KeyType.LONG);
    out.addOutputDataProvider("b", bools, KeyScope.NODE, KeyType.BOOLEAN);
    out.addOutputDataProvider("s", strings, KeyScope.NODE, KeyType.STRING);
    out.addOutputDataProvider("w", weights, KeyScope.EDGE, KeyType.DOUBLE);
    out.addOutputDataProvider("t", title, KeyScope.GRAPH, KeyType.STRING);
    // No map is passed: the writer takes the provider the graph holds under "f", registered above,
    // and writes it as FLOAT.
    out.addRegisteredOutputDataProvider("f", KeyScope.NODE, KeyType.FLOAT);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    out.write(g, bytes);
    String xml = bytes.toString("UTF-8");
    // The header is expected to declare the y prefix and a schema location even though no graphics
    // are written.
    assertTrue(xml, xml.contains("xmlns:y=") && xml.contains("xsi:schemaLocation="));

    GraphMLHandler in = new GraphMLHandler();
    DataMap ints2 = Maps.createHashedDataMap(), longs2 = Maps.createHashedDataMap();
    DataMap bools2 = Maps.createHashedDataMap(), weights2 = Maps.createHashedDataMap();
    DataMap title2 = Maps.createHashedDataMap(), floats2 = Maps.createHashedDataMap();
    // Some acceptors give no scope, and "s" is read through a Future whose value is a DataMap only
    // after read. The assertions below still expect every node and graph value, so scope-less
    // acceptors are expected to match these keys.
    in.addInputDataAcceptor("i", ints2, KeyType.INT);
    in.addInputDataAcceptor("l", longs2, KeyScope.NODE, KeyType.LONG);
    in.addInputDataAcceptor("b", bools2, KeyType.BOOLEAN);
    Future strings2 = in.addInputDataAcceptorFuture("s", KeyType.STRING);
    in.addInputDataAcceptor("w", weights2, KeyScope.EDGE, KeyType.DOUBLE);
    in.addInputDataAcceptor("t", title2, KeyType.STRING);
    in.addInputDataAcceptor("f", floats2, KeyScope.NODE, KeyType.FLOAT);
    Graph g2 = read(in, xml);

    // Nodes and edges are expected in write order, which is what lets w[i] and f[i] stand for
    // v[i], e0 and e1.
    assertEquals(3, g2.N());
    Node[] w = g2.getNodeArray();
    Edge[] f = g2.getEdgeArray();
    assertEquals(2, f.length);
    assertEquals(w[0], f[0].source());
    assertEquals(w[1], f[0].target());
    assertEquals(w[2], f[1].source());
    assertEquals(w[0], f[1].target());
    for (int i = 0; i < 3; i++) {
      assertEquals(i - 1, ints2.getInt(w[i]));
      assertEquals(new Long((1L << 40) + i), longs2.get(w[i]));
      assertEquals(i == 1, bools2.getBool(w[i]));
      assertEquals(i == 2 ? null : "a<" + i + "]]>&", ((DataMap) strings2.getValue()).get(w[i]));
      assertEquals(i + 0.5, floats2.getDouble(w[i]), 0);
    }
    assertEquals(2.5, weights2.getDouble(f[0]), 0);
    // A negative value in exponent form checks that such doubles survive the text form.
    assertEquals(-1e-3, weights2.getDouble(f[1]), 0);
    assertEquals("t", title2.get(g2));
  }

  /**
   * A value with no built-in GraphML form, so it travels only through PT_WRITER and PT_READER.
   * equals and hashCode use x, so read-back values compare by content.
   */
  static final class Pt {
    final int x;

    Pt(int x) {
      this.x = x;
    }

    public boolean equals(Object o) {
      return o instanceof Pt && ((Pt) o).x == x;
    }

    public int hashCode() {
      return x;
    }
  }

  /**
   * Acts only on Pt items. It writes an empty pt element in the urn:pt namespace carrying x, then
   * marks the event handled. Any other item is left untouched for other handlers.
   */
  private static final SerializationHandler PT_WRITER = new SerializationHandler() {
    public void onHandleSerialization(SerializationEvent event) {
      if (event.getItem() instanceof Pt) {
        event.getWriter().writeStartElement("pt", "urn:pt").writeAttribute("x", ((Pt) event.getItem()).x)
            .writeEndElement();
        event.setHandled(true);
      }
    }
  };

  /**
   * Recognizes a value by the urn:pt namespace of its XML node and rebuilds the Pt from x. A
   * missing x gives an empty attribute, so parseInt throws NumberFormatException.
   */
  private static final DeserializationHandler PT_READER = new DeserializationHandler() {
    public void onHandleDeserialization(DeserializationEvent event) {
      if ("urn:pt".equals(event.getXmlNode().getNamespaceURI())) {
        event.setResult(new Pt(Integer.parseInt(((Element) event.getXmlNode()).getAttribute("x"))));
      }
    }
  };

  @Test
  public void writesAndReadsComplexDataThroughHandlers() throws Exception {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode();
    DataMap p = Maps.createHashedDataMap(), q = Maps.createHashedDataMap();
    p.set(a, new Pt(3));
    q.set(b, new Pt(-4));

    // "p" through its own handlers, "q" through the handlers the GraphMLHandler keeps
    GraphMLHandler out = new GraphMLHandler();
    // p is written with its own handler. q is only declared COMPLEX and depends on PT_WRITER being
    // registered with the handler two lines down. The reader mirrors both ways.
    out.addOutputDataProvider("p", p, KeyScope.NODE, PT_WRITER);
    out.addOutputDataProvider("q", q, KeyScope.NODE, KeyType.COMPLEX);
    out.addSerializationHandler(PT_WRITER);
    StringWriter xml = new StringWriter();
    out.write(g, xml);

    GraphMLHandler in = new GraphMLHandler();
    DataMap p2 = Maps.createHashedDataMap(), q2 = Maps.createHashedDataMap();
    in.addInputDataAcceptor("p", p2, KeyScope.NODE, PT_READER);
    in.addInputDataAcceptor("q", q2, KeyType.COMPLEX);
    in.addDeserializationHandler(PT_READER);
    Node[] v = read(in, xml.toString()).getNodeArray();
    assertEquals(new Pt(3), p2.get(v[0]));
    // Node b has no p value and node a no q value, so each map holds exactly one node.
    assertNull(p2.get(v[1]));
    assertEquals(new Pt(-4), q2.get(v[1]));

    // a value that no handler knows
    out.removeSerializationHandler(PT_WRITER);
    // With the handler removed, q's Pt has nothing left to serialize it, so write is expected to
    // throw GraphMLWriteException. p's own handler is not used for q.
    try {
      out.write(g, new StringWriter());
      fail();
    } catch (GraphMLWriteException expected) {
    }
  }

  @Test
  public void readsHandWrittenFile() throws Exception {
    // color defaults to yellow for nodes and weight to 1.5 for edges. label has no for attribute,
    // so it serves both the top graph and node b1. Node b holds a nested graph with b1, which the
    // assertions expect as the third node.
    String xml = "<graphml xmlns='" + NS + "'>"
        + "<key id='k0' for='node' attr.name='color' attr.type='string'><default>yellow</default></key>"
        + "<key id='k1' for='edge' attr.name='weight' attr.type='double'><default>1.5</default></key>"
        + "<key id='k2' attr.name='label' attr.type='string'/>"
        + "<graph id='G' edgedefault='undirected'>\n  <data key='k2'>top</data>"
        + "  <node id='a'><data key='k0'>green</data></node>\n"
        + "  <node id='b'><graph id='b:' edgedefault='undirected'>"
        + "    <node id='b1'><data key='k2'>inner</data></node></graph></node>\n"
        + "  <edge source='a' target='b1'><data key='k1'>2.0</data></edge>"
        + "  <edge source='b' target='a' directed='true'/>"
        + "</graph></graphml>";
    final List directedness = new ArrayList();
    // The factory override records the EDGE_DIRECTEDNESS creation property of each edge as text
    // before creating it. The graph says edgedefault undirected and only the second edge says
    // directed='true', so the list is expected as [UNDIRECTED, DIRECTED].
    GraphMLHandler in = new GraphMLHandler() {
      protected GraphElementFactory createGraphElementFactory(GraphMLParser parser, Graph g) {
        return new DefaultGraphElementFactory() {
          public Edge createEdge(GraphMLParseContext ctx, Node s, Port sp, Node t, Port tp) {
            CreationProperties cp = (CreationProperties) ctx.lookup(CreationProperties.class);
            directedness.add(cp.get("y.io.graphml.input.CreationPropertyKeys.EDGE_DIRECTEDNESS").toString());
            return super.createEdge(ctx, s, sp, t, tp);
          }
        };
      }
    };
    DataMap color = Maps.createHashedDataMap(), weight = Maps.createHashedDataMap();
    DataMap label = Maps.createHashedDataMap();
    in.addInputDataAcceptor("color", color, KeyType.STRING);
    in.addInputDataAcceptor("weight", weight, KeyType.DOUBLE);
    in.addInputDataAcceptor("label", label, KeyType.STRING);
    Graph g = read(in, xml);

    Node[] v = g.getNodeArray();
    Edge[] e = g.getEdgeArray();
    assertEquals(3, v.length);
    assertEquals(2, e.length);
    // Node a has its own green. b and b1 carry no color data and take the key default, yellow.
    assertEquals("[green, yellow, yellow]", "[" + color.get(v[0]) + ", " + color.get(v[1]) + ", " + color.get(v[2]) + "]");
    // The first edge leads from a into the inner node b1, which is v[2].
    assertEquals(v[2], e[0].target());
    assertEquals(2.0, weight.getDouble(e[0]), 0);
    // The second edge carries no weight data and takes the 1.5 default.
    assertEquals(1.5, weight.getDouble(e[1]), 0);
    assertEquals("top", label.get(g));
    assertEquals("inner", label.get(v[2]));
    assertEquals("[UNDIRECTED, DIRECTED]", directedness.toString());
  }

  @Test
  public void brokenFilesThrowParseExceptions() {
    // The first text ends before any closing tag. The second has an edge whose target x names no
    // node. Each must raise GraphMLParseException, and fail reports the text that got through.
    String[] broken = {"<graphml xmlns='" + NS + "'><graph>",
        "<graphml xmlns='" + NS + "'><graph><node id='a'/><edge source='a' target='x'/></graph></graphml>"};
    for (int i = 0; i < broken.length; i++) {
      try {
        read(new GraphMLHandler(), broken[i]);
        fail(broken[i]);
      } catch (GraphMLParseException expected) {
      }
    }
  }

  private static Object recorder(Class type, final List names) {
    // The proxy implements the given listener interface, logs each method name called on it and
    // returns null. That works only for methods returning void or an object.
    return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (proxy, method, args) -> {
      names.add(method.getName());
      return null;
    });
  }

  @Test
  public void listenersSeeWriteAndParseEvents() throws Exception {
    Graph g = new Graph();
    g.createEdge(g.createNode(), g.createNode());
    DataMap data = Maps.createHashedDataMap();
    GraphMLHandler h = new GraphMLHandler();
    h.addOutputDataProvider("d", data, KeyScope.NODE, KeyType.INT);
    h.addInputDataAcceptor("d", data, KeyType.INT);
    List written = new ArrayList(), parsed = new ArrayList();
    h.addWriteEventListener((WriteEventListener) recorder(WriteEventListener.class, written));
    h.addParseEventListener((ParseEventListener) recorder(ParseEventListener.class, parsed));
    StringWriter xml = new StringWriter();
    h.write(g, xml);
    read(h, xml.toString());

    // The expected order is one key, then for each of the two nodes a node pair around its data
    // pair, then the one edge with no data, since "d" has node scope. The graph, GraphML and
    // document pairs close in reverse of their opening.
    assertEquals("[onDocumentWriting, onGraphMLWriting, onKeyWriting, onKeyWritten, onGraphWriting,"
        + " onNodeWriting, onDataWriting, onDataWritten, onNodeWritten,"
        + " onNodeWriting, onDataWriting, onDataWritten, onNodeWritten,"
        + " onEdgeWriting, onEdgeWritten, onGraphWritten, onGraphMLWritten, onDocumentWritten]", written.toString());
    // The parse events must be the write events with Writing and Written renamed to Parsing and
    // Parsed, in the same order.
    assertEquals(written.toString().replace("Writing", "Parsing").replace("Written", "Parsed"), parsed.toString());
  }

  @Test
  public void topLevelGraphDataSeesGraphScope() throws Exception {
    GraphMLHandler out = new GraphMLHandler();
    out.addOutputHandlerProvider(new OutputHandlerProvider() {
      public void onQueryOutputHandler(QueryOutputHandlersEvent event) {
        // The handler registered for graph scope writes the CURRENT_KEY_SCOPE serialization
        // property as its value. Reading it back from the top-level graph is expected to give
        // "GRAPH".
        event.addOutputHandler(new AbstractDataProviderOutputHandler("scope", KeyScope.GRAPH, KeyType.STRING) {
          protected Object getValue(GraphMLWriteContext ctx, Object id) {
            // id is not used; String.valueOf turns a missing property into the text "null".
            return String.valueOf(ctx.getSerializationProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE"));
          }

          protected void writeValueCore(GraphMLWriteContext ctx, Object value) {
            ctx.getWriter().writeText((String) value);
          }
        }, KeyScope.GRAPH);
      }
    });
    StringWriter xml = new StringWriter();
    out.write(new Graph(), xml);
    GraphMLHandler in = new GraphMLHandler();
    Future scope = in.addInputDataAcceptorFuture("scope", KeyScope.GRAPH, KeyType.STRING);
    Graph g = read(in, xml.toString());
    assertEquals("GRAPH", ((DataMap) scope.getValue()).get(g));
  }

  @Test
  public void keyDefinitionHelpers() throws Exception {
    String xml = "<graphml xmlns='" + NS + "'><key id='a' for='edge' attr.name='w' attr.type='double'/><key id='b'/></graphml>";
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    Element root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement();
    // The first child is an element only because the text has no whitespace between the tags.
    Element a = (Element) root.getFirstChild(), b = (Element) a.getNextSibling();
    assertEquals(KeyScope.EDGE, GraphMLHandler.getKeyScope(a));
    assertEquals(KeyType.DOUBLE, GraphMLHandler.getKeyType(a));
    assertEquals("w", GraphMLHandler.getKeyName(a));
    // A null name matches any key.
    assertTrue(GraphMLHandler.matchesName(a, "w") && !GraphMLHandler.matchesName(a, "x") && GraphMLHandler.matchesName(a, null));
    assertTrue(GraphMLHandler.matchesType(a, KeyType.DOUBLE) && !GraphMLHandler.matchesType(a, KeyType.INT));
    // ALL matches a's edge scope, but a's EDGE does not match GRAPHML.
    assertTrue(GraphMLHandler.matchesScope(a, KeyScope.EDGE) && GraphMLHandler.matchesScope(a, KeyScope.ALL)
        && !GraphMLHandler.matchesScope(a, KeyScope.NODE) && !GraphMLHandler.matchesScope(a, KeyScope.GRAPHML));
    // Key b has only an id, so these asserts check the defaults: scope ALL, type COMPLEX, empty
    // name and null URI. They also expect b to match the GRAPHML scope and any URI.
    assertEquals(KeyScope.ALL, GraphMLHandler.getKeyScope(b));
    assertEquals(KeyType.COMPLEX, GraphMLHandler.getKeyType(b));
    assertEquals("", GraphMLHandler.getKeyName(b));
    assertTrue(GraphMLHandler.matchesScope(b, KeyScope.GRAPHML));
    assertNull(GraphMLHandler.getKeyUri(b));
    assertTrue(GraphMLHandler.matchesUri(b, "urn:any"));
  }

  @Test
  public void keyUriIsWrittenAndMatched() throws Exception {
    GraphMLHandler out = new GraphMLHandler();
    out.addOutputDataProvider("n", "urn:n", Maps.createHashedDataMap(), KeyScope.NODE, KeyType.STRING);
    StringWriter xml = new StringWriter();
    out.write(new Graph(), xml);
    final List uris = new ArrayList();
    GraphMLHandler in = new GraphMLHandler();
    // The predicate records every URI it is asked about and accepts only urn:n, never urn:m. The
    // single-entry list shows it was queried once, for the one written key.
    in.addInputDataAcceptor(new GraphMLHandler.InputHandlerQueryPredicate() {
      public boolean isValid(y.io.graphml.input.QueryInputHandlersEvent event) {
        uris.add(GraphMLHandler.getKeyUri(event.getKeyDefinition()));
        return GraphMLHandler.matchesUri(event.getKeyDefinition(), "urn:n")
            && !GraphMLHandler.matchesUri(event.getKeyDefinition(), "urn:m");
      }
    }, Maps.createHashedDataMap(), KeyType.STRING);
    read(in, xml.toString());
    assertEquals(Collections.singletonList("urn:n"), uris);
  }
}
