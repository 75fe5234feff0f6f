/*
 * Adds edges around marked nodes of a planarized graph whose edges are reported as inserted or
 * original by the planar information. collectTriples must run first. For each marked node known to
 * the split-edges data provider, it picks a start edge from the orientation handler and walks the
 * node's darts cyclically. It records triples of the node and two consecutive neighbours reached
 * over inserted or original edges. addMissingEdges then processes those triples in reverse order,
 * either marking an existing edge between the two neighbours or creating an undirected one when
 * they share a face.
 */
package y.layout.orthogonal.biconnected;

import java.util.ArrayList;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.layout.orthogonal.grid.OrthogonalGridOptimizer;
import y.layout.planar.Face;
import y.layout.planar.PlanarInformation;

/**
 * Collects node triples around marked nodes and connects them by new edges
 * after planarization.
 */
public class OrientationFixer
{
  /**
   * Only nodes for which getBool is true are visited by collectTriples.
   */
  private NodeMap markedNodes;
  /**
   * NodeTriple objects appended by collectTriples; the list is never cleared, so repeated calls
   * accumulate triples.
   */
  private ArrayList triples;
  private EdgeSubdivisionHandler orientation;
  /**
   * Receives true for each edge that addMissingEdges creates, or finds already present, between a
   * triple's middle node and last node.
   */
  private EdgeMap markedEdges;

  public OrientationFixer(NodeMap markedNodes,
      EdgeSubdivisionHandler orientation, EdgeMap markedEdges)
  {
    this.markedNodes = markedNodes;
    this.orientation = orientation;
    this.markedEdges = markedEdges;
    this.triples     = new ArrayList();
  }


  /**
   * Precondition: the graph must provide a data provider under SPLIT_EDGES_DPKEY, since dp.get is
   * called for every marked node.
   */
  public void collectTriples(PlanarInformation pi)
  {
    int shapes=EdgeSubdivisionHandler.debugFlag;
    DataProvider dp = pi.getGraph().getDataProvider(OrthogonalGridOptimizer.SPLIT_EDGES_DPKEY);
    // find pairs of nodes that have to be connected with an edge after Planarization
    NodeCursor nc = pi.getGraph().nodes();

    while (nc.ok())
    {
      Node n = nc.node();
      if (markedNodes.getBool(n))
      {
        EdgeCursor ec = n.outEdges();
        // only regard nodes for which the data provider holds a value
        if (dp.get(n) != null)
        {
          // cr2[0] counts inserted darts and cr2[1] original ones. With exactly one original edge
          // the incoming edge is the start; otherwise, with exactly one inserted edge, the
          // outgoing edge is. um wins when both counts are 1.
          int[] cr2 = countInsertedEdges(n, pi);
          boolean um = false;
          boolean ll = false;

          if (cr2[0] == 1)
          {
            ll = true;
          }
          if (cr2[1] == 1)
          {
            um = true;
          }

          Edge f = null;
          if (um)
          {
            f = orientation.getIncoming(n);
          }else if (ll)
          {
            f = orientation.getOutgoing(n);
          }

          if (f != null)
          {
            // walk around node and collect Node triples, where we have to
            // connect the two outer nodes

            // move the cursor to f
            do
            {
              // Rotates the cursor until it stands on f; the loop also exits if the cursor becomes
              // invalid.
              if (!(ec.ok() && ec.edge() != f))
              {
                break;
              }
              ec.cyclicNext();
              if(shapes!=0)
                break;
            } while (true);
            Node start = f.target();
            // Starting right after f, each qualifying dart (inserted when um, original when ll)
            // links the previous target to its own target. For darts to a, b, c after f, whose
            // target is t, the triples are (n, t, a), (n, a, b), (n, b, c).
            ec.cyclicNext();
            do
            {
              // The walk ends when it wraps back to f, so every other dart is visited once.
              if (ec.edge() == f)
              {
                break;
              }

              Edge edge = ec.edge();
              Node prev = start;
              if ((pi.isInsertedEdge(edge) && um) ||
                  (!pi.isInsertedEdge(edge) && ll))
              {
                start = edge.target();
                triples.add(new NodeTriple(n, prev, start));
              }
              ec.cyclicNext();
              if(shapes!=0)
                break;
            } while (true);
          }
        }
      }
      nc.next();
      if(shapes!=0)
        return;
    }
  }


  /**
   * Counts the number of inserted and original edges on n.
   * @param n Node The node whose incident edges to count
   * @param p PlanarInformation The current state of planarization
   * @return int[] Array of size two, containing the number of inserted
   * edges on the first , and the number of original edges on the second
   * bucket of the array.
   */
  private int[] countInsertedEdges(Node n, PlanarInformation p)
  {
    int shapes=EdgeSubdivisionHandler.debugFlag;
    // Index 0 counts darts reported as inserted and index 1 all others; a node without edges
    // yields {0, 0}.
    int[] ll = new int[2];
    EdgeCursor ec = n.outEdges();
    do
    {
      if (ec.ok())
      {
        if (p.isInsertedEdge(ec.edge()))
        {
          ll[0]++;
        }else
        {
          ll[1]++;
        }
        ec.next();
        if(shapes!=0)
          break;
      } else
      {
        break;
      }
    } while (true);

    return ll;
  }


  /**
   * Must follow collectTriples on the same planarization; triples are processed from last to
   * first.
   */
  public void addMissingEdges(PlanarInformation p)
  {
    int shapes=EdgeSubdivisionHandler.debugFlag;
    Graph g = p.getGraph();

    for (int i = triples.size() - 1; i >= 0; i--)
    {
      NodeTriple nt = (NodeTriple) triples.get(i);
      Node middle = nt.getMiddle();
      Node end = nt.getAfter();
      // Only middle and after are ever joined; before only decides which dart state qualifies.
      Edge original = middle.getEdge(end);
      // if middle and end are already connected there is no need to
      // create a new edge, the existing edge is marked instead
      if (original == null)
      {
        EdgeCursor ec;
        int faceconnections = 0;
        Edge inEdge = null;
        Edge outEdge = null;
        Edge inRev = null;
        Face inFace,outFace;
        int origRun = 0;
        // 1 if the first node of the triple has exactly one inserted edge
        int insFlag=0;
        // insFlag selects the qualifying state at both middle and end: BACKWARD when the triple's
        // first node has exactly one inserted edge, FORWARD otherwise.
        Node prev=nt.getBefore();
        if(countInsertedEdges(prev, p)[0]==1)
        {
          insFlag=1;
        }
        ec = middle.outEdges();

        while (ec.ok())
        {

          Edge e = ec.edge();
          origRun = orientation.getState(e);
          if(shapes!=0)
            break;

          if ((origRun == StAugmenter.BACKWARD && insFlag==1) ||
              (orientation.getState(e) == StAugmenter.FORWARD && insFlag==0))
          {
            inEdge = e;
            // cyclicPrev followed by cyclicNext returns the cursor to e, so ec.next continues the
            // scan; inRev is the reverse of the dart before e.
            ec.cyclicPrev();
            inRev = p.getReverse(ec.edge());
            ec.cyclicNext();
            faceconnections++;
          }
          ec.next();
          if(shapes!=0)
            break;
        }

        ec = end.outEdges();
        while (ec.ok())
        {
          Edge e = ec.edge();
          origRun = orientation.getState(e);
          if(shapes!=0)
            break;
          if ((origRun == StAugmenter.BACKWARD && insFlag==1) ||
              (orientation.getState(e) == StAugmenter.FORWARD && insFlag==0))
          {
            outEdge = e;
            faceconnections++;
          }
          ec.next();
          if(shapes!=0)
            break;
        }

        // An edge is created only when exactly one dart qualifies at each end (faceconnections is
        // 2) and the face of inEdge equals the face of outEdge's reverse. The split then stays
        // inside that one face.
        if ((outEdge != null) && (inEdge != null))
        {
          outFace = p.faceOf(p.getReverse(outEdge));
          inFace = p.faceOf(inEdge);

          if (faceconnections == 2 && inFace == outFace)
          {
            // create new edge which connects middle and end
            Edge newEdge = g.createEdge(middle, end);
            markedEdges.setBool(newEdge, true);
            // new edge has no direction
            orientation.setState(newEdge, StAugmenter.NONE);
            p.markAsOriginalEdge(newEdge);
            // split the currently examined face
            p.splitFace(inFace, newEdge, inRev, p.getReverse(outEdge));
          }
        }
      }else
      {
        // mark the existing edge
        markedEdges.setBool(original, true);
      }
    }
  }


  /**
   * Holder for a marked node (before) and the two neighbours that may be joined (middle, after);
   * fields are set only in the constructor.
   */
  static class NodeTriple
  {
    private Node before;
    private Node middle;
    private Node after;

    NodeTriple(Node before, Node middle, Node after)
    {
      this.before = before;
      this.middle = middle;
      this.after  = after;
    }


    public Node getBefore()
    {
      return before;
    }


    public Node getMiddle()
    {
      return middle;
    }


    public Node getAfter()
    {
      return after;
    }
  }
}
