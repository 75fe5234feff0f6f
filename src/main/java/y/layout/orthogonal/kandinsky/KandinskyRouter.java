/*
 * Builds and solves a min-cost flow network that gives an orthogonal drawing its angles and bends
 * on the planar embedding in `planar`. `buildNetwork` creates a source S and a sink T, one node
 * per regular vertex and per face, and extra nodes for bend groups, small nodes and, around each
 * regular vertex, hub and NC nodes. It returns the total supply pushed out of S. `computeCost`
 * solves the network with `pathSearch`, turns the flow on face arcs into '<'/'>' strings per edge
 * and sets each edge's angle. The helper edge maps are created in `buildNetwork` and disposed in
 * `computeCost`, so the two must run in that order. `nodeHubEdge` exists only while `route` runs.
 */
package y.layout.orthogonal.kandinsky;

import java.util.ArrayList;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.layout.orthogonal.common.OrthogonalConstants;
import y.layout.planar.Face;
import y.layout.planar.FaceCursor;
import y.layout.planar.FaceMap;
import y.util.DataProviderAdapter;
import y.util.Timer;

public class KandinskyRouter extends KandinskyBase {

  /**
   * Side codes for bend groups and for `sideOfEdge`; `BOTH_SIDES` equals `TWO`, which marks the
   * group type checked for small nodes.
   */
  final static protected int UNDEFINED_SIDE=-1;
  final static protected int SOURCE_SIDE=0;
  final static protected int TARGET_SIDE=1;
  final static protected int BOTH_SIDES=2;
  final static protected int ANY_SIDE=3;

  final static protected int NONE_BEND=0;
  final static protected int START_BEND=1;
  final static protected int END_BEND=2;


  final static protected Integer TWO=new Integer(2);
  /**
   * Per original node, a `YList` of `BendGroup` objects; every use casts the entry without a null
   * check, so each node read needs a list.
   */
  protected NodeMap nodeBends;
  /**
   * Default weight 1 for every edge; the weight becomes the capacity of face-to-face arcs, NC arcs
   * and bend arcs.
   */
  protected DataProvider edgeWeights = new DataProviderAdapter() {
    public int getInt(Object o) {
      return 1;
    }
  };

  protected boolean fixedBends;
  /**
   * Maps a bendable edge entering a small node to the network arc that lets its bend move to the
   * small node's side.
   */
  private EdgeMap bendEdges;

  /**
   * Maps a small node with a source-side group to that group's first edge, used to find the bend
   * arc's tail and the angle to widen.
   */
  private NodeMap nodeHubEdge;

  private EdgeMap edgeBends;

  private EdgeMap bendable;

  /**
   * When set, `route` writes the bends into this map and does not call `planar.assignBends`
   * itself.
   */
  public void setEdgeBends(EdgeMap edgeBends) {
    this.edgeBends = edgeBends;
  }

  public void setBendable(EdgeMap bendable) {
    this.bendable = bendable;
  }

  public void setEdgeWeights(DataProvider edgeWeights) {
    this.edgeWeights = edgeWeights;
  }


  public void setNodeBends(NodeMap nd) {
    nodeBends=nd;
  }

  public void setFixedBends(boolean fixedBends) {
    this.fixedBends = fixedBends;
  }

  /**
   * Marks the router uninitialized, then orthogonalizes into either a temporary bend map that is
   * applied to the embedding and disposed, or the caller's map.
   */
  public void route() {
    setInitialized(false);
    nodeHubEdge = orthoGraph.createNodeMap();

    if (edgeBends==null) {
      EdgeMap bends=orthoGraph.createEdgeMap();
      orthogonalize(bends);
      planar.assignBends(bends,orthoGraph.edges().edge(),OrthogonalConstants.DEFAULT);
      orthoGraph.disposeEdgeMap(bends);

    } else {
      orthogonalize(edgeBends);
    }
    // `nodeHubEdge` is released here, so `buildNetwork` and `computeCost` can use it only while
    // `route` is running.
    orthoGraph.disposeNodeMap(nodeHubEdge);
  }



  /**
   * Fills `graph` with the network and returns the summed value of every S arc. For example, a
   * regular vertex with in-degree 3 and no groups adds 1, and an inner triangle face adds 1.
   * `endnodes` receives S and T.
   */
  protected int buildNetwork(final Graph graph, final EdgeMap capacities, final ArrayList netEdges, final Node[] endnodes,
                             final NodeMap nodeNames, final ArrayList groups) {
    firstEdges = orthoGraph.createEdgeMap();
    secondEdges = orthoGraph.createEdgeMap();
    faceEdges = orthoGraph.createEdgeMap();
    rightFaceEdges = orthoGraph.createEdgeMap();
    leftFaceEdges = orthoGraph.createEdgeMap();
    bendEdges = orthoGraph.createEdgeMap();
    // Maps each original edge to the network node its flow enters from; this is read when face
    // arcs are attached.
    EdgeMap edgeEndNodes = orthoGraph.createEdgeMap();
    Node v, u, node;
    Edge edge;
    FaceMap faceNodes = planar.createFaceMap();

    nextEdges = graph.createEdgeMap();
    prevEdges = graph.createEdgeMap();

    Node s = graph.createNode();  //source
    nodeNames.set(s, "S");
    Node t = graph.createNode();  //target
    nodeNames.set(t, "T");
    endnodes[0] = s;
    endnodes[1] = t;

    YCursor bendCursor;
    EdgeCursor ec;

    int flow = 0;

    // For each bendable edge, records which side of the edge a group at its target lies on, seen
    // from the edge itself.
    EdgeMap sideOfEdge = orthoGraph.createEdgeMap();
    if (bendable!=null) {
      ec = orthoGraph.edges();
      while (ec.ok()) {
        edge = ec.edge();
        if (bendable.getBool(edge)) {
          YList list = (YList) nodeBends.get(edge.target());
          Edge reverse = planar.getReverseEdge(edge);
          bendCursor = list.cursor();
          while (bendCursor.ok()) {
            BendGroup bg = (BendGroup) bendCursor.current();
            Edge e = bg.edges().edge();
            // The group at the target lists the reverse edge first, so the side is mirrored: a
            // source-side group there means `TARGET_SIDE` here.
            if (e == reverse) {
              if (bg.getType() == SOURCE_SIDE) {
                sideOfEdge.setInt(edge, TARGET_SIDE);
              } else if (bg.getType() == BOTH_SIDES) {
                sideOfEdge.setInt(edge, BOTH_SIDES);
              } else {
                sideOfEdge.setInt(edge, SOURCE_SIDE);
              }
            }
            bendCursor.next();
          }
        }
        ec.next();
      }
    }

    EdgeBend b;
    //add node-flow-edges
    for (NodeCursor nc = orthoGraph.nodes(); nc.ok(); nc.next()) {
      node = nc.node();
      boolean isSmallNode = planar.isSmallNode(node);
      // A small node gets one network node per end edge, and each of those nodes gets 1 unit from
      // S, unless it has a group of type 0 (`SOURCE_SIDE`).
      if (isSmallNode) {
        Edge es = null;
        Edge et = null;

        if (nodeBends != null)
        for (bendCursor = ((YList) nodeBends.get(node)).cursor(); bendCursor.ok(); bendCursor.next()) {
          BendGroup bs = (BendGroup) bendCursor.current();
          if (bs.getType() == 0) {
            // `et` is the group's first edge and `es` its last.
            EdgeCursor bec = bs.edges();
            et = bec.edge();
            bec.toLast();
            es = bec.edge();
          }
        }

        if (es==null) {
          int index=0;
          Node[] vn = new Node[2];
          for (ec=node.outEdges();ec.ok();ec.next(),index++) {
            edge = ec.edge();
            vn[index] = graph.createNode();
            Edge e = graph.createEdge(s, vn[index]);
            capacities.set(e, dummyInfo);
            b = new EdgeBend(e, 1);
            netEdges.add(b);
            flow++;
            edgeEndNodes.set(edge, vn[index]);
          }
        } else {
          Node[] vn = new Node[2];
          edge = es;
          // Walks from `es` to its cyclic successor, giving each a network node; the one for `et`
          // gets 2 units from S. An arc from the second node to the first links them.
          for (int index=0;index<2;index++) {
            vn[index] = graph.createNode();
            edgeEndNodes.set(edge, vn[index]);
            if (edge == et) {
              Edge e = graph.createEdge(s, vn[index]);
              capacities.set(e, dummyInfo);
              b = new EdgeBend(e, 2);
              netEdges.add(b);
              flow += 2;
            }
            edge = planar.getEmbedding().cyclicNextEdge(edge);
          }
          edge=graph.createEdge(vn[1],vn[0]);
          b=new EdgeBend(edge,1);
          netEdges.add(b);
          nodeHubEdge.set(node,et);
        }
      }
    }

    //add vertex-flow-edges for all other nodes
    for (NodeCursor nc = orthoGraph.nodes(); nc.ok(); nc.next()) {
      node = nc.node();
      if (planar.isSmallNode(node)) {
        continue;
      }
      v = graph.createNode();
      nodeNames.set(v, "V(" + node + ")");
      // A vertex supplies 4 minus its in-degree. For example, in-degree 6 gives -2, which becomes
      // an arc to T worth 2.
      int supply = 4 - node.inDegree();
      if (nodeBends != null) {
        for (bendCursor = ((YList) nodeBends.get(node)).cursor(); bendCursor.ok(); bendCursor.next()) {
          BendGroup bs = (BendGroup) bendCursor.current();
          // Each bend group gets a node `u` joined to `v` in both directions with the group's
          // capacity.
          u = graph.createNode();
          edge = graph.createEdge(u, v);
          capacities.set(edge, bs.getCapacity());
          b = new EdgeBend(edge, node.inDegree());
          netEdges.add(b);
          edge = graph.createEdge(v, u);
          capacities.set(edge, bs.getCapacity());
          b = new EdgeBend(edge, 3);
          netEdges.add(b);
          // The group's own supply is its type minus its offset; it is taken out of the vertex's
          // supply and routed to S or T through `u` instead.
          int groupSupply = bs.getType() - bs.getOffset();
          supply -= groupSupply;
          if (groupSupply > 0) {
            edge = graph.createEdge(s, u);
            capacities.set(edge, dummyInfo);
            b = new EdgeBend(edge, groupSupply);
            netEdges.add(b);
            flow += groupSupply;
          } else if (groupSupply < 0) {
            edge = graph.createEdge(u, t);
            capacities.set(edge, dummyInfo);
            b = new EdgeBend(edge, -groupSupply);
            netEdges.add(b);
          }
          EdgeCursor bec = bs.edges();
          // Skips the group's first edge; the remaining group edges take their flow from `u`,
          // while the first keeps `v` through the loop below.
          for (bec.next(); bec.ok(); bec.next()) {
            edgeEndNodes.set(bec.edge(), u);
          }
        }
      }
      for (ec = node.outEdges(); ec.ok(); ec.next()) {
        edge = ec.edge();
        if (edgeEndNodes.get(edge) == null) {
          edgeEndNodes.set(edge, v);
        }
      }
      if (supply > 0) {
        edge = graph.createEdge(s, v);
        capacities.set(edge, dummyInfo);
        b = new EdgeBend(edge, supply);
        netEdges.add(b);
        flow += supply;
      }
      if (supply < 0) {
        edge = graph.createEdge(v, t);
        capacities.set(edge, dummyInfo);
        b = new EdgeBend(edge, -supply);
        netEdges.add(b);
      }
    }


    //add face-flow-edges
    {
      int index = 0;

      for (FaceCursor fc = planar.faces(); fc.ok(); fc.next()) {
        v = graph.createNode();
        final Face face = fc.face();
        nodeNames.set(v, "F(" + (index++) + ")");

        // Inner faces with fewer than 4 edges supply 4 minus size, larger inner faces demand size
        // minus 4, and the outer face demands size plus 4. For example, an outer face with 6 edges
        // demands 10.
        int outDegree=face.edges().size();
        if (outDegree<4 && planar.getOuterFace() != face) {
          //4-face.edgesCount flow supplied
          edge = graph.createEdge(s, v);
          capacities.set(edge, dummyInfo);
          b = new EdgeBend(edge, 4-face.edges().size());
          netEdges.add(b);
          flow += 4-face.edges().size();
        }
        if (face.edges().size() > 4 && planar.getOuterFace() != face) {
          //face.edgesCount-4 demand required
          edge = graph.createEdge(v, t);
          capacities.set(edge, dummyInfo);
          b = new EdgeBend(edge, face.edges().size()-4);
          netEdges.add(b);
        }
        if (planar.getOuterFace() == face) {
          //face.edgesCount+4 demand required
          edge = graph.createEdge(v, t);
          capacities.set(edge, dummyInfo);
          b = new EdgeBend(edge, face.edges().size()+4);
          netEdges.add(b);
        }
        faceNodes.set(face, v);

      }

      //for all edges of each face an edge from its face node to the adjacent face node
      for (FaceCursor fc = planar.faces(); fc.ok(); fc.next()) {
        final Face face = fc.face();

        v = (Node) faceNodes.get(face);
        for (ec = face.edges(); ec.ok(); ec.next()) {
          edge = ec.edge();

          // The face on the far side of an edge is the face of its reverse edge; this arc's flow
          // is read back as the edge's bend count in `computeCost`.
          u = (Node) faceNodes.get(planar.getFace(planar.getReverseEdge(edge)));
          //create edge from current face node to the face node on the other side of this edge
          Edge aE = graph.createEdge(v, u);
          capacities.set(aE, new Integer(edgeWeights.getInt(edge)));
          faceEdges.set(edge, aE);
          b = new EdgeBend(aE, Integer.MAX_VALUE);
          netEdges.add(b);

          // The arc from the edge's end node into its left face carries the angle flow, and
          // `firstEdges` keeps it for `computeCost`. Edges leaving a dummy node get 0 here instead
          // of 3.
          Edge endEdge = graph.createEdge((Node) edgeEndNodes.get(edge), v);
          capacities.set(endEdge, dummyInfo);
          if (planar.isDummyNode(edge.source())) {
            b = new EdgeBend(endEdge, 0);
            netEdges.add(b);
          } else {
            b = new EdgeBend(endEdge, 3);
            netEdges.add(b);
          }
          firstEdges.set(edge, endEdge);
        }
      }


      EdgeMap hubEdge=orthoGraph.createEdgeMap();
      final ArrayList list=new ArrayList();

      {
        //hub nodes and NC nodes for every node that is neither a dummy nor a small node
        for (NodeCursor nc = orthoGraph.nodes(); nc.ok(); nc.next()) {

          v = nc.node();

          boolean special = isDummyOrSmall(v);
          // Regular vertices get hubs; with `skipSmallNodes` set, only those with in-degree above
          // 4 do.
          if (!special && (!skipSmallNodes || v.inDegree()>4)) {

            for (ec=v.outEdges();ec.ok();ec.next()) {
              edge=ec.edge();
              Node hv = graph.createNode();
              Node vLast=(Node)edgeEndNodes.get(edge);
              nodeNames.set(hv, "H("+v.index()+","+nodeNames.get(faceNodes.get(planar.getFace(edge)))+")");
              hubEdge.set(edge,hv);
              // `edge` is reassigned to the new arc here, so `secondEdges` must be keyed by
              // `ec.edge()` below.
              edge=graph.createEdge(hv,vLast);
              capacities.set(edge,dummyInfo);
              b=new EdgeBend(edge,1);
              netEdges.add(b);
              secondEdges.set(ec.edge(),edge);
            }

            ec.toFirst();
            edge=ec.edge();

            Edge lastLeft = null;
            Edge lastRight = null;
            Edge firstLeft = null;
            Edge firstRight = null;

            ArrayList bendList = new ArrayList();

            index = 0;
            // Visits each cyclically consecutive pair of out edges exactly once, the last pairing
            // wrapping back to the first. `e` is the earlier edge and `edge` the later one.
            while (index<v.outDegree()) {
              ec.cyclicNext();

              Edge e = edge;
              edge=ec.edge();

              Face left = planar.getFace(edge);
              Face right = planar.getFace(e);
              // NC-L is fed from the face left of `edge` and feeds `e`'s hub; NC-R is fed from the
              // face right of `e` and feeds `edge`'s hub.
              Node next=graph.createNode(),
                  prev=graph.createNode();

              list.add(next);
              list.add(prev);

              nodeNames.set(next,"NC-L ("+e.target()+","+v+")");
              nodeNames.set(prev,"NC-R ("+e.target()+","+v+")");

              int weight = edgeWeights.getInt(e);
              Edge leftEdge=graph.createEdge((Node)faceNodes.get(left),next);
              capacities.setInt(leftEdge,weight);
              b=new EdgeBend(leftEdge,1);
              netEdges.add(b);
              leftFaceEdges.set(e,leftEdge);

              Edge rightEdge=graph.createEdge((Node)faceNodes.get(right),prev);
              capacities.setInt(rightEdge,weight);
              b=new EdgeBend(rightEdge,1);
              netEdges.add(b);
              rightFaceEdges.set(e,rightEdge);

              Edge leftHub=graph.createEdge(next,(Node)hubEdge.get(e));
              capacities.set(leftHub,dummyInfo);

              Edge rightHub=graph.createEdge(prev,(Node)hubEdge.get(edge));
              capacities.set(rightHub,dummyInfo);

              //link the hub edges around the node into two chains
              if (lastLeft!=null) {
                prevEdges.set(leftHub,lastLeft);
                nextEdges.set(lastLeft,leftHub);
              }
              if (lastRight!=null) {
                nextEdges.set(rightHub,lastRight);
                prevEdges.set(lastRight,rightHub);
              }
              lastRight=rightHub;
              lastLeft=leftHub;
              if (firstRight==null) firstRight=lastRight;
              if (firstLeft==null) firstLeft=lastLeft;

              // Both hub arcs of one pair are registered in a single `EdgeBend` and collected per
              // vertex in `groups`.
              EdgeBend mb = new EdgeBend(1);
              mb.addEdge(rightHub);
              mb.addEdge(leftHub);
              netEdges.add(mb);
              bendList.add(mb);

              if (bendable!=null && bendable.getBool(e) && planar.isSmallNode(e.target())) {
                Node hubNode=null;
                // `BOTH_SIDES` attaches the bend arc to NC-L, `TARGET_SIDE` to NC-R, and
                // `SOURCE_SIDE` adds none; any other recorded side raises an exception.
                if (sideOfEdge.getInt(e)==BOTH_SIDES) {
                  hubNode=next;
                } else if (sideOfEdge.getInt(e) == TARGET_SIDE) {
                  hubNode = prev;
                } else if (sideOfEdge.getInt(e) == SOURCE_SIDE) {
                  hubNode = null;
                } else {
                  throw new RuntimeException("Cannot assign kandinsky bend !!!!! "+e);
                }
                if (hubNode!=null && e!=null && nodeHubEdge.get(e.target())!=null) {
                  // The bend arc starts at the end node of the edge after the small node's hub
                  // edge and ends at the chosen NC node.
                  Edge bendEdge=graph.createEdge((Node) edgeEndNodes.get(planar.getEmbedding()
                      .cyclicNextEdge((Edge) nodeHubEdge.get(e.target()))),hubNode);
                  capacities.setInt(bendEdge,weight);
                  netEdges.add(new EdgeBend(bendEdge,1));
                  bendEdges.set(e,bendEdge);
                }
              }
              index++;
            }

            groups.add(bendList);
            prevEdges.set(firstLeft,lastLeft);
            nextEdges.set(lastLeft,firstLeft);
            nextEdges.set(firstRight,lastRight);
            prevEdges.set(lastRight,firstRight);
          }

        }
      }


      BendGroup aG;
      for (NodeCursor nc = orthoGraph.nodes(); nc.ok(); nc.next()) {
        v = nc.node();
        if (planar.isSmallNode(v) && nodeBends != null) {
          YList yList=(YList)nodeBends.get(v);
          // For each small node, every group's second edge gets the group capacity on its
          // `firstEdges` arc. Bend arcs of edges entering the node get the capacity of the last
          // type-2 group, or this default when there is none.
          int maxEqualEntrants=1073741823;
          int aFlow;
          for (bendCursor = yList.cursor(); bendCursor.ok();bendCursor.next()) {
            aG = (BendGroup) bendCursor.current();
            aFlow = aG.getCapacity();
            EdgeCursor ec2=aG.edges();
            ec2.next();
            capacities.setInt((Edge)firstEdges.get(ec2.edge()),aFlow);

            int ver=aG.getType();

            if (ver==TWO.intValue()) {
              maxEqualEntrants=aFlow;
            }
          }

          for (ec = v.outEdges(); ec.ok(); ec.next()) {
            edge=(Edge)bendEdges.get(planar.getReverseEdge(ec.edge()));
            if (edge != null) {
              capacities.setInt(edge, maxEqualEntrants);
            }
          }
        }
      }

      //move the capacity of an NC node with a single entry and exit to its exit edge
      for (int i=0;i<list.size();i++) {
        Node ncNode=(Node)list.get(i);
        // An NC node with one arc in and one arc out, a positive in-capacity and a zero
        // out-capacity has the capacity moved to its out arc. NC nodes that receive a bend arc
        // have two in arcs and are left alone.
        if (ncNode.inDegree()<=1 &&
            ncNode.outDegree()<=1 && capacities.getInt(ncNode.firstInEdge())>0 &&
            capacities.getInt(ncNode.firstOutEdge())==0) {

          capacities.setInt(ncNode.firstOutEdge(), capacities.getInt(ncNode.firstInEdge()));
          capacities.setInt(ncNode.firstInEdge(), 0);
        }
      }
      orthoGraph.disposeEdgeMap(hubEdge);
    }
    orthoGraph.disposeEdgeMap(edgeEndNodes);
    orthoGraph.disposeEdgeMap(sideOfEdge);

    return flow;
  }

  /**
   * Solves the network with capacities `s` and stores the cost-optimal flow in `l`. It then writes
   * per-edge bend strings into `names` and angles into `planar`, disposes the maps made by
   * `buildNetwork`, and returns the solver's cost.
   */
  protected double computeCost(final Graph graph, final int flow, final EdgeMap s,
                               final Node[] endnodes,final ArrayList groups,final ArrayList netEdges,
                               final EdgeMap names, final NodeMap nodeNames) {
    final Timer dt=new Timer();
    EdgeMap l=graph.createEdgeMap();
    double rv=-1;
    double cost=pathSearch.solve(graph,endnodes[0],endnodes[1],s,l,flow,groups,netEdges, prevEdges, nextEdges);
    dt.reset();

    for (EdgeCursor ec = orthoGraph.edges(); ec.ok(); ec.next()) {
      Edge e=ec.edge();
      Edge ed=planar.getReverseEdge(ec.edge());
      StringBuffer sb=new StringBuffer();
      Object obj=leftFaceEdges.get(e);

      // The string reads the right NC flow of `e` as '<', then its left NC flow as '>', the face
      // flow across `ed` as '>' and across `e` as '<', then the left and right NC flows of `ed`.
      int i1 = rightFaceEdges.get(e)==null?0:l.getInt(rightFaceEdges.get(e));
      appendRepeated(sb,i1,'<');
      i1 = obj==null?0:l.getInt(obj);
      appendRepeated(sb,i1,'>');
      i1=l.getInt(faceEdges.get(e));
      appendRepeated(sb,l.getInt(faceEdges.get(ed)),'>');
      appendRepeated(sb,i1,'<');
      obj=leftFaceEdges.get(ed);
      Object objr=rightFaceEdges.get(ed);
      i1=obj==null?0:l.getInt(obj);
      int i2=objr==null?0:l.getInt(objr);
      appendRepeated(sb,i1,'<');
      appendRepeated(sb,i2,'>');

      // An edge and its reverse use the same six flow amounts, so both strings are equally long;
      // `totalLength` is halved after the loop to count each pair once.
      totalLength+=sb.length();
      names.set(e,sb.toString());
      // The angle is the flow into the left face minus the flow out of the hub, plus one. For
      // example, 2 in and 1 out gives angle 2.
      i1=l.getInt(firstEdges.get(e))-(secondEdges.get(e)==null?0:l.getInt(secondEdges.get(e)))+1;
      planar.setAngle(e,i1);
    }

    for (NodeCursor nc=orthoGraph.nodes(); nc.ok();nc.next()) {
      Node node=nc.node();
      // For a bendable edge entering a small node whose bend arc carries flow, widens the hub-edge
      // angle by that flow. It then moves the edge's strings onto the next out edge cyclically
      // after it and clears both strings of the edge.
      if (planar.isSmallNode(node)) {
        for (EdgeCursor ec=node.outEdges(); ec.ok();ec.next()) {
          Edge ed=planar.getReverseEdge(ec.edge());
          if (bendable != null && bendable.getBool(ed)) {
            Edge edN=(Edge)nodeHubEdge.get(node);
            Edge ded=(Edge)bendEdges.get(ed);
            if (ded!=null) {
              int dif=l.getInt(ded);
              if (dif>0) {
                planar.setAngle(edN,planar.getAngle(edN)+dif);
                Edge edL=planar.getReverseEdge(ed);
                String sL=(String)names.get(ed);
                String sR=(String)names.get(edL);
                EdgeCursor drE=node.outEdges(edL);
                drE.cyclicNext();
                Edge drEn=drE.edge();
                Edge drL=planar.getReverseEdge(drE.edge());
                String srL=(String)names.get(drEn);
                String srR=(String)names.get(drL);
                // Prepends the moved edge's string to the next edge's string and appends it on the
                // reverse side, keeping the reading order along the path.
                names.set(drEn,sL+srL);
                names.set(drL,srR+sR);
                names.set(ed,"");
                names.set(edL,"");
              }
            }
          }
        }
      }
    }
    totalLength/=2;
    orthoGraph.disposeEdgeMap(firstEdges);
    orthoGraph.disposeEdgeMap(secondEdges);
    orthoGraph.disposeEdgeMap(faceEdges);
    orthoGraph.disposeEdgeMap(rightFaceEdges);
    orthoGraph.disposeEdgeMap(leftFaceEdges);
    orthoGraph.disposeEdgeMap(bendEdges);
    graph.disposeEdgeMap(l);
    return cost;
  }

  /**
   * True for nodes that get no hub or NC nodes in `buildNetwork`.
   */
  private boolean isDummyOrSmall(Node node) {
    return planar.isDummyNode(node)||planar.isSmallNode(node);
  }
}
