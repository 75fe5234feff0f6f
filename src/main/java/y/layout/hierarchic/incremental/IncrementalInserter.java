/*
 * Inserts new nodes and edges into an already layered drawing by searching cheap positions with a
 * Dijkstra-style shortest path over queue items. Each layer has n+1 slot items, the gaps around
 * its n nodes, followed by temporary node items. A step between adjacent layers costs the edges it
 * crosses plus the same layer edges it spans, and a step along a layer costs node degrees.
 * insertItems groups every new node with its incident edges, picks a layer and slot by summing
 * route costs from all opposite nodes, then routes each edge and puts its dummy nodes on the slots
 * of the found path. All searches share one priority queue and a version counter: raising the
 * version lazily resets every item on its next access, so each search must raise it before setting
 * flags.
 */
package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import y.base.DataAcceptor;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeList;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;
import y.util.Maps;
import y.util.pq.IntObjectPQ;

/**
 * Every field below is set at the start of insertItems and cleared in its finally block, so state
 * lives only for the length of one call.
 */
class IncrementalInserter {
  /**{@link DataProvider} and {@link DataAcceptor} for {@link QueueItem}s.
   * <br>
   * Only {@link DataProvider#get(Object)} and
   * {@link DataAcceptor#set(Object,Object)} are supported, they access
   * {@link QueueItem#userData}.
   */
  static final class ItemDataProvider implements DataAcceptor, DataProvider {
    /* (non-Javadoc)
     * @see y.base.DataAcceptor#set(java.lang.Object, java.lang.Object)
     */
    public void set(Object dataHolder, Object value) {
      ((QueueItem)dataHolder).userData = value;
    }
    /* (non-Javadoc)
     * @see y.base.DataProvider#get(java.lang.Object)
     */
    public Object get(Object dataHolder) {
      // The queue is built with this object as both provider and acceptor, so whatever it stores
      // per item lives in userData; reset clears it.
      return ((QueueItem)dataHolder).userData;
    }    

    /* (non-Javadoc)
     * @see y.base.DataAcceptor#setBool(java.lang.Object, boolean)
     */
    public void setBool(Object dataHolder, boolean value) {
    }
    /* (non-Javadoc)
     * @see y.base.DataProvider#getBool(java.lang.Object)
     */
    public boolean getBool(Object dataHolder) {
      // The typed accessors are backed by no field: setters drop the value and getters return
      // false or zero.
      return false;
    }
    /* (non-Javadoc)
     * @see y.base.DataAcceptor#setDouble(java.lang.Object, double)
     */
    public void setDouble(Object dataHolder, double value) {
    }
    /* (non-Javadoc)
     * @see y.base.DataProvider#getDouble(java.lang.Object)
     */
    public double getDouble(Object dataHolder) {
      return 0;
    }
    /* (non-Javadoc)
     * @see y.base.DataAcceptor#setInt(java.lang.Object, int)
     */
    public void setInt(Object dataHolder, int value) {
    }
    /* (non-Javadoc)
     * @see y.base.DataProvider#getInt(java.lang.Object)
     */
    public int getInt(Object dataHolder) {
      return 0;
    }

  }

  /**A container class for priority queue items.
   * <br>
   * Items without a node represent the slots of a layer, i.e. the
   * positions between (and around) the nodes of the layer.
   */
  static final class QueueItem {
    /**
     * Direction bits: LEFT moves a search to the layer with the next lower index, RIGHT to the
     * next higher one, and STRAIGHT along the item's own layer.
     */
    static final byte FLAG_LEFT = 1;
    static final byte FLAG_RIGHT = 2;
    static final byte FLAG_STRAIGHT = 4;
    static final byte FLAG_BOTH = FLAG_LEFT|FLAG_RIGHT;
    static final byte FLAG_ALL = FLAG_LEFT|FLAG_RIGHT|FLAG_STRAIGHT;
    /**
     * SKIP stops a dequeued item from expanding; TARGET makes its dequeue count toward
     * processQueueUntil's target count, and a target is never expanded.
     */
    static final byte FLAG_SKIP = 8;
    static final byte FLAG_TARGET = 16;
    static final byte FLAG_NONE = 0;
    /**
     * SET and MARK share values with LEFT and RIGHT but are only ever stored in state, never in
     * flags.
     */
    static final byte FLAG_SET = 1; 
    static final byte FLAG_MARK = 2;
    
    /**The number of upper same layer edges that span this slot.
     */
    int upperSameLayerCount;
    /**The number of other same layer edges that span this slot.
     */
    int sameLayerCount;
    /**The version this item was last used with.
     */
    int version;
    /**This item's node, <code>null</code> for slots.
     */
    Node node;
    /**The position of this item within its layer.
     */
    int index;
    /**The layer this queue item resides in. 
     */
    int layer;
    /**The cost (priority) of this item in the path search.
     */
    int cost;
    /**The accumulated score of this slot.
     */
    int score;
    /**The crossing offset of this slot.
     */
    int offset;
    /**The predecessor item of this item.
     * <br>
     * The predecessor is used for reconstructing the route that
     * is found by the shortest path search.
     */
    QueueItem predecessor;
    /**The port constraint of this item.
     * <br>
     * This is the source port constraint in case of {@link #node} being the
     * edge source, the target port constraint else. 
     */
    PortConstraint portConstraint;
    /**The propagation state of this item, i.e. whether it is
     * queued ({@link #FLAG_SET}) or already dequeued ({@link #FLAG_MARK}).
     */
    byte state;
    /**Flag values for this queue item.
     * @see QueueItem#FLAG_NONE
     * @see QueueItem#FLAG_LEFT
     * @see QueueItem#FLAG_RIGHT
     * @see QueueItem#FLAG_SKIP
     * @see QueueItem#FLAG_STRAIGHT
     * @see QueueItem#FLAG_BOTH
     * @see QueueItem#FLAG_TARGET
     */
    byte flags = FLAG_BOTH;
    
    Object userData;
    
    
    /** Resets the values of this QueueItem.
     */
    public void reset() {
      // Same layer counts, score, layer and index are left alone, so slot counts and running
      // scores survive the resets that a version change triggers; a cost of MAX_VALUE marks an
      // item nobody has reached.
      this.node = null;
      this.cost = Integer.MAX_VALUE;
      this.state = FLAG_NONE;
      this.predecessor = null;
      this.flags = FLAG_BOTH;
      this.offset = 0;
      this.portConstraint = null;
      this.userData = null;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
      return "QueueItem ["+layer+":"+index+"] costs: "+cost+" score: "+score;
    }
  }
  
  static final class SlotHolder {
    static final int FLAG_ONE = 1; 
    static final int FLAG_TWO = 2;

    int value;
  }
 

  private LayoutGraph graph;

  /**Array of ordered lists that denote the current node order of each layer.
   */
  private NodeList[] layerNodes;

  /**A node map that associates a direct layer cell to each node. 
   */
  private NodeMap nodeCells;

  /**The index of the node within its layer ordering.
   */
  private Maps.HighPerformanceIntMap nodeIndex;
  
  /**The layer count.
   */
  private int layerCount; 

  /**The path search priority queue.
   */
  private IntObjectPQ queue;
  /**The version identifier for queue items.
   */
  private int version;
  /**The layers instance currently used for layer segmentation.
   */
  private Layers layers;
  
  /**
   * Supplies each node's layer and same layer edges and each edge's data, such as the same layer
   * kind and the port constraints.
   */
  private LayoutDataProvider layoutData;
  
  /**A data provider that is queried for every inserted edge.
   */
  private DataProvider edgeInfo;

  /**The queue items per layer.
   */
  private QueueItem[][] queueItems;

  /**
   * insertEdge returns the edge chain; applyRoute places the source of every chain edge but the
   * first as a dummy node.
   */
  private ItemFactory itemFactory;

  /**
   * Set to true on every insertItems call; when false, items get no port constraint and
   * computeCost skips the target node's own edges.
   */
  private boolean portConstraintsEnabled;
  
  /**Default constructor.
   */
  public IncrementalInserter() {
  }
  
  /**Inserts a list of {@link Node}s and {@link Edge}s into the given layered
   * graph.
   * @param graph The layered graph
   * @param layers Object that provides layer structure
   * @param layoutData Object that provides layering
   * @param factory Object that provides drawing instances
   * @param insertionSet The items that have to be inserted
   * @param edgeInfoProvider A data provider that is queried for every inserted edge
   */
  public void insertItems(
      LayoutGraph graph, 
      Layers layers,
      LayoutDataProvider layoutData,
      ItemFactory factory,
      List insertionSet, 
      DataProvider edgeInfoProvider) {

    // A null or empty insertion set returns before any field is touched, even when graph is null.
    if (insertionSet == null || insertionSet.size() < 1)
      return;
    if (graph == null)
      throw new NullPointerException();
    
    this.layers = layers;
    
    this.edgeInfo = edgeInfoProvider;
    this.itemFactory = factory;
    this.graph = graph;
    this.layerCount = layers.size();
    this.layoutData = layoutData;
    this.portConstraintsEnabled = true;
    
    // nodeCells maps each node to its cell in layerNodes and nodeIndex holds its position, backed
    // by temp; both maps are disposed in the finally block.
    this.nodeCells = graph.createNodeMap();
    final NodeMap temp = graph.createNodeMap();
    this.nodeIndex = new Maps.HighPerformanceIntMap(temp, temp, 0);
    
    try {
      ItemDataProvider idp = new ItemDataProvider();
      // Capacity is N plus one per layer. The version starts at 1, so the items that
      // initLayerIndices creates are current.
      this.queue = new IntObjectPQ(graph.N() + layerCount, idp, idp);
      this.version = 1;
      // Must run before any search, as it builds layerNodes, nodeIndex, nodeCells and the slot
      // arrays with their same layer counts.
      initLayerIndices();

      //maps the nodes to insert to their edges
      Map tempNodes = new HashMap();

      // First pass: registers every new node with no edge list yet, so the second pass can tell
      // edges of new nodes from edges between existing ones.
      int nodeCount = 0;
      int edgeCount = 0;
      for (int i = insertionSet.size()-1;i >= 0; i--) {
        final Object item = insertionSet.get(i);
        if (item instanceof Node) {
          tempNodes.put(item,null);
          nodeCount++;
        } else if (item instanceof Edge) {
          edgeCount++;
        }
      }
     
      List existingNodeEdges = new ArrayList(edgeCount);
      List nodes = new ArrayList(nodeCount);         
      // Second pass, in reverse order: an edge joins the list of its source when that is a new
      // node, else its target's, and only edges with two existing ends go to existingNodeEdges. Nodes
      // therefore land in nodes in reverse insertion order.
      for (int i = insertionSet.size()-1;i >= 0; i--) {
        final Object item = insertionSet.get(i);
        if (item instanceof Node) {
          if (tempNodes.containsKey(item)) {
            nodes.add(item);
          } else {
            insertNode((Node)item, Collections.EMPTY_LIST, 1);
          }      
        } else if (item instanceof Edge) {
          final Edge edge = (Edge)item;
          if (tempNodes.containsKey(edge.source())) {
            Object o = tempNodes.get(edge.source());
            List ll = (List) o;
            if(ll==null) {
              ll = new ArrayList();
              tempNodes.put(edge.source(),ll);
            }
            ll.add(edge);
            continue;
          }
          if (tempNodes.containsKey(edge.target())) {
            Object o = tempNodes.get(edge.target());
            List ll = (List) o;
            if(ll==null) {
              ll = new ArrayList();
              tempNodes.put(edge.target(),ll);
            }
            ll.add(edge);
            continue;
          }         
          existingNodeEdges.add(item);
        } else {
          // The finally block still disposes the maps when this aborts the call.
          throw new IllegalArgumentException("Don't know how to insert " + item + " incrementally!");
        }
      }      

      // Each new node may go to any layer; insertNodeRange picks the layer and the slot and also
      // routes the node's edges.
      for (int i = 0; i < nodes.size(); i++) {
        final Node node = (Node)nodes.get(i);
        insertNodeRange(node, (List)tempNodes.get(node), 0, layerCount-1);
      }
      
      // Edges between existing nodes are routed only after all new nodes are placed, so their
      // searches see the final node order.
      for (int i = 0; i < existingNodeEdges.size(); i++) {
        final Edge e = (Edge)existingNodeEdges.get(i);
        routeEdge(e);
      }
      
      // The orders built in layerNodes are written back to the layers only here.
      for (int layer = 0; layer < layers.size(); layer++) {
        layers.getLayer(layer).setNodeOrder(layerNodes[layer]);
      }
    } finally {
      this.graph.disposeNodeMap(this.nodeCells);
      this.graph.disposeNodeMap(temp);
      this.nodeIndex = null;

      this.layerNodes = null;
      this.queue = null;
      this.edgeInfo = null;
      this.layoutData = null;
     
      this.graph = null;
      this.layers = null;
      this.itemFactory = null;
      this.nodeIndex = null;
      this.nodeCells = null;
      this.queueItems = null;
    }
  }
  
  /**Initializes the node indices, the queue item arrays and the same layer
   * edge counts of the slots.
   */
  private void initLayerIndices() {
    //initialize layer and node indices
    layerNodes = new NodeList[layers.size()];
    
    // Copies each layer's order and records every node's position and list cell.
    for (int i = 0; i < layerNodes.length; i++) {
      layerNodes[i] = new NodeList(layers.getLayer(i).getList().nodes());
      int index = 0;
      for (ListCell cell = layerNodes[i].firstCell(); cell != null; cell = cell.succ()) {
        final Node node = (Node)cell.getInfo();
        nodeIndex.setInt(node,index++);
        nodeCells.set(node,cell);        
      }
    }
      
    // Two entries per node and one more, so that an empty layer has its slot: slots take
    // positions 0..n and node items created by createNodeItem follow; placeNode and
    // createNodeItem grow the arrays on demand.
    queueItems = new QueueItem[layerCount][];
    for (int i = 0; i < layerNodes.length;i++) {
      queueItems[i] = new QueueItem[layerNodes[i].size()*2+1];
    }
    
    // Sweeps each layer left to right with a running count of open same layer edges: an edge to a
    // node further right opens (+1), one to a node further left closes (-1). The count after node
    // index-1 is the number of edges spanning slot index; nodes A,B,C with an edge A-C give 1 for
    // slots 1 and 2 and 0 for slot 3.
    for (int layer = 0; layer < layers.size();layer++) {
      //initialize count of same layer characteristics
      int sameCount = 0,upperSameCount = 0;
      
      int index = 1;
      for (ListCell cell = layerNodes[layer].firstCell(); cell != null; cell = cell.succ(),index++) {
        final Node node = (Node)cell.getInfo();
        final NodeData nodeData = layoutData.getNodeData(node);
        for (ListCell cell2 = nodeData.getFirstSameLayerEdgeCell();cell2 != null;cell2 = cell2.succ()) {
          final Edge edge = (Edge)cell2.getInfo();
          final int otherNodeIndex = nodeIndex.getInt(edge.opposite(node));
          final EdgeData edgeData = layoutData.getEdgeData(edge);
          // Upper and other same layer edges are counted apart because upward and downward moves
          // charge different counts.
          if (edgeData.isUpperSameLayerEdge()) { 
            if(otherNodeIndex < index) {
              upperSameCount--;
            } else {
              upperSameCount++;
            }
          } else {
            if(otherNodeIndex < index) {
              sameCount--;
            } else {
              sameCount++; 
            }
          }
        }
        
        // Slots that no edge spans are not touched and keep the zero counts they were created
        // with.
        if (upperSameCount > 0 || sameCount > 0) {
          final QueueItem item = itemAt(layer, index);
          item.upperSameLayerCount = upperSameCount;
          item.sameLayerCount = sameCount;
        }
      }
    }

  }
  
  /**Increments the same layer counts of the slots on the given layer
   * that are spanned by the given edge.
   * @param layer The layer index
   * @param edge The spanning edge
   */
  private void markSpan(int layer, Edge edge) {
    // The span runs from the slot right of the left end to the slot left of the right end: ends at
    // 1 and 3 increment slots 2 and 3, the gaps between positions 1-2 and 2-3.
    final int s = nodeIndex.getInt(edge.source());
    final int t = nodeIndex.getInt(edge.target());
    int start,end;
    //get edge span
    if (s < t) {
      start = s+1;
      end = t;
    } else {
      start = t + 1;
      end = s;
    }
    final EdgeData edgeData = layoutData.getEdgeData(edge);
    if (edgeData.isUpperSameLayerEdge()) {
      for (int i = start; i <= end; i++) {
        itemAt(layer, i).upperSameLayerCount++;
      }
    } else {
      for (int i = start; i <= end; i++) {
        itemAt(layer, i).sameLayerCount++;
      }
    }
  }
  
  /**Relaxes the slots on the layer of the given item, going left and right
   * from it, with costs that grow with the degrees of the passed nodes.
   * @param slot The currently processed item
   */
  private void computeCrossingCosts( QueueItem slot) {
    final int sourceLayer = slot.layer;

    final int start = slot.index;
    final int end = slot.index+1;
    final int size = layerNodes[sourceLayer].size();
    // Each step along the layer costs the smaller of the summed in and out degrees of the nodes
    // passed so far, a rough count of the edges crossed; the item's own node is never counted.
    int inEdgeCount = 0;
    int outEdgeCount = 0;
      
    //init node cursor
    ListCell cursor = layerNodes[sourceLayer].firstCell();
    // Puts the cursor on the node at position slot.index before the walk left over slots index
    // down to 0.
    for (int i = 0; i < start; i++, cursor = cursor.succ()); //skip
    
    //compute crossings for left slots
    for(int i = start; i >= 0; i--, cursor = cursor.pred())
    {
      final QueueItem temp = itemAt(sourceLayer, i);
      final Node tempNode = (Node)cursor.getInfo();
      if (tempNode != slot.node) {
        inEdgeCount += tempNode.inDegree();
        outEdgeCount += tempNode.outDegree();
      }
      // Passing nodes with in/out degrees 2/1 and then 0/3 gives cost+1 and then cost+min(2,4),
      // i.e. cost+2.
      relax(slot, temp, slot.cost + Math.min(inEdgeCount, outEdgeCount));
    }

    //compute crossings for right slots
    inEdgeCount = 0;
    outEdgeCount = 0;
    
    cursor = layerNodes[sourceLayer].firstCell();
    // Puts the cursor back on the node at position slot.index for the walk right over slots
    // index+1 through size.
    for (int i = 0, stop=end-1; i < stop; i++, cursor = cursor.succ());
    
    for(int i = end; i <= size; i++, cursor = cursor.succ())
    {
      final QueueItem temp = itemAt(sourceLayer, i);
      final Node tempNode = (Node)cursor.getInfo();
      if (tempNode != slot.node) {
        inEdgeCount += tempNode.inDegree();
        outEdgeCount += tempNode.outDegree();
      }
      relax(slot, temp, slot.cost + Math.min(inEdgeCount, outEdgeCount));
    }
  }

  /**
   * Chooses a slot on the given layer for node and places it with its edges. Both branches score a
   * slot by its summed route costs to the opposite nodes and keep the first slot with the lowest
   * sum.
   */
  private void insertNode(Node node, final List edgeList, final int level) {
    // With more edges than slots, one search per start slot to all opposite nodes is used;
    // otherwise one search per edge reaches all slots.
    if (layerNodes[level].size()+1 < edgeList.size()) {
      //try every slot of the layer as start of the search
      int bestSlotCount = Integer.MAX_VALUE, index = -1;
      for (int position = 0; position < layerNodes[level].size()+1; position++) {
        // A new version per start slot lazily resets all items, so costs of the previous start do
        // not leak into this one.
        this.version++;
        final List queueItems = new ArrayList(edgeList.size());
        for (Iterator it = edgeList.iterator(); it.hasNext();) {
          final Edge edge = (Edge)it.next();
          // The opposite nodes become target items behind the slots; the search stops once all are
          // dequeued, when their costs are final.
          final QueueItem edgeItem = createNodeItem(edge, edge.opposite(node));
          queueItems.add(edgeItem);
        }
        enqueue(itemAt(level, position), 0);
        processQueueUntil(edgeList.size());
        int count = 0;
        for (Iterator it = queueItems.iterator(); it.hasNext();) {
          final QueueItem item = (QueueItem)it.next();
          count+= item.cost;
        }
        // The strict comparison keeps the leftmost of equally cheap slots.
        if (count < bestSlotCount) {
          bestSlotCount = count;
          index = position;
        }       
      }
      placeNodeWithEdges(node, level, index, edgeList);
      return;      
    }
    
    //search from every edge's opposite node to the slots of the layer
    this.version++;
    // All slots are targets that are not expanded; score is cleared by hand because reset keeps
    // it.
    for (int i = 0; i < layerNodes[level].size()+1; i++) {
      final QueueItem slot = itemAt(level, i);
      slot.flags = QueueItem.FLAG_SKIP|QueueItem.FLAG_TARGET;
      slot.score = 0;
    }
    for (Iterator it = edgeList.iterator(); it.hasNext();) {
      final Edge edge = (Edge)it.next();
      final QueueItem edgeItem = newItem(edge, edge.opposite(node));
      // The search starts at the opposite node and heads toward the node's layer: LEFT when that
      // layer has the lower index.
      edgeItem.flags = level < edgeItem.layer ?
            QueueItem.FLAG_LEFT :
              QueueItem.FLAG_RIGHT;
      enqueue(edgeItem,0);
      // Stops once every slot of the layer is reached, so each slot's cost is its cheapest route
      // from this opposite node.
      processQueueUntil(layerNodes[level].size()+1);
      for (int i = 0; i < layerNodes[level].size()+1; i++) {
        final QueueItem slot = itemAt(level, i);
        slot.score += slot.cost;
      }
      // The next version resets the slots for the next edge; flags must be set again because reset
      // restores FLAG_BOTH, while score survives and keeps the running sum.
      version++;
      //reset
      for (int i = 0; i < layerNodes[level].size()+1; i++) {
        final QueueItem slot = itemAt(level, i);
        slot.flags = QueueItem.FLAG_SKIP|QueueItem.FLAG_TARGET;
      }        
    }
    
    int slotCount = itemAt(level, 0).score, position = 0;
    for (int i = 1; i < layerNodes[level].size()+1; i++) {
      final QueueItem slot = itemAt(level, i);
      if (slot.score < slotCount) {
        slotCount = slot.score;
        position = i;
      }
    }
    placeNodeWithEdges(node, level, position, edgeList);
  }

  /**
   * Chooses a layer in minLayer..maxLayer and a slot in it for node. A slot's score joins the
   * route costs from all opposite nodes, weighted highest, the horizontal distance on each
   * opposite node's own layer, and a per-layer penalty for how far and on which side the layer
   * lies from each edge's preferred layer.
   */
  private void insertNodeRange(final Node node, final List edgeList,
      final int minLayer, final int maxLayer) {
    // Without edges no search runs; an offset of size+1 makes placeNode append the node.
    if (edgeList == null || edgeList.size() < 1) {
      //without edges the node is appended to the first layer of the range
      graph.unhide(node);
      layers.getLayer(minLayer).add(node);
      placeNode(node, minLayer, layerNodes[minLayer].size()+1);
      return;
    }
    if (minLayer == maxLayer) {
      insertNode(node, edgeList, minLayer);
      return;
    }
    // A reversed range is handled by swapping the bounds.
    if(minLayer > maxLayer) {
      insertNodeRange(node, edgeList, maxLayer,minLayer);
      return;
    }
    final int multiplier1 = 1;
   
    int averageSquareLayerSize = 0, averageLayerSize = 0;

    int dimension = 0;
    // Clears every slot score in the range and totals all its slots, which is the target count of
    // each later search.
    for (int l = minLayer; l <= maxLayer; l++) {
      averageSquareLayerSize = 
          Math.max(averageSquareLayerSize, (layerNodes[l].size()+1));
      averageLayerSize += layerNodes[l].size()+1;
      for (int counter2 = 0; counter2 < layerNodes[l].size()+1; counter2++) {
        itemAt(l, counter2).score = 0;
      }
    }
    dimension = edgeList.size()+1;
    final int layerRange = maxLayer - minLayer + 1;
    
    // Each factor is the one before times dimension*layerRange, so route costs weigh far above
    // layer penalties: 2 edges over 3 layers give dimension 3, linear 9, square 81 and cost 729.
    final int linearFactor = multiplier1 * dimension * layerRange;
    final int squareFactor = linearFactor * dimension * layerRange;
    final int costFactor = layerRange * dimension * squareFactor;
    
    //init incremental cost values
    this.version++;
    final int[] inCosts = new int[(maxLayer - minLayer + 1)];
    boolean isBelow = false;
    
    // The preferred layer myRef of an edge lies next to the opposite node on the edge's side:
    // below a source, above a target, clamped to one layer outside the range.
    for (Iterator nit = edgeList.iterator(); nit.hasNext();) {
      final Edge cmp = (Edge)nit.next();
      final Node oppo = cmp.opposite(node);
      final int cmpLayer = this.layoutData.getNodeData(oppo).getLayer();
      int myRef;
      if(cmp.source() == oppo) {
        isBelow = true;
        myRef = cmpLayer + 1;
      } else {
        isBelow = false;
        myRef = cmpLayer - 1;
      }
      
      if (myRef < minLayer) {
        myRef = minLayer - 1; 
      }
      if (myRef > maxLayer) {
        myRef = maxLayer + 1; 
      }
      //layer costs of this edge
      for (int l = minLayer; l <= maxLayer; l++) {
        final int levelDist =  l - myRef;
        
        if (l == cmpLayer) { //is it on the same layer?
          inCosts[l-minLayer] += linearFactor;
        } else if(levelDist < 0) { 
          if (isBelow) {
            inCosts[l-minLayer] -= levelDist - squareFactor;
          } else {
            inCosts[l-minLayer] -= levelDist * multiplier1;
          }
        } else if(levelDist > 0) {  
          if (isBelow) {
            inCosts[l-minLayer] += levelDist * multiplier1;
          } else {
            inCosts[l-minLayer] += levelDist + squareFactor;
          }
        }                
      }
    }
    
    //search routes from the opposite nodes into the layer range
    for (Iterator it = edgeList.iterator(); it.hasNext();) {
      final Edge edge = (Edge)it.next();
      final QueueItem edgeItem = newItem(edge, edge.opposite(node));
      final int edgeLayer = edgeItem.layer;
      for (int l = minLayer; l <= maxLayer; l++) {
        // A slot on minLayer is expanded only when the edge layer lies below minLayer, and
        // likewise for maxLayer, so routes stay in the range; other slots keep moving away from
        // the edge layer, and slots on the edge layer are reached only by the straight move.
        final int skip = l == minLayer && edgeLayer >= minLayer || l == maxLayer && edgeLayer <= maxLayer ?
            QueueItem.FLAG_SKIP : QueueItem.FLAG_NONE;
        final int gapFlags = l > edgeLayer ? QueueItem.FLAG_TARGET|QueueItem.FLAG_RIGHT :
            l < edgeLayer ? QueueItem.FLAG_TARGET|QueueItem.FLAG_LEFT :
              QueueItem.FLAG_TARGET|QueueItem.FLAG_SKIP;
        for (int gapIndex = 0; gapIndex < layerNodes[l].size()+1; gapIndex++) {
          itemAt(l, gapIndex).flags = (byte)(gapFlags | skip);
        }
      }
      // The start heads into the range: RIGHT from a lower index, LEFT from a higher one, and
      // every way, its own layer included, from inside.
      if (edgeLayer < minLayer) {
        edgeItem.flags = QueueItem.FLAG_RIGHT;
      } else if (edgeLayer > maxLayer) {
        edgeItem.flags = QueueItem.FLAG_LEFT;
      } else {
        edgeItem.flags = QueueItem.FLAG_ALL;
      }
      enqueue(edgeItem, 0);
      // Runs until as many targets are dequeued as the range has slots.
      processQueueUntil(averageLayerSize);
      for (int l = minLayer; l <= maxLayer; l++) {
        for (int gapIndex = 0; gapIndex < layerNodes[l].size()+1; gapIndex++) {
          final QueueItem gap = itemAt(l, gapIndex);
          // A slot some edge cannot reach gets MAX_VALUE, which excludes it for the later edges
          // and for the final pick.
          if (gap.cost == Integer.MAX_VALUE) {
            gap.score = Integer.MAX_VALUE;
          } else if (gap.score < Integer.MAX_VALUE) {
            // On the opposite node's own layer, slots away from it add their distance: with the
            // node at index 2, slot 0 adds 2, slots 2 and 3 beside it add nothing and slot 5 adds
            // 2.
            if (gap.layer == edgeLayer) {
              if (gap.index < edgeItem.index) {
                gap.score += (edgeItem.index - gap.index) * multiplier1;
              } else if (gap.index > edgeItem.index + 1) {
                gap.score += (gap.index - (edgeItem.index + 1)) * multiplier1;
              }
            }
            gap.score += gap.cost * costFactor;
          }
        }
      }
      // A new version so the next edge's search starts from reset items; scores survive the reset.
      this.version++;
    }
  
    int bestScore = Integer.MAX_VALUE;
    int bestGap = 0;
    int bestLayer = 0;
    
    // Adds each layer's penalty and keeps the first minimum, scanning layers from minLayer and
    // slots from the left.
    for (int localLevel = minLayer; localLevel <= maxLayer; localLevel++) {
      final int inOffsetCount = inCosts[localLevel-minLayer];
   
      for (int gapIndex = 0; gapIndex < layerNodes[localLevel].size()+1;gapIndex++) {
        final QueueItem gap = itemAt(localLevel, gapIndex);
        if (gap.score < Integer.MAX_VALUE) {
          gap.score += inOffsetCount;
          
          if (gap.score < bestScore) {
            bestScore = gap.score;
            bestGap = gapIndex;
            bestLayer = localLevel;
          }
        }
        
      }
    }
    placeNodeWithEdges(node, bestLayer, bestGap, edgeList);
  }

  /**
   * Unhides the node, adds it to its layer and to the local order, then runs one search from it to
   * all opposite nodes on other layers and turns each path found into the dummy positions of its
   * edge.
   */
  private void placeNodeWithEdges(Node node, int level, int position,
      final List edgeList) {
    graph.unhide(node);
    layers.getLayer(level).add(node); 

    this.placeNode(node, level, position);
    
    //the route targets of the opposite nodes on other layers
    final Map incLevelNodes = new HashMap();
    // The node is placed before the search so routes see it at its final index.
    this.version++;
    
    // The start item lives in no item array, and its flags let it expand toward both neighbouring
    // layers.
    final QueueItem nodeItem = newItem(null, node);
    enqueue(nodeItem,0);
    nodeItem.flags = QueueItem.FLAG_LEFT|QueueItem.FLAG_RIGHT;
    
    int tempNodesCount = 0;
    for (Iterator it = edgeList.iterator(); it.hasNext();) {
      final Edge edge = (Edge)it.next();
      final Node other = edge.opposite(node);
      final NodeData otherNodeData =
        this.layoutData.getNodeData(other);
      // An opposite node on the same layer gets no target and its edge later gets no route.
      if (otherNodeData.getLayer() == level) {
        continue;
      }
      final QueueItem edgeItem = createNodeItem(edge, other);

      tempNodesCount++;
      // Keyed by the opposite node, so the comparator and the routing loop find each edge's target
      // item.
      incLevelNodes.put(other, edgeItem);
    }

    // With no targets a search would only run until the queue is empty.
    if (tempNodesCount > 0) {
      processQueueUntil(tempNodesCount);
    }
    
    //place edges after searching the routes to the opposite nodes
    Collections.sort(edgeList, new EdgeOrderComparator(node, level,incLevelNodes));
    for (Iterator it = edgeList.iterator(); it.hasNext();) {
      final Edge edge = (Edge)it.next();
      final Node other = edge.opposite(node);
      final QueueItem edgeItem = (QueueItem) incLevelNodes.get(other);
      if (edgeItem != null) {
        // collectRoute gives the path's slots ordered by ascending layer.
        final YList route = this.collectRoute(edgeItem);
        applyRoute(edge,route);
      } else {
        applyRoute(edge, null);
      }
    }
    
  }

  /**
   * Routes an edge between existing nodes: ends on one or adjacent layers are inserted directly,
   * longer edges get a route searched from the end with the lower layer index to the other.
   */
  private void routeEdge(final Edge e) {
    this.edgeInfo.get(e);
    
    // An edge with an end not in the graph is left out without notice.
    if (graph.contains(e.source()) && graph.contains(e.target())) {
      final Node s = e.source();
      final Node t = e.target();
      final NodeData sInfo = layoutData.getNodeData(s);
      final NodeData tInfo = layoutData.getNodeData(t);
      final int dist = tInfo.getLayer() - sInfo.getLayer();
      if (dist > 1) {
        applyRoute(e,createRouteBetween(e, s, t));
      }
      
      if (dist == 1) {
        itemFactory.insertEdge(e);
        return;
      }
      
      if (dist == 0) {
        itemFactory.insertEdge(e);
        return;
      }
      
      if(dist == -1) {
        itemFactory.insertEdge(e);
        return;
      }
      
      
      if (dist < 0) {
        // For an edge pointing to a lower layer the search runs from target to source, so the
        // route again starts at the lower layer.
        applyRoute(e, createRouteBetween(e, t, s));
      }
    } 
  }

  /**Inserts the given edge and places the dummy nodes of the resulting
   * edge chain at the positions of the given route.
   * @param edge The edge that will be inserted
   * @param slots A chain of traced slots
   */
  private void applyRoute(Edge edge, final YList slots) {
    // When insertEdge returns null or no route is given no dummy node is placed.
    final EdgeList edgeList = itemFactory.insertEdge(edge);
    if (edgeList == null || slots == null) return;
    // Walks the chain and the route backward together and places the source of every chain edge
    // but the first at the matching slot; a chain of 3 edges puts the last edge's source on the
    // route's last slot and the middle edge's source on its first.
    for(ListCell el = edgeList.lastCell(), cs = slots.lastCell(); el != edgeList.firstCell(); el = el.pred(), cs = cs.pred()){
      final Node n = ((Edge)el.getInfo()).source();
      final QueueItem sh = (QueueItem)cs.getInfo();
      // Placing at the slot's index puts the dummy into that gap, between the nodes at index-1 and
      // index.
      placeNode(n, sh.layer, sh.index);
    }
  }

  
  private void onNodeRemoved(Node node) {
  }
  
  /**
   * Searches from node to the cheapest slot of layer level and returns the slots of that path; the
   * first target dequeued ends the search.
   */
  private YList createRouteChain(Edge edge, Node node, int level) {
    this.version++;
    final QueueItem nodeItem = newItem(edge, node);
    
    //the slots of the target layer are the route targets
    for (int i = 0; i < layerNodes[level].size()+1; i++) {
      final QueueItem gap = itemAt(level,i);
      gap.flags = QueueItem.FLAG_SKIP|QueueItem.FLAG_TARGET;
    }
    
    enqueue(nodeItem,0);
    // Set after enqueue, which leaves flags alone; the start moves toward level.
    nodeItem.flags = nodeItem.layer < level ?
        QueueItem.FLAG_RIGHT : 
          QueueItem.FLAG_LEFT;
    
    final QueueItem item = processQueueUntil(1);

    return collectRoute(item);
  }
  
  /**
   * Searches the cheapest path from node1 to node2 and returns its intermediate slots. node2 is
   * the only target; slots on its layer are reached but never expanded, so the path enters that
   * layer only through the target item.
   */
  private YList createRouteBetween(Edge edge, Node node1, Node node2) {
    this.version++;
    final QueueItem nodeItem = newItem(edge, node1);
  
    final QueueItem targetItem = createNodeItem(edge, node2);
    final int targetLayer = targetItem.layer;
    
    for (int i = 0; i < layerNodes[targetLayer].size()+1; i++) {
      final QueueItem gap = itemAt(targetLayer,i);
      gap.flags = QueueItem.FLAG_SKIP;
    }
    
    // Heads toward the target layer: LEFT when it has the lower index.
    nodeItem.flags = targetLayer < nodeItem.layer ?
        QueueItem.FLAG_LEFT : 
          QueueItem.FLAG_RIGHT;
    enqueue(nodeItem,0);
    
    processQueueUntil(1);
    
    // Collected from the target, whose cost the search made final before stopping.
    return collectRoute(targetItem);
  }
  
  
  /**Places a node at a given position of the given layer and
   * shifts the nodes behind that position.
   */
  private void placeNode(final Node node, final int level, final int offset) {
    final YList list = layerNodes[level];
    final int currentIndex = list.size();
    // Makes room for the slots of one more node before any item is touched.
    if (queueItems[level].length < list.size()+2)
      growItemArray(level,list.size()+2);
    
    final QueueItem[] levelItems = queueItems[level];
    // Offsets at or past the end append; insertNodeRange relies on this with size+1.
    if (offset >= currentIndex) {
      final ListCell lastNode = this.layerNodes[level].addLast(node);
      this.nodeCells.set(node, lastNode);
      nodeIndex.setInt(node, currentIndex);
      return;
    }
    
    //shift the nodes behind the offset and their slot counts
    int localIndex = currentIndex;
    // Walks back from the last node to the one at offset, raising each node's index by one and
    // copying slot counts one slot right, so edges spanning the gap at offset also span the new
    // gap. For A,B,C and offset 1, C gets 3, B gets 2, slot 3 takes slot 2's counts, slot 2 takes
    // slot 1's, and the node goes after A.
    ListCell lateCell = list.lastCell();
    for(; offset < localIndex; lateCell = lateCell.pred()) {    
      final Object info = lateCell.getInfo();
      this.nodeIndex.setInt(info, localIndex);
      if (localIndex > 0 && levelItems[localIndex-1] != null) {
        final QueueItem prev = levelItems[localIndex-1];
        final QueueItem me = itemAt(level,localIndex);
        me.upperSameLayerCount = prev.upperSameLayerCount;
        me.sameLayerCount = prev.sameLayerCount;
      }
      localIndex--;
    }

    // A null cell means the walk passed the first node, i.e. offset 0.
    if (lateCell == null) {
      final ListCell firstCell = this.layerNodes[level].addFirst(node);
      this.nodeCells.set(node,firstCell);
    } else {
      final ListCell targetCell = list.insertAfter(node,lateCell);
      this.nodeCells.set(node,targetCell);
    }
    nodeIndex.setInt(node, offset);

  }
  
  /**
   * Returns a target item for node, stored behind the slots of its layer at the first entry not
   * used by the current version, reusing an old item or creating one. Node items of one version
   * thus stay contiguous, which is how propagateToLayer finds them.
   */
  private QueueItem createNodeItem(Edge edge, Node node) {
    final int layer =  this.layoutData.getNodeData(node).getLayer();
    
    int k = layerNodes[layer].size()+1;
    // skip the items that are in use for the current version
    for (final QueueItem[] levelItems = queueItems[layer]; k < levelItems.length && levelItems[k] != null && levelItems[k].version == this.version; k++);
    QueueItem item;
    if (k >= queueItems[layer].length || queueItems[layer][k] == null) {
      item = newItem(null, node);
    } else {
      item = queueItems[layer][k];
      item.reset();
      item.node = node;
      item.version = this.version;
      item.layer = layer;
      item.index = nodeIndex.getInt(node);
      item.cost = Integer.MAX_VALUE;
      // Node items are targets that never expand; the port constraint is the source one when node
      // is the edge's source, else the target one.
      item.flags = QueueItem.FLAG_SKIP|QueueItem.FLAG_TARGET;
      if (edge != null && this.portConstraintsEnabled) {
        item.portConstraint =  edge.source() == node ? layoutData.getEdgeData(edge).getSPC() : layoutData.getEdgeData(edge).getTPC();
      }
   
      return item;
    }
      
    // A new item must take the current version, or propagateToLayer would stop its scan here.
    item.version = this.version;
    item.cost = Integer.MAX_VALUE;
    item.flags = QueueItem.FLAG_SKIP|QueueItem.FLAG_TARGET;
    // Grows to twice k+3, so several more node items fit.
    if(k >= queueItems[layer].length)
      growItemArray(layer, k+3);
    queueItems[layer][k] = item;
    if (edge != null && this.portConstraintsEnabled) {
      item.portConstraint =  edge.source() == node ? layoutData.getEdgeData(edge).getSPC() : layoutData.getEdgeData(edge).getTPC();
    }

    return item;
  }

  private void growItemArray(int layer, int size) {
    // Twice the requested size, so arrays do not grow on every insertion; items keep their
    // positions.
    final QueueItem[] tmp = new QueueItem[size*2];
    System.arraycopy(queueItems[layer],0,tmp,0,queueItems[layer].length);
    queueItems[layer] = tmp;
  }

  private YList collectRoute(final QueueItem basis) {
    // flip holds when basis has a higher layer index than its predecessor; slots are then
    // prepended, so the result is always ordered by ascending layer.
    final boolean flip = basis.layer > basis.predecessor.layer;
    final YList route = new YList();
    QueueItem dummy = basis;
    // basis goes into the route only when it is a slot; a target node item is left out.
    if(dummy.node == null)
    {
      if (dummy.version != this.version)
        throw new IllegalStateException();
      if(flip)
        route.addFirst(dummy);
      else
        route.addLast(dummy);
    }
    dummy = dummy.predecessor;
    // Stops before the start item, which has no predecessor: a start node on layer 0, slots on
    // layers 1 and 2 and a target node on layer 3 give [slot1, slot2].
    while(dummy != null && dummy.predecessor != null)
    {
      // A stale item or a node item inside the path breaks the route's rules and raises
      // IllegalStateException.
      if (dummy.version != this.version)
        throw new IllegalStateException();
      if (dummy.node != null)
        throw new IllegalStateException();
      if(flip)
        route.addFirst(dummy);
      else
        route.addLast(dummy);
      dummy = dummy.predecessor;
      if (dummy.version != this.version)
        throw new IllegalStateException();
    }
    return route;
  }

  /**
   * Runs the search over the items already enqueued until targetCount targets are dequeued and
   * returns the last one; an item's cost is final once it is dequeued.
   */
  private QueueItem processQueueUntil(int targetCount) {
    
    while(!this.isQueueEmpty())
    {
      final QueueItem item = this.dequeue();
      // Targets are counted before the skip test, so a target never expands; clearing the queue
      // lets the next search start empty.
      if((item.flags & (QueueItem.FLAG_TARGET)) == QueueItem.FLAG_TARGET && --targetCount <= 0) {
        this.queue.clear();
        return item;
      }
      if((item.flags & (QueueItem.FLAG_SKIP)) == QueueItem.FLAG_SKIP)
        continue;
      // STRAIGHT moves along the item's own layer, while RIGHT and LEFT relax the slots and node
      // items of the next or previous layer.
      if((item.flags & QueueItem.FLAG_STRAIGHT) == QueueItem.FLAG_STRAIGHT) {
        computeCrossingCosts(item);
      }
      if((item.flags & QueueItem.FLAG_RIGHT) == QueueItem.FLAG_RIGHT)
        propagateToLayer(item, item.layer + 1);
        
      if((item.flags & QueueItem.FLAG_LEFT) == QueueItem.FLAG_LEFT) {
        propagateToLayer(item, item.layer - 1);
      }
              
    }
    // An exhausted queue with targets left raises an exception; if none are left it returns null.
    if(targetCount > 0)
      throw new IllegalStateException("Could not find route to "+targetCount+" items!");
    return null;
  }
  
  /**
   * Computes the cost of the edge segment between two queue items. 
   */
  private int computeCost(final QueueItem basis, final QueueItem target) {
    // A straight segment from basis to the target node costs the edges toward basis's layer it
    // crosses: edges of nodes left of the target ending at or right of basis's index, plus edges
    // of nodes right of it ending left of it. Target at 1, basis at 2, node 0 with an edge to 3
    // and node 2 with an edge to 0 give 2.
    final boolean upwards = target.layer < basis.layer;
    final int bIndex = basis.index;
    int inCount = 0, outCount = 0;
    ListCell cursor = layerNodes[target.layer].firstCell();
    //nodes left of the target node
    for (; cursor.getInfo() != target.node; cursor = cursor.succ()) {
      final Node n = (Node) cursor.getInfo(); 
      if (upwards) {          
        for (Edge e = n.firstOutEdge(); e != null; e = e
            .nextOutEdge()) {
          final int otherIndex = nodeIndex.getInt(e.target());
          if (otherIndex < bIndex) {
            inCount++;
            outCount--;
          } else {
            outCount++;
          }
        }
      } else {
        for (Edge e = n.firstInEdge(); e != null; e = e
            .nextInEdge()) {
          final int otherIndex = nodeIndex.getInt(e.source());
          if (otherIndex < bIndex) {
            inCount++;
            outCount--;
          } else {
            outCount++;
          }
        }
      }
    }
    //the target node itself
    if (this.portConstraintsEnabled) {
      final Node n = (Node) cursor.getInfo();
      if (upwards) {
        for (Edge e = n.firstOutEdge(); e != null; e = e
            .nextOutEdge()) {
          final int inc = computePortCost(e.source(),e,basis.index, target.portConstraint);
          if (inc != 0) {
            inCount++;
          }
        }
      } else {
        for (Edge e = n.firstInEdge(); e != null; e = e
            .nextInEdge()) {
          final int inc = computePortCost(e.target(),e,basis.index, target.portConstraint);
          if (inc != 0) {
            inCount++;
          }
        }
      }
    }
    //nodes right of the target node
    for (cursor = cursor.succ(); cursor != null; cursor = cursor.succ()) {
      final Node n = (Node) cursor.getInfo();
      if (upwards) {
        for (Edge e = n.firstOutEdge(); e != null; e = e
            .nextOutEdge()) {
          final int otherIndex = nodeIndex.getInt(e.target());
          if (otherIndex < bIndex) {
            inCount++;
          }
        }
      } else {
        for (Edge e = n.firstInEdge(); e != null; e = e
            .nextInEdge()) {
          final int otherIndex = nodeIndex.getInt(e.source());
          if (otherIndex < bIndex) {
            inCount++;
          }
        }
      }
    }
      
    // Same layer edges spanning basis add its upper count on upward moves and its other count on
    // downward ones.
    final int dist = inCount+outCount;
    return dist + (upwards ?
        basis.upperSameLayerCount : basis.sameLayerCount);
  }
  
  /**Port constraint cost of an edge at the given node.
   * @param node The node the edge is considered at
   * @param current The edge
   * @param compIndex The index to compare the opposite node's index with
   * @param pc The port constraint of the route item
   * @return The port cost, currently always <code>0</code>
   */
  private int computePortCost(Node node, Edge current, int compIndex, PortConstraint pc) {
      final boolean isSourceNode = node == current.source(); 
      final int opposIndex = isSourceNode ?
          nodeIndex.getInt(current.target()) : 
            nodeIndex.getInt(current.source());
      // Equal indices map to -1, so dummyDist is never zero.
      final int dummyDist = compIndex == opposIndex ? -1 : compIndex - opposIndex;
          
      final PortConstraint pcr = isSourceNode ?
          layoutData.getEdgeData(current).getSPC() : 
            layoutData.getEdgeData(current).getTPC();
      
      final int dist = 0 - 0;
      if (dist != 0) {
        final int result = dist > 0 ?
            (dummyDist > 0 ?
              0 : -1) :
          (dummyDist < 0 ? 
              0 : 1);
        return result;
      } 
    return 0;
  }
  

  private void propagateToLayer(QueueItem basis, final int tempLayer) {
    // Layers past either end are ignored, so items on the first or last layer may carry both
    // directions.
    if (tempLayer < 0 || tempLayer >= queueItems.length)
      return;
    final boolean upWards = tempLayer < basis.layer;
    
    int localIndex = 0;
    final int left = 0;
    final int bIndex = basis.index;
    
    //init the start gap 
    final QueueItem startGap = itemAt(tempLayer, localIndex++);
    startGap.offset = left;
    
    int inCount = 0, outCount = 0;
    
    // One left-to-right pass stores in slot j+1 the running outCount after node j, i.e. edges of
    // left nodes ending at or right of basis minus those ending left of it; inCount ends as the
    // total of edges ending left of basis.
    for (ListCell cell = layerNodes[tempLayer].firstCell(); cell != null; cell = cell.succ(), localIndex++) {      
      if (upWards) {  
        for (Edge current = ((Node) cell.getInfo()).firstOutEdge(); current != null; current = current
            .nextOutEdge()) {
          final int diff = nodeIndex.getInt(current.target()) - bIndex;
          if(diff < 0) {
            inCount++;
            outCount--;
          } else if (diff > 0 || basis.node == null) {
            outCount++;
          } else if (portConstraintsEnabled) {
            final int pc = 0;
            if (pc < 0) {
              inCount++;
              outCount--;
            } else if (pc > 0) {
              outCount++;
            }
          }
        }
      } else {
        for (Edge current = ((Node) cell.getInfo()).firstInEdge(); current != null; current = current
          .nextInEdge()) {
          final int diff = this.nodeIndex.getInt(current.source()) - bIndex;
          if(diff < 0) {
            inCount++;
            outCount--;
          } else if (diff > 0 || basis.node == null) {
            outCount++;
          } else if (portConstraintsEnabled) {
            final int pc = 0;
            if (pc < 0) {
              inCount++;
              outCount--;
            } else if (pc > 0) {
              outCount++;
            }
          }
        }
      }
      
      final QueueItem qi = itemAt(tempLayer,localIndex);
      qi.offset = outCount;
    }
    
    //relax the gaps of the layer
    final int insetIndex = layerNodes[tempLayer].size()+1;
    for (int i = 0; i < insetIndex; i++) {
      final QueueItem gap = itemAt(tempLayer, i);
      // Adding the total turns each offset into a crossing count: left nodes' edges going right
      // plus right nodes' edges going left. Nodes X,Y, basis slot 1, X linked to node 0 and Y to
      // node 1 give offsets 1, 0 and 1 for slots 0, 1 and 2.
      gap.offset += inCount;
      
      if (upWards) {  
        // An upward move charges basis's upper same layer edges and the gap's other ones; a
        // downward move charges the other pair.
        relax(basis, gap, gap.offset + basis.cost + basis.upperSameLayerCount + gap.sameLayerCount);
      } else {
        relax(basis, gap, gap.offset + basis.cost + basis.sameLayerCount + gap.upperSameLayerCount);
      }
    }

    //relax the node items of the current version behind the gaps
    final QueueItem[] items = queueItems[tempLayer];
    // Node items of the current version follow the slots contiguously; the first null or stale
    // entry ends them.
    for(int ii = insetIndex; ii < items.length && items[ii] != null && items[ii].version == this.version;ii++) {
      final QueueItem inc = items[ii];
      final int cost = computeCost(basis,inc);
      relax(basis, inc, basis.cost+cost);
    }
  }

  /**
   * Assigns a new cost to an enqueued item or enqueues the item.
   */
  private void relax(QueueItem basis, QueueItem target,int cost) {
    // A queued item can only get cheaper; a dequeued item (MARK) is final and ignored.
    if (isQueued(target)) {
      if (cost < target.cost) {
        decreaseCost(target, cost);
        target.predecessor = basis;
      } 
    } else {
      if (target.state != QueueItem.FLAG_MARK) {
        enqueue(target, cost);
        // An item still carrying the default FLAG_BOTH inherits a direction: it keeps moving away
        // from basis's layer, or copies basis's directions on a move within a layer. Flags a
        // search set on an item are kept.
        if ((target.flags & QueueItem.FLAG_BOTH) == QueueItem.FLAG_BOTH) {
          target.flags &= ~QueueItem.FLAG_BOTH;
          int d = target.layer - basis.layer;
          target.flags |= d < 0 ? QueueItem.FLAG_LEFT : d > 0 ? 
              QueueItem.FLAG_RIGHT : basis.flags&QueueItem.FLAG_BOTH;
        }
        target.predecessor = basis;
      }
    }
  }

  /**Checks if the queue is empty.
   * @return <code>true</code> if the queue is empty, <code>false</code> otherwise. 
   */
  private final boolean isQueueEmpty() {
    return queue.isEmpty();
  }
  
  private final boolean isQueued(QueueItem item) {
    return queue.contains(item);
  }

  /**Queues a given item to the priority queue.
   * @param item The item to enqueue
   * @param value The priority of the item
   * @return The queued item
   */
  private final QueueItem enqueue(final QueueItem item, int value) {
    queue.add(item, value);
    // The current version stops itemAt from resetting the item during this search.
    item.version = this.version;
    item.state = QueueItem.FLAG_SET;
    item.cost = value;
    return item;
  }

  private final QueueItem decreaseCost(final QueueItem item, final int value) {
    item.cost = value;
    this.queue.decreasePriority(item, value);
    return item;
  }

  /**Dequeues the head item of the priority queue.
   * @return The head of the priority queue
   */
  private final QueueItem dequeue() {
    final QueueItem head = (QueueItem)queue.removeMin();
    // MARK makes relax ignore the item from now on.
    head.state = QueueItem.FLAG_MARK;
    return head;
  }
 
  
  
  /**
   * Creates items lazily and resets one from an older version before returning it, which is how
   * raising version clears all costs, flags and predecessors without visiting every item; layer
   * and same layer counts are kept.
   */
  private QueueItem itemAt(final int layer, final int position) {
    QueueItem item = queueItems[layer][position];
    if (item == null) {
      item = new QueueItem();
      item.reset();
      item.layer = layer;
      item.index = position;
      item.version = this.version;
      queueItems[layer][position] = item;
    } else {
      if (item.version != this.version) {
        item.reset();
        item.index = position;
        item.version = this.version;
      }
    }
    return item;
  }
  
  /**
   * Helper method for creating {@link QueueItem}s of nodes. 
   */
  private QueueItem newItem(Edge edge, Node source) {
    // Not stored in queueItems here; a caller that needs it found as a target stores it, as
    // createNodeItem does.
    final QueueItem qi = new QueueItem();
    qi.reset();
    qi.node = source;
    qi.index = nodeIndex.getInt(source);
    int layer = this.layoutData.getNodeData(source).getLayer();
    qi.layer = layer;
    qi.version = this.version;
    if (edge != null && this.portConstraintsEnabled) {
      qi.portConstraint =  edge.source() == source ? layoutData.getEdgeData(edge).getSPC() : layoutData.getEdgeData(edge).getTPC();
    }
    return qi;
  }
  
  public Object getLayerData(int rank) {
    return null;
  }

  public Object getNodeData(int type) {
    return null;
  }

  public Object getEdgeData(int type, int rank) {
    return null;
  }

  public Object getRouteCache() {
    return null;
  }

  public Object getCache() {
    return null;
  }
  
  /**
   * Orders a node's edges by the routes found in placeNodeWithEdges: edges without a route last,
   * routes to a lower layer index before routes to a higher one, then by route positions from the
   * layer next to the node, larger index first. Keys are cached per edge for one sort.
   */
  final class EdgeOrderComparator implements Comparator {
    private final Map edgeCache = new HashMap();
    private final Node owner;
    private final Map positions;
    private final int layer;
    
    EdgeOrderComparator(Node owner, int layer, final Map positions) {

      this.positions = positions;
      this.layer = layer;
      this.owner = owner;
    }
    
    public int compare(Object o1, Object o2) {
      final Edge e1 = (Edge)o1;
      final Edge e2 = (Edge)o2;
      
      final Node n1 = e1.opposite(owner);
      final Node n2 = e2.opposite(owner);
      
      final QueueItem n1Item = (QueueItem)positions.get(n1);
      final QueueItem n2Item = (QueueItem)positions.get(n2);
      if(n1Item == null) {
        if (n2Item == null) {
          return 0;
        }
        return 1;
      }
      if(n2Item == null) {
        return -1;
      }
      
      final boolean n1Up = n1Item.layer < layer;
      final boolean n2Up = n2Item.layer < layer;
      if (n1Up != n2Up) {
        return n1Up ? -1 : 1;
      }

      int[] arr1 = (int[])this.edgeCache.get(e1);
      if(arr1 == null) {
        this.edgeCache.put(e1, arr1 = this.computeEdgeKey(e1));
      }
      int[] arr2 = (int[])this.edgeCache.get(e2);
      
      if(arr2 == null) {
        this.edgeCache.put(e2, arr2 = this.computeEdgeKey(e2));
      }
      
      // A key that matches the start of a longer one sorts first.
      int i = 0;
      for(; i < arr1.length && i < arr2.length && arr1[i] == arr2[i]; i++);
      if(i < arr1.length) {
        if(i < arr2.length){
          return arr2[i] - arr1[i];
        }
        return 1; // arr2 finished first
      }
      if(i < arr2.length) return -1; // arr1 finished first
      return 0; // both arrays are equal.
    }
    
    /**Collects the positions of the route to the opposite node of the edge.
     */
    private final int[] computeEdgeKey(final Edge edge) {
      // The key holds one index per layer between owner and the opposite node, read back along the
      // predecessors from its target item: the slot next to owner at 0, the opposite node's own
      // index last.
      final Node opp = edge.opposite(owner);
      int[] arr = new int[
        Math.abs(layoutData.getNodeData(owner).getLayer() -
                 layoutData.getNodeData(opp).getLayer())];
      
      QueueItem item = (QueueItem)positions.get(edge.opposite(owner));
      int i = arr.length-1;
      // The start item has no predecessor, so its index is never stored.
      while(item.predecessor != null) {
        arr[i] = item.index;
        item = item.predecessor;
        i--;
      }
      return arr;
    }
  }

}
