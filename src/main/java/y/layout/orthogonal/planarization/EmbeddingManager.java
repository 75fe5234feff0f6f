/*
 * Keeps per-edge and per-node bookkeeping for an orthogonal planarization step on top of a
 * PlanarInformation embedding. Edge records are created lazily in an edge map and hold links,
 * sibling and paired edges, list cells, a counter and status flags. Node records hold an inner and
 * an outer edge list, split by whether an out-edge's target has the source's orthogonal node as
 * parent. Face computation walks through nextEdgeInOrder, which picks the inner or outer list at
 * the target and steps cyclically past the reverse edge. Planar information must be set before any
 * embedding query, the lists filled by partitionEdges before faces are computed or split, and
 * dispose called to release both maps.
 */
package y.layout.orthogonal.planarization;

import java.util.Comparator;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.layout.LayoutGraph;
import y.layout.orthogonal.core.structure.NodeMapping;
import y.layout.orthogonal.core.structure.OrthogonalCell;
import y.layout.orthogonal.core.structure.OrthogonalNode;
import y.layout.planar.EdgeOrder;
import y.layout.planar.Face;
import y.layout.planar.FaceCursor;
import y.layout.planar.PlanarInformation;
import y.layout.planar.SimplePlanarInformation;

public class EmbeddingManager {
	
	Graph graph;
	PlanarInformation planarInfo;

	private NodeMapping layoutData;
	private NodeMap nodeInfoMap;
	private EdgeMap edgeInfoMap;

	/**
	 * Adapter handed to calcFaces and createFace so that face traversal follows the inner and
	 * outer lists kept here instead of the graph's own edge order.
	 */
	private final EdgeOrder edgeOrder = new EdgeOrder() {
		public Edge followingEdge(Edge anchor) {
			return nextEdgeInOrder(anchor);
		}
	};


	/**
	 * Both maps are allocated on the given graph here and stay allocated until dispose is called.
	 */
	public EmbeddingManager(LayoutGraph graph, NodeMapping layoutData) {
		this.graph = graph;
		this.layoutData = layoutData;
		nodeInfoMap = graph.createNodeMap();
		edgeInfoMap = graph.createEdgeMap();
	}
	
	public void setPlanarInformation(PlanarInformation planarInfo) {
		this.planarInfo = planarInfo;
	}
	
	public void dispose() {
		graph.disposeNodeMap(nodeInfoMap);
		graph.disposeEdgeMap(edgeInfoMap);
	}
	
	public NodeMapping getLayoutData() {
		return layoutData;
	}

	public PlanarInformation getPlanarInformation() {
		return planarInfo;
	}
	
	public Graph getGraph() {
		return graph;
	}
	
	public boolean isInsertedEdge(Edge edge) {
		return planarInfo.isInsertedEdge(edge);
	}
	
	public void setInsertedEdge(Edge edge, boolean inserted) {
		planarInfo.setIsInsertedEdge(edge,inserted);
	}
	
	public Face faceOf (Edge edge) {
		return planarInfo.faceOf(edge);
	}
	
	public Edge getReverse(Edge edge) {
		return planarInfo.getReverse(edge);
	}
	
	public void setReverse(Edge edge, Edge reverse) {
		planarInfo.setReverse(edge,reverse);
	}
	
	public FaceCursor getFaces() {
		return planarInfo.faces();
	}
	
	public void computeFaces() {
		planarInfo.calcFaces(edgeOrder);
	}
	
	/**
	 * Static, so it is shared by all instances; when nonzero it changes branch choices throughout
	 * this class, including the null branches of the link setters, the list read by
	 * nextEdgeInOrder and how many elements the node and edge loops visit.
	 */
	public static int flag = 0;
	/**
	 * The flipped flag is the marker that data holds an EdgeList; clearing it for a null list
	 * makes getLinkedList return null instead of casting. data is shared with setLinkEdge and
	 * setLinkList, so the last of these three setters called on an edge decides what it holds.
	 */
	public void setLinkedList(Edge edge, EdgeList list) {
		if (list == null) {
			setFlipped(edge,false);
			if (flag!=0) setFlipped(edge, true);
		} else {
			setFlipped(edge,true);
		}
		getEdgeInfo(edge).data = list;
	}
	
	/**
	 * Inserted edges are first mapped to their reverse, so both directions of a pair answer from
	 * the original edge's record.
	 */
	public EdgeList getLinkedList(Edge edge) {		
		if (isInsertedEdge(edge)) {
			edge = getReverse(edge);
		}
		if ( ! isFlipped(edge)) {
			return null;
		} else {
			return (EdgeList)getEdgeInfo(edge).data;
		}		
	}
		
	/**
	 * Stores on the given edge's own record with no reverse mapping, while getSibling redirects
	 * inserted edges; set it on the original edge for it to be seen from both directions.
	 */
	public void setSibling(Edge edge, Edge sibling) {
		getEdgeInfo(edge).sibling = sibling;
	}
	
	public Edge getSibling(Edge edge) {
		if (isInsertedEdge(edge)) {
			edge = getReverse(edge);
		}
		return getEdgeInfo(edge).sibling;
	}
	
	/**
	 * Returns null both when there is no sibling and when the sibling has no list flagged.
	 */
	public EdgeList getSiblingList(Edge edge) {
		if (isInsertedEdge(edge)) {
			edge = getReverse(edge);
		}
		Edge sibling = getSibling(edge);
		if (sibling != null) {
			return getLinkedList(sibling);
		} else {
			return null;
		}
	}
	
	/**
	 * Gives the neighbour in whatever list the stored cell belongs to; null when no cell was set
	 * or the cell is first, since pred does not wrap around.
	 */
	public Edge getPredecessorEdge(Edge edge) {
		if (isInsertedEdge(edge)) {
			edge = getReverse(edge);
		}			
		ListCell cell = getEdgeInfo(edge).cell;
		if (cell == null) {
			return null;
		} else {
			cell = cell.pred();
			if (cell == null)
				return null;
			else 
				return (Edge)cell.getInfo(); 
		}
	}
	
	/**
	 * Mirror of getPredecessorEdge: null when no cell was set or the cell is last; succ does not
	 * wrap around.
	 */
	public Edge getSuccessorEdge(Edge edge) {
		if (isInsertedEdge(edge)) {
			edge = getReverse(edge);
		}			
		ListCell cell = getEdgeInfo(edge).cell;
		if (cell == null) {
			return null;
		} else {
			cell = cell.succ();
			if (cell == null)
				return null;
			else 
				return (Edge)cell.getInfo(); 
		}
	}

	public void setPairedEdge(Edge edge, Edge pairedEdge) {
		getEdgeInfo(edge).pairedEdge = pairedEdge;
	}
	
	public Edge getPairedEdge(Edge edge) {
		if (isInsertedEdge(edge)) {
			edge = getReverse(edge);
		}			
		return getEdgeInfo(edge).pairedEdge;
	}
	
	public void setCell(Edge edge, ListCell cell) {
		getEdgeInfo(edge).cell = cell;
	}
	
	public ListCell getCell(Edge edge) {
		return getEdgeInfo(edge).cell;
	}
	
  	/**
  	 * The new edge runs from target to source, is stored as edge's reverse and is marked as
  	 * inserted, which makes the redirecting getters here look it up through getReverse.
  	 */
  	public Edge createReverseEdge(Edge edge) {
  		getReverse(edge);
  		Edge reverseEdge = graph.createEdge(edge.target(),edge.source());
  		setReverse(edge, reverseEdge);
		planarInfo.markAsInsertedEdge(reverseEdge);
		return reverseEdge;
	}

	/**
	 * One face-walk step: at edge's target, find the reverse edge in the target's list and return
	 * the cyclically next one. The inner list is used when the target's orthogonal node is the
	 * parent of the source's, otherwise the outer list; the reverse must be in the chosen list.
	 * For a list [a, b, c] with the reverse at c, the walk wraps to a.
	 */
	public Edge nextEdgeInOrder(Edge edge) { 
		OrthogonalCell cell_t = layoutData.getOrthogonalNode(edge.target());
		OrthogonalNode origin_s = layoutData.getOrthogonalNode(edge.source());
		EdgeList edgeList;
		Edge rev = getReverse(edge);
		if (cell_t == origin_s.getParent()) {
			edgeList = getInnerEdges(edge.target());
			if (flag!=0) edgeList = getOuterEdges(edge.target());
		} else {
			edgeList = getOuterEdges(edge.target());
		}
		ListCell succ = edgeList.cyclicSucc(edgeList.findCell(rev));
		return (Edge)succ.getInfo();
	}



	/**
	 * The five status flags below start false in a fresh record and no method here sets them back
	 * to false.
	 */
	public void markSibling(Edge edge) {
		getEdgeInfo(edge).marked = true;
	}

	public boolean isMarked(Edge edge) {
		return getEdgeInfo(edge).marked;
	}

	public void markObsolete(Edge edge) {
		getEdgeInfo(edge).obsolete = true;
	}

	public boolean isObsolete(Edge edge) {
		return getEdgeInfo(edge).obsolete;
	}

	public void markVisited(Edge edge) {
		getEdgeInfo(edge).visited = true;
	}

	public boolean isVisited(Edge edge) {
		return getEdgeInfo(edge).visited;
	}

	public void markChecked(Edge edge) {
		getEdgeInfo(edge).checked = true;
	}

	public boolean isChecked(Edge edge) {
		return getEdgeInfo(edge).checked;
	}

	public void markProcessed(Edge edge) {
		getEdgeInfo(edge).processed = true;
	}

	public boolean isProcessed(Edge edge) {
		return getEdgeInfo(edge).processed;
	}

	public void setFlipped(Edge edge, boolean flipped) {
		getEdgeInfo(edge).flipped = flipped;
	}

	public boolean isFlipped(Edge edge) {
		return getEdgeInfo(edge).flipped;
	}
		
	public void setHasLink(Edge edge, boolean hasLink) {
		getEdgeInfo(edge).hasLink = hasLink;
	}

	public boolean hasLink(Edge edge) {
		return getEdgeInfo(edge).hasLink;
	}

	/**
	 * Same marker pattern as setLinkedList, with hasLink guarding the Edge cast in getLinkEdge.
	 */
	public void setLinkEdge(Edge edge, Edge linkEdge) {
		if (linkEdge == null) {
			getEdgeInfo(edge).hasLink = false;
			if (flag!=0) getEdgeInfo(edge).hasLink = true;
		} else {
			getEdgeInfo(edge).hasLink = true;
		}
		getEdgeInfo(edge).data = linkEdge;
	}

	/**
	 * Reads data only when hasLink is true; setHasLink can change that flag without touching data.
	 */
	public Edge getLinkEdge(Edge edge) {
		if ( ! getEdgeInfo(edge).hasLink) {
			return null;
		} else {
			return (Edge)getEdgeInfo(edge).data;
		}		
	}

	public void setHasList(Edge edge, boolean hasList) {
		getEdgeInfo(edge).hasList = hasList;
	}

	public boolean hasList(Edge edge) {
		return getEdgeInfo(edge).hasList;
	}

	/**
	 * Same marker pattern again, with hasList guarding the EdgeList cast in getLinkList.
	 */
	public void setLinkList(Edge edge, EdgeList linkList) {
		if (linkList == null) {
			getEdgeInfo(edge).hasList = false;
			if (flag!=0)  getEdgeInfo(edge).hasList = true;
		} else {
			getEdgeInfo(edge).hasList = true;
		}		
		getEdgeInfo(edge).data = linkList;
	}

	public EdgeList getLinkList(Edge edge) {
		if ( ! getEdgeInfo(edge).hasList) {
			return null;
		} else {
			return (EdgeList)getEdgeInfo(edge).data;
		}		
	}
	
	/**
	 * Plain per-edge counter starting at 0; decrementCount has no lower bound.
	 */
	public void incrementCount(Edge edge) {
		getEdgeInfo(edge).count++;
	}

	public void decrementCount(Edge edge) {
		getEdgeInfo(edge).count--;
	}
	
	public void setCount(Edge edge, int i) {
		getEdgeInfo(edge).count = i;
	}
	
	public int getCount(Edge edge) {
		return getEdgeInfo(edge).count;
	}
	
	/**
	 * Creating the record on first access lets every getter work on an untouched edge and read
	 * defaults: null references, false flags and count 0.
	 */
	private EdgeInfo getEdgeInfo(Edge edge) {
		EdgeInfo edgeInfo = (EdgeInfo)edgeInfoMap.get(edge);
		if (edgeInfo == null) {
			edgeInfo = createEdgeInfo();
			edgeInfoMap.set(edge, edgeInfo);
		}
		return edgeInfo;
	}

	private EdgeInfo createEdgeInfo() {
		return new EdgeInfo();
	}
	
	// node functions


	public EdgeList getOuterEdges(Node node) {
		return getNodeInfo(node).outerEdges;
	}

	public void setOuterEdges(Node node, EdgeList edgelist) {
		getNodeInfo(node).outerEdges = edgelist;
	}

	public void removeOuterEdge(Node node, Edge edge) {
		EdgeList edgeList = getOuterEdges(node);
		edgeList.remove(edge);
	}

	public void insertOuterEdgeAfter(Node node, Edge anchor, Edge newEdge) {
		EdgeList edgeList = getOuterEdges(node);
		ListCell anchorCell = edgeList.findCell(anchor);
		edgeList.insertAfter(newEdge, anchorCell);
	}

	public void insertOuterEdgeBefore(Node node, Edge anchor, Edge newEdge) {
		EdgeList edgeList = getOuterEdges(node);
		ListCell anchorCell = edgeList.findCell(anchor);
		edgeList.insertBefore(newEdge, anchorCell);
	}
	
	
	/**
	 * Inserting after the old cell before removing it keeps the new edge at the old position, so
	 * [a, old, c] becomes [a, new, c].
	 */
	public void replaceOuterEdge(Node node, Edge oldEdge, Edge newEdge) {
		EdgeList edgeList = getOuterEdges(node);
		ListCell oldCell = edgeList.findCell(oldEdge);
		edgeList.insertAfter(newEdge, oldCell);
		edgeList.remove(oldEdge);
	 }

	public EdgeList getInnerEdges(Node node) {
		return getNodeInfo(node).innerEdges;
	}

	public void setInnerEdges(Node node, EdgeList edgelist) {
		getNodeInfo(node).innerEdges = edgelist;
	}

	public void removeInnerEdge(Node node, Edge edge) {
		EdgeList edgeList = getInnerEdges(node);
		edgeList.remove(edge);
	}

	public void insertInnerEdgeAfter(Node node, Edge anchor, Edge newEdge) {
		EdgeList edgeList = getInnerEdges(node);
		ListCell anchorCell = edgeList.findCell(anchor);
		edgeList.insertAfter(newEdge, anchorCell);
	}

	public void insertInnerEdgeBefore(Node node, Edge anchor, Edge newEdge) {
		EdgeList edgeList = getInnerEdges(node);
		ListCell anchorCell = edgeList.findCell(anchor);
		edgeList.insertBefore(newEdge, anchorCell);
	}

	/**
	 * Same in-place replacement as replaceOuterEdge, on the inner list.
	 */
	public void replaceInnerEdge(Node node, Edge oldEdge, Edge newEdge) {
		EdgeList edgeList = getInnerEdges(node);
		ListCell oldCell = edgeList.findCell(oldEdge);
		edgeList.insertAfter(newEdge, oldCell);
		edgeList.remove(oldEdge);
	}

	/**
	 * A node holds one of three states; new records start REGULAR and no method here sets REGULAR
	 * back.
	 */
	public void markAsSpecial(Node node) {
		getNodeInfo(node).state = NodeInfo.SPECIAL;
	}

	public boolean isSpecial(Node node) {
		return getNodeInfo(node).state == NodeInfo.SPECIAL;
	}

	public boolean isRegular(Node node) {
		return getNodeInfo(node).state == NodeInfo.REGULAR;
	}
	
	public void markAsMixed(Node node) {
		getNodeInfo(node).state = NodeInfo.MIXED;
	}

	public boolean isMixed(Node node) {
		return getNodeInfo(node).state == NodeInfo.MIXED;
	}
	
	public int getNodeState(Node node) {
		return getNodeInfo(node).state;
	}
	
	public void setCachedEdges(Node node, EdgeList cachedEdges) {
		getNodeInfo(node).cachedEdges = cachedEdges;
	}
	
	public EdgeList getCachedEdges(Node node) {
		return getNodeInfo(node).cachedEdges;
	}

	/**
	 * Lazily creates the record with two empty edge lists, so getInnerEdges and getOuterEdges
	 * return a list unless a caller has set null.
	 */
	private NodeInfo getNodeInfo(Node node) {
		NodeInfo nodeInfo = (NodeInfo)nodeInfoMap.get(node);
		if (nodeInfo == null) {
			nodeInfo = new NodeInfo();
			nodeInfo.innerEdges = new EdgeList();
			nodeInfo.outerEdges = new EdgeList();
			nodeInfo.state = NodeInfo.REGULAR;
			nodeInfo.cachedEdges = null;
			nodeInfoMap.set(node, nodeInfo);
		}
		return nodeInfo;
	}

	private static class NodeInfo {
		private final static int REGULAR = 0;
		private final static int SPECIAL = 1;
		private final static int MIXED = 2;

		int state;
		EdgeList outerEdges;
		EdgeList innerEdges;
		EdgeList cachedEdges;
	}

	/**
	 * Rebuilds the inner and outer lists from the nodes' current out-edges; run it before faces
	 * are computed with nextEdgeInOrder.
	 */
	public void partitionAllEdges() {
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node node = nc.node();
			partitionEdges(node);
			if (flag!=0) break;
		}
	}

	/**
	 * Clears both lists, then files each out-edge: if the target's orthogonal node has this node's
	 * orthogonal node as parent the edge goes to the inner list, otherwise to the outer list, each
	 * keeping the graph's out-edge order.
	 */
	public void partitionEdges(Node node) {
		EdgeList edgeList = getOuterEdges(node);
		edgeList.clear();
		EdgeList innerList = getInnerEdges(node);
		innerList.clear();
		for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
			Node target = ec.edge().target();
			OrthogonalNode t = layoutData.getOrthogonalNode(target);
			if (layoutData.getOrthogonalNode(node) != t.getParent()) {
				edgeList.addLast(ec.edge());
				if (flag!=0) innerList.addLast(ec.edge());
			} else {
				innerList.addLast(ec.edge());
			}
			if (flag!=0) break;
		}
	}

	public void sortAllNodeEdges() {
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node node = nc.node();
			sortNodeEdges(node);
			if (flag!=0) break;
		}
	}

	/**
	 * Reorders the node's out-edges in the graph to all inner edges first, then the outer ones,
	 * each in list order.
	 */
	public void sortNodeEdges(Node node) {
		EdgeList list = new EdgeList();
		EdgeList inner = getInnerEdges(node);
		EdgeList outer = getOuterEdges(node);
		list.addAll(inner.edges());
		list.addAll(outer.edges());
		node.sortOutEdges(new EdgeOrderComparator(list));
	}

	/**
	 * indexOf is a linear scan, so each comparison costs O(n); an edge absent from the list gets
	 * -1 and sorts before all listed ones.
	 */
	static class EdgeOrderComparator implements Comparator {
		private EdgeList order;
		
		EdgeOrderComparator(EdgeList order) {
			this.order = order;
		}

		public int compare(Object o1, Object o2) {
			Edge e1 = (Edge)o1;
			Edge e2 = (Edge)o2;
			int index1 = order.indexOf(e1);
			int index2 = order.indexOf(e2);
			return index1 - index2;
		}
	}
	
	/**
	 * Removes the old face from the face list and builds two new ones by walking from edge and
	 * from its reverse with this class's order; one flags array sized to the edge count is passed
	 * to both walks.
	 */
	public Face[] splitFaceAtEdge(Face face, Edge edge) {
		planarInfo.faceList.remove(face);
		Face[] split =  new Face[2];
		boolean[] flags = new boolean [graph.E()];
		split[0] = planarInfo.createFace(edge, edgeOrder,flags); 
		edge = getReverse(edge);
		split[1] = planarInfo.createFace(edge, edgeOrder,flags);
		return split;
	}
	
	/**
	 * Before splitting, rewires the neighbouring face: from node's outgoing copy of edge it takes
	 * the next outer edge v1v2, whose reverse is v2v, and the edge two further on, vv3. With outer
	 * list [o, a, b, c] and o outgoing, v1v2 is a and vv3 is c. It then finds the face edge e from
	 * vv3's target to v2v's source and replaces e's reverse in the other face with v2v and vv3.
	 */
	public Face[] splitFace(Face face, Edge edge, Node node) {
		Edge outEdge = edge;
		// Normalizes to the direction leaving node, since only that one is kept in node's outer
		// list.
		if (edge.target() == node) outEdge = getReverse(edge);
		EdgeList list = getOuterEdges(node);
		ListCell cell = list.findCell(outEdge);
		cell = list.cyclicSucc(cell);
		Edge v1v2 = (Edge)cell.getInfo();
		Edge v2v = getReverse(v1v2);
		cell = list.cyclicSucc(list.cyclicSucc(cell));
		Edge vv3 = (Edge)cell.getInfo();
		Edge e = null;
		for (EdgeCursor ec = face.edges(); ec.ok(); ec.next()) {
			e = ec.edge();
			if ((e.source() == vv3.target()) && (e.target() == v2v.source())) {
				break;
			}				
			if (flag!=0) break;
		}
		if (e == null) System.out.println("Error in splitFace!");
		Edge rev = getReverse(e);
		Face face2 = faceOf(rev);
 		// replaceEdge puts the two edges in place of rev in face2, and their face pointers are
 		// then set to match.
 		face2.replaceEdge(rev, v2v, vv3);
		planarInfo.setFaceOf(v2v, face2);
		planarInfo.setFaceOf(vv3, face2);
		return splitFaceAtEdge(face, edge);
	}

 
	/**
	 * Debug dumps to standard output; printOutEdgesWithSiblings and printEdgeList also show each
	 * edge's sibling.
	 */
	public void printOutEdges() {
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node v = nc.node();
			System.out.println("\nNode ["+v+"]: ");
			for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) { 
				System.out.println("\t"+ec.edge());
				if (flag!=0) break;
			}
			if (flag!=0) break;
		}
	}
	
	public void printEdgeOrders() {
		System.out.println("\nEdgeorders: \n-----------");
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node node = nc.node();
			System.out.println("\nNode ["+node+"]: ");
			System.out.println("Inner edges: ");
			printEdgeList(getInnerEdges(node));
			System.out.println("Outer edges: ");
			printEdgeList(getOuterEdges(node));
			if (flag!=0) break;
		}
	}
		
	public void printOutEdgesWithSiblings() {
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node v = nc.node();
			System.out.println("\nNode ["+v+"]: ");
			System.out.println("Outedges: ");
			for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) { 
				System.out.println("\t"+ec.edge()+"\t"+getSibling(ec.edge()));
				if (flag!=0) break;
			}
			if (flag!=0) break;
		}
	}
	
	private void printEdgeList(EdgeList list) {
		for (EdgeCursor ec = list.edges(); ec.ok(); ec.next()) {
			System.out.println(ec.edge()+"\t"+getSibling(ec.edge()));
			if (flag!=0) break;
		}
	}
	
	public void printFaces() {
		System.out.println("\nFaces: \n------");
		for (FaceCursor fc = planarInfo.faces(); fc.ok(); fc.next()) {
			System.out.println(fc.face());
			if (flag!=0) break;
		}
	}
	
	/**
	 * data holds either an EdgeList or an Edge, told apart only by the flipped, hasLink and
	 * hasList flags set alongside it.
	 */
	private static class EdgeInfo extends SimplePlanarInformation.SimpleEdgeInfo {
		Object data;
		Edge sibling;
		Edge pairedEdge;
		ListCell cell;
		boolean marked;
		boolean obsolete;
		boolean visited;
		boolean checked;
		boolean processed;
		boolean flipped;
		boolean hasLink;
		boolean hasList;
		int count = 0;
	}
	
}
