/*
 * Applies the transformer module's operations, chosen through its option handler, to three 20x20
 * nodes with one bent edge, then checks node centers, sizes and the bend. The graph's bounding box
 * is (0,0,120,80) with center (60,40), which is the pivot the expected numbers for mirroring,
 * rotating and scaling are traced from. The last test reaches the same options through an editor
 * built for the handler, to show that values committed there reach the run.
 */
package y.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;

import javax.swing.JComponent;

import org.junit.Before;
import org.junit.Test;

import ui.option.DefaultEditorFactory;
import ui.option.Editor;
import ui.option.ItemEditor;
import ui.option.OptionHandler;
import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.layout.Layouter;
import y.view.Graph2D;
import y.view.Graph2DView;

public class GraphTransformerModuleTest {

  private Graph2D graph;
  private Node a, b, c;
  private Edge ab;

  // nodes of 20x20 at (10,10), (110,10), (110,70): the bounding box is (0,0,120,80)
  @Before
  public void build() {
    graph = new Graph2D();
    a = graph.createNode(10, 10, 20, 20, "a");
    b = graph.createNode(110, 10, 20, 20, "b");
    c = graph.createNode(110, 70, 20, 20, "c");
    ab = graph.createEdge(a, b);
    graph.getRealizer(ab).appendBend(60, 20);
    graph.createEdge(b, c);
  }

  private GraphTransformerModule module(String operation) {
    GraphTransformerModule module = new GraphTransformerModule();
    module.getOptionHandler().set("OPERATION", operation);
    return module;
  }

  private void assertCenter(double x, double y, Node n) {
    assertEquals(x, graph.getCenterX(n), 1e-6);
    assertEquals(y, graph.getCenterY(n), 1e-6);
  }

  /**
   * The only bend of ab, at (60,20) after build.
   */
  private YPoint bend() {
    return graph.getPoints(ab).points().point();
  }

  @Test
  public void mirrorsOnTheXAndTheYAxis() {
    // Mirroring on the x-axis reflects across y = 40: a moves from (10,10) to (10,70), c from
    // (110,70) to (110,10), and the bend from (60,20) to (60,60).
    module("MIRROR_ON_X-AXIS").start(graph);
    assertCenter(10, 70, a);
    assertCenter(110, 10, c);
    assertEquals(new YPoint(60, 60), bend());

    // Then it reflects across x = 60: a moves from (10,70) to (110,70), and the bend stays on that
    // line.
    module("MIRROR_ON_Y-AXIS").start(graph);
    assertCenter(110, 70, a);
    assertCenter(10, 10, c);
    assertEquals(new YPoint(60, 60), bend());
  }

  @Test
  public void rotatesByTheAngleOrToFitTheView() {
    GraphTransformerModule module = module("ROTATE");
    module.getOptionHandler().set("ROTATION_ANGLE", new Integer(90));
    // Trace: a sits at (-50,-30) from the center and turns to (30,-50), giving (90,-10). b goes
    // from (50,-30) to (30,50), giving (90,90). The bend goes from (0,-20) to (20,0), giving
    // (80,40).
    module.start(graph);
    // 90 degrees around the center (60,40)
    assertCenter(90, -10, a);
    assertCenter(90, 90, b);
    assertCenter(30, 90, c);
    assertEquals(new YPoint(80, 40), bend());

    // best fit turns the graph, now 80 wide and 120 high, to the shape of a wide view
    Graph2DView view = new Graph2DView(graph);
    view.setSize(400, 100);
    module.getOptionHandler().set("ROTATION_ANGLE", new Integer(0));
    module.getOptionHandler().set("APPLY_BEST_FIT_ROTATION", Boolean.TRUE);
    // Starting on the view lets best fit use its 400x100 size. The angle is set to 0, so any turn
    // comes from best fit alone.
    module.start(view);
    Rectangle box = graph.getBoundingBox();
    assertTrue(box.width > box.height);
  }

  @Test
  public void scalesWithAndWithoutTheNodeSizes() {
    GraphTransformerModule module = module("SCALE");
    OptionHandler op = module.getOptionHandler();
    op.set("SCALE_FACTOR", new Double(2));
    // Factor 2 about (60,40): a goes from (10,10) to (60-100, 40-60) = (-40,-20). c goes to
    // (160,100). Node sizes stay at 20 while SCALE_NODE_SIZE is off.
    module.start(graph);
    assertCenter(-40, -20, a);
    assertCenter(160, 100, c);
    assertEquals(20, graph.getWidth(a), 0);

    op.set("SCALE_FACTOR", new Double(0.5));
    op.set("SCALE_NODE_SIZE", Boolean.TRUE);
    // The scaled box still centers on (60,40), so halving brings a back to (10,10). With
    // SCALE_NODE_SIZE on, the 20-wide nodes become 10.
    module.start(graph);
    assertCenter(10, 10, a);
    assertEquals(10, graph.getWidth(a), 0);
    assertEquals(10, graph.getHeight(c), 0);
  }

  @Test
  public void translatesOnlyTheSelectionWhenAsked() {
    GraphTransformerModule module = module("TRANSLATE");
    OptionHandler op = module.getOptionHandler();
    op.set("TRANSLATE_X", new Double(5));
    op.set("TRANSLATE_Y", new Double(-7));
    // Every node moves by (5,-7): a goes from (10,10) to (15,3).
    module.start(graph);
    assertCenter(15, 3, a);
    assertCenter(115, 63, c);

    graph.setSelected(a, true);
    graph.setSelected(b, true);
    op.set("ACT_ON_SELECTION_ONLY", Boolean.TRUE);
    // Only the selected a and b move another (5,-7); c stays put. No SELECTED_NODES provider is
    // left on the graph after the run.
    module.start(graph);
    assertCenter(20, -4, a);
    assertCenter(120, -4, b);
    assertCenter(115, 63, c);
    assertNull(graph.getDataProvider(Layouter.SELECTED_NODES));

    op.set("OPERATION", "MIRROR_ON_Y-AXIS");
    // The mirror acts on the selection's own box, x 10 to 130 with center 70, so a and b swap
    // their x values while c stays put.
    module.start(graph);
    assertCenter(120, -4, a);
    assertCenter(20, -4, b);
    assertCenter(115, 63, c);
  }

  private static ItemEditor editorOf(OptionHandler op, String name) {
    return (ItemEditor) op.getItem(name).getEditors().get(0);
  }

  @Test
  public void optionsSetInTheEditorAreUsedByTheRun() {
    GraphTransformerModule module = new GraphTransformerModule();
    OptionHandler op = module.getOptionHandler();
    // The editor covers the whole handler; its item editors are what editorOf reaches.
    Editor editor = new DefaultEditorFactory().createEditor(op);
    assertTrue(editor.getComponent() instanceof JComponent);

    ItemEditor x = editorOf(op, "TRANSLATE_X");
    // TRANSLATE_X is disabled until OPERATION is switched to TRANSLATE through its editor, which
    // in turn disables ROTATION_ANGLE.
    assertFalse(x.isEnabled());
    editorOf(op, "OPERATION").setValue("TRANSLATE");
    assertTrue(x.isEnabled());
    assertFalse(editorOf(op, "ROTATION_ANGLE").isEnabled());
    x.setValue(new Double(30));
    // commitValue writes the editor values into the handler. The run then translates by x 30 only,
    // moving a from (10,10) to (40,10).
    editor.commitValue();

    module.start(graph);
    assertCenter(40, 10, a);
    assertCenter(140, 70, c);
  }
}
