/*
 * Covers node label models and their positions, label serialisation, an auto-rotating edge label
 * model, and node ports with the scaled port location model. It checks how ports bind edge ends,
 * follow node resizing and survive a GraphML round trip. Node positions are given as centres, and
 * expected boxes are traced from them. Port locations are absolute, while edge source and target
 * points are offsets from the node centre.
 */
package y.view;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeMap;
import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.io.graphml.GraphMLHandler;
import y.io.graphml.KeyScope;
import y.io.graphml.KeyType;
import y.layout.LabelCandidate;

public class LabelsAndPortsTest {

  @Test
  public void nodeLabelModelsAndPositions() throws Exception {
    Graph2D g = new Graph2D();
    // The node is centred at (100,100) and is 60x40, so it spans x 70..130 and y 80..120.
    Node n = g.createNode(100, 100, 60, 40, "text");
    NodeLabel label = g.getRealizer(n).getLabel();
    assertEquals(NodeLabel.INTERNAL, label.getModel());
    assertEquals(NodeLabel.CENTER, label.getPosition());
    YRectangle box = label.getBox();
    // The internal centre position centres the label box on the node.
    assertEquals(100, box.x + box.width / 2, 1e-9);
    assertEquals(100, box.y + box.height / 2, 1e-9);

    label.setModel(NodeLabel.SIDES);
    label.setPosition(NodeLabel.N);
    assertEquals(NodeLabel.N, label.getPosition());
    // Under SIDES with N the label's bottom sits its distance above the node's top edge at y 80.
    assertEquals(80 - label.getDistance(), label.getBox().y + label.getBox().height, 1e-9);
    // the label moves with its node; a position the model lacks is refused
    g.setCenter(n, 200, 100);
    assertEquals(200, label.getBox().x + label.getBox().width / 2, 1e-9);
    // CENTER is not a SIDES position, so the label keeps N.
    label.setPosition(NodeLabel.CENTER);
    assertEquals(NodeLabel.N, label.getPosition());

    label.setModel(NodeLabel.FREE);
    label.setFreeOffset(5, 6);
    // The free offset counts from the node's upper-left corner, now (170,80) after the move: 170 +
    // 5 = 175 and 80 + 6 = 86.
    assertEquals(175, label.getBox().x, 1e-9);
    assertEquals(86, label.getBox().y, 1e-9);

    // the cropping configuration sizes the label to its node
    label.setConfiguration("CroppingLabel");
    label.setAutoSizePolicy(NodeLabel.AUTOSIZE_NODE_SIZE);
    // The label takes the node's full 60x40 size.
    assertEquals(60, label.getWidth(), 0);
    assertEquals(40, label.getHeight(), 0);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    label.setModel(NodeLabel.CORNERS);
    label.setPosition(NodeLabel.SE);
    // The label writes itself to an object stream and a new NodeLabel reads it back; text, model,
    // position and auto-size policy survive.
    label.write(out);
    out.close();
    NodeLabel read = new NodeLabel();
    read.read(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    assertEquals("text", read.getText());
    assertEquals(NodeLabel.CORNERS, read.getModel());
    assertEquals(NodeLabel.SE, read.getPosition());
    assertEquals(NodeLabel.AUTOSIZE_NODE_SIZE, read.getAutoSizePolicy());
  }

  @Test
  public void autoRotationSliderFollowsTheSegments() {
    Graph2D g = new Graph2D();
    // The path runs from (0,0) to the bend (100,100) to (200,0); both segments are sqrt(100² +
    // 100²) long, so the middle of the path is the bend.
    Node s = g.createNode(0, 0), t = g.createNode(200, 0);
    EdgeRealizer er = g.getRealizer(g.createEdge(s, t));
    er.appendBend(100, 100);
    AutoRotationSliderEdgeLabelModel model = new AutoRotationSliderEdgeLabelModel();
    EdgeLabel label = new EdgeLabel("label");
    er.addLabel(label);
    // The label joins the realizer before it gets the model.
    label.setLabelModel(model);
    // the default parameter puts the label at the middle of the path: the bend
    assertEquals(Math.PI / 4, model.getRotationAngle(label), 1e-9);
    assertEquals(100, label.getOrientedBox().getCenter().x, 1e-6);
    assertEquals(100, label.getOrientedBox().getCenter().y, 1e-6);

    YList candidates = model.getLabelCandidates(label, er, g.getRealizer(s), g.getRealizer(t));
    assertTrue(candidates.size() >= 4);
    for (int i = 0; i < candidates.size(); i++) {
      LabelCandidate c = (LabelCandidate) candidates.get(i);
      OrientedRectangle box = c.getBox();
      // Segment 0 runs along (1,1), and segment 1 from the bend to (200,0) runs along (1,-1).
      int segment = ((AutoRotationSliderEdgeLabelModel.SegmentParameter) c.getModelParameter()).getSegment();
      double dirY = segment == 0 ? 1 : -1;
      // the up vector stands upright on the segment (1, dirY)
      assertEquals(0, box.getUpX() + box.getUpY() * dirY, 1e-9);
    }
  }

  @Test
  public void nodePortsPlaceAndBindEdgeEnds() {
    Graph2D g = new Graph2D();
    // a is centred at (0,0) and is 40x20, so its right edge is at x 20.
    Node a = g.createNode(0, 0, 40, 20, ""), b = g.createNode(200, 0);
    Edge e = g.createEdge(a, b);
    NodeRealizer ra = g.getRealizer(a);
    NodePort port = new NodePort();
    ra.addPort(port);
    port.setModelParameter(NodeScaledPortLocationModel.NODE_RIGHT_ANCHORED);
    assertEquals(new YPoint(20, 0), port.getLocation());
    EdgeRealizer er = g.getRealizer(e);
    // Binding makes the port the edge's source end, so the source point takes the port's position
    // as an offset from a's centre.
    port.bindSourcePort(er);
    assertEquals(new YPoint(20, 0), er.getSourcePoint());
    assertSame(port, NodePort.getSourcePort(er));
    assertNull(NodePort.getTargetPort(er));
    // The edge leaves the port, so it is an out edge of the port and not an in edge.
    assertEquals(1, port.outEdges().size());
    assertEquals(0, port.inEdges().size());

    // port and edge end follow the node's size
    ra.setSize(80, 20);
    assertEquals(60, port.getLocation().x, 0);
    assertEquals(40, er.getSourcePoint().x, 0);

    NodeScaledPortLocationModel discrete = new NodeScaledPortLocationModel();
    discrete.setPortLocationPolicy(NodeScaledPortLocationModel.POLICY_DISCRETE);
    // The discrete policy snaps (55,-12) to (60,-10), the node's top-right corner.
    port.setModelParameter(discrete.createParameter(ra, new YPoint(55, -12)));
    assertEquals(new YPoint(60, -10), port.getLocation());

    // Removing the port also removes the edge bound to it.
    NodePort.remove(port);
    assertEquals(0, g.E());
    assertEquals(0, ra.portCount());
  }

  @Test
  public void eachPortMovesOnlyItsOwnEndOfASelfLoop() {
    Graph2D g = new Graph2D();
    Node a = g.createNode(0, 0, 40, 20, "");
    NodeRealizer ra = g.getRealizer(a);
    NodePort left = new NodePort(), right = new NodePort();
    ra.addPort(left);
    ra.addPort(right);
    left.setModelParameter(NodeScaledPortLocationModel.NODE_LEFT_ANCHORED);
    right.setModelParameter(NodeScaledPortLocationModel.NODE_RIGHT_ANCHORED);
    EdgeRealizer er = g.getRealizer(g.createEdge(a, a));
    left.bindSourcePort(er);
    right.bindTargetPort(er);
    // Each end follows the port it is bound to: at width 80 the offsets from the centre become -40
    // and +40.
    ra.setSize(80, 20);
    assertEquals(new YPoint(-40, 0), er.getSourcePoint());
    assertEquals(new YPoint(40, 0), er.getTargetPoint());
  }

  @Test
  public void scaledPortParameterIsWrittenAndReadAsGraphML() throws Exception {
    Graph2D g = new Graph2D();
    NodePort port = new NodePort();
    NodeRealizer r = g.getRealizer(g.createNode(0, 0));
    r.addPort(port);
    NodeScaledPortLocationModel discrete = new NodeScaledPortLocationModel();
    discrete.setPortLocationPolicy(NodeScaledPortLocationModel.POLICY_DISCRETE);
    // The default node is centred at (0,0); the discrete parameter snaps (14,-16) to its top-right
    // corner (15,-15), as the read-back check confirms.
    port.setModelParameter(discrete.createParameter(r, new YPoint(14, -16)));
    NodeMap parameters = g.createNodeMap();
    // The node map carries the parameter, so the GraphML handler can write it as node data.
    parameters.set(r.getNode(), port.getModelParameter());

    GraphMLHandler out = new GraphMLHandler();
    // The port model's handler serialises the parameter; the data is written as complex node data
    // under the key "port".
    out.addSerializationHandler(new NodeScaledPortLocationModel.Handler());
    out.addOutputDataProvider("port", parameters, KeyScope.NODE, KeyType.COMPLEX);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    out.write(g, bytes);

    Graph2D g2 = new Graph2D();
    NodeMap read = g2.createNodeMap();
    GraphMLHandler in = new GraphMLHandler();
    // Reading needs the same handler and key, and the parameter ends up in the node map read.
    in.addDeserializationHandler(new NodeScaledPortLocationModel.Handler());
    in.addInputDataAcceptor("port", read, KeyScope.NODE, KeyType.COMPLEX);
    in.read(g2, new ByteArrayInputStream(bytes.toByteArray()));

    NodePort port2 = new NodePort();
    // The read node is centred at (0,0) again so the location can be compared with the original.
    g2.setCenter(g2.firstNode(), 0, 0);
    g2.getRealizer(g2.firstNode()).addPort(port2);
    port2.setModelParameter((PortLocationModelParameter) read.get(g2.firstNode()));
    assertEquals(new YPoint(15, -15), port2.getLocation());
    // The discrete policy comes back with the parameter's model.
    assertEquals(NodeScaledPortLocationModel.POLICY_DISCRETE,
        ((NodeScaledPortLocationModel) port2.getModelParameter().getModel()).getPortLocationPolicy());
  }
}
