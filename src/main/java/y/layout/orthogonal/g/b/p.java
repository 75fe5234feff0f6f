/*
 * Splits the edges of the planar-information graph into groups, in one of two ways. The first way
 * marks every edge at all but the first node of each undirected tree list and gives each marked
 * edge a group of its own, with all other edges together in one final group. The second way starts
 * from the biconnected components and, at each articulation point, merges the components in which
 * that point has at least two of three kinds of incident edges: type 1 edges leaving it, type 1
 * edges entering it, and edges of any other type. Edge types come from the map passed to
 * c(EdgeMap), which must be set before the merging pass runs.
 */
package y.layout.orthogonal.g.b;

import y.algo.GraphConnectivity;
import y.algo.Trees;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.layout.planar.BCCSubgraph;
import y.layout.planar.InitialPlanarSubgraph;
import y.layout.planar.PlanarInformation;
import y.util.D;

public class p extends BCCSubgraph
{

  // edge types, type 1 edges are told apart by their direction at articulation points
  private EdgeMap sb;


  public p( InitialPlanarSubgraph ips )
  {
    super( ips );
  }

  protected EdgeList[] c( PlanarInformation pi )
  {
    int debug = h.o;
    Graph g = pi.getGraph();
    NodeList[] undirectedTreeNodes = Trees.getUndirectedTreeNodes( g );
    // This relies on edge indices running from 0 to edgeCount-1.
    boolean[] isTreeEdge = new boolean[g.edgeCount()];

    for( int i = 0; i < undirectedTreeNodes.length; i++ )
    {
      NodeList nl = undirectedTreeNodes[i];
      nl.pop(); // only the edges at the remaining nodes of the tree are marked
      for( NodeCursor nc = nl.nodes(); nc.ok(); nc.next() )
      {
        for( EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next() )
        {
          isTreeEdge[ec.edge().index()] = true;
        }
      }
    }
    YList result = new YList();
    EdgeList nonTreeEdges = new EdgeList();
    // Each marked edge yields exactly one singleton group, even when both of its ends lie in tree
    // lists, because the flag array is read once per edge.
    for( EdgeCursor ec = g.edges(); ec.ok(); ec.next() )
    {
      Edge e = ec.edge();
      boolean b = isTreeEdge[e.index()];
      if( debug != 0 )
        break;
      if( b )
      {
        EdgeList l = new EdgeList();
        l.add( e );
        result.add( l );
        if( debug != 0 )
          nonTreeEdges.add( e );
      }
      else
      {
        nonTreeEdges.add( e );
      }
      if( debug == 0 )
        continue;
      break;
    }
    // An empty final group is left out, so a graph made only of marked edges yields only singleton
    // groups.
    if( nonTreeEdges.size() > 0 )
    {
      result.add( nonTreeEdges );
    }
    D.bug( this, 0, "Result-BCCs: " + result.size() );
    return (EdgeList[]) result.toArray( new EdgeList[result.size()] );
  }

  protected EdgeList[] b( PlanarInformation pi )
  {
    int debug = h.o;
    Graph g = pi.getGraph();
    NodeMap apFlags = g.createNodeMap();
    EdgeMap edgeMap = g.createEdgeMap();
    // bcc is the component count; edgeMap gives each edge a component index in 0..bcc-1, and
    // apFlags marks the articulation points.
    int bcc = GraphConnectivity.biconnectedComponents( g, edgeMap, apFlags );
    EdgeList[] listArray = GraphConnectivity.toEdgeListArray( g, edgeMap, bcc );
    D.bug( this, 0, "BCCs: " + listArray.length );
    for( NodeCursor nc = g.nodes(); nc.ok(); )
    {
      Node n = nc.node();
      if( apFlags.getBool( n ) )
      {
        D.bug( this, 0, "AP: " + n );
        // These arrays are rebuilt for each articulation point and are indexed by each edge's
        // current component index, which merges at earlier points may already have changed.
        boolean[] hasPartnerEdgeType1_source = new boolean[bcc];
        boolean[] hasPartnerEdgeType1_target = new boolean[bcc];
        boolean[] hasTreeType2_BCC = new boolean[bcc];
        for( EdgeCursor ec = n.edges(); ec.ok(); ec.next() )
        {
          Edge e = ec.edge();
          int index = edgeMap.getInt( e );
          int realEdge = sb.getInt( e );
          if( realEdge == 1 )
          {
            if( e.source() == n )
            {
              hasPartnerEdgeType1_source[index] = true;
            }
            else
            {
              hasPartnerEdgeType1_target[index] = true;
            }
          }
          else
          {
            hasTreeType2_BCC[index] = true;
          }
        }
        for( int j = 0; j < bcc; j++ )
        {
          D.bug( this, 0, j + ". " + hasPartnerEdgeType1_source[j] + " "
              + hasPartnerEdgeType1_target[j] + " " + hasTreeType2_BCC[j] );
        }
        // first component with at least two of the three kinds of edges at this node
        int biggestRealComponent = -1;
        for( int j = 0; j < bcc; j++ )
        {
          if( ( hasPartnerEdgeType1_target[j] && hasPartnerEdgeType1_source[j] )
              || ( hasPartnerEdgeType1_source[j] && hasTreeType2_BCC[j] )
              || ( hasPartnerEdgeType1_target[j] && hasTreeType2_BCC[j] ) )
          {
            biggestRealComponent = j;
            break;
          }
        }
        // For example, take a point whose components hold these edges: component 0 has only
        // other-type edges; component 1 has a leaving type 1 edge plus an other-type edge;
        // component 2 has an entering and a leaving type 1 edge. Component 1 is chosen, the edges
        // of component 2 are relabelled 1, and component 0 keeps its index.
        if( biggestRealComponent >= 0 )
        {
          // merge all such components into the first one
          for( EdgeCursor ec2 = g.edges(); ec2.ok(); ec2.next() )
          {
            // All edges of the graph are scanned, because a component's edges need not touch this
            // node.
            int index = edgeMap.getInt( ec2.edge() );
            if( ( hasPartnerEdgeType1_target[index] && hasPartnerEdgeType1_source[index] )
                || ( hasPartnerEdgeType1_source[index] && hasTreeType2_BCC[index] )
                || ( hasPartnerEdgeType1_target[index] && hasTreeType2_BCC[index] ) )
            {
              edgeMap.setInt( ec2.edge(), biggestRealComponent );
            }
          }
        }
      }
      nc.next();
      if( debug != 0 )
        break;
    }
    // Indices emptied by merging receive no edges and stay null. They are skipped below, so the
    // result can have fewer than bcc groups.
    EdgeList[] listArray2 = new EdgeList[bcc];
    for( EdgeCursor ec = g.edges(); ec.ok(); ec.next() )
    {
      int index = edgeMap.getInt( ec.edge() );
      if( listArray2[index] == null )
        listArray2[index] = new EdgeList();
      listArray2[index].add( ec.edge() );
    }
    YList result = new YList();
    for( int j = 0; j < bcc; j++ )
    {
      if( listArray2[j] != null )
        result.add( listArray2[j] );
    }
    g.disposeNodeMap( apFlags );
    g.disposeEdgeMap( edgeMap );
    D.bug( this, 0, "Result-BCCs: " + result.size() );
    return (EdgeList[]) result.toArray( new EdgeList[result.size()] );
  }

  /**
   * Stores the edge-type map read by b(PlanarInformation), where a value of 1 marks a type 1 edge.
   */
  public void c( EdgeMap flags )
  {
    this.sb = flags;
  }

  public void d( EdgeMap map )
  {
  }

  public Node k()
  {
    return null;
  }

  public Node l()
  {
    return null;
  }

}
