/*
 * Drives the edge group constraint module through its option handler and checks the group ids it
 * registers under the source and target group id keys of the port constraints. Before each test a
 * new graph of four nodes and five edges is built, along with a new module. run sets the
 * configuration method and the scope and then starts the module. source and target fetch the
 * registered provider on every call, so they always see what the latest run left. Options stay on
 * the handler between runs, so a value set for one run carries over unless it is set again.
 */
package y.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import ui.option.OptionHandler;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.geom.YPoint;
import y.layout.PortConstraintKeys;
import y.util.Maps;
import y.view.Graph2D;

public class EdgeGroupConstraintModuleTest {

  private Graph2D graph;
  private Node[] n;
  private Edge[] e;
  private EdgeGroupConstraintModule module;

  // n0 -> n1, n2, n3 (e0, e1, e2); n1 -> n3 (e3); n2 -> n3 (e4)
  @Before
  public void build() {
    graph = new Graph2D();
    n = new Node[4];
    for (int i = 0; i < n.length; i++) {
      n[i] = graph.createNode(100 * i, 0);
    }
    e = new Edge[] {graph.createEdge(n[0], n[1]), graph.createEdge(n[0], n[2]),
        graph.createEdge(n[0], n[3]), graph.createEdge(n[1], n[3]), graph.createEdge(n[2], n[3])};
    module = new EdgeGroupConstraintModule();
  }

  /**
   * The handler is the module's own, so these two values and any set earlier stay in force for
   * every later start.
   */
  private void run(String method, String scope) {
    OptionHandler oh = module.getOptionHandler();
    oh.set("CONFIGURATION_METHOD", method);
    oh.set("SPHERE_OF_ACTION", scope);
    module.start(graph);
  }

  private Object source(Edge edge) {
    return graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY).get(edge);
  }

  private Object target(Edge edge) {
    return graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY).get(edge);
  }

  @Test
  public void groupsFromTheSketch() {
    // e0 and e1 leave n0 at the same relative point (0,10), while e2 keeps its unchanged source
    // point, so only e0 and e1 are expected to share a source group.
    graph.setSourcePointRel(e[0], new YPoint(0, 10));
    graph.setSourcePointRel(e[1], new YPoint(0, 10));
    graph.setTargetPointRel(e[3], new YPoint(0, -10));
    graph.setTargetPointRel(e[4], new YPoint(0, -10));
    // e2 enters n3 at (5,0), apart from the (0,-10) shared by e3 and e4, so it gets no target
    // group.
    graph.setTargetPointRel(e[2], new YPoint(5, 0));
    run("FROM_SKETCH", "ALL");
    assertNotNull(source(e[0]));
    assertEquals(source(e[0]), source(e[1]));
    assertNull(source(e[2]));
    assertNotNull(target(e[3]));
    assertEquals(target(e[3]), target(e[4]));
    assertNull(target(e[2]));
  }

  @Test
  public void manualIdsForEachScopeThenRemoveAll() {
    OptionHandler oh = module.getOptionHandler();
    // With only the source id set, the ALL scope gives "S" to the source end of all five edges and
    // leaves every target end without an id.
    oh.set("GROUP_AT_SOURCE", "S");
    run("ENTER_MANUALLY", "ALL");
    for (int i = 0; i < e.length; i++) {
      assertEquals("S", source(e[i]));
      assertNull(target(e[i]));
    }

    // Only the selected e1 is rewritten to "X"; e0 keeps the "S" from the previous run.
    graph.setSelected(e[1], true);
    oh.set("GROUP_AT_SOURCE", "X");
    run("ENTER_MANUALLY", "SELECTED_EDGES");
    assertEquals("X", source(e[1]));
    assertEquals("S", source(e[0]));

    // at the selected node n1: the source end of e3, the target end of e0
    graph.unselectAll();
    graph.setSelected(n[1], true);
    oh.set("GROUP_AT_SOURCE", "P");
    oh.set("GROUP_AT_TARGET", "Q");
    run("ENTER_MANUALLY", "SELECTED_NODES");
    // e3 ends at n3, which is not selected, so its target end stays empty.
    assertEquals("P", source(e[3]));
    assertEquals("S", source(e[0]));
    assertEquals("Q", target(e[0]));
    assertNull(target(e[3]));

    // REMOVE_ALL makes the run unregister both providers, so both lookups return null.
    oh.set("REMOVE_ALL", Boolean.TRUE);
    module.start(graph);
    assertNull(graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY));
    assertNull(graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY));
  }

  @Test
  public void automaticGroupsForEachScope() {
    // n0 has the most outgoing edges, then n3 the most incoming ones
    run("AUTOMATIC", "ALL");
    for (int i = 0; i < 3; i++) {
      assertEquals("0", source(e[i]));
      assertNull(target(e[i]));
    }
    assertNull(source(e[3]));
    assertEquals("3", target(e[3]));
    assertEquals("3", target(e[4]));

    graph.setSelected(e[3], true);
    // With only e3 selected, its source n1 gives the id "1". e0 had "0" after the ALL run and is
    // null now, so this run replaces the earlier ids instead of adding to them.
    run("AUTOMATIC", "SELECTED_EDGES");
    assertEquals("1", source(e[3]));
    assertNull(target(e[3]));
    assertNull(source(e[0]));

    // the groups are found over all edges; only the ends at the selected n3 are set
    module.getOptionHandler().set("REMOVE_ALL", Boolean.TRUE);
    module.start(graph);
    // REMOVE_ALL is switched off again, or the next start would only remove.
    module.getOptionHandler().set("REMOVE_ALL", Boolean.FALSE);
    graph.unselectAll();
    graph.setSelected(n[3], true);
    run("AUTOMATIC", "SELECTED_NODES");
    // The groups are found over all edges, so e2 is grouped at n0 first, and its end at the
    // selected n3 gets nothing.
    assertNull(target(e[2]));
    assertEquals("3", target(e[3]));
    assertEquals("3", target(e[4]));
    assertNull(source(e[0]));
  }

  @Test
  public void automaticGroupsPairedAtBothEnds() {
    EdgeMap src = Maps.createEdgeMap(new HashMap());
    EdgeMap tgt = Maps.createEdgeMap(new HashMap());
    src.set(e[4], "old");
    // With the last argument true, each grouped edge gets the same id in both maps. e4, grouped
    // only at its target n3, gets "3" in the source map too, overwriting "old".
    EdgeGroupConstraintModule.createEdgeGroupsAutomatically(graph, graph.edges(), src, tgt, true);
    DataProvider[] maps = {src, tgt};
    for (int m = 0; m < 2; m++) {
      assertEquals("0", maps[m].get(e[0]));
      assertEquals("0", maps[m].get(e[2]));
      assertEquals("3", maps[m].get(e[4]));
    }
  }
}
