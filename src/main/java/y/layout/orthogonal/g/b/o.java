package y.layout.orthogonal.g.b;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.layout.planar.PlanarInformation;

public class o
{
  // edge types
  private DataProvider d;

  // hidden parallel edges bundled at their representative edge
  private EdgeMap f;

  // all hidden edges
  private EdgeList b;

  private Graph e;

  // flags that make an edge preferred as representative
  private DataProvider c;


  public o( Graph g, DataProvider edgeTypes, DataProvider edgeFlags )
  {
    this.e = g;
    this.d = edgeTypes;
    this.c = edgeFlags;
    b = new EdgeList();
    f = e.createEdgeMap();
  }

  public void c()
  {
    int debug = h.o;
    NodeMap nm = e.createNodeMap();
    for( NodeCursor nc = e.nodes(); nc.ok(); )
    {
      Node n = nc.node();
      if( debug != 0 )
        return;
      for( EdgeCursor ec = n.edges(); ec.ok(); ec.next() )
      {
        Edge edge = ec.edge();
        Node m = edge.opposite( n );
        Edge m_edge = (Edge) nm.get( m );
        if( m_edge != edge )
        {
//              node m not visited yet
          if( m_edge == null )
          {
//                this is the first parallel edge
            nm.set( m, edge );
            continue;
          }
//              this parallel edge has to be hidden
//              prepare bundle structure
          if( f.get( m_edge ) == null )
          {
            f.set( m_edge, new EdgeList() );
          }
//              this is a type 1 edge but not the previous one,
//              or this edge is flagged but the previous one is not
          if( ( c( m_edge ) == false && c( edge ) == true )
              || ( c.getBool( m_edge ) == false && c.getBool( edge ) == true ) )
          {

            EdgeList l = (EdgeList) f.get( m_edge );
            nm.set( m, edge );
            f.set( edge, l );
            f.set( m_edge, null );
            l.add( m_edge );
            b.push( m_edge );
            e.hide( m_edge );
            if( debug != 0 )
            {
              ( (EdgeList) f.get( m_edge ) ).add( edge );
              b.push( edge );
              e.hide( edge );
            }

          }
          else
          {
//                this edge will be part of the bundle and will be hidden
            ( (EdgeList) f.get( m_edge ) ).add( edge );
            b.push( edge );
            e.hide( edge );
          }
        }
      }
//      reset the marks of the neighbours
      for( EdgeCursor ec = n.edges(); ec.ok(); ec.next() )
      {
        Node m = ec.edge().opposite( n );
        nm.set( m, null );
      }
      nc.next();
      if( debug != 0 )
        break;
    }
    e.disposeNodeMap( nm );
  }

  public int b( Edge e )
  {
    int res = 1;
    if( f.get( e ) != null )
      res += ( (EdgeList) f.get( e ) ).size();
    return res;
  }

  public void b()
  {
    e.disposeEdgeMap( f );
  }

  private boolean c( Edge e )
  {
    return d.getInt( e ) == 1;
  }

  public void b( PlanarInformation pi, EdgeList otherEdges,
                 EdgeList typeOneEdges )
  {
    int debug = h.o;
    EdgeCursor ec = b.edges();
    do
    {
      if( ec.ok() != true )
        break;
      Edge e = ec.edge();
      if( c( e ) )
      {
        typeOneEdges.add( e );
        if( debug != 0 )
          otherEdges.add( e );
      }
      else
      {
        otherEdges.add( e );
      }
      ec.next();
    } while( debug == 0 );
  }
}
