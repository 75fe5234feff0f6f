package y.io.graphml.graph2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import y.base.DataMap;
import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeMap;
import y.geom.YInsets;
import y.io.graphml.GraphMLHandler;
import y.io.graphml.KeyScope;
import y.io.graphml.KeyType;
import y.io.graphml.output.GraphMLWriteException;
import y.layout.RotatedDiscreteEdgeLabelModel;
import y.layout.RotatedSliderEdgeLabelModel;
import y.util.Maps;
import y.view.EdgeLabel;
import y.view.GenericNodeRealizer;
import y.view.Graph2D;
import y.view.LineType;
import y.view.NodeLabel;
import y.view.NodeRealizer;
import y.view.ShapeNodeRealizer;
import y.view.hierarchy.GenericGroupNodeRealizer;
import y.view.tabular.TableGroupNodeRealizer;

public class Graph2DGraphMLTest {
  private static final String NS = "http://www.yworks.com/xml/graphml";

  private static void assertSameGraphics(NodeRealizer expected, NodeRealizer actual) {
    assertSame(expected.getClass(), actual.getClass());
    assertEquals(expected.getBoundingBox(), actual.getBoundingBox());
    assertEquals(expected.getFillColor(), actual.getFillColor());
    assertEquals(expected.getLineColor(), actual.getLineColor());
    assertSame(expected.getLineType(), actual.getLineType());
    assertEquals(expected.labelCount(), actual.labelCount());
    for (int i = 0; i < expected.labelCount(); i++) {
      NodeLabel e = expected.getLabel(i), a = actual.getLabel(i);
      assertEquals(e.getText(), a.getText());
      assertEquals(e.getFont(), a.getFont());
      assertEquals(e.getTextColor(), a.getTextColor());
      assertEquals(e.isVisible(), a.isVisible());
      assertEquals(e.getModel(), a.getModel());
      assertEquals(e.getPosition(), a.getPosition());
      assertEquals(e.getDistance(), a.getDistance(), 0);
    }
  }

  private static String text(YInsets i) {
    return i.top + " " + i.left + " " + i.bottom + " " + i.right;
  }

  @Test
  public void writesAndReadsNodeRealizersAndWritesEdgeLabels() throws Exception {
    Graph2D g = new Graph2D();
    Node shape = g.createNode(10, 20, "shape \u00e4");
    NodeRealizer sr = g.getRealizer(shape);
    sr.setFillColor(new Color(255, 0, 0, 100));
    sr.setLineColor(null);
    sr.setLineType(LineType.getLineType(2.5f, LineType.DOTTED_STYLE));
    sr.getLabel().setVisible(false);

    GenericNodeRealizer gen = new GenericNodeRealizer();
    gen.setFrame(100, 0, 40, 50);
    gen.setFillColor(null);
    gen.setStyleProperty("k", new Integer(3));
    gen.setStyleProperty("s", "v");
    NodeLabel gl = new NodeLabel("gen", NodeLabel.SANDWICH);
    gl.setPosition(NodeLabel.S);
    gl.setDistance(7);
    gl.setFont(new Font("Serif", Font.BOLD, 14));
    gl.setTextColor(Color.blue);
    gen.addLabel(gl);
    gen.addLabel(new NodeLabel("second"));
    Node generic = g.createNode(gen);

    GenericGroupNodeRealizer group = new GenericGroupNodeRealizer();
    group.setFrame(0, 100, 80, 60);
    group.setAutoResize(false);
    group.setClosedWidth(33);
    group.setBorderInsets(new YInsets(1, 2, 3, 4));
    group.setMinimalInsets(new YInsets(5, 6, 7, 8));
    g.createNode(group);

    TableGroupNodeRealizer table = new TableGroupNodeRealizer();
    TableGroupNodeRealizer.Table t = table.getTable();
    t.addColumn();
    TableGroupNodeRealizer.Column column = t.addColumn();
    column.setWidth(120);
    t.addRow().setInsets(new YInsets(20, 0, 0, 0));
    table.setDefaultColumnWidth(90);
    NodeLabel cl = table.createNodeLabel();
    cl.setText("column");
    cl.setLabelModel(new TableGroupNodeRealizer.ColumnNodeLabelModel(3));
    cl.setModelParameter(TableGroupNodeRealizer.ColumnNodeLabelModel.createParameter(column, true, 0.25));
    table.addLabel(cl);
    g.createNode(table);

    EdgeLabel slider = new EdgeLabel("e0");
    RotatedSliderEdgeLabelModel sm = new RotatedSliderEdgeLabelModel(RotatedSliderEdgeLabelModel.SIDE_SLIDER);
    sm.setAngle(0.5);
    slider.setLabelModel(sm);
    slider.setModelParameter(new RotatedSliderEdgeLabelModel.ModelParameter(1, 0.75, true));
    EdgeLabel discrete = new EdgeLabel("e1");
    discrete.setLabelModel(new RotatedDiscreteEdgeLabelModel(RotatedDiscreteEdgeLabelModel.SIX_POS));
    discrete.setModelParameter(RotatedDiscreteEdgeLabelModel.createPositionParameter(RotatedDiscreteEdgeLabelModel.THEAD));
    EdgeLabel builtIn = new EdgeLabel("");
    builtIn.setModel(EdgeLabel.SIX_POS);
    builtIn.setPosition(EdgeLabel.TAIL);
    builtIn.setPreferredPlacement((byte) 1);
    EdgeLabel[] edgeLabels = {slider, discrete, builtIn};
    EdgeMap labels = g.createEdgeMap();
    for (int i = 0; i < edgeLabels.length; i++) {
      Edge e = g.createEdge(shape, generic);
      g.getRealizer(e).addLabel(edgeLabels[i]);
      labels.set(e, edgeLabels[i]);
    }

    AbstractNodeRealizerSerializer[] serializers = {FallbackNodeRealizerSerializer.getInstance(),
        new GenericNodeRealizerSerializer(), new GenericGroupNodeRealizerSerializer(), new TableGroupNodeRealizerSerializer()};
    GraphMLHandler out = new GraphMLHandler();
    GraphMLHandler in = new GraphMLHandler();
    for (int i = 0; i < serializers.length; i++) {
      out.addSerializationHandler(serializers[i]);
      in.addDeserializationHandler(serializers[i]);
    }
    out.setSerializationProperty("y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS", Boolean.TRUE);
    out.addSerializationHandler(new EdgeLabelSerializer());
    out.addSerializationHandler(new EdgeLabelSerializer.RotatedSliderEdgeLabelModelSerializer());
    out.addSerializationHandler(new EdgeLabelSerializer.RotatedDiscreteEdgeLabelModelSerializer());
    NodeMap realizers = g.createNodeMap();
    Node[] nodes = g.getNodeArray();
    for (int i = 0; i < nodes.length; i++) {
      realizers.set(nodes[i], g.getRealizer(nodes[i]));
    }
    out.addOutputDataProvider("graphics", realizers, KeyScope.NODE, KeyType.COMPLEX);
    out.addOutputDataProvider("label", labels, KeyScope.EDGE, KeyType.COMPLEX);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    out.write(g, bytes);

    Graph2D g2 = new Graph2D();
    DataMap read = Maps.createHashedDataMap();
    in.addInputDataAcceptor("graphics", read, KeyScope.NODE, KeyType.COMPLEX);
    in.read(g2, new ByteArrayInputStream(bytes.toByteArray()));
    Node[] nodes2 = g2.getNodeArray();
    assertEquals(4, nodes2.length);
    for (int i = 0; i < nodes.length; i++) {
      g2.setRealizer(nodes2[i], (NodeRealizer) read.get(nodes2[i]));
      assertSameGraphics(g.getRealizer(nodes[i]), g2.getRealizer(nodes2[i]));
    }
    assertTrue(g2.getRealizer(nodes2[0]) instanceof ShapeNodeRealizer);

    assertEquals(gen.getStyleProperties(), ((GenericNodeRealizer) g2.getRealizer(nodes2[1])).getStyleProperties());

    GenericGroupNodeRealizer group2 = (GenericGroupNodeRealizer) g2.getRealizer(nodes2[2]);
    assertEquals(false, group2.isAutoResize());
    assertEquals(33, group2.getClosedWidth(), 0);
    assertEquals("1.0 2.0 3.0 4.0", text(group2.getBorderInsets()));
    assertEquals("5.0 6.0 7.0 8.0", text(group2.getMinimalInsets()));

    TableGroupNodeRealizer table2 = (TableGroupNodeRealizer) g2.getRealizer(nodes2[3]);
    TableGroupNodeRealizer.Table t2 = table2.getTable();
    assertEquals(2, t2.columnCount());
    assertEquals(120, t2.getColumn(1).getWidth(), 0);
    assertEquals(20, t2.getRow(0).getInsets().top, 0);
    assertEquals(90, table2.getDefaultColumnWidth(), 0);
    NodeLabel cl2 = table2.getLabel(0);
    assertSame(t2.getColumn(1), TableGroupNodeRealizer.ColumnNodeLabelModel.getColumn(cl2));
    assertEquals(0.25, TableGroupNodeRealizer.ColumnNodeLabelModel.getVerticalPosition(cl2.getModelParameter()), 0);
    assertEquals(3, ((TableGroupNodeRealizer.ColumnNodeLabelModel) cl2.getLabelModel()).b(), 0);

    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    NodeList written = f.newDocumentBuilder().parse(new ByteArrayInputStream(bytes.toByteArray()))
        .getElementsByTagNameNS(NS, "EdgeLabel");
    assertEquals(3, written.getLength());
    Element e0 = (Element) written.item(0);
    assertEquals("custom", e0.getAttribute("modelName"));
    Element m0 = (Element) e0.getElementsByTagNameNS(NS, "RotatedSliderEdgeLabelModel").item(0);
    assertEquals("side_slider", m0.getAttribute("mode"));
    assertEquals("0.5", m0.getAttribute("angle"));
    Element p0 = (Element) e0.getElementsByTagNameNS(NS, "RotatedSliderEdgeLabelModelParameter").item(0);
    assertEquals("0.75", p0.getAttribute("ratio"));
    assertEquals("1", p0.getAttribute("segment"));
    Element e1 = (Element) written.item(1);
    assertEquals("thead", ((Element) e1.getElementsByTagNameNS(NS, "RotatedDiscreteEdgeLabelModelParameter").item(0)).getAttribute("position"));
    assertEquals("63", ((Element) e1.getElementsByTagNameNS(NS, "RotatedDiscreteEdgeLabelModel").item(0)).getAttribute("candidateMask"));
    Element e2 = (Element) written.item(2);
    assertEquals("six_pos", e2.getAttribute("modelName"));
    assertEquals("tail", e2.getAttribute("modelPosition"));
    assertEquals("source", e2.getAttribute("preferredPlacement"));
    assertEquals("false", e2.getAttribute("hasText"));
  }

  @Test
  public void unknownRealizersAreWrittenOnlyWhenTheFallbackIsAllowed() throws Exception {
    Graph2D g = new Graph2D();
    NodeMap realizers = g.createNodeMap();
    Node v = g.createNode();
    realizers.set(v, g.getRealizer(v));
    GraphMLHandler out = new GraphMLHandler();
    out.addSerializationHandler(FallbackNodeRealizerSerializer.getInstance());
    out.addSerializationHandler(new GenericNodeRealizerSerializer());
    out.addOutputDataProvider("graphics", realizers, KeyScope.NODE, KeyType.COMPLEX);
    try {
      out.write(g, new ByteArrayOutputStream());
      fail();
    } catch (GraphMLWriteException expected) {
    }
  }
}
