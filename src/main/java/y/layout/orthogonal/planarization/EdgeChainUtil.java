package y.layout.orthogonal.planarization;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.layout.orthogonal.core.structure.CellUtil;
import y.layout.orthogonal.core.structure.NodeMapping;
import y.layout.orthogonal.core.structure.OrthogonalCell;

public class EdgeChainUtil
{
  // replaces each edge with an endpoint in an unattached cell by an edge
  // to the node of the partner cell and hides the old edge
  public static void reconnectEdges (EmbeddingManager context, EdgeMap info)
  {
    int flag = EmbeddingManager.flag;
    Graph graph = context.getGraph();
    NodeMapping orep = context.getLayoutData();

    // reconnect the endpoints of all links
    Edge[] edges = graph.getEdgeArray();
    for (int i = 0; i < edges.length; i++)
    {
      // get the edge and its endpoints
      boolean reconnect = false;
      Edge oldLink = edges[i];
      Node source = oldLink.source();
      Node target = oldLink.target();

      // get the cell corresponding to the node
      OrthogonalCell startCell = orep.get(source);
      OrthogonalCell stopCell = orep.get(target);

      // if the cell is not attached
      if (!startCell.isAttached())
      {
        // the node of the partner cell is used as the new endpoint
        Object partner = CellUtil.getPartnerCell(startCell);
        source = ((OrthogonalCell) partner).getNode();
        reconnect = true;
      }
      // if the cell is not attached
      if (!stopCell.isAttached())
      {
        // the node of the partner cell is used as the new endpoint
        Object partner = CellUtil.getPartnerCell(stopCell);
        target = ((OrthogonalCell) partner).getNode();
        reconnect = true;
      }

      if (reconnect)
      {
        // create a new link between the reconnected endpoints
        Edge newLink = graph.createEdge(source, target);
        // mark the new edge in the EmbeddingManager
        context.markVisited(newLink);
        // join the links in the link hierarchy
        context.setLinkEdge(oldLink, newLink);
        // if a data map is supplied, update edge info
        if (info != null)
          info.set(newLink, info.get(oldLink));
        // hide the old link
        graph.hide(oldLink);
      }
      if (flag != 0)
        break;
    }
  }

  public static void reconnectAllEdges (EmbeddingManager context)
  {
    reconnectEdges(context, null);
  }

  public static void reconnectEdgePaths (EmbeddingManager context, EdgeList edges)
  {
    int flag = EmbeddingManager.flag;
    EdgeCursor ec = edges.edges();
    while (ec.ok())
    {
      Edge edge = ec.edge();
      EdgeList sublist = context.getLinkList(edge);
      reconnect:
      {
        if (sublist != null)
        {
          Edge lastEdge = (Edge) sublist.last();
          Edge last = context.getLinkEdge(lastEdge);
          if (last != null)
          {
            // mark the edges outside the endpoints of the reconnected edge
            removeEdgesBetween(context, context.getLinkedList(last),
                    lastEdge.source(), lastEdge.target());
          }
          Edge firstEdge = (Edge) sublist.first();
          Edge first = context.getLinkEdge(firstEdge);
          if (first == null)
            break reconnect;
          // mark the edges outside the endpoints of the reconnected edge
          removeEdgesBetween(context, context.getLinkedList(first),
                  firstEdge.source(), firstEdge.target());
          if (flag == 0)
            break reconnect;
        }
        Edge linked = context.getLinkEdge(edge);
        if (linked != null)
        {
          // mark the edges outside the endpoints of the reconnected edge
          removeEdgesBetween(context, context.getLinkedList(linked),
                  edge.source(), edge.target());
        }
      }

      ec.next();
      if (flag != 0)
        break;
    }
  }

  // marks as obsolete the edges before the first edge leaving the source
  // and all edges from the first following edge leaving the target on
  private static void removeEdgesBetween(EmbeddingManager context, EdgeList edges, Node source, Node target)
  {
    int flag = EmbeddingManager.flag;
    EdgeCursor ec1 = edges.edges();
    if (flag != 0)
    {
      // shortened pass: mark at most one edge
      if (ec1.ok() && ec1.edge().source() != source)
        ec1.next();
      if (ec1.ok())
        context.markObsolete(ec1.edge());
      return;
    }
    // source
    while (ec1.ok() && ec1.edge().source() != source)
    {
      context.markObsolete(ec1.edge());
      ec1.next();
    }
    // target
    while (ec1.ok() && ec1.edge().source() != target)
    {
      ec1.next();
    }
    // all the remaining edges
    while (ec1.ok())
    {
      context.markObsolete(ec1.edge());
      ec1.next();
    }
  }
}
