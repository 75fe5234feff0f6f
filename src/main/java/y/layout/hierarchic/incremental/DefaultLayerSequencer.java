package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import y.algo.AlgorithmAbortedException;
import y.algo.Dfs;
import y.base.Edge;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YList;
import y.layout.LayoutGraph;
import y.util.YRandom;

public class DefaultLayerSequencer implements Sequencer
{
  // slots of edgeCounts; an edge of type t is counted in slot t + 2
  private static final int SLOT_0 = 0;
  private static final int SLOT_1 = 1;
  private static final int SLOT_2 = 2;
  private static final byte SLOT_3 = 3;

  // flags returned by the transposition sweeps:
  // 1 = out-edges affected, 2 = in-edges affected, 4 = order changed
  private static final byte FLAG_1 = 1;
  private static final byte FLAG_2 = 2;
  private static final byte FLAG_4 = 4;

  /**
   * Weight heuristic that places a node at the barycenter of its neighbors.
   */
  public static final byte BARYCENTER_HEURISTIC = 0;
  /**
   * Weight heuristic that places a node at the median of its neighbors.
   */
  public static final byte MEDIAN_HEURISTIC = 1;

  /**
   * Specifies the number of randomized runs to perform.
   * Default is 50.
   */
  private int randomizationRounds = 50;

  /**
   * Specifies whether node order transpositions should be tried.
   * Default is <b>true</b>.
   */
  private boolean transpositionEnabled = true;

  /**
   * Specifies whether group node order transpositions should be tried.
   * Default is <b>false</b>.
   */
  private boolean groupTranspositionEnabled = false;

  /**
   * Orders the nodes of a layer by their computed x-coordinates.
   */
  private Comparator nodeXComparator;

  /**
   * Specifies the time limit to be exhausted until the current computed solution
   * will be applied.
   * The default value is 10 seconds.
   */
  private long maximalDuration = 10000L;

  /**
   * Specifies which weighting heuristic to use to compute the position of a node
   * in a layer. The default value is {@link #BARYCENTER_HEURISTIC}
   * @see #setWeightHeuristic(byte)
   * @see #getWeightHeuristic()
   * @see y.layout.hierarchic.incremental.DefaultLayerSequencer#BARYCENTER_HEURISTIC
   * @see y.layout.hierarchic.incremental.DefaultLayerSequencer#MEDIAN_HEURISTIC
   */
  private byte weightHeuristic = BARYCENTER_HEURISTIC;

  private float[] xCoords;
  private float[] tmpPositions;
  private Node[] nodesBuffer;
  
  private int[] widths;
  private int[] offsets;

  // temporary edge container
  private ListCell[] edgeCells;

  private YList scratchA;
  private YList scratchB;
  private YList scratchC;
  private YList scratchD;

  // ordering of edges at source and target nodes for layer transitions to be
  // performed
  private byte[] sourceTypes;
  private byte[] targetTypes;
  private int[] sourceCounts;
  private int[] targetCounts;

  static final byte REVERSED = -1;
  static final byte NONE = 0;
  static final byte FORWARD = 1;
  static final byte UNSET = -2;

  private Comparator leftToRightComparator;
  private Comparator rightToLeftComparator;
  private Comparator leftOutComparator;
  private Comparator rightOutComparator;

  // these are the current settings while optimizing edge crossings
  private Comparator activeLeftComparator;
  private Comparator activeRightComparator;

  // common structures

  private LayoutGraph graph;
  private YList[] layers;
  private int[] layerOfNode;
  private int[] positionOfNode;
  
  int[] swimLaneIndex;
  int[] laneCount;
  Comparator swimLaneComparator;
  private ab portConstraintHandler;
  private Comparator portComparator;
  private GroupingSupport groupingSupport;
  private NodeData[] nodeData;

  final int[] edgeCounts = new int[4];

  /**
   * Sets whether nodes should be transposed to improve the quality of the ordering.
   * @param enabled true if ordering should be improved by node transposition;
   * false otherwise.
   * @see #isTranspositionEnabled
   */
  public void setTranspositionEnabled(boolean enabled) {
    transpositionEnabled = enabled;
  }

  /**
   * Gets whether nodes should be transposed to improve the quality of the ordering.
   * @return true if ordering should be improved by node transposition; false otherwise.
   * @see #setTranspositionEnabled
   */
  public boolean isTranspositionEnabled() {
    return transpositionEnabled;
  }

  /**
   * Sets whether group nodes should be transposed to improve the quality of the ordering.
   * @param enabled true if ordering of group nodes should be improved by node
   * transposition;
   * false otherwise.
   * @see #isGroupTranspositionEnabled
   */
  public void setGroupTranspositionEnabled(boolean enabled) {
    groupTranspositionEnabled = enabled;
  }

  /**
   * Gets whether group nodes should be transposed to improve the quality of the ordering.
   * @return true if ordering should be improved by group node transposition;
   * false otherwise.
   * @see #setGroupTranspositionEnabled
   */
  public boolean isGroupTranspositionEnabled() {
    return groupTranspositionEnabled;
  }

  /**
   * Sets the heuristic to be used to determine the relative position of
   * two adjacent nodes.
   * Options are {@link #BARYCENTER_HEURISTIC} and
   * {@link #MEDIAN_HEURISTIC}.
   *
   * @param heuristic the heuristic to use.
   * @see #getWeightHeuristic
   */
  public void setWeightHeuristic(byte heuristic) {
    switch (heuristic) {
      case BARYCENTER_HEURISTIC:
      case MEDIAN_HEURISTIC:
        weightHeuristic = heuristic;
        break;
      default:
        throw new IllegalArgumentException();
    }
  }

  /**
   * Gets the heuristic used to determine the relative position of
   * two adjacent nodes.
   * @return the heuristic id.
   * @see #setWeightHeuristic
   */
  public byte getWeightHeuristic() {
    return weightHeuristic;
  }

  /**
   * Gets the run time limit to be exhausted until the best computed result
   * so far will be applied.
   * @return the run time limit to be exhausted until the best computed result
   * so far will be applied.
   * @see #setMaximalDuration(long)
   */
  public long getMaximalDuration() {
    return maximalDuration;
  }

  /**
   * Gets the number of randomized runs to perform.
   * Default is 50.
   * @return the number of randomized runs.
   * @see #setRandomizationRounds
   */
  public int getRandomizationRounds() {
    return randomizationRounds;
  }

  /**
   * Sets the number of randomized runs to perform.
   * Default is 50.
   * @see #getRandomizationRounds
   */
  public void setRandomizationRounds(int rounds) {
    randomizationRounds = rounds;
  }

  /**
   * Sets the run time limit to be exhausted until the best computed result
   * so far will be applied.
   * @param maximalDuration run time limit to be exhausted until the best computed result
   * so far will be applied.
   * @see #getMaximalDuration()
   */
  public void setMaximalDuration(long maximalDuration) {
    this.maximalDuration = maximalDuration;
  }

  /**
   * Allocates the edge type and count arrays and creates the object that
   * provides the edge order comparators.
   */
  private EdgeOrderFactory createOrder(
      LayoutGraph graph,
      Layers layers,
      LayoutDataProvider ldpSource,
      int[] nodePositions,
      int[] nodeLayerIndices) {
    sourceTypes = new byte[graph.edgeCount()];
    Arrays.fill(sourceTypes, UNSET);
    sourceCounts = new int[graph.edgeCount()];
    targetTypes = new byte[graph.edgeCount()];
    Arrays.fill(targetTypes, UNSET);
    targetCounts = new int[graph.edgeCount()];

    // these objects are used to setup the initial order of edges at nodes
    return EdgeOrderFactory.fromGraph(graph, layers, ldpSource, nodeLayerIndices, nodePositions, sourceTypes, sourceCounts, targetTypes, targetCounts, (byte) (1), (byte) (0));
  }

  private void shuffleNodes(Graph graph, YRandom random) {
    //shuffle nodes
    for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
      xCoords[nodes.node().index()] = random.nextInt();
    }
    
    // sort edges (by means of shuffled node coords)
    graph.sortEdges(
        new Comparator() {
          public int compare(final Object o, final Object o1) {
            return Float.compare(xCoords[((Edge)o).source().index()], xCoords[((Edge)o1).source().index()]);
          }
        }, new Comparator() {
          public int compare(final Object o, final Object o1) {
            return Float.compare(xCoords[((Edge)o).target().index()], xCoords[((Edge)o1).target().index()]);
          }
        }
    );
  }

  /**
   * @return the total number of edge crossings within the current graph
   * layout.
   */
  private int totalCrossings() {
    sortAllEdges(graph, activeLeftComparator, activeRightComparator);
    int total = 0;
    for (int i = layers.length - 1; i > 0; --i) {
      total += countLayerCrossings(layers[i - 1], layers[i]);
    }
    return total;
  }

  /**
   * Determines the edge crossings between the given two layers, taking into
   * account the current edge ordering.
   */
  private int countLayerCrossings(final YList layer1, final YList layer2) {
    ListCell lc0 = layer1.firstCell();
    ListCell lc1 = layer2.firstCell();
    // use a new list and remove edges as we go to add them again at the next nodes
    scratchA.clear();
    scratchB.clear();
    scratchC.clear();
    scratchD.clear();

    int total = 0;
    for (; lc0 != null && lc1 != null; lc0 = lc0.succ(), lc1 = lc1.succ()) {
      total += countOutEdgeCrossings((Node) lc0.getInfo(), scratchA, scratchC, scratchB);
      total += countInEdgeCrossings((Node) lc1.getInfo(), scratchB, scratchD, scratchA);
    }
    // the layers may have different sizes
    for (; lc0 != null; lc0 = lc0.succ()) {
      total += countOutEdgeCrossings((Node) lc0.getInfo(), scratchA, scratchC, scratchB);
    }
    for (; lc1 != null; lc1 = lc1.succ()) {
      total += countInEdgeCrossings((Node) lc1.getInfo(), scratchB, scratchD, scratchA);
    }
    return total;
  }

  /**
   * Counts the crossings of the out-edges of the given node.
   * @param in the cells of edges that have already been registered from the other layer
   * @param longEdges the cells of the registered long edges
   * @param intermediates the list that receives the cells of newly registered edges
   */
  private int countOutEdgeCrossings(Node v, YList in, YList longEdges, YList intermediates) {
    int pos = positionOfNode[v.index()];
    final int[] edgeCounts = this.edgeCounts;
    edgeCounts[SLOT_0] = edgeCounts[SLOT_1] = edgeCounts[SLOT_2] = edgeCounts[SLOT_3] = 0;

    int total = 0;
    Edge outEdge = v.firstOutEdge();
    while (outEdge != null) {
      int index = outEdge.index();
      ListCell outCell = edgeCells[index];
      if (outCell.getInfo() == null) {
        if (layerOfNode[outEdge.target().index()] < 0) {
          // register the continuation of the long edge
          Edge longEdge = outEdge.nextInEdge() == null ? outEdge.prevInEdge() : outEdge.nextInEdge();
          final ListCell ec = edgeCells[longEdge.index()];
          longEdges.addLastCell(ec);
          ec.setInfo(longEdge);
        } else {
          total += longEdges.size();
          intermediates.addLastCell(outCell);
          outCell.setInfo(outEdge);
        }
        edgeCounts[sourceTypes[index] + 2]++;
      } else if (layerOfNode[outEdge.target().index()] < 0) {
        // we don't consider real crossings for long edges
        longEdges.removeCell(outCell);
        outCell.setInfo(null);
        for (ListCell c = outCell.succ(); c != null; c = c.succ()) {
          total++;
        }
      } else {
        in.removeCell(outCell);
        outCell.setInfo(null);
        if (sourceCounts[index] > 0) {
          for (ListCell c = outCell.pred(); c != null; c = c.pred()) {
            total++;
          }
          total += intermediates.size() + longEdges.size();
        } else {
          final byte type = sourceTypes[index];
          for (ListCell c = outCell.pred(); c != null; c = c.pred()) {
            final Edge ie = (Edge) c.getInfo();
            int rp = positionOfNode[ie.source().index()];
            if (rp > pos || type != UNSET && sourceTypes[ie.index()] > type) {
              total++;
            }
          }
          total += intermediates.size() + longEdges.size();
          switch(type) {
            case REVERSED:
              total -= edgeCounts[SLOT_1];
              break;
            case NONE:
              total -= edgeCounts[SLOT_2];
              break;
            case FORWARD:
              total -= edgeCounts[SLOT_3];
              break;
            default:
              break;
          }
        }
      }
      outEdge = outEdge.nextOutEdge();
    }
    return total;
  }

  /**
   * Counts the crossings of the in-edges of the given node.
   * @param out the cells of edges that have already been registered from the other layer
   * @param longEdges the cells of the registered long edges
   * @param intermediates the list that receives the cells of newly registered edges
   */
  private int countInEdgeCrossings(Node v, YList out, YList longEdges, YList intermediates) {
    int pos = positionOfNode[v.index()];
    final int[] edgeCounts = this.edgeCounts;
    edgeCounts[SLOT_0] = edgeCounts[SLOT_1] = edgeCounts[SLOT_2] = edgeCounts[SLOT_3] = 0;

    int total = 0;
    Edge inEdge = v.firstInEdge();
    while (inEdge != null) {
      int index = inEdge.index();
      ListCell inCell = edgeCells[index];
      if (inCell.getInfo() == null) {
        if (layerOfNode[inEdge.source().index()] < 0) {
          // register the continuation of the long edge
          Edge longEdge = inEdge.nextOutEdge() == null ? inEdge.prevOutEdge() : inEdge.nextOutEdge();
          final ListCell ec = edgeCells[longEdge.index()];
          longEdges.addLastCell(ec);
          ec.setInfo(longEdge);
        } else {
          total += longEdges.size();
          intermediates.addLastCell(inCell);
          inCell.setInfo(inEdge);
        }
        edgeCounts[targetTypes[index] + 2]++;
      } else if (layerOfNode[inEdge.source().index()] < 0) {
        // we don't consider real crossings for long edges
        longEdges.removeCell(inCell);
        inCell.setInfo(null);
        for (ListCell c = inCell.succ(); c != null; c = c.succ()) {
          total++;
        }
      } else {
        out.removeCell(inCell);
        inCell.setInfo(null);
        if (targetCounts[index] > 0) {
          for (ListCell c = inCell.pred(); c != null; c = c.pred()) {
            total++;
          }
          total += intermediates.size() + longEdges.size();
        } else {
          final byte type = targetTypes[index];
          for (ListCell c = inCell.pred(); c != null; c = c.pred()) {
            final Edge oe = (Edge) c.getInfo();
            int rp = positionOfNode[oe.target().index()];
            if (rp > pos || type != UNSET && targetTypes[oe.index()] > type) {
              total++;
            }
          }
          total += intermediates.size() + longEdges.size();
          switch(type) {
            case REVERSED:
              total -= edgeCounts[SLOT_1];
              break;
            case NONE:
              total -= edgeCounts[SLOT_2];
              break;
            case FORWARD:
              total -= edgeCounts[SLOT_3];
              break;
            default:
              break;
          }
        }
      }
      inEdge = inEdge.nextInEdge();
    }
    return total;
  }

  /**
   * Applies node transpositions to all layers.
   */
  private byte sweepLayers(int[] nodePositions) {
    return sweepRange(0, layers.length - 1, nodePositions);
  }

  /**
   * Repeatedly sweeps the given range of layers and tries node transpositions
   * until a sweep ends without a transposition in its last layer.
   *
   * @param fromLayer     the first layer of the range to move (included).
   * @param toLayer       the last layer of the range to move (included).
   * @param nodePositions the current order of the nodes in the layers.
   * @return the combined change flags of all sweeps.
   */
  private byte sweepRange(final int fromLayer, final int toLayer,
                          final int[] nodePositions) {
    byte total = NONE;
    if (fromLayer <= toLayer) {
      boolean changed = true;
      for (int i = 20; changed && --i > 0;) {
        changed = false;
        for (int layer = fromLayer; layer <= toLayer; ++layer) {
          final YList topList = layers[layer];
          sortNodeEdges(topList, rightOutComparator, leftOutComparator);
          final byte t = sweepLayer(topList, true, true, nodePositions);
          changed = (t & FLAG_4) != 0;
          total |= t;
        }
      }
    } else {
      boolean changed = true;
      for (int i = 20; changed && --i > 0;) {
        changed = false;
        for (int layer = fromLayer; layer >= toLayer; --layer) {
          final YList topList = layers[layer];
          sortNodeEdges(topList, rightOutComparator, leftOutComparator);
          final byte t = sweepLayer(topList, true, true, nodePositions);
          changed = (t & FLAG_4) != 0;
          total |= t;
        }
      }
    }
    return total;
  }

  /**
   * Tries transpositions of adjacent nodes of the given layer in both directions.
   * @param layer the list containing the order of the layer.
   * @return the combined change flags.
   */
  private byte sweepLayer(YList layer, boolean fwd, boolean bwd, int[] nodePositions) {
    return (byte) (exchangeForward(layer, fwd, bwd, nodePositions) | exchangeBackward(
        layer, fwd, bwd, nodePositions));
  }

  private byte exchangeForward(YList layer, boolean fwd, boolean bwd, int[] nodePositions) {
    boolean changed = false;
    boolean edgesChanged = false;
    boolean changedOut = false;
    ListCell lc0 = layer.firstCell();
    for (int i = 0; i < layer.size() - 1; ++i) {
      lc0 = lc0.succ();
      final Node v0 = (Node) lc0.pred().getInfo();
      final Node v1 = (Node) lc0.getInfo();
      if (portConstraintHandler != null) {
        if (portConstraintHandler.b(graph, v0, v1)) {
          continue;
        }
      } else if (swimLaneIndex != null) {
        int lane0 = swimLaneIndex[v0.index()];
        int lane1 = swimLaneIndex[v1.index()];
        if (lane0 >= 0 && lane1 >= 0 && lane0 != lane1) {
          continue;
        }
      }
      if (groupingSupport.isActive()) {
        if (nodeData[v1.index()] == null ||
            nodeData[v0.index()] == null ||
            nodeData[v0.index()].getGroupNode() != nodeData[v1.index()].getGroupNode()) {
          continue;
        }
        byte v0Type = nodeData[v0.index()].getType();
        byte v1Type = nodeData[v1.index()].getType();
        if (v0Type == 12 || v0Type == 13 || v1Type == 12 || v1Type == 13) {
          continue;
        }
      }

      // first, check for crossings of edges incident to v0 and v1 with all
      // other edges connected to the adjacent layers
      int current = 0;
      int swapped = 0;
      if (fwd) {
        current = inSwapCount(v0, v1, nodePositions);
        if (bwd || current > 0) {
          swapped = inSwapCount(v1, v0, nodePositions);
        }
      }
      if (bwd) {
        current += outSwapCount(v0, v1, nodePositions);
        if (fwd || current > 0) {
          swapped += outSwapCount(v1, v0, nodePositions);
        }
      }
      if (current < swapped) {
        continue;
      } else if (current > swapped) {
        changed = true;

        final int tmp = nodePositions[v0.index()];
        nodePositions[v0.index()] = nodePositions[v1.index()];
        nodePositions[v1.index()] = tmp;
        lc0.setInfo(v0);
        lc0.pred().setInfo(v1);

        changedOut |= v0.outDegree() > 0 || v1.outDegree() > 0;
        edgesChanged |= v0.inDegree() > 0 || v1.inDegree() > 0;

        // update the correct order of edges at the neighbor nodes
        sortEdges(v0, fwd ? rightOutComparator : null,
                  bwd ? leftOutComparator : null, true);
        sortEdges(v1, fwd ? rightOutComparator : null,
                  bwd ? leftOutComparator : null, false);
        continue;
      }

      // on a tie, decide by the positions of the long edge partners
      final int beforeTransposition = crossingDelta(v0, v1, true, true, nodePositions);
      final int afterTransposition = crossingDelta(v1, v0, true, true, nodePositions);
      if (afterTransposition < beforeTransposition
          || afterTransposition == beforeTransposition && fwd && bwd) {
        final int tmp = nodePositions[v0.index()];
        nodePositions[v0.index()] = nodePositions[v1.index()];
        nodePositions[v1.index()] = tmp;
        lc0.setInfo(v0);
        lc0.pred().setInfo(v1);
         
        changedOut |= v0.outDegree() > 0 || v1.outDegree() > 0;
        edgesChanged |= v0.inDegree() > 0 || v1.inDegree() > 0;

        // update the correct order of edges at the neighbor nodes
        sortEdges(v0, fwd ? rightOutComparator : null,
                  bwd ? leftOutComparator : null, true);
        sortEdges(v1, fwd ? rightOutComparator : null,
                  bwd ? leftOutComparator : null, false);
      }
    }
    byte action = 0;
    if (changed) {
      action |= FLAG_4;
    }
    if (edgesChanged) {
      action |= FLAG_2;
    }
    if (changedOut) {
      action |= FLAG_1;
    }
    return action;
  }

  private byte exchangeBackward(YList layer, boolean fwd, boolean bwd, int[] nodePositions) {
    boolean changed = false;
    boolean edgesChanged = false;
    boolean changedOut = false;
    ListCell lc0 = layer.lastCell();
    for (int i = layer.size() - 2; i >= 0; --i) {
      lc0 = lc0.pred();
      final Node v0 = (Node) lc0.getInfo();
      final Node v1 = (Node) lc0.succ().getInfo();
      if (portConstraintHandler != null) {
        if (portConstraintHandler.b(graph, v0, v1)) {
          continue;
        }
      } else if (swimLaneIndex != null) {
        int lane0 = swimLaneIndex[v0.index()];
        int lane1 = swimLaneIndex[v1.index()];
        if (lane0 >= 0 && lane1 >= 0 && lane0 != lane1) {
          continue;
        }
      }
      if (groupingSupport.isActive()) {
        if (nodeData[v1.index()] == null ||
            nodeData[v0.index()] == null ||
            nodeData[v1.index()].getGroupNode() != nodeData[v0.index()].getGroupNode()) {
          continue;
        }
        byte v0Type = nodeData[v0.index()].getType();
        byte v1Type = nodeData[v1.index()].getType();
        if (v0Type == 12 || v0Type == 13 || v1Type == 12 || v1Type == 13) {
          continue;
        }
      }

      // first, check for crossings of edges incident to v0 and v1 with all
      // other edges connected to the adjacent layers
      int current = 0;
      int swapped = 0;
      if (fwd) {
        current = inSwapCount(v0, v1, nodePositions);
        if (bwd || current > 0) {
          swapped = inSwapCount(v1, v0, nodePositions);
        }
      }
      if (bwd) {
        current += outSwapCount(v0, v1, nodePositions);
        if (fwd || current > 0) {
          swapped += outSwapCount(v1, v0, nodePositions);
        }
      }
      if (current < swapped) {
        continue;
      } else if (current > swapped) {
        changed = true;

        final int tmp = nodePositions[v0.index()];
        nodePositions[v0.index()] = nodePositions[v1.index()];
        nodePositions[v1.index()] = tmp;
        lc0.succ().setInfo(v0);
        lc0.setInfo(v1);
          
        changedOut |= v0.outDegree() > 0 || v1.outDegree() > 0;
        edgesChanged |= v0.inDegree() > 0 || v1.inDegree() > 0;

        // update the correct order of edges at the neighbor nodes
        sortEdges(v0, fwd ? rightOutComparator : null,
                  bwd ? leftOutComparator : null, true);
        sortEdges(v1, fwd ? rightOutComparator : null,
                  bwd ? leftOutComparator : null, false);
        continue;
      }

      // on a tie, decide by the positions of the long edge partners
      final int beforeTransposition = crossingDelta(v0, v1, true, true, nodePositions);
      final int afterTransposition = crossingDelta(v1, v0, true, true, nodePositions);
      if (afterTransposition < beforeTransposition
          || afterTransposition == beforeTransposition && fwd && bwd) {
        final int tmp = nodePositions[v0.index()];
        nodePositions[v0.index()] = nodePositions[v1.index()];
        nodePositions[v1.index()] = tmp;
        lc0.succ().setInfo(v0);
        lc0.setInfo(v1);
        changedOut |= v0.outDegree() > 0 || v1.outDegree() > 0;
        edgesChanged |= v0.inDegree() > 0 || v1.inDegree() > 0;

        // update the correct order of edges at the neighbor nodes
        sortEdges(v0, fwd ? rightOutComparator : null,
                  bwd ? leftOutComparator : null, true);
        sortEdges(v1, fwd ? rightOutComparator : null,
                  bwd ? leftOutComparator : null, false);
      }
    }
    byte action = 0;
    if (changed) {
      action |= FLAG_4;
    }
    if (edgesChanged) {
      action |= FLAG_2;
    }
    if (changedOut) {
      action |= FLAG_1;
    }
    return action;
  }

  /**
   * Restores the order of the edges at the neighbors of the given node by moving
   * edges that are out of order to the other end of the neighbor's edge list.
   */
  private void sortEdges(Node v, final Comparator inOrder,
                         final Comparator outOrder, boolean ascending) {
    if (ascending) {
      if (inOrder != null && v.inDegree() > 1) {
        final Edge first = v.firstInEdge();
        Edge last = v.lastInEdge();
        while (inOrder.compare(first, last) > 0) {
          if (last.nextOutEdge() != null) {
            graph.changeEdge(last, last.nextOutEdge(), first, 1, 1);
          } else {
            graph.changeEdge(last, last.prevOutEdge(), first, 0, 1);
          }
          last = v.lastInEdge();
        }
      }
      if (outOrder != null && v.outDegree() > 1) {
        final Edge first = v.firstOutEdge();
        Edge last = v.lastOutEdge();
        while (outOrder.compare(first, last) > 0) {
          if (last.nextInEdge() != null) {
            graph.changeEdge(last, first, last.nextInEdge(), 1, 1);
          } else {
            graph.changeEdge(last, first, last.prevInEdge(), 1, 0);
          }
          last = v.lastOutEdge();
        }
      }
    } else {
      if (inOrder != null && v.inDegree() > 1) {
        final Edge last = v.lastInEdge();
        Edge first = v.firstInEdge();
        while (inOrder.compare(first, last) > 0) {
          if (first.nextOutEdge() != null) {
            graph.changeEdge(first, first.nextOutEdge(), last, 1, 0);
          } else {
            graph.changeEdge(first, first.prevOutEdge(), last, 0, 0);
          }
          first = v.firstInEdge();
        }
      }
      if (outOrder != null && v.outDegree() > 1) {
        final Edge last = v.lastOutEdge();
        Edge first = v.firstOutEdge();
        while (outOrder.compare(first, last) > 0) {
          if (first.nextInEdge() != null) {
            graph.changeEdge(first, last, first.nextInEdge(), 0, 1);
          } else {
            graph.changeEdge(first, last, first.prevInEdge(), 0, 0);
          }
          first = v.firstOutEdge();
        }
      }
    }
  }

  /**
   * Sums up on which side of the first node the partners of its long edges lie,
   * ignoring long edges that lead to the second node.
   */
  private int crossingDelta(Node v0, Node v1, boolean in, boolean out, int[] nodePositions) {
    int change = 0;
    if (in) {
      change = inBalance(v0, v1, nodePositions);
    }
    if (out) {
      change += outBalance(v0, v1, nodePositions);
    }
    return change;
  }

  private int inBalance(final Node n0, final Node n1, final int[] nodePositions) {
    int change = 0;
    final int pos0 = nodePositions[n0.index()];
    for (Edge e0 = n0.firstInEdge(); e0 != null; e0 = e0.nextInEdge()) {
      if (layerOfNode[e0.source().index()] < 0) {
        final Node o0 = e0.nextOutEdge() == null ? e0.prevOutEdge().target() : e0.nextOutEdge().target();
        if (o0 != n1) {
          final int d0 = nodePositions[o0.index()] - pos0;
          change += d0 > 0 ? 1 : d0 < 0 ? -1 : 0;
        }
      }
    }
    return change;
  }

  private int outBalance(final Node n0, final Node n1, final int[] nodePositions) {
    int change = 0;
    final int pos0 = nodePositions[n0.index()];
    for (Edge e0 = n0.firstOutEdge(); e0 != null; e0 = e0.nextOutEdge()) {
      if (layerOfNode[e0.target().index()] < 0) {
        final Node o0 = e0.nextInEdge() == null ? e0.prevInEdge().source() : e0.nextInEdge().source();
        if (o0 != n1) {
          final int d0 = nodePositions[o0.index()] - pos0;
          change += d0 > 0 ? 1 : d0 < 0 ? -1 : 0;
        }
      }
    }
    return change;
  }

  /**
   * Counts the crossings between the out-edges of v0 and v1 if v0 is placed before v1.
   */
  private int outSwapCount(Node v0, Node v1, int[] nodePositions) {
    Edge e0 = v0.firstOutEdge();
    Edge e1 = v1.firstOutEdge();
    int remaining = 0;
    int swaps = 0;
    while (e0 != null && e1 != null) {
      boolean swapNow = true;
      if (layerOfNode[e0.target().index()] < 0) {
        final Edge ee0 = e0.nextInEdge() == null ? e0.prevInEdge() : e0.nextInEdge();
        final Node o0 = ee0.source();
        if (o0 == v1) {
          e0 = e0.nextOutEdge();
          continue;
        }
        final boolean before0 = nodePositions[o0.index()] < nodePositions[v0.index()];
        if (layerOfNode[e1.target().index()] < 0) {
          final Edge ee1 = e1.nextInEdge() == null ? e1.prevInEdge() : e1.nextInEdge();
          final Node o1 = ee1.source();
          if (o1 == v0) {
            e1 = e1.nextOutEdge();
            continue;
          }
          if ((nodePositions[o1.index()] < nodePositions[v1.index()]) == before0) {
            final int diff = nodePositions[o0.index()] - nodePositions[o1.index()];
            if (diff == 0) {
              final byte type0 = sourceTypes[ee0.index()];
              final byte type1 = sourceTypes[ee1.index()];
              if (type0 != UNSET && type1 != UNSET) {
                if (type0 < type1) {
                  swapNow = false;
                } else if (type0 == type1) {
                  final int count0 = sourceCounts[ee0.index()];
                  final int count1 = sourceCounts[ee1.index()];
                  if (count0 != 0 && count1 != 0 && count0 < count1) {
                    swapNow = false;
                  }
                }
              }
            } else {
              swapNow = diff > 0;
            }
          } else {
            swapNow = before0;
          }
        } else {
          swapNow = before0;
        }
      } else if (layerOfNode[e1.target().index()] < 0) {
        final Node o1 = e1.nextInEdge() == null ? e1.prevInEdge().source() : e1.nextInEdge().source();
        if (o1 == v0) {
          e1 = e1.nextOutEdge();
          continue;
        }
        swapNow = nodePositions[o1.index()] >= nodePositions[v0.index()];
      } else {
        final int p0 = nodePositions[e0.target().index()];
        final int p1 = nodePositions[e1.target().index()];
        if (p0 == p1) {
          final byte type0 = targetTypes[e0.index()];
          final byte type1 = targetTypes[e1.index()];
          if (type0 != UNSET && type1 != UNSET) {
            if (type0 > type1) {
              swapNow = false;
            } else if (type0 == type1) {
              final int count0 = targetCounts[e0.index()];
              final int count1 = targetCounts[e1.index()];
              if (count0 != 0 && count1 != 0 && count0 > count1) {
                swapNow = false;
              }
            }
          }
        } else {
          swapNow = p0 < p1;
        }
      }
      if (swapNow) {
        swaps += remaining;
        e0 = e0.nextOutEdge();
      } else {
        ++remaining;
        e1 = e1.nextOutEdge();
      }
    }
    while (remaining > 0 && e0 != null) {
      if (layerOfNode[e0.target().index()] < 0) {
        final Node o0 = e0.nextInEdge() == null ? e0.prevInEdge().source() : e0.nextInEdge().source();
        if (o0 != v1) {
          swaps += remaining;
        }
      } else {
        swaps += remaining;
      }
      e0 = e0.nextOutEdge();
    }
    return swaps;
  }

  /**
   * Counts the crossings between the in-edges of v0 and v1 if v0 is placed before v1.
   */
  private int inSwapCount(Node v0, Node v1, int[] nodePositions) {
    Edge e0 = v0.firstInEdge();
    Edge e1 = v1.firstInEdge();
    int remaining = 0;
    int swaps = 0;
    while (e0 != null && e1 != null) {
      boolean swapNow = true;
      if (layerOfNode[e0.source().index()] < 0) {
        final Edge ee0 = e0.nextOutEdge() == null ? e0.prevOutEdge() : e0.nextOutEdge();
        final Node o0 = ee0.target();
        if (o0 == v1) {
          e0 = e0.nextInEdge();
          continue;
        }
        final boolean before0 = nodePositions[o0.index()] < nodePositions[v0.index()];
        if (layerOfNode[e1.source().index()] < 0) {
          final Edge ee1 = e1.nextOutEdge() == null ? e1.prevOutEdge() : e1.nextOutEdge();
          final Node o1 = ee1.target();
          if (o1 == v0) {
            e1 = e1.nextInEdge();
            continue;
          }
          if ((nodePositions[o1.index()] < nodePositions[v1.index()]) == before0) {
            final int diff = nodePositions[o0.index()] - nodePositions[o1.index()];
            if (diff == 0) {
              final byte type0 = targetTypes[ee0.index()];
              final byte type1 = targetTypes[ee1.index()];
              if (type0 != UNSET && type1 != UNSET) {
                if (type0 < type1) {
                  swapNow = false;
                } else if (type0 == type1) {
                  final int count0 = targetCounts[ee0.index()];
                  final int count1 = targetCounts[ee1.index()];
                  if (count0 != 0 && count1 != 0 && count0 < count1) {
                    swapNow = false;
                  }
                }
              }
            } else {
              swapNow = diff > 0;
            }
          } else {
            swapNow = before0;
          }
        } else {
          swapNow = before0;
        }
      } else if (layerOfNode[e1.source().index()] < 0) {
        final Node o1 = e1.nextOutEdge() == null ? e1.prevOutEdge().target() : e1.nextOutEdge().target();
        if (o1 == v0) {
          e1 = e1.nextInEdge();
          continue;
        }
        swapNow = nodePositions[o1.index()] >= nodePositions[v0.index()];
      } else {
        final int p0 = nodePositions[e0.source().index()];
        final int p1 = nodePositions[e1.source().index()];
        if (p0 == p1) {
          final byte type0 = sourceTypes[e0.index()];
          final byte type1 = sourceTypes[e1.index()];
          if (type0 != UNSET && type1 != UNSET) {
            if (type0 > type1) {
              swapNow = false;
            } else if (type0 == type1) {
              final int count0 = sourceCounts[e0.index()];
              final int count1 = sourceCounts[e1.index()];
              if (count0 != 0 && count1 != 0 && count0 > count1) {
                swapNow = false;
              }
            }
          }
        } else {
          swapNow = p0 < p1;
        }
      }
      if (swapNow) {
        swaps += remaining;
        e0 = e0.nextInEdge();
      } else {
        ++remaining;
        e1 = e1.nextInEdge();
      }
    }
    while (remaining > 0 && e0 != null) {
      if (layerOfNode[e0.source().index()] < 0) {
        final Node o0 = e0.nextOutEdge() == null ? e0.prevOutEdge().target() : e0.nextOutEdge().target();
        if (o0 != v1) {
          swaps += remaining;
        }
      } else {
        swaps += remaining;
      }
      e0 = e0.nextInEdge();
    }
    return swaps;
  }

  /**
   * Computes the order of the nodes within their layers.
   */
  public void sequenceNodeLayers(
      final LayoutGraph pgl,
      final Layers hl,
      final LayoutDataProvider ldpSource,
      final ItemFactory iFactory) {
    groupingSupport = (GroupingSupport)pgl.getDataProvider(
        HierarchicLayouter.oy).get(pgl);
    portConstraintHandler =
        (ab)pgl.getDataProvider(HierarchicLayouter.vy).
        get(pgl);
    this.layers = new YList[hl.size()];

    int maxDegree = 0;
    int sameLayerEdgeCount = 0;

    List d2s = new ArrayList();
    for (NodeCursor nc = pgl.nodes(); nc.ok(); nc.next()) {
      sameLayerEdgeCount += ldpSource.getNodeData(nc.node()).sameLayerEdgeCount();
    }

    this.layerOfNode = new int[pgl.N() + sameLayerEdgeCount / 2];
    this.positionOfNode = new int[pgl.N() + sameLayerEdgeCount / 2];

    // cache the node data for the grouping checks
    if (groupingSupport.isActive()) {
      nodeData = new NodeData[pgl.N() + sameLayerEdgeCount / 2];
      for (NodeCursor nc = pgl.nodes(); nc.ok(); nc.next()) {
        NodeData data = ldpSource.getNodeData(nc.node());
        nodeData[nc.node().index()] = data;
      }
    }

    for (int i = 0; i < hl.size(); ++i) {
      this.layers[i] = new YList();
      int count = 0;
      final NodeList nl = hl.getLayer(i).getList();
      for (ListCell cell = nl.firstCell(); cell != null; cell = cell.succ()) {
        Node node = (Node) cell.getInfo();

        // insert a dummy node for each same-layer edge that starts at this node
        NodeData nodeData = ldpSource.getNodeData(node);
        if (nodeData.sameLayerEdgeCount() > 0) {
          ListCell cell2 = nodeData.getFirstSameLayerEdgeCell();
          while (cell2 != null) {
            Edge sameLayer = (Edge) cell2.getInfo();
            EdgeData edgeData2 = ldpSource.getEdgeData(sameLayer);
            if (sameLayer.source() == node) {
              Node dummy = pgl.createNode();
              d2s.add(dummy);
              if (edgeData2.isUpperSameLayerEdge()) {
                iFactory.createReverseDummyEdge(dummy, node, sameLayer, false, true);
                iFactory.createDummyEdge(dummy, sameLayer.target(), sameLayer, false, true);
                maxDegree = Math.max(maxDegree, sameLayer.target().inDegree());
              } else {
                iFactory.createDummyEdge(node, dummy, sameLayer, true, false);
                iFactory.createReverseDummyEdge(sameLayer.target(), dummy, sameLayer, true, false);
                maxDegree = Math.max(maxDegree, sameLayer.target().outDegree());
              }
              maxDegree = Math.max(2, maxDegree);
              // dummy nodes are marked by a negative layer index
              this.positionOfNode[dummy.index()] = -1;
              this.layerOfNode[dummy.index()] = -(i + 1);
            }
            cell2 = cell2.succ();
          }
        }
        maxDegree = Math.max(maxDegree, Math.max(node.inDegree(), node.outDegree()));

        this.layers[i].addLast(node);

        this.positionOfNode[node.index()] = count;
        this.layerOfNode[node.index()] = i;
        ++count;
      }
    }

    scratchA = new YList();
    scratchB = new YList();
    scratchC = new YList();
    scratchD = new YList();

    // buffer for sorting the nodes of a layer
    this.nodesBuffer = new Node[pgl.nodeCount()];
    this.xCoords = new float[pgl.nodeCount()];

    this.edgeCells = new ListCell[pgl.E()];
    final YList edgeCellBuffer = new YList();
    for (int i = pgl.E() - 1; i >= 0; --i) {
      edgeCells[i] = edgeCellBuffer.addFirst(null);
      edgeCellBuffer.pop();
    }
    // just enough for the edges/regions around any node
    this.tmpPositions = new float[maxDegree + 2];

    this.nodeXComparator = new NodeXComparator(xCoords);
    if (portConstraintHandler != null) {
      this.widths = new int[pgl.nodeCount()];
      this.offsets = new int[pgl.nodeCount()];

      portConstraintHandler.b(
          pgl, ldpSource, false);
      portConstraintHandler.b(
          pgl, offsets, widths);

      portComparator = portConstraintHandler.b(
          pgl, layers, positionOfNode);
      for (int i = 0; i < layers.length; ++i) {
        sortLayer(layers[i], positionOfNode, portComparator);
      }
    } else if (assignSwimLanes(pgl, layers, ldpSource)) {
      swimLaneComparator = new EdgeOrderFactory.SwimLaneComparator(swimLaneIndex);
      for (int i = 0; i < layers.length; ++i) {
        sortLayer(layers[i], positionOfNode, swimLaneComparator);
      }
    }

    this.graph = pgl;
    try {
      final EdgeOrderFactory orderFactory = createOrder(pgl, hl, ldpSource, positionOfNode, layerOfNode);
      this.leftToRightComparator = orderFactory.createPortEdgeComparator(false);
      this.rightToLeftComparator = orderFactory.createPortEdgeComparator(true);

      this.leftOutComparator = orderFactory.createInEdgeComparator(true);
      this.rightOutComparator = orderFactory.createInEdgeComparator(false);

      this.activeLeftComparator = leftToRightComparator;
      this.activeRightComparator = rightToLeftComparator;

      // keep track of elapsed time to compute the most significant result within this limit
      final long timeStamp = System.currentTimeMillis();
      // configure the random number generator that it produces the same results in each run
      final YRandom random = new YRandom(666L);

////////////////////////////////////////////////////////////////////////
// create initial order of edges at the nodes
////////////////////////////////////////////////////////////////////////
      shuffleAndSort(pgl, layers, positionOfNode, null);
      groupingSupport.b(
          layers, positionOfNode, true);
      int[] bestPositions = new int[positionOfNode.length];
      int bestScore = bestOfRounds(random);
      // copy the best result so far
      copyArray(positionOfNode, bestPositions);
////////////////////////////////////////////////////////////////////////
// run the randomizing heuristics
////////////////////////////////////////////////////////////////////////
      if (System.currentTimeMillis() - timeStamp < maximalDuration && bestScore > 0) {
        for (int j = 0;
             j < randomizationRounds && bestScore > 0 && System.currentTimeMillis() - timeStamp < maximalDuration;
             ++j) {
          int newScore;
          if ((j & 3) < 2) {
            shuffleAndSort(pgl, layers, positionOfNode, random);
          } else {
            if (swimLaneIndex == null && portConstraintHandler == null) {
              for (int i = 0; i < xCoords.length; ++i) {
                xCoords[i] = random.nextFloat();
              }
            } else if (swimLaneIndex != null) {
              // permute the nodes randomly within their swim lanes only
              for (int i = 0; i < layers.length; ++i) {
                for (ListCell cell = layers[i].firstCell(); cell != null; cell = cell.succ()) {
                  Node w = (Node) cell.getInfo();
                  int lane = swimLaneIndex[w.index()];
                  if (lane < 0) {
                    xCoords[w.index()] = random.nextFloat() * (laneCount[i] + 1) * 2.0F;
                  } else {
                    xCoords[w.index()] = random.nextFloat() + (lane + 1) * 2;
                  }
                }
              }
            } else {
              for (int i = 0; i < xCoords.length; ++i) {
                xCoords[i] = random.nextFloat() * widths[i] + offsets[i];
              }
            }
            for (int i = 0; i < layers.length; ++i) {
              sortLayer(layers[i], positionOfNode, nodeXComparator);
            }
          }
          groupingSupport.b(
              layers, positionOfNode, true);
          newScore = bestOfRounds(random);
          if (newScore < bestScore) {
            // copy the best result so far
            copyArray(positionOfNode, bestPositions);
            bestScore = newScore;
          }
        }
        // apply the best order so far
        applyOrder(bestPositions);
      }
      if (transpositionEnabled) {
        sweepLayers(positionOfNode);
      }
    } finally {
      if (portConstraintHandler != null) {
        portComparator = portConstraintHandler.b(
            pgl, layers, positionOfNode);
        for (int i = 0; i < layers.length; ++i) {
          sortLayer(layers[i], positionOfNode, portComparator);
        }
        portConstraintHandler.c(
            pgl, ldpSource, false);
      } else if (swimLaneComparator != null) {
        for (int i = 0; i < layers.length; ++i) {
          sortLayer(layers[i], positionOfNode, swimLaneComparator);
        }
      }

      for (int i = 0; i < d2s.size(); ++i) {
        pgl.removeNode((Node)d2s.get(i));
      }
      this.graph = null;
      this.positionOfNode = this.layerOfNode = null;
      scratchA = scratchB = null;
      scratchC = scratchD = null;
      xCoords = null;
      edgeCells = null;
      tmpPositions = null;
      nodesBuffer = null;
      sourceTypes = targetTypes = null;
      nodeXComparator = null;
      sourceCounts = targetCounts = null;
      leftToRightComparator = null;
      rightToLeftComparator = null;
      leftOutComparator = null;
      rightOutComparator = null;
      activeLeftComparator = null;
      activeRightComparator = null;
      swimLaneComparator = null;
      swimLaneIndex = null;
    }
    if (this.layers != null) {
      for (int i = 0; i < hl.size(); ++i) {
        hl.getLayer(i).setNodeOrder(this.layers[i]);
      }
      this.groupingSupport.e(hl);
    }
    this.layers = null;
    this.groupingSupport = null;
  }
  
  static final class NodeXComparator implements Comparator {
    final float[] xs;

    NodeXComparator(float[] xs) {
      this.xs = xs;
    }

    public int compare(final Object o, final Object o1) {
        final float dif = xs[((Node) o).index()] - xs[((Node) o1).index()];
        return dif > 0 ? 1 : dif < 0 ? -1 : 0;
    }    
  }
  
  /**
   * Collects the swim lane indices of the nodes.
   * @return true if swim lanes have to be considered; false otherwise.
   */
  boolean assignSwimLanes(
      Graph graph, YList[] layers, LayoutDataProvider ldp) {
    int[] swimLaneIndex = new int[graph.N()];
    int count = 0;
    for (int i = 0; i < swimLaneIndex.length; ++i) {
      swimLaneIndex[i] = -1;
    }
    int maxLaneIndex = -1;
    for (int i = 0; i < layers.length; ++i) {
      final YList layer = layers[i];
      for (ListCell cell = layer.firstCell(); cell != null; cell = cell.succ()) {
        final Node w = (Node) cell.getInfo();
        final SwimLaneDescriptor descriptor = ldp.getNodeData(w).
            getSwimLaneDescriptor();
        if (descriptor != null) {
          ++count;
          int index = descriptor.getComputedLaneIndex();
          swimLaneIndex[w.index()] = index;
          maxLaneIndex = Math.max(maxLaneIndex, index);
        }
      }
    }
    if (count <= 0 || maxLaneIndex <= 0) {
      this.swimLaneIndex = null;
      this.laneCount = null;
      return false;
    } else {
      this.swimLaneIndex = swimLaneIndex;
      this.laneCount = new int[layers.length];
      for (int i = 0; i < laneCount.length; ++i) {
        laneCount[i] = maxLaneIndex;
      }

      if (groupingSupport != null && groupingSupport.isActive()) {
        groupingSupport.b(
            layers, swimLaneIndex, laneCount);
      }
      return true;
    }
  }

  /**
   * Puts the nodes of each layer into depth-first order, starting at a random
   * node and shuffling the edges if a random number generator is given.
   * @param random the random number generator to be used or <code>null</code>.
   */
  void shuffleAndSort(
      final Graph graph,
      final YList[] layers,
      final int[] nodePositions,
      final YRandom random) {
    Node first = null;
    final ListCell[] cells = new ListCell[graph.N()];
    final int[] layerIndex = new int[graph.N()];
    for (int i = 0; i < layers.length; ++i) {
      final YList layer = layers[i];
      if (first == null) {
        first = (Node) layer.first();
      }
      for (ListCell cell = layer.firstCell(); cell != null; cell = cell.succ()) {
        final Node w = (Node) cell.getInfo();
        cells[w.index()] = cell;
        layerIndex[w.index()] = i + 1;
      }
    }

////////////////////////////////////////////////////////////////////////
// create a random initial order of the nodes
////////////////////////////////////////////////////////////////////////
    if (random != null) {
      int index = random.nextInt(graph.N());
      for (NodeCursor it = graph.nodes(); it.ok(); it.next()) {
        Node v = it.node();
        if (index == 0) {
          first = v;
          break;
        }
        --index;
      }
      shuffleNodes(graph, random);
      // erase previous cached results
      Arrays.fill(nodePositions, 0);
    }

    graph.sortEdges(
        new EdgeOrderFactory.UnsetFirstSideComparator(targetTypes),
        new EdgeOrderFactory.UnsetFirstSideComparator(sourceTypes));

////////////////////////////////////////////////////////////////////////
// now put all nodes into a topological order
////////////////////////////////////////////////////////////////////////
    Dfs dfs = new Dfs() {
      public void preVisit(final Node v, final int dfsNumber) {
        ListCell cell = cells[v.index()];
        int i = layerIndex[v.index()] - 1;
        if (i >= 0) {
          final YList layer = layers[i];
          layer.removeCell(cell);
          layer.addLastCell(cell);
        }
      }
    };
    dfs.setDirectedMode(false);
    dfs.setLookFurtherMode(true);
    dfs.start(graph, first);

    if (portConstraintHandler != null) {
      portComparator = portConstraintHandler.b(graph,
          layers, nodePositions);
      for (int i = 0; i < layers.length; ++i) {
        sortLayer(layers[i], nodePositions, portComparator);
      }
    } else if (swimLaneComparator != null) {
      for (int i = 0; i < layers.length; ++i) {
        sortLayer(layers[i], nodePositions, swimLaneComparator);
      }
    } else {
      for (int i = 0; i < layers.length; ++i) {
        assignIndices(layers[i], nodePositions);
      }
    }
  }

  /**
   * Computes different initial edge orders at the nodes and determines the
   * best result with respect to the local model function representing the
   * number of edge crossings.
   * @param random the random number generator to be used for random edge selections.
   * @return the best score so far.
   */
  private int bestOfRounds(final YRandom random) {
    // let the randomizer be killed if it takes too much time
    AlgorithmAbortedException.check();
    
    boolean improved = false;
    int bestOpt = Integer.MAX_VALUE;
    int score = Integer.MAX_VALUE;
    final int[] bestPositions = new int[this.positionOfNode.length];

    // alternate the sweep strategies, starting with a random one
    int i = random.nextInt(2);
    int ties = 0;
    int worse = 0;
    while (worse < 2 && ties < 6 && bestOpt > 0) {
      score = runHeuristic(i, random);
      if (score < bestOpt) {
        bestOpt = score;
        improved = true;
        copyArray(positionOfNode, bestPositions);
      } else if (score > bestOpt) {
        ++worse;
      } else {
        ++ties;
      }
      i = (i + 1) % 2;
    }
    if (!improved) {
      return bestOpt;
    }
    if (score > bestOpt) {
      applyOrder(bestPositions);
    }
    return bestOpt;
  }

////////////////////////////////////////////////////////////////////////////////
// the real sorting stuff
////////////////////////////////////////////////////////////////////////////////
  private void sortNodeEdges(
      YList layer,
      Comparator inOrder,
      Comparator outOrder) {
    if (inOrder != null || outOrder != null) {
      ListCell c = layer.firstCell();
      while (c != null) {
        Node w = (Node) c.getInfo();
        if (inOrder != null) {
          w.sortInEdges(inOrder);
        }
        if (outOrder != null) {
          w.sortOutEdges(outOrder);
        }
        c = c.succ();
      }
    }
  }

  private void sortAllEdges(
      final Graph graph,
      final Comparator inOrder, final Comparator outOrder) {
    if (inOrder != null || outOrder != null) {
      graph.sortEdges(inOrder, outOrder);
    }
  }

  private int runHeuristic(
      final int strategy,
      final Random random) {
    int start = 0;
    if (strategy == 0) {
      start = random.nextInt(this.layers.length) / 2;
    }
    if (strategy == 1) {
      start = (this.layers.length + random.nextInt(this.layers.length)) / 2;
    }
    if (strategy == 2) {
      start = random.nextInt(this.layers.length);
    }

    groupingSupport.b(start);
    // bottom-up phase
    for (int i = start - 1; i >= 0; --i) {
      sweepFromBelow(this.layers, i, positionOfNode);
    }
////////////////////////////////////////////////////////////////////////
// top-down phase
////////////////////////////////////////////////////////////////////////
    for (int i = start + 1; i < this.layers.length; ++i) {
      sweepFromAbove(this.layers, i, positionOfNode);
    }
////////////////////////////////////////////////////////////////////////
// look for node transpositions which will reduce crossings
////////////////////////////////////////////////////////////////////////
    if (transpositionEnabled && (!groupingSupport.isActive() || groupTranspositionEnabled)) {
      sweepLayers(positionOfNode);
    }

    return totalCrossings();
  }

  /**
   * Computes the new positions of the nodes in the lower layer with respect to
   * the layer above it.
   * The given node positions array will contain the affected nodes in new ranks after
   * the execution of this method.
   */
  void sweepFromAbove(final YList[] layers, final int layer,
                              final int[] nodePositions) {
    // layer m with node set U
    // layer m + 1 with node set L
    final YList layerU = layers[layer - 1];
    final YList layerL = layers[layer];
    final int niU = layerU.size();
    final int niL = layerL.size();

    float maxValue = 1;
    for (ListCell v0 = layerL.firstCell(); v0 != null; v0 = v0.succ()) {
      final Node v = (Node) v0.getInfo();

      // compute the position of v
      switch (weightHeuristic) {
        case BARYCENTER_HEURISTIC:
          xCoords[v.index()] = barycenterPosition(v, niL, false, niU, nodePositions);
          break;
        case MEDIAN_HEURISTIC:
          xCoords[v.index()] = medianPosition(v, niL, false, niU, nodePositions);
          break;
      }

      // if multiple nodes at v are positioned equally,
      // we add their current relative placement to it
      xCoords[v.index()] += (float) nodePositions[v.index()] / (niU * 200);
      
      if (swimLaneIndex != null) {
        int lane = swimLaneIndex[v.index()];
        if (lane < 0) {
          xCoords[v.index()] = 2 * xCoords[v.index()] * (laneCount[layer] + 1);
        } else {
          xCoords[v.index()] += (float) ((lane + 1) * (2 * (niU + 1)));
        }
      }
      if (maxValue < xCoords[v.index()]) {
        maxValue = xCoords[v.index()];
      }
    }

    if (portConstraintHandler != null) {
      // scale the positions into the ranges given by the port constraints
      for (ListCell v0 = layerL.firstCell(); v0 != null; v0 = v0.succ()) {
        final int i = ((Node) v0.getInfo()).index();
        xCoords[i] = xCoords[i] / maxValue * widths[i] + offsets[i];
      }
    }

    if (groupingSupport.isActive()) {
      groupingSupport.b(
          layerL, layer, xCoords, nodePositions);
    } else {
      sortLayer(layerL, nodePositions, nodeXComparator);
    }

    if (transpositionEnabled && (!groupingSupport.isActive() || groupTranspositionEnabled)) {
      sortNodeEdges(layerL, rightOutComparator, null);
      sweepLayer(layerL, true, false, nodePositions);

      sortNodeEdges(layerU, null, rightToLeftComparator);
    }
  }

  /**
   * Computes the new positions of the nodes in the given layer with respect to
   * the layer below it.
   * The given node positions array will contain the affected nodes in new positions after
   * the execution of this method.
   */
  void sweepFromBelow(final YList[] layers, final int layer,
                              final int[] nodePositions) {
    // layer m with node set L
    // layer m + 1 with node set U
    final YList layerL = layers[layer];
    final YList layerU = layers[layer + 1];
    final int niL = layerL.size();
    final int niU = layerU.size();

    float maxValue = 1;
    for (ListCell v1 = layerL.firstCell(); v1 != null; v1 = v1.succ()) {
      final Node v = (Node) v1.getInfo();

      // compute the position of v
      switch (weightHeuristic) {
        case BARYCENTER_HEURISTIC:
          xCoords[v.index()] = barycenterPosition(v, niL, true, niU, nodePositions);
          break;
        case MEDIAN_HEURISTIC:
          xCoords[v.index()] = medianPosition(v, niL, true, niU, nodePositions);
          break;
      }
      // if multiple nodes at v are positioned equally,
      // we add their current relative placement to it
      xCoords[v.index()] += (float) nodePositions[v.index()] / (niU * 200);
      
      if (swimLaneIndex != null) {
        int lane = swimLaneIndex[v.index()];
        if (lane < 0) {
          xCoords[v.index()] = 2 * xCoords[v.index()] * (laneCount[layer] + 1);
        } else {
          xCoords[v.index()] += (float) ((lane + 1) * (2 * (niU + 1)));
        }
      }
      if (maxValue < xCoords[v.index()]) {
        maxValue = xCoords[v.index()];
      }
    }

    if (portConstraintHandler != null) {
      // scale the positions into the ranges given by the port constraints
      for (ListCell v1 = layerL.firstCell(); v1 != null; v1 = v1.succ()) {
        final int i = ((Node) v1.getInfo()).index();
        xCoords[i] = xCoords[i] / maxValue * widths[i] + offsets[i];
      }
    }

    if (groupingSupport.isActive()) {
      groupingSupport.b(
          layerL, layer, xCoords, nodePositions);
    } else {
      sortLayer(layerL, nodePositions, nodeXComparator);
    }

    if (transpositionEnabled && (!groupingSupport.isActive() || groupTranspositionEnabled)) {
      sortNodeEdges(layerL, null, leftOutComparator);
      sweepLayer(layerL, false, true, nodePositions);

      sortNodeEdges(layerU, leftToRightComparator, null);
    }
  }

  private float medianPosition(
      Node n,
      int nLayerSize,
      boolean up,
      int adjLayerSize,
      int[] nodePositions) {
    int cursor = 0;
    if (up) {
      for (Edge ed = n.firstOutEdge(); ed != null; ++cursor, ed = ed.nextOutEdge()) {
        Node w = ed.target();
        if (layerOfNode[w.index()] < 0) {
          // we take the position of the node on the remaining layer
          final Node w2 = (ed.nextInEdge() == null ? ed.prevInEdge().source() : ed.nextInEdge().source());
          tmpPositions[cursor] = nodePositions[w2.index()];
        } else {
          tmpPositions[cursor] = nodePositions[w.index()];
        }
        if (targetTypes != null) {
          final byte type = targetTypes[ed.index()];
          switch(type) {
            case REVERSED:
              tmpPositions[cursor] -= 0.3f;
              break;
            case FORWARD:
              tmpPositions[cursor] += 0.3f;
              break;
            default:
              break;
          }
          tmpPositions[cursor] += targetCounts[ed.index()] * 0.01f;
        }
      }
    } else {
      for (Edge ed = n.firstInEdge(); ed != null; ++cursor, ed = ed.nextInEdge()) {
        Node w = ed.source();
        if (layerOfNode[w.index()] < 0) {
          // we take the position of the node on the remaining layer
          final Node w2 = (ed.nextOutEdge() == null ? ed.prevOutEdge().target() : ed.nextOutEdge().target());
          tmpPositions[cursor] = nodePositions[w2.index()];
        } else {
          tmpPositions[cursor] = nodePositions[w.index()];
        }
        if (sourceTypes != null) {
          final byte type = sourceTypes[ed.index()];
          switch(type) {
            case REVERSED:
              tmpPositions[cursor] -= 0.3f;
              break;
            case FORWARD:
              tmpPositions[cursor] += 0.3f;
              break;
            default:
              break;
          }
          tmpPositions[cursor] += sourceCounts[ed.index()] * 0.01f;
        }
      }
    }

    // the node has no adjacent edges in this direction
    if (cursor == 0) {
      return (float) ((adjLayerSize - 1) * nodePositions[n.index()]) / (nLayerSize - 1);
    }

    Arrays.sort(tmpPositions, 0, cursor);
    int mi = cursor >> 1;
    // if cursor is odd return the real median
    if (cursor % 2 == 1) {
      return tmpPositions[mi];
    }
    // cursor is even, so return the some proportion of the median(s)
    if (cursor == 2) {
      return (tmpPositions[0] + tmpPositions[1]) * 0.5f;
    }
    final float leftPush = tmpPositions[mi - 1] - tmpPositions[0];
    final float rightPush = tmpPositions[cursor - 1] - tmpPositions[mi];
    if (leftPush == 0 && rightPush == 0) {
      return (tmpPositions[mi - 1] + tmpPositions[mi]) * 0.5f;
    }
    return (tmpPositions[mi - 1] * rightPush + tmpPositions[mi] * leftPush) / (leftPush + rightPush);
  }

  private float barycenterPosition(
      Node n,
      int nLayerSize,
      boolean up,
      int adjLayerSize,
      int[] nodePositions) {
    float sum = 0;
    int currentDegree = up ? n.outDegree() : n.inDegree();
    if (currentDegree == 0) {
      sum = (float) ((adjLayerSize - 1) * nodePositions[n.index()]) / (nLayerSize - 1);
      return sum;
    }
    if (up) {
      for (Edge ed = n.firstOutEdge(); ed != null; ed = ed.nextOutEdge()) {
        Node w = ed.target();
        if (layerOfNode[w.index()] < 0) {
          // we take the position of the node on the remaining layer
          Edge ed2 = ed.nextInEdge() == null ? ed.prevInEdge() : ed.nextInEdge();
          sum += (float) ((adjLayerSize - 1) * nodePositions[ed2.source().index()]) / (nLayerSize - 1);
          if (sourceTypes != null) {
            final byte type = sourceTypes[ed2.index()];
            switch(type) {
              case REVERSED:
                sum += 0.3f;
                break;
              case FORWARD:
                sum -= 0.3f;
                break;
              default:
                break;
            }
            sum -= sourceCounts[ed2.index()] * 0.01f;
          }
        } else {
          sum += (float) nodePositions[w.index()];
          if (targetTypes != null) {
            final byte type = targetTypes[ed.index()];
            switch(type) {
              case REVERSED:
                sum -= 0.3f;
                break;
              case FORWARD:
                sum += 0.3f;
                break;
              default:
                break;
            }
            sum += targetCounts[ed.index()] * 0.01f;
          }
        }
      }
      sum /= (float) currentDegree;
      return sum;
    }

    for (Edge ed = n.firstInEdge(); ed != null; ed = ed.nextInEdge()) {
      Node w = ed.source();
      if (layerOfNode[w.index()] < 0) {
        Edge ed2 = ed.nextOutEdge() == null ? ed.prevOutEdge() : ed.nextOutEdge();
        final Node w2 = ed2.target();
        sum += (float) ((adjLayerSize - 1) * nodePositions[w2.index()]) / (nLayerSize - 1);
        if (targetTypes != null) {
          final byte type = targetTypes[ed2.index()];
          switch(type) {
            case REVERSED:
              sum += 0.3f;
              break;
            case FORWARD:
              sum -= 0.3f;
              break;
            default:
              break;
          }
          sum -= targetCounts[ed2.index()] * 0.01f;
        }
      } else {
        sum += (float) nodePositions[w.index()];
        if (sourceTypes != null) {
          final byte type = sourceTypes[ed.index()];
          switch(type) {
            case REVERSED:
              sum -= 0.3f;
              break;
            case FORWARD:
              sum += 0.3f;
              break;
            default:
              break;
          }
          sum += sourceCounts[ed.index()] * 0.01f;
        }
      }
    }
    sum /= (float) currentDegree;
    return sum;
  }

  private final void assignIndices(YList nodes, int[] nodePositions) {
    int i = 0;
    for (ListCell cell = nodes.firstCell(); cell != null; cell = cell.succ()) {
      nodePositions[((Node) cell.getInfo()).index()] = i++;
    }
  }

  private final void copyArray(int[] src, int[] dst) {
    System.arraycopy(src, 0, dst, 0, src.length);
  }

  private final void applyOrder(int[] nodePositions) {
    copyArray(nodePositions, this.positionOfNode);
    for (int i = 0; i < this.layers.length; ++i) {
      applyListOrder(this.layers[i], this.positionOfNode);
    }
  }

  private final void applyListOrder(YList layer, int[] nodePositions) {
    for (ListCell cell = layer.firstCell(); cell != null; cell = cell.succ()) {
      final Node w = (Node) cell.getInfo();
      this.nodesBuffer[nodePositions[w.index()]] = w;
    }
    int i = 0;
    for (ListCell cell = layer.firstCell(); cell != null; ++i, cell = cell.succ()) {
      cell.setInfo(this.nodesBuffer[i]);
    }
  }

  private final void sortLayer(final YList layer, int[] nodesPositions, Comparator cp) {
    int i = 0;
    for (ListCell cell = layer.firstCell(); cell != null; cell = cell.succ()) {
      this.nodesBuffer[i++] = (Node) cell.getInfo();
    }
    Arrays.sort(this.nodesBuffer, 0, layer.size(), cp);
    i = 0;
    for (ListCell cell = layer.firstCell(); cell != null; ++i, cell = cell.succ()) {
      final Node v = this.nodesBuffer[i];
      cell.setInfo(v);
      nodesPositions[v.index()] = i;
    }
  }

  static class SourceEdgeComparator implements Comparator {
    final byte[] types;
    final byte[] counts;
    final int[] lanes;
    final int[] sourceCounts;
    final int[] positions;

    SourceEdgeComparator(
        int[] positions,
        byte[] types, int[] lanes, byte[] counts, int[] sourceCounts) {
      this.positions = positions;
      this.types = types;
      this.counts = counts;
      this.lanes = lanes;
      this.sourceCounts = sourceCounts;
    }

    public int compare(final Object o1, final Object o2) {
      Edge e1 = (Edge) o1;
      Edge e2 = (Edge) o2;
      final int c1 = counts[e1.index()];
      final int c2 = counts[e2.index()];
      int m = c1 - c2;
      if (m != 0) {
        return m;
      }
      final int sc1 = sourceCounts[e1.index()];
      final int sc2 = sourceCounts[e2.index()];
      if (sc1 > 0) {
        if (sc2 > 0) {
          return sc1 - sc2;
        }
        return -1;
      }
      if (sc2 > 0) {
        return 1;
      }
      m = positions[e1.source().index()] - positions[e2.source().index()];
      if (m != 0) {
        return m;
      }
      m = types[e1.index()] - types[e2.index()];
      if (m != 0) {
        return m;
      }
      final int l1 = lanes[e1.index()];
      final int l2 = lanes[e2.index()];
      if (l1 > 0) {
        if (l2 > 0) {
          return l1 - l2;
        }
        return -1;
      }
      if (l2 > 0) {
        return 1;
      }
      return 0;
    }
  }

  static final class TargetEdgeComparator implements Comparator {
    final byte[] types;
    final byte[] counts;
    final int[] lanes;
    final int[] sourceCounts;
    final int[] positions;

    TargetEdgeComparator(
        int[] positions,
        byte[] types, int[] lanes,
        byte[] counts, int[] sourceCounts) {
      this.positions = positions;
      this.types = types;
      this.counts = counts;
      this.lanes = lanes;
      this.sourceCounts = sourceCounts;
    }

    public int compare(final Object o1, final Object o2) {
      final Edge e1 = (Edge) o1;
      final Edge e2 = (Edge) o2;
      int m = types[e1.index()] - types[e2.index()];
      if (m != 0) {
        return m;
      }
      final int l1 = lanes[e1.index()];
      final int l2 = lanes[e2.index()];
      if (l1 > 0) {
        if (l2 > 0) {
          return l1 - l2;
        }
        return -1;
      }
      if (l2 > 0) {
        return 1;
      }
      m = positions[e1.target().index()] - positions[e2.target().index()];
      if (m != 0) {
        return m;
      }
      m = counts[e1.index()] - counts[e2.index()];
      if (m != 0) {
        return m;
      }
      final int sc1 = sourceCounts[e1.index()];
      final int sc2 = sourceCounts[e2.index()];
      if (sc1 > 0) {
        if (sc2 > 0) {
          return sc1 - sc2;
        }
        return -1;
      }
      if (sc2 > 0) {
        return 1;
      }
      return 0;
    }
  }
}
