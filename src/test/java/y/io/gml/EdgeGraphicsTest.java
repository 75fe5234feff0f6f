/*
 * Round-trips edge graphics through GML text. encode writes one edge section through the object
 * encoders. parseGraphics splits the graphics section of that text into tokens and replays them on
 * an EdgeGraphicsParser as begin, attribute, scope and end calls, then returns the realizer the
 * parser built. One test covers a poly-line edge with bends, arrows, colour, line type and a label
 * that needs escaping. The other covers a generic edge with configuration, user data and style
 * properties, including a serialized value the parser must refuse.
 */
package y.io.gml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.view.Arrow;
import y.view.EdgeLabel;
import y.view.EdgeRealizer;
import y.view.GenericEdgeRealizer;
import y.view.Graph2D;
import y.view.LineType;
import y.view.PolyLineEdgeRealizer;

public class EdgeGraphicsTest {

  /** Writes the edge as a GML edge section. */
  private static String encode(Edge e) throws IOException {
    // beginSection and endSection bracket the object encoder's output, so the returned text is one
    // complete edge section.
    StringWriter text = new StringWriter();
    GMLEncoder encoder = new GMLEncoder(text);
    encoder.beginSection("edge");
    new EdgeObjectEncoder(new EdgeRealizerObjectEncoder(), new EdgeLabelGraphicsEncoder()).encode(e, encoder);
    encoder.endSection();
    return text.toString();
  }

  /** Feeds the graphics section of the GML text to a new EdgeGraphicsParser. */
  private static EdgeRealizer parseGraphics(String gml) {
    // Each token is either a whole double-quoted string, so values with spaces stay one token, or
    // a run of non-space characters. Scanning starts just past the 10 characters of "graphics [".
    // The quoted alternative stops at the next quote, so a quote inside a value can only appear as
    // &quot;, as the first test asserts.
    Matcher m = Pattern.compile("\"[^\"]*\"|\\S+").matcher(gml.substring(gml.indexOf("graphics [") + 10));
    EdgeGraphicsParser parser = new EdgeGraphicsParser();
    parser.begin();
    // depth counts scopes opened inside graphics. A "]" at depth 0 closes graphics itself and ends
    // the loop, while a deeper one closes a nested scope. Other tokens come in key-value pairs,
    // and a value of "[" opens a scope named by the key.
    for (int depth = 0; m.find();) {
      String key = m.group();
      if (key.equals("]")) {
        if (depth-- == 0) {
          break;
        }
        parser.endScope();
        continue;
      }
      m.find();
      String value = m.group();
      if (value.equals("[")) {
        parser.beginScope(key);
        depth++;
      } else {
        // Strips the surrounding quotes, then undoes the two entity escapes. &quot; is replaced
        // before &amp;, so "&amp;quot;" ends up as "&quot;" and not as a quote.
        parser.attribute(key, value.replaceAll("^\"|\"$", "").replaceAll("&quot;", "\"").replaceAll("&amp;", "&"));
      }
    }
    parser.end();
    return parser.getEdgeRealizer();
  }

  /**
   * The label holds quotes and an ampersand to check escaping. Its model, position and placement
   * are checked only in the written text, where preferred placement 2 is expected as "target".
   */
  @Test
  public void encodesAnEdgeAndParsesItsGraphicsBack() throws IOException {
    Graph2D g = new Graph2D();
    Node s = g.createNode(0, 0);
    Node t = g.createNode(200, 100);
    PolyLineEdgeRealizer r = new PolyLineEdgeRealizer();
    r.appendBend(50, 80);
    r.appendBend(150.5, 20);
    r.setSourceArrow(Arrow.DIAMOND);
    r.setTargetArrow(Arrow.WHITE_DELTA);
    r.setLineColor(new Color(10, 20, 30, 128));
    r.setLineType(LineType.getLineType(1.5f, LineType.DASHED_STYLE));
    r.setSmoothedBends(true);
    r.setReversedPathRenderingEnabled(true);
    EdgeLabel label = new EdgeLabel("a \"b\" & c");
    label.setModel(EdgeLabel.SIX_POS);
    label.setPosition(EdgeLabel.HEAD);
    label.setPreferredPlacement((byte) 2);
    r.addLabel(label);
    String gml = encode(g.createEdge(s, t, r));

    assertTrue(gml, gml.contains("label \"a &quot;b&quot; &amp; c\""));
    assertTrue(gml, gml.matches("(?s).*LabelGraphics \\[.*model \"six_pos\"\\s+position \"head\"\\s+preferredPlacement \"target\".*"));
    PolyLineEdgeRealizer back = (PolyLineEdgeRealizer) parseGraphics(gml);
    assertEquals(2, back.bendCount());
    // 150.5 checks that a fractional bend coordinate survives the text form.
    assertEquals(150.5, back.getPoint(1).getX(), 0);
    assertEquals(20, back.getPoint(1).getY(), 0);
    assertSame(Arrow.DIAMOND, back.getSourceArrow());
    assertSame(Arrow.WHITE_DELTA, back.getTargetArrow());
    assertEquals(new Color(10, 20, 30, 128), back.getLineColor());
    // assertSame expects the parser to hand back the same LineType instance for width 1.5 dashed,
    // not merely an equal one.
    assertSame(r.getLineType(), back.getLineType());
    assertTrue(back.getSmoothedBends());
    assertTrue(back.isReversedPathRenderingEnabled());
  }

  /** A style value without a string converter travels serialized. */
  public static class Size implements Externalizable {
    /**
     * The only state. writeExternal and readExternal move exactly this int, and equals compares it
     * so the style property maps can be compared after parsing.
     */
    int w;

    /**
     * Reading an Externalizable needs this public no-argument constructor to create the instance
     * before readExternal runs.
     */
    public Size() {
    }

    public void writeExternal(ObjectOutput out) throws IOException {
      out.writeInt(w);
    }

    public void readExternal(ObjectInput in) throws IOException {
      w = in.readInt();
    }

    public boolean equals(Object o) {
      return o instanceof Size && ((Size) o).w == w;
    }
  }

  /**
   * The style map mixes a serialized Size, a plain string and a null value, and the whole map must
   * compare equal after parsing.
   */
  @Test
  public void genericEdgeKeepsConfigurationUserDataAndStyleProperties() throws IOException {
    Graph2D g = new Graph2D();
    GenericEdgeRealizer r = new GenericEdgeRealizer();
    r.setConfiguration("c");
    r.setUserData(new Integer(7));
    Size size = new Size();
    size.w = 42;
    r.setStyleProperty("size", size);
    r.setStyleProperty("name", "n");
    r.setStyleProperty("none", null);
    String gml = encode(g.createEdge(g.createNode(), g.createNode(), r));
    GenericEdgeRealizer back = (GenericEdgeRealizer) parseGraphics(gml);

    assertEquals("c", back.getConfiguration());
    assertEquals(new Integer(7), back.getUserData());
    assertEquals(r.getStyleProperties(), back.getStyleProperties());
    assertEquals(0, back.bendCount());

    // a serialized value of a class that is not externalizable is not read back
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(new Point(1, 2));
    out.close();
    String point = Base64.getEncoder().encodeToString(bytes.toByteArray());
    try {
      // The Point bytes come from standard Java serialization in Base64 and replace only the first
      // binaryValue attribute in the text. Parsing is then expected to throw
      // IllegalArgumentException.
      parseGraphics(gml.replaceFirst("binaryValue \"[^\"]*\"", "binaryValue \"" + point + "\""));
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }
}
