/*
 * Turns a connected planar embedding, whose darts carry FORWARD, BACKWARD or NONE states through
 * the handler, into an st-graph by inserting edges. augment runs the steps in order. findOuterFace
 * picks the face whose large-minus-small switch angle count is 2. saturateFace then splits faces
 * until each inner face has one source switch and one sink switch, and augmentOuterFace connects
 * switches on the outer face. findGlobalEndpoints records the final source and sink. Every
 * inserted edge gets state FORWARD and its reverse BACKWARD, and the getters answer only after
 * augment has reached the end of these steps.
 */
package y.layout.orthogonal.biconnected;

import java.util.ArrayList;

import y.algo.GraphConnectivity;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.YList;
import y.layout.planar.Face;
import y.layout.planar.FaceCursor;
import y.layout.planar.PlanarInformation;
import y.util.D;

/**
 * Augments a planar embedded graph with upward edges until it is an st-graph
 * with one global source and one global sink.
 */
public class StAugmenter
{
  /**
   * Embedding whose faces are walked and split; its outer face is reassigned whenever an inserted
   * edge splits the outer face.
   */
  private PlanarInformation planarInfo;
  private Graph graph;
  // edges inserted during the augmentation
  private EdgeList upwardEdges;
  /**
   * Set by augment once the endpoints are determined; the three getters throw a RuntimeException
   * while it is false.
   */
  private boolean augmented;
  // graph specific information: direction and incoming/outgoing edge
  private EdgeSubdivisionHandler handler;
  // global source and sink
  private Node globalSource = null;
  /**
   * Both endpoints stay null until augmentOuterFace or findGlobalEndpoints assigns them;
   * checkPreconditions rejects a null value.
   */
  private Node globalSink = null;

  // node is a source
  public static final int SOURCE   = 0;
  // node is an internal node
  public static final int INTERNAL = 1;
  // node is a sink
  public static final int SINK     = 2;
  // edge is directed forward
  public static final int FORWARD  = 1;
  // edge is not directed at all
  public static final int NONE     = 0;
  // edge is directed backward
  public static final int BACKWARD = 2;

  /**
   * Constructor.
   * @param planarInfo the planar embedding of the graph.
   * @param handler the direction information of the edges.
   */
  public StAugmenter(PlanarInformation planarInfo,
      EdgeSubdivisionHandler handler)
  {
    this.handler    = handler;
    this.planarInfo = planarInfo;
    // The graph is always the one owned by the embedding, so edges created on it can be registered
    // with planarInfo and split its faces.
    this.graph      = planarInfo.getGraph();
    this.upwardEdges = new EdgeList();
    this.augmented  = false;
  }


  /**
   * Provides access to all previously added edges.
   * @return the upward edges.
   */
  public EdgeList getUpwardEdges()
  {
    // Holds every edge created by saturateFace and augmentOuterFace in creation order; access is
    // refused until augment has finished.
    if (augmented)
    {
      return upwardEdges;
    } else
    {
      throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
    }
  }


  /**
   * Determines the global source of the graph.
   * @return global source.
   */
  public Node getGlobalSource()
  {
    // Returns the value as last written by findGlobalEndpoints, which may replace the node chosen
    // in augmentOuterFace.
    if (augmented)
    {
      return globalSource;
    } else
    {
      throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
    }
  }


  /**
   * Determines the global sink of the graph.
   * @return global sink.
   */
  public Node getGlobalSink()
  {
    if (augmented)
    {
      return globalSink;
    } else
    {
      throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
    }
  }


  /**
   * Augments the graph to an st-graph.
   */
  public void augment()
  {
    int shapes=handler.debugFlag;
    YList faceList = new YList();
    D.bug(this,0,"STARTING ST-AUGMENTATION");
    // A disconnected graph is rejected before any face is walked or any edge is inserted.
    if (!GraphConnectivity.isConnected(graph))
    {
      throw new RuntimeException(
          "graph is not connected: cannot handle this yet!");
    }

    // Step 1: a.)
    findOuterFace();

    // Faces are copied into faceList so the work list can grow: each split in saturateFace pops
    // one face and appends the two faces it creates.
    FaceCursor fc = planarInfo.faces();
    while (fc.ok())
    {
      // collect all faces
      faceList.add(fc.face());
      fc.next();
      if(shapes!=0)
        return;
    }

    // Step 1: b.) saturate all faces
    while (!faceList.isEmpty())
    {
      // The outer face is re-read on every pass because a split of the outer face in saturateFace
      // replaces it. The loop ends once every face popped needs no split.
      saturateFace(faceList, planarInfo.getOuterFace());
      if(shapes!=0)
        return;
    }

    // Step 2: saturate outer face
    augmentOuterFace();
    // find source and sink
    findGlobalEndpoints();

    // The flag is set before checkPreconditions runs, so the getters still answer if a check then
    // throws.
    augmented = true;

    // Any failed check throws a RuntimeException; edges already inserted stay in the graph.
    checkPreconditions();
  }


  /**
   * Saturates the outer face of the graph.
   */
  private void augmentOuterFace()
  {
    int shapes=handler.debugFlag;
    // collect global source and sink edges
    EdgeList globalSourceEdgeList = new EdgeList();
    EdgeList globalSinkEdgeList   = new EdgeList();
    // reverse edges of the inserted edges
    EdgeList lSymbolAndStartedgeList = new EdgeList();
    // save global start and end points of face walk
    Edge      firstEdge;
    Edge      lastEdge;
    Edge      ssEdge;
    ArrayList nodeList;
    ArrayList edgeList;
    // keep track of source and sink nodes; each pass sets the type of every node it reads
    NodeMap nodeTypeMap = graph.createNodeMap();

    D.bug(this,0,"AUGMENTING OUTER FACE");

    // Each pass rebuilds the switch sequence of the current outer face from scratch and inserts at
    // most one edge; the loop ends only when no L S L pattern remains.
    while (true)
    {
      nodeList = new ArrayList();
      edgeList = new ArrayList();

      // One letter per switch, a node where the dart entering it and the dart leaving it have
      // different states: L for a large angle, S for a small one. nodeList and edgeList hold the
      // matching node and entering dart at the same index.
      String lsymbolSequence = "";

      // Step 2: a.) walk along outer face

      // firstEdge marks where the walk started, so the loop stops once the leaving dart wraps
      // around to it.
      EdgeCursor ec = planarInfo.getOuterFace().edges();
      // keep track of end of face
      firstEdge = ec.edge();

      while (ec.ok())
      {
        lastEdge = ec.edge();
        Node currentNode = lastEdge.target();
        // get directions of the incoming and the outgoing edge
        int startEdgeRun = handler.getState(lastEdge);
        // cyclicNext wraps from the last dart to the first, so the final node's leaving dart is
        // the first dart of the face.
        ec.cyclicNext();
        ssEdge = ec.edge();
        int endEdgeRun   = handler.getState(ssEdge);
        D.bug(this,1,"currentNode: " + currentNode);
        D.bug(this,1,"  inedge: " + lastEdge + " direction: " + startEdgeRun);
        D.bug(this,1,"  outedge: " + ssEdge + "  direction: " + endEdgeRun);
        // check turning angle with respect to directions of incident
        // edges
        if (startEdgeRun != endEdgeRun)
        {
          // get large or small angle
          if (startEdgeRun == FORWARD)
          {
            // After a FORWARD dart, the corner is large when the leaving dart is the edge the
            // handler stores as incoming at its source. After any other state, the test uses the
            // stored outgoing edge instead.
            if (ssEdge == handler.getIncoming(ssEdge.source()))
            {
              lsymbolSequence += "L";
              D.bug(this,2,"  1.1 angle is large");
            } else
            {
              lsymbolSequence += "S";
              D.bug(this,2,"  1.2 angle is small");
            }
          } else
          {
            if (ssEdge == handler.getOutgoing(ssEdge.source()))
            {
              lsymbolSequence += "L";
              D.bug(this,2,"  2.1 angle is large");
            } else
            {
              lsymbolSequence += "S";
              D.bug(this,2,"  2.2 angle is small");
            }
          }
          // Step 2: b.) check incident edges to see if currentNode
          // is source or sink
          int forward  = 0;
          int backward = 0;
          // All darts leaving currentNode are counted. Only BACKWARD darts make a sink and only
          // FORWARD darts a source. Mixed states, or no FORWARD or BACKWARD dart at all, count as
          // internal.
          EdgeCursor edgeCursor = currentNode.outEdges();
          while (edgeCursor.ok())
          {
            int state = handler.getState(edgeCursor.edge());
            if (state == FORWARD)
            {
              forward++;
            } else if (state == BACKWARD)
            {
              backward++;
            }
            edgeCursor.next();
            if(shapes!=0)
              break;
          }
          if (forward == 0 && backward > 0)
          {
            // sink
            D.bug(this,0,currentNode + " is SINK");
            nodeTypeMap.setInt(currentNode, SINK);
          } else if (forward > 0 && backward == 0)
          {
            // source
            D.bug(this,0,currentNode + " is SOURCE");
            nodeTypeMap.setInt(currentNode, SOURCE);
          } else
          {
            D.bug(this,0,currentNode + " is INTERNAL NODE");
            nodeTypeMap.setInt(currentNode, INTERNAL);
          }
          nodeList.add(currentNode);
          edgeList.add(lastEdge);
        } else
        {
          D.bug(this,0,currentNode + " is an INTERNAL NODE");
        }
        // stop when the face walk is complete
        if (ssEdge == firstEdge)
          break;
      }
      // append the first two nodes as sentinel so that sequences
      // wrapping around the end of the face walk are found
      nodeList.add(nodeList.get(0));
      edgeList.add(edgeList.get(0));
      nodeList.add(nodeList.get(1));
      edgeList.add(edgeList.get(1));
      // Example: LSLS becomes LSLSLS and indexOf("LSL") finds 0. A match starting near the end can
      // still read index+2 from the duplicated first two entries.
      lsymbolSequence = lsymbolSequence + lsymbolSequence.substring(0, 2);

      D.bug(this,0,"*** lSymbolSequence: "+lsymbolSequence);
      // look for L S L as substring; stop if there is none
      int startIndex = lsymbolSequence.indexOf("LSL");
      // Without an L S L pattern, the outer face needs no further edge and the loop ends.
      if (startIndex == -1)
        break;

      D.bug(this,0,"startindex: "+startIndex);
      // The two large-angle nodes around the small angle are joined. Their entering darts, at the
      // same indices, are passed to splitFace as the reference darts at each end.
      Node       startNode = (Node) nodeList.get(startIndex);
      Node       endNode = (Node) nodeList.get(startIndex + 2);
      Edge       firstEdgeToBeConnected = (Edge) edgeList.get(startIndex);
      Edge       secondEdgeToBeConnected = (Edge) edgeList.get(startIndex + 2);

      // find out if we have a source or a sink to connect the outer
      // face with
      if (nodeTypeMap.getInt(startNode) == SOURCE)
      {
        // connect startNode to endNode
        Edge newEdge = graph.createEdge(startNode, endNode);
        // A source start node gets an edge pointing away from it and becomes the global source.
        // The node at the other end receives the reverse as its incoming edge.
        planarInfo.markAsOriginalEdge(newEdge);
        planarInfo.splitFace(planarInfo.getOuterFace(), newEdge,
                             firstEdgeToBeConnected,
                             secondEdgeToBeConnected);
        handler.setState(newEdge, FORWARD);
        handler.setState(planarInfo.getReverse(newEdge), BACKWARD);
        // The outer face becomes the face beside newEdge itself; in the other branch it is the
        // face beside the reverse dart.
        planarInfo.setOuterFace(planarInfo.faceOf(newEdge));
        // fix outgoing edge of startNode and incoming edge of
        // endNode
        handler.setOutgoing(startNode, newEdge);
        handler.setIncoming(endNode, planarInfo.getReverse(newEdge));
        // add newly inserted edges
        lSymbolAndStartedgeList.add(planarInfo.getReverse(newEdge));
        upwardEdges.add(newEdge);
        globalSourceEdgeList.add(newEdge);
        //set global source
        globalSource = startNode;
        D.bug(this,0,"connected " +startNode +" with "+ endNode);

        // endNode now has an incoming edge, so it counts as internal for the rest of this pass.
        nodeTypeMap.setInt(endNode, INTERNAL);
      } else
      {
        // connect endNode to startNode
        Edge newEdge = graph.createEdge(endNode, startNode);
        // Any start node that is not a source gets an edge from endNode into it and becomes the
        // global sink, mirroring the source branch.
        planarInfo.markAsOriginalEdge(newEdge);
        planarInfo.splitFace(planarInfo.getOuterFace(), newEdge,
                             firstEdgeToBeConnected,
                             secondEdgeToBeConnected);
        handler.setState(newEdge, FORWARD);
        handler.setState(planarInfo.getReverse(newEdge), BACKWARD);
        planarInfo.setOuterFace(planarInfo.faceOf(planarInfo.getReverse(newEdge)));
        // fix outgoing edge of endNode and incoming edge of
        // startNode
        handler.setOutgoing(endNode, newEdge);
        handler.setIncoming(startNode, planarInfo.getReverse(newEdge));
        // add newly inserted edges
        lSymbolAndStartedgeList.add(planarInfo.getReverse(newEdge));
        upwardEdges.add(newEdge);
        globalSinkEdgeList.add(newEdge);
        //set global sink
        globalSink = startNode;
        D.bug(this,0,"connected " +endNode +" with "+ startNode);

        nodeTypeMap.setInt(startNode, INTERNAL);
        if(shapes!=0)
          break;
      }
    }

    // change run of newly introduced edges of the sources to FORWARD
    EdgeCursor ec = globalSourceEdgeList.edges();
    // The states are applied again for all inserted edges at once: source and sink edges FORWARD,
    // their recorded reverses BACKWARD, the same values given at insertion.
    while (ec.ok())
    {
      handler.setState(ec.edge(), FORWARD);
      ec.next();
      if(shapes!=0)
        break;
    }
    ec = globalSinkEdgeList.edges();

    while (ec.ok())
    {
      handler.setState(ec.edge(), FORWARD);
      ec.next();
      if(shapes!=0)
        break;
    }
    // reverse edges must be BACKWARD
    ec = lSymbolAndStartedgeList.edges();
    while (ec.ok())
    {
      handler.setState(ec.edge(), BACKWARD);
      ec.next();
      if(shapes!=0)
        return;
    }

    // Called once, after all insertions of this method.
    planarInfo.calcOrdering();

    // Dispose node map.
    graph.disposeNodeMap(nodeTypeMap);
  }


  /**
   * Finds global source and sink of the st-graph
   */
  private void findGlobalEndpoints()
  {
    int shapes=handler.debugFlag;
    int numOfForwardEdges,numOfBackwardEdges;
    // Every node's leaving darts are counted. A later matching node overwrites an earlier one, so
    // among several candidates the last in node order wins. A node with no FORWARD or BACKWARD
    // dart becomes neither endpoint.
    NodeCursor nodeCursor = graph.nodes();
    while (nodeCursor.ok())
    {
      numOfForwardEdges  = 0;
      numOfBackwardEdges = 0;
      Node currentNode = nodeCursor.node();
      EdgeCursor ec = currentNode.outEdges();
      while (ec.ok())
      {
        int state = handler.getState(ec.edge());
        if(shapes!=0)
          break;
        if (state == FORWARD)
        {
          numOfForwardEdges++;
        } else if (state == BACKWARD)
        {
          numOfBackwardEdges++;
        }
        ec.next();
      }
      if (numOfForwardEdges == 0 && numOfBackwardEdges > 0)
      {
        globalSink = currentNode;
      } else if (numOfForwardEdges > 0 && numOfBackwardEdges == 0)
      {
        globalSource = currentNode;
      }
      nodeCursor.next();
      if(shapes!=0)
        break;
    }
  }


  /**
   * Determines the outer face of the graph.
   */
  private void findOuterFace()
  {
    int shapes=handler.debugFlag;
    int sum,L,S;
    String lSymbolString;
    // save edges of next source/sink to be afterwards possibly connected
    Edge[] saveEdge;
    Node[] saveNode;
    // remember source(0)/sink(2) relationship
    int[]  saveRunFlag;
    Edge nxtEdge;
    Node currentNode;

    // Each face is walked once. sum adds 1 for each large switch angle and subtracts 1 for each
    // small one.
    FaceCursor fc = planarInfo.faces();
    // go through all faces and generate L-symbol sequence from the runs of
    // the edges; the face with an angle sum of 2 is the outer face
    while (fc.ok())
    {
      sum = L = S = 0;
      lSymbolString = "";

      EdgeCursor ec = fc.face().edges();
      Edge lastEdge, firstEdge = ec.edge();
      lastEdge = firstEdge;

      saveNode = new Node[ec.size() + 2];
      saveEdge = new Edge[saveNode.length];
      saveRunFlag = new int[saveNode.length];
      int count = 0;
      while (ec.ok())
      {
        nxtEdge     = ec.edge();
        currentNode = nxtEdge.target();
        // directions of the incoming and the outgoing edge
        int start = handler.getState(nxtEdge);
        ec.cyclicNext();
        nxtEdge = ec.edge();
        // A switch occurs where consecutive darts differ in state; only switches contribute a
        // letter.
        if (start != handler.getState(nxtEdge))
        {
          if (start == FORWARD)
          {
            if (nxtEdge == handler.getIncoming(nxtEdge.source()))
            {
              lSymbolString += "L";
              sum++;
              L++;
            } else
            {
              lSymbolString += "S";
              sum--;
              S++;
            }
            saveRunFlag[count] = SINK;
          } else
          {
            if (nxtEdge == handler.getOutgoing(nxtEdge.source()))
            {
              lSymbolString += "L";
              sum++;
              L++;
            } else
            {
              lSymbolString += "S";
              sum--;
              S++;
            }
            saveRunFlag[count] = SOURCE;
          }
          saveNode[count] = currentNode;
          saveEdge[count] = lastEdge;
          count++;
        }
        // stop when the face walk is complete
        if (nxtEdge == firstEdge)
          break;
        lastEdge = nxtEdge;
      }
      // Example: angles L, L, S, L give 3 - 1 = 2, so the face becomes the outer face, while S, S,
      // S, L give -2 and the face stays internal. Any other sum throws. If several faces sum to 2,
      // the last one walked is kept.
      if (sum == -2)
      {
        // is internal face
        D.bug(this,0,"Face " + fc.face() + " is internal !");
      } else if (sum == 2)
      {
        // is external face
        D.bug(this,0,"Face " + fc.face() + " is external !");
        planarInfo.setOuterFace(fc.face());

      } else
      {
        throw new RuntimeException("sum of angles (" + sum + ") (" + "L: " +
                                   L + " S: " + S + ") " + "wrong in face: " +
                                   fc.face());
      }
      fc.next();
      if(shapes!=0)
        return;
    }
  }


  /**
   * Saturates the next face of <code>faces</code> if necessary.
   * Afterwards there will be maximally one source and one sink in this face.
   * A newly inserted edge is marked upward and the two faces created by it
   * are added to <code>faces</code>.
   * @param faces the faces still to be saturated
   * @param outerFace the outer face
   */
  private void saturateFace(YList faces, Face outerFace)
  {
    int shapes=handler.debugFlag;
    Edge nxtEdge;
    Node currentNode;
    int[] saveRunFlag;
    // save edges of next source/sink to be afterwards possibly connected
    Node[] saveNode;
    Edge[] saveEdge;

    int numOfSources = 0;
    int numOfSinks   = 0;
    int L            = 0;
    int S            = 0;
    int sum;

    String sequence = "";
    // keep track of end of face
    Edge       firstEdge;
    Edge       lastEdge;

    // pop takes the first face while new faces are appended, so the list is processed as a queue.
    Face actualFace = (Face) faces.pop();
    EdgeCursor ec = actualFace.edges();
    lastEdge = firstEdge = ec.edge();

    // Two extra slots receive copies of the first two switches, so a pattern that wraps past the
    // end can still be read by index.
    saveNode = new Node[ec.size() + 2];
    saveEdge = new Edge[saveNode.length];
    saveRunFlag = new int[saveNode.length];
    int count = 0;
    D.bug(this,0,"\nSATURATE FACE: " + actualFace);

    while (ec.ok())
    {
      nxtEdge     = ec.edge();
      currentNode = nxtEdge.target();
      // directions of the incoming and the outgoing edge
      int start = handler.getState(nxtEdge);
      ec.cyclicNext();
      nxtEdge = ec.edge();
      if (start != handler.getState(nxtEdge))
      {
        if (start == FORWARD)
        {
          if (nxtEdge == handler.getIncoming(nxtEdge.source()))
          {
            sequence = sequence + "L";
            L++;
          } else
          {
            sequence = sequence + "S";
            S++;
          }
          // A switch after a FORWARD dart counts as a sink of this face; the opposite switch
          // counts as a source.
          saveRunFlag[count] = SINK;
          numOfSinks++;
        } else
        {
          if (nxtEdge == handler.getOutgoing(nxtEdge.source()))
          {
            sequence = sequence + "L";
            L++;
          } else
          {
            sequence = sequence + "S";
            S++;
          }
          saveRunFlag[count] = SOURCE;
          numOfSources++;
        }
        saveNode[count] = currentNode;
        // saveEdge keeps the dart entering the switch node; it is passed to splitFace as the
        // reference dart at that node.
        saveEdge[count] = lastEdge;
        count++;
      }
      // stop when the face walk is complete
      if (nxtEdge == firstEdge)
        break;
      lastEdge = nxtEdge;
    }

    // Unlike findOuterFace, only the magnitude is checked here. |L - S| must be 2 except on the
    // outer face, where any value passes.
    sum = Math.abs(L - S);
    if (sum != 2 && actualFace != outerFace)
    {
      throw new RuntimeException("sum of angles (" + sum + ") (" + "L: " + L +
                                 " S: " + S +
                                 ") wrong in face: " + actualFace);
    }
    // A face with exactly one source switch and one sink switch is already saturated. It leaves
    // the work list unchanged.
    if (numOfSources == 1 && numOfSinks == 1)
    {
      D.bug(this,0,
          "only one source and one sink -> face saturation not necessary!");
      return;
    }
    // make runs of first two nodes explicit

    saveNode[count] = saveNode[0];
    saveEdge[count] = saveEdge[0];
    saveRunFlag[count] = saveRunFlag[0];
    count++;
    saveNode[count] = saveNode[1];
    saveEdge[count] = saveEdge[1];
    saveRunFlag[count] = saveRunFlag[1];

    // Example: SSL plus SS gives SSLSS. LSS is found at 2, so endIndex 4 reads the sentinel copy
    // of switch 1.
    sequence = sequence + sequence.substring(0, 2);
    int startIndex = sequence.indexOf("LSS");

    if (startIndex != -1)
    {
      // The node at the large angle is joined to the switch two positions later, past the first
      // small angle.
      int endIndex = startIndex + 2;
      EdgeList toForward = new EdgeList();
      EdgeList toBackward = new EdgeList();
      // connect source with sink
      Node       startNode = saveNode[startIndex];
      Node       endNode = saveNode[endIndex];
      Edge       tedge = saveEdge[startIndex];
      Edge       tnxtEdge = saveEdge[endIndex];

      // The flag of the starting switch decides direction. A SOURCE switch (0) gets an edge from
      // endNode into startNode; any other switch gets an edge out of startNode.
      int      connectedRun = saveRunFlag[startIndex];

      Edge newEdge;
      if (connectedRun == 0)
      {
        newEdge = graph.createEdge(endNode, startNode);
      } else
      {
        newEdge = graph.createEdge(startNode, endNode);
      }
      planarInfo.markAsOriginalEdge(newEdge);
      // splitFace returns the faces on both sides of newEdge.
      Face[] newFaces = planarInfo.splitFace(actualFace, newEdge, tedge,
                                             tnxtEdge);
      // update incident edges of startNode
      if (connectedRun == 0)
      {
        // the reverse of the new edge is the incoming edge of startNode
        handler.setIncoming(startNode,
                            planarInfo.getReverse(newEdge));
        // If the outer face was split, the outer face moves to the face beside the reverse dart,
        // or beside newEdge in the other branch. The next call then compares against the current
        // outer face.
        if (actualFace == outerFace)
        {
          planarInfo.setOuterFace(planarInfo.faceOf(planarInfo.
              getReverse(newEdge)));
        }
      } else
      {
        handler.setOutgoing(startNode, newEdge);
        if (actualFace == outerFace)
        {
          planarInfo.setOuterFace(planarInfo.faceOf(newEdge));
        }
      }
      // The states are set right after the split; toForward and toBackward below apply the same
      // values again.
      handler.setState(newEdge, FORWARD);
      handler.setState(planarInfo.getReverse(newEdge), BACKWARD);
      D.bug(this,0,
          "  inserted edge " + newEdge + " direction " +
          handler.getState(newEdge));
      D.bug(this,0,
          "  reverse edge  " + planarInfo.getReverse(newEdge) +
          " direction " + handler.getState(planarInfo.getReverse(newEdge)));

      // add newly inserted faces
      faces.add(newFaces[0]);
      // Both new faces go back on the work list, so each is checked again in a later call.
      faces.add(newFaces[1]);

      upwardEdges.add(newEdge);
      toForward.add(newEdge);
      toBackward.add(planarInfo.getReverse(newEdge));

      EdgeCursor fec = toForward.edges();
      while (fec.ok())
      {
        handler.setState(fec.edge(), FORWARD);
        fec.next();
        if(shapes!=0)
          break;
      }
      fec = toBackward.edges();

      while (fec.ok())
      {
        handler.setState(fec.edge(), BACKWARD);
        fec.next();
        if(shapes!=0)
          break;
      }
      // At most one edge is inserted per call; the split faces are handled by later calls.
      return;
    }
    // An outer face without LSS is left for augmentOuterFace; an inner face without it is an
    // error.
    if (actualFace != outerFace)
    {
      throw new RuntimeException("LSS not found in " + actualFace +
                                 " Sequence is " + sequence);
    }
  }


  /**
   * Checks whether the graph is a planar st-graph with a global source and
   * a global sink.
   */
  private void checkPreconditions()
  {
    if (!handler.hasSingleSideRun())
    {
      throw new RuntimeException("No st-graph !");
    }
    if (!planarInfo.isPlanar())
    {
      throw new RuntimeException("Not planar !");
    }
    if (globalSource == null)
    {
      throw new RuntimeException("No global source defined !");
    }
    if (globalSink == null)
    {
      throw new RuntimeException("No global sink defined !");
    }
  }


}//end of class StAugmenter
