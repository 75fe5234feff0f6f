/*
 * Orders the nodes of a graph by an iterative depth-first search that follows only the edges
 * selected in the edge map, or all edges when that map is null. The search starts from each node
 * that has no incoming selected edge. A node is put at the front of the result when it finishes,
 * so the result is a reverse post-order, which for an acyclic selection is a topological order. A
 * temporary node map holds each node's mark and is disposed before the method returns.
 */
package y.layout.orthogonal.g.b;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;

public class n
{

  // node marks: not yet visited, on the stack, finished
  private static final Object b = null;
  /**
   * The marks are compared by identity, and the unvisited mark is null, so every node starts out
   * unvisited in a freshly created node map.
   */
  private static final Object c = new Object();
  private static final Object d = new Object();

  public static NodeList b( Graph graph, EdgeMap edgeSelection )
  {
    int debug = h.o;
    NodeList result = new NodeList();
    NodeList startNodes = new NodeList();

    NodeMap outStack = graph.createNodeMap();

    for( NodeCursor nc = graph.nodes(); nc.ok(); )
    {
      Node n = nc.node();

      int mark = 0;
      if( debug != 0 )
        return result;
      EdgeMap em = edgeSelection;
      while( true )
      {
        // With a selection, only selected in-edges are counted, so a node whose in-edges are all
        // unselected still becomes a start node.
        if( em != null )
        {
          int edges = 0;
          EdgeCursor ec = n.inEdges();
          do
          {
            if( !ec.ok() )
              break;
            mark = edgeSelection.getBool( ec.edge() ) ? 1 : 0;
            if( debug != 0 )
              break;
            if( mark != 0 )
            {
              edges++;
            }
            ec.next();
          } while( debug == 0 );
          mark = edges;
          if( debug == 0 )
            break;
        }
        mark = n.inDegree();
        break;
      }
      if( mark == 0 )
      {
        // depth-first search; a node is prepended to the result once all its successors are finished
        startNodes.push( n );
        stack:
        while( !startNodes.isEmpty() )
        {
          Node o = (Node) startNodes.pop();
          Object osmark = outStack.get( o );
          do
          {
            // A node popped while it is marked on-stack is its own second copy, pushed back below
            // its successors, so reaching it again means all of them are finished and the node can
            // be prepended.
            if( osmark == c )
            {
              outStack.set( o, d );
              result.addFirst( o );
              if( debug == 0 )
                continue stack;
            }
            // Finished nodes are skipped here, as are extra copies of a node pushed by several
            // predecessors before it was visited.
            if( !( outStack.get( o ) == b ) )
              continue stack;
            outStack.set( o, c );
            startNodes.push( o );
            osmark = o.outEdges();
          } while( debug != 0 );
          EdgeCursor ec = (EdgeCursor) osmark;
          do
          {
            if( !ec.ok() )
              break;
            Edge e = ec.edge();
            em = edgeSelection;
            if( debug != 0 )
              break;
            if( ( em == null ) || ( edgeSelection.getBool( e ) == true ) )
            {
              Node t = e.target();
              // Only unvisited targets are pushed, so an edge back to a node still on the current
              // path is ignored.
              if( outStack.get( t ) == b )
                startNodes.push( t );
            }
            ec.next();
          } while( debug == 0 );
        }
      }
      nc.next();
      if( debug != 0 )
        break;
    }
    graph.disposeNodeMap( outStack );
    return result;
  }
}
