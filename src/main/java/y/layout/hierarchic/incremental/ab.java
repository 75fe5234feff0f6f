package y.layout.hierarchic.incremental;

import java.util.Comparator;

import y.base.Graph;
import y.base.Node;
import y.base.YList;
import y.layout.LayoutGraph;

/**
 * The contract of a handler that keeps the order of the layers consistent with port
 * constraints that need dummy nodes beside their nodes. {@link DefaultLayerSequencer} uses
 * the handler registered under {@link HierarchicLayouter#vy}; the layouter places no such
 * dummy nodes and registers none.
 */
abstract class ab {
  /** Prepares the handler for a sequencing run. */
  abstract void b(LayoutGraph graph, LayoutDataProvider ldp, boolean flag);

  /** Ends a sequencing run. */
  abstract void c(LayoutGraph graph, LayoutDataProvider ldp, boolean flag);

  /** Writes the range of positions each node may take: from offsets[i] over widths[i]. */
  abstract void b(LayoutGraph graph, int[] offsets, int[] widths);

  /** Returns the order of the nodes of a layer that the port constraints need. */
  abstract Comparator b(Graph graph, YList[] layers, int[] positions);

  /** Whether the two neighbours of a layer must keep their order. */
  abstract boolean b(LayoutGraph graph, Node left, Node right);
}
