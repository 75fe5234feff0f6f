package y.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HiddenEdgeMapTest {

  @Test
  public void unhiddenEdgeTakesMapsCreatedWhileHidden() {
    Graph g = new Graph();
    Edge e = g.createEdge(g.createNode(), g.createNode());
    g.hide(e);
    EdgeMap map = null;
    for (int i = 0; i < 8; i++) {
      map = g.createEdgeMap();
    }
    g.unhide(e);
    EdgeMap created = g.createEdgeMap();
    assertNull(created.get(e));
    map.setInt(e, 3);
    assertEquals(3, map.getInt(e));
  }
}
