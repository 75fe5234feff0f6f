package y.layout.orthogonal.planarization;

import java.util.Comparator;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.layout.orthogonal.core.structure.NodeMapping;
import y.layout.orthogonal.core.structure.OrthogonalCell;
import y.layout.orthogonal.core.structure.OrthogonalNode;

/**
 * The EdgeRestorer class sorts edges by their count and restores the
 * edges linked to them, simplifying the special nodes left behind.
 */
public class EdgeRestorer
{

  // the EdgeRestorer's context
  private EmbeddingManager context;
  // the graph, referenced by embedding context
  private Graph graph;
  // the orthogonal rep of the graph, refenced by embedding context
  private NodeMapping orthogonalRep;
  // the edge currently processed by restoreEdgeList
  private Edge currentEdge = null;

  /**
   * Construct an EdgeRestorer.
   * @param context the edge restorer's context
   */
  public EdgeRestorer(EmbeddingManager context)
  {
    this.context = context;
    this.graph = this.context.getGraph();
    this.orthogonalRep = this.context.getLayoutData();
  }

  /**
   * Sort, then restore all edges in an EdgeList.
   * @param edges EdgeList to be restored
   */
  public void restoreEdgeList (EdgeList edges)
  {
    int flag = EmbeddingManager.flag;
    sortEdges(edges);
    EdgeCursor ec = edges.edges();
    while (ec.ok())
    {
      currentEdge = ec.edge();
      if (!context.isChecked(currentEdge)&&context.getCount(currentEdge) >= 1)
      {
        EdgeList sublist = context.getLinkedList(currentEdge);
        if (sublist != null && Orthogonalizer.isRestorable(context, currentEdge))
        {
          restoreEdges(sublist);
          Orthogonalizer.markRestored(context, currentEdge);
        }
      }

      ec.next();
      if (flag != 0)
      {
        break;
      }
    }
  }

  /**
   * Restore edges in an EdgeList, each edge replacing another.
   * @param chain EdgeList (Chain) to be restored
   */
  public void restoreEdges (EdgeList chain)
  {
    int flag = EmbeddingManager.flag;
    EdgeCursor ec = chain.edges();
    while (ec.ok())
    {
      restoreEdge(ec.edge());
      ec.next();
      if (flag != 0)
      {
        break;
      }
    }
  }

  /**
   * Restores a single edge.
   * <p>
   * Three cases exist: if the source cell is the partner of the target cell,
   * the edge is removed as an inner edge at the source and its reverse as an
   * outer edge at the target; if the target cell is the partner of the source
   * cell, the roles are swapped; otherwise both are removed as outer edges.
   * Endpoints that are special nodes are simplified afterwards.
   * @param edge Edge to be restored
   */
  public void restoreEdge (Edge edge)
  {
    int flag = EmbeddingManager.flag;
    Edge reverse;

    // get the source and target nodes of the inserted edge
    Node source = edge.source();
    Node target = edge.target();

    // get cells corresponding to source and target
    OrthogonalNode start = orthogonalRep.get(source);
    OrthogonalNode stop = orthogonalRep.get(target);


    // get the siblings of the edge
    reverse = context.getReverse(edge);
    context.getPredecessorEdge(edge);
    context.getSuccessorEdge(edge);

    restore:
    {
      if (start == stop.getPartner())
      {
        // remove the edge & reverse from its respective endpoint
        context.removeInnerEdge(source, edge);
        context.removeOuterEdge(target, reverse);

        // remove the edge & reverse from the graph
        graph.removeEdge(edge);
        graph.removeEdge(reverse);

        // remove unnecessary nodes
        if (!context.isSpecial(target))
          break restore;
        simplifyNode(target);
        if (flag == 0)
          break restore;
      }
      if (stop == start.getPartner())
      {
        // remove the edge & reverse from its respective endpoint
        context.removeInnerEdge(target, reverse);
        context.removeOuterEdge(source, edge);

        // remove the edge & reverse from the graph
        graph.removeEdge(edge);
        graph.removeEdge(reverse);

        // remove unnecessary nodes
        if (!context.isSpecial(source))
          break restore;
        simplifyNode(source);
        if (flag == 0)
          break restore;
      }
      // remove a single edge per endpoint to restore the inserted edge
      // remove the edge & reverse from its respective endpoint
      context.removeOuterEdge(target, reverse);
      context.removeOuterEdge(source, edge);

      // remove the edge & reverse from the graph
      graph.removeEdge(edge);
      graph.removeEdge(reverse);

      // remove unnecessary nodes
      if (context.isSpecial(source))
        simplifyNode(source);

      if (context.isSpecial(target))
        simplifyNode(target);
    }
    if (Graph.z)
    {
      flag++;
      EmbeddingManager.flag = flag;
    }
  }

  /**
   * Removes a special node of out-degree two and bridges its edges.
   * @param special the node to remove
   */
  private void simplifyNode (Node special)
  {
    int flag = EmbeddingManager.flag;
    if (special.outDegree() == 2)
    {
      // get the outgoing edge and its reverse
      EdgeList edges = context.getOuterEdges(special);
      Edge outgoing = edges.firstEdge();
      Edge reverse, rreverse;
      EdgeList sublist;

      // set inner and outer edges
      if (context.isInsertedEdge(outgoing))
      {
        reverse = context.getReverse(outgoing);
        outgoing = context.getSuccessorEdge(reverse);
        rreverse = context.getReverse(outgoing);
        if (flag != 0)
        {
          rreverse = context.getReverse(outgoing);
          reverse = context.getPredecessorEdge(outgoing);
          context.getReverse(reverse);
        }
      } else
      {
        rreverse = context.getReverse(outgoing);
        reverse = context.getPredecessorEdge(outgoing);
        context.getReverse(reverse);
      }

      Edge parent = context.getSibling(reverse);

      // set the sublist containing the incoming edge
      sublist = context.getSiblingList(reverse);

      // decrement edge count
      context.decrementCount(parent);

      Edge newSubstitute, newRreverse;
      bridge:
      {
        if (sublist.size() == 2)
        {
          // reuse the parent edge
          newSubstitute = parent;
          newRreverse = context.getReverse(newSubstitute);
          graph.unhide(newSubstitute);
          if (newRreverse != null)
          {
            graph.unhide(newRreverse);
            if (flag != 0)
              newRreverse = context.createReverseEdge(newSubstitute);
          } else
            newRreverse = context.createReverseEdge(newSubstitute);
          context.setFlipped(newSubstitute, false);
          if (flag == 0)
            break bridge;
        }
        // general case: bridge inner/outer edges
        // get the predecessor and successor of the incoming reverse edge
        Edge predecessor = context.getPredecessorEdge(reverse);
        Edge successor = context.getSuccessorEdge(outgoing);

        // create a new edge and reverse linking the two inner/outer pairs;
        newSubstitute = graph.createEdge(reverse.source(), outgoing.target());

        newRreverse = context.createReverseEdge(newSubstitute);

        // splice the new edges into sublist for reverse edge
        ListCell nc = sublist.insertBefore(newSubstitute, context.getCell(reverse));
        // set cell of outgoing edge to cell in sublist
        context.setCell(newSubstitute, nc);
        // remove reverse and outgoing edges from the list
        sublist.remove(reverse);
        sublist.remove(outgoing);
        // set paired edges; retain predecessor's pairing
        if (predecessor != null)
        {
          if (context.getPairedEdge(reverse) == predecessor)
            context.setPairedEdge(newSubstitute, predecessor);
          if (context.getPairedEdge(predecessor) == reverse)
            context.setPairedEdge(predecessor, newSubstitute);
        }
        // set paired edges; retain successor's pairing
        if (successor != null)
        {
          if (context.getPairedEdge(outgoing) == successor)
            context.setPairedEdge(newSubstitute, successor);
          if (context.getPairedEdge(successor) == outgoing)
            context.setPairedEdge(successor, newSubstitute);
        }

        context.setSibling(newSubstitute, parent);
      }

      // get the source and target nodes of the inserted edge
      Node source = newSubstitute.source();
      Node target = newSubstitute.target();

      // get cells corresponding to source and target
      OrthogonalNode startCell = orthogonalRep.get(source);
      OrthogonalNode stopCell = orthogonalRep.get(target);

      update:
      {
        if (stopCell == startCell.getPartner())
        {
          context.replaceOuterEdge(source, reverse, newSubstitute);
          context.replaceInnerEdge(target, rreverse, newRreverse);
          if (flag == 0)
            break update;
        }
        if (startCell == stopCell.getPartner())
        {
          context.replaceInnerEdge(source, reverse, newSubstitute);
          context.replaceOuterEdge(target, rreverse, newRreverse);

          if (flag != 0)
          {
            context.replaceOuterEdge(source, reverse, newSubstitute);
            context.replaceOuterEdge(target, rreverse, newRreverse);
          }

        } else // general case: replace outer edges
        {
          context.replaceOuterEdge(source, reverse, newSubstitute);
          context.replaceOuterEdge(target, rreverse, newRreverse);
        }
      }

      context.decrementCount(currentEdge);
      OrthogonalCell angle = orthogonalRep.get(special);
      // remove the cell from the embedding
      orthogonalRep.remove((OrthogonalNode) angle);
      graph.removeNode(special); //delete the node

    }
  }

  /**
   * Sort an EdgeList using EdgeWeightComparator.
   * @param edges the EdgeList to sort
   */
  private void sortEdges (EdgeList edges)
  {
    edges.sort(new EdgeWeightComparator());
  }

  // sorts edges by descending count
  class EdgeWeightComparator implements Comparator
  {
    public int compare (Object o1, Object o2)
    {
      Edge e1 = (Edge) o1;
      Edge e2 = (Edge) o2;

      return context.getCount(e2) - context.getCount(e1);
    }
  }
}
