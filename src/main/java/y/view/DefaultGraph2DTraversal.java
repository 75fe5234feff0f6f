package y.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.view.hierarchy.HierarchyManager;

/**
 * Traverses a Graph2D in painting order: at the top level and in each group,
 * edges before nodes, each in graph order, and a group node followed by the
 * edges inside it and its members (nested groups from the outside in); every
 * element is followed by its items of the mask.
 */
public class DefaultGraph2DTraversal implements Graph2DTraversal
{
  public DefaultGraph2DTraversal()
  {
  }

  public Iterator firstToLast(Graph2D graph, int mask)
  {
    return new GraphTraversals.OrderedElementIterator(
        graph, new GraphTraversals.ListIteratorAdapter(elements(graph)), mask, true);
  }

  public Iterator lastToFirst(Graph2D graph, int mask)
  {
    return new GraphTraversals.OrderedElementIterator(
        graph, new GraphTraversals.ReverseListIterator(elements(graph)), mask, false);
  }

  private static ArrayList elements(Graph2D graph)
  {
    HierarchyManager hm = graph.getHierarchyManager();
    // group node (null for the top level) -> the edges inside it and its members
    Map contents = new HashMap();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      contentsOf(contents, innermostGroup(hm, ec.edge())).add(ec.edge());
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      contentsOf(contents, parent(hm, nc.node())).add(nc.node());
    }
    ArrayList elements = new ArrayList(graph.nodeCount() + graph.edgeCount());
    addContents(elements, contents, null);
    return elements;
  }

  private static List contentsOf(Map contents, Node group)
  {
    List list = (List) contents.get(group);
    if (list == null) {
      list = new ArrayList();
      contents.put(group, list);
    }
    return list;
  }

  private static void addContents(ArrayList elements, Map contents, Node group)
  {
    List list = (List) contents.get(group);
    if (list != null) {
      for (Iterator it = list.iterator(); it.hasNext();) {
        Object element = it.next();
        elements.add(element);
        if (element instanceof Node) {
          addContents(elements, contents, (Node) element);
        }
      }
    }
  }

  /** Returns the parent group of the node in its own graph, or null. */
  private static Node parent(HierarchyManager hm, Node node)
  {
    Node parent = hm == null ? null : hm.getParentNode(node);
    return parent != null && parent.getGraph() == node.getGraph() ? parent : null;
  }

  /** Returns the innermost group that holds both ends of the edge, a group end counting as holding itself, or null. */
  private static Node innermostGroup(HierarchyManager hm, Edge edge)
  {
    Node target = edge.target();
    Node group = hm != null && hm.isGroupNode(edge.source()) ? edge.source() : parent(hm, edge.source());
    for (; group != null; group = parent(hm, group)) {
      if (group == target || hm.isAncestor(group, target)) {
        return group;
      }
    }
    return null;
  }
}
