package y.algo;

import java.util.ArrayList;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.util.pq.ArrayIntNodePQ;

class SlackTreeRanking {
	private Graph graph;
	private int[] edgeWeight; //weight of each edge, aligned with the index of the edge
	private int[] minLength; //minimum length of each edge, aligned with the index of the edge;
	private int[] nodeRank; //rank(minimum path length) of each node, aligned with the index of each node
	private Node root; //root node of the spanning tree
	private int[] postorder; //the post-order number of each node in the spanning tree, aligned with the index of each node
	private int[] lowNum; //the low position of each node
	private Edge[] parentEdge; //the parent tree edge of each node, aligned by the index of each node;
	private int[] depth; //depth of each node in the spanning tree, aligned with the index of each node;
	private EdgeList2[] treeLists; //tree edges to the children of each node, aligned with the index of each node
	private EdgeListNode searchCursor; // cursor into the allList of tree edges, where the next search for a negative cut value starts
	private boolean[] treeEdge; //true if the edge is a tree edge, false if not, aligned with edge index
	private EdgeList2 allList;
	private int[] cutValue; //cutvalue of each edge, aligned with edge index
	private int nodeTotal,//total nodes to be ranked
	edgeTotal; //total edges considered for ranking
	private boolean[] flipped; // direction marks of the edges on the collected tree path, aligned with edge index
	private int[] visitState; //cache for dfs main loop;
	private int[] stack; //runtime stack for dfs;
	private int[] delta; //rank offsets propagated during the dfs
	private Edge[] edges; //cache edge array;
	private int[] edgeSource; //cache for edge source
	private int[] edgeTarget; //cache for edge target
	private ArrayList pathEdges; // cache for edges found by collectTreePath;
	private ArrayList pathBuffer;
	private EdgeListNode[] edgeNodes; //list nodes aligned with edges
	private EdgeListNode[] edgeNodesReversed; //list nodes aligned with edges

	public int rank(
		final Graph graph,
		final NodeMap ranks,
		final DataProvider edgeWeights,
		final DataProvider minLengthPositive)
		{
		return rank(graph, ranks, edgeWeights, minLengthPositive, null, null, false,
			Long.MAX_VALUE);
		}
	public int rank(
		final Graph graph,
		final NodeMap ranks,
		final DataProvider edgeWeights,
		final DataProvider minLengthPositive,
		final long timeLimit)
		{
		return rank(graph, ranks, edgeWeights, minLengthPositive, null, null, false,
			timeLimit);
		}
	public int rank(
		final Graph graph,
		final NodeMap ranks,
		final DataProvider edgeWeights,
		final DataProvider minLengthPositive,
		final DataProvider treeMarks,
		final Node root,
		final boolean incremental)
		{
		return rank(graph, ranks, edgeWeights, minLengthPositive, treeMarks, root,
			incremental, Long.MAX_VALUE);
		}
	public int rank(
		final Graph graph,
		final NodeMap ranks,
		final DataProvider edgeWeights,
		final DataProvider minLengthPositive,
		final DataProvider treeMarks,
		final Node root,
		final boolean incremental,
		final long timeLimit
		) {
		final long threadTimeStamp = System.currentTimeMillis();
		if (graph.nodeCount() < 1) {
			return 0;
		} else if (graph.nodeCount() == 1) {
			ranks.setInt(graph.firstNode(), 0);
			return 1;
		}
		this.graph = graph;
		// 1 . initialize all variable used in this routine
		initialize(ranks, edgeWeights, minLengthPositive, incremental, root, treeMarks, timeLimit, threadTimeStamp);
		// 2. transform the network(graph) into optimum structure
		while (System.currentTimeMillis() - threadTimeStamp < timeLimit) {
			final Edge leavingEdge;
			if ((leavingEdge = nextNonTreeEdge()) != null) {
				// replace the tree edge with negative cut value by the entering edge
				final Edge enteringEdge = findReplacementEdge(leavingEdge);
				exchangeTreeEdge(leavingEdge, enteringEdge);
			} else {
				break;
			}
		}
		// 3. normalize the rank so that the lowest rank is 0
		final int maxRankPlusOne = normalize();
		final NodeCursor nc = graph.nodes();
		while (nc.ok()) {
			final Node n = nc.node();
			final int nIndex = n.index();
			ranks.setInt(n, nodeRank[nIndex]);
			nc.next();
		}
		return maxRankPlusOne;
		}
	
	private void initialize(
		NodeMap ranks,
		DataProvider edgeWeights,
		DataProvider minLengthPositive,
		boolean incremental,
		Node auxRoot,
		DataProvider treeEdgeMarks,
		long timeLimit,
		long threadTimeStamp
		) {
		nodeTotal = graph.nodeCount();
		edgeTotal = graph.edgeCount();
		edgeWeight = new int[edgeTotal];
		if (edgeWeights != null) {
			final EdgeCursor ec = graph.edges();
			for (; ec.ok(); ec.next()) {
				final Edge e = ec.edge();
				edgeWeight[e.index()] = edgeWeights.getInt(e);
			}
		} else {
			for (int i = 0; i < edgeWeight.length; ++i) {
				edgeWeight[i] = 1;
			}
		}
		minLength = new int[edgeTotal];
		if (minLengthPositive != null) {
			final EdgeCursor ec = graph.edges();
			for (; ec.ok(); ec.next()) {
				final Edge e = ec.edge();
				minLength[e.index()] = minLengthPositive.getInt(e);
			}

		} else {
			for (int i = 0; i < edgeWeight.length; ++i) {
				minLength[i] = 1;
			}

		}
		nodeRank = new int[nodeTotal];
		if (incremental) {
			final NodeCursor nc = graph.nodes();
			for (; nc.ok(); nc.next()) {
				final Node n = nc.node();
				nodeRank[n.index()] = ranks.getInt(n);
			}
		} else {
			propagateRanks();
		}
		postorder = new int[nodeTotal];
		lowNum = new int[nodeTotal];
		depth = new int[nodeTotal];
		parentEdge = new Edge[nodeTotal];
		cutValue = new int[edgeTotal];
		allList = new EdgeList2();
		if (auxRoot == null) {
			this.root = graph.nodes().node();
		} else {
			this.root = auxRoot;
		}
		edgeNodes = new EdgeListNode[edgeTotal];
		edgeNodesReversed = new EdgeListNode[edgeTotal];
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			int index = e.index();
			edgeNodes[index] = new EdgeListNode(index, e);
			edgeNodesReversed[index] = new EdgeListNode(index, e);
		}
		treeLists = new EdgeList2[nodeTotal];
		for (int i = 0; i < treeLists.length; i++) {
			treeLists[i] = new EdgeList2();
		}
		treeEdge = new boolean[edgeTotal];
		if (treeEdgeMarks != null) {
			final EdgeCursor ec = graph.edges();
			for (; ec.ok(); ec.next()) {
				final Edge e = ec.edge();
				if (treeEdgeMarks.getBool(e)) {
					treeEdge[e.index()] = true;
				}
			}
		} else {
			tightenTree(timeLimit);
		}
		buildTightTree();
		// initialize search cursor
		searchCursor = allList.tail;
		flipped = new boolean[edgeTotal];
		visitState = new int[nodeTotal];
		delta = new int[nodeTotal];
		edgeSource = new int[edgeTotal];
		edgeTarget = new int[edgeTotal];
		edges = graph.getEdgeArray();
		for (int i = 0; i < edgeTotal; i++) {
			final Edge e = edges[i];
			edgeSource[i] = e.source().index();
			edgeTarget[i] = e.target().index();
		}
		int mpl = nodeTotal;
		pathEdges = new ArrayList(mpl);
		pathBuffer = new ArrayList(mpl);
		stack = new int[mpl];
		// compute the initial cut values if time remains
		long now = System.currentTimeMillis();
		long nextTimeLimit = timeLimit - now + threadTimeStamp;
		if (nextTimeLimit > 0) {
			balance();
		}
	}

	private void propagateRanks() {
		for (NodeCursor nc = NodeOrders.topological(graph).nodes(); nc.ok(); nc.next()) {
			Node src = nc.node();
			int sourceRank = nodeRank[src.index()];
			EdgeCursor ec = src.outEdges();
			for (; ec.ok(); ec.next()) {
				Edge e = ec.edge();
				final int newRank = sourceRank + minLength[e.index()];
				if (newRank > nodeRank[e.target().index()]) {
					nodeRank[e.target().index()] = sourceRank + minLength[e.index()];
				}
			}//end ForEach Edge
		}//end ForEach Node
	}

	private void tightenTree(long timeLimit) {
		//use minLength to determine if edge is tight;
		TightTreeSolver solver = new TightTreeSolver();
		solver.solveWithTimeLimit(graph, nodeRank, minLength, timeLimit);
		final ArrayList stack = new ArrayList();
		stack.add(root);
		final boolean[] visitState = new boolean[nodeTotal];
		final EdgeCursor[] cursors = new EdgeCursor[nodeTotal];
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			cursors[nc.node().index()] = nc.node().edges();
		}
		while (!stack.isEmpty()) {
			final Node currentNode = (Node) stack.get(stack.size() - 1);
			visitState[currentNode.index()] = true;
			EdgeCursor ec = cursors[currentNode.index()];
			boolean hasEdgeNotNeedToBeVisited = true;
			for (; ec.ok(); ec.next()) {
				final Edge e = ec.edge();
				final Node opposite = e.opposite(currentNode);
				if (!visitState[opposite.index()]
					&& ((nodeRank[e.target().index()] - nodeRank[e.source().index()]) - minLength[e
						.index()]) == 0) {
					treeEdge[e.index()] = true;
					stack.add(opposite);
					hasEdgeNotNeedToBeVisited = false;
					break;
				}
			}
			if (hasEdgeNotNeedToBeVisited) {
				if (stack.get(stack.size() - 1) == currentNode) {
					stack.remove(stack.size() - 1);
				}
			}
		}
	}

	private void buildTightTree() {
		final ArrayList stack = new ArrayList();
		stack.add(root);
		final boolean[] visitState = new boolean[nodeTotal];
		final EdgeCursor[] cursors = new EdgeCursor[nodeTotal];
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			cursors[nc.node().index()] = nc.node().edges();
		}
		while (!stack.isEmpty()) {
			final Node currentNode = (Node) stack.get(stack.size() - 1);
			visitState[currentNode.index()] = true;
			EdgeCursor ec = cursors[currentNode.index()];
			boolean hasEdgeNotNeedToBeVisited = true;
			for (; ec.ok(); ec.next()) {
				final Edge e = ec.edge();
				final Node opposite = e.opposite(currentNode);
				if (!visitState[opposite.index()]) {
					if (treeEdge[e.index()]) {
						final EdgeListNode eln = edgeNodes[e.index()];
						eln.targetIndex = opposite.index();
						treeLists[currentNode.index()].addLast(eln);
						parentEdge[opposite.index()] = e;
						allList.addLast(edgeNodesReversed[e.index()]);
						stack.add(opposite);
						hasEdgeNotNeedToBeVisited = false;
						break;
					}
				}
			}
			if (hasEdgeNotNeedToBeVisited) {
				if (stack.get(stack.size() - 1) == currentNode) {
					stack.remove(stack.size() - 1);
				}
			}
		}
	}

	private void balance() {
		// assign low numbers, post-order numbers and depths
		assignDfs(root, null, 1, 0);
		final int nodeCount = graph.nodeCount();
		ArrayIntNodePQ pq = new ArrayIntNodePQ(graph, nodeCount + 1);
		NodeCursor nc = graph.nodes();
		for (; nc.ok(); nc.next()) {
			final Node currentNode = nc.node();
			pq.add(currentNode, nodeCount - depth[currentNode.index()]);
		}
		// deepest nodes first, so that child cut values are known
		while (!pq.isEmpty()) {
			final Node currentNode = pq.removeMin();
			computeCutValue(currentNode);
		}
		pq.dispose();
	}

	private void computeCutValue(Node child) {
		if (child == root) {
			return;
		}
		final Edge pe = parentEdge[child.index()];
		int cu = edgeWeight[pe.index()];
		EdgeCursor cursor = child.edges();
		for (; cursor.ok(); cursor.next()) {
			final Edge connector = cursor.edge();
			final int connIndex = connector.index();
			if (treeEdge[connIndex]) {
				if (connector == pe) {
					continue;
				}
				if (sharesEndpoint(connector, pe)) {
					cu += cutValue[connIndex] - edgeWeight[connIndex];
				} else {
					cu += edgeWeight[connIndex] - cutValue[connIndex];
				}
			} else {
				if (sharesEndpoint(pe, connector)) {
					cu -= edgeWeight[connIndex];
				} else {
					cu += edgeWeight[connIndex];
				}
			}
		}
		cutValue[pe.index()] = cu;
	}

	private boolean sharesEndpoint(Edge a, Edge b) {
		return a.source() == b.target() || a.target() == b.source();
	}

	private void assignDfs(Node start, Node startParent, int low, int depth) {
		assignDfsRange(start, startParent, low, depth);
	}

	// iterative dfs assigning low numbers, post-order numbers and depths and shifting the ranks of the subtree
	private void assignDfsRange(Node node, Node par, int startNum, int startDepth)
	{
		int stackPointer = 0;
		int nextNum = startNum;
		int parIdx = (par == null) ?  -1 : par.index();
		int nodeIdx = node.index();
		stack[0] = nodeIdx;
		delta[nodeIdx] = 0;
		final int[] m = minLength, st = stack, dl = delta;
		final EdgeList2[] tl = treeLists;
		final int[] rank = nodeRank;
		final Edge[] parLi = parentEdge;
		final int[] vs = visitState, lo = lowNum, sz = depth, pre = postorder;
		final int[] esi = edgeSource, eti = edgeTarget;
		while(stackPointer >= 0){
			nodeIdx = st[stackPointer];
			if(vs[nodeIdx] % 2 == 0){
				int d = dl[nodeIdx];
				++vs[nodeIdx];
				lo[nodeIdx] = nextNum;
				sz[nodeIdx] = startDepth;
				if(nodeIdx == parIdx){
					int parEdIdx = parLi[parIdx].index();
					int s = esi[parEdIdx];
					int t = eti[parEdIdx];
					if(s == parIdx){
						d = -m[parEdIdx] - rank[s] + rank[t];
					}
					else{
						d = m[parEdIdx] + rank[s] - rank[t];
					}
				}
				rank[nodeIdx] += d;
				++startDepth;
				EdgeListNode e = tl[nodeIdx].tail;
				while(e != null){
					int adjacentIndex = e.targetIndex;
					dl[adjacentIndex] = d;
					st[++stackPointer] = adjacentIndex;
					e = e.next;
				}
			}
			else{
				++vs[nodeIdx];
				pre[nodeIdx] = nextNum++;
				//backtrack, update statistics
				--stackPointer;
				--startDepth;
			}
		}
	}


	private Node collectTreePath(final Node initNode, final Node startNode, final ArrayList resultHolder, boolean[] directionMarks) {
		Node node = initNode;
		Node start = startNode;
		int nodeIdx = node.index();
		int startIdx = start.index();
		final Edge[] pl = parentEdge;
		final int[] sz = depth;
		pathBuffer.clear();
		Edge e;
		// climb from the deeper end until both ends have the same depth
		while(sz[nodeIdx] < sz[startIdx]){
			e = pl[startIdx];
			pathBuffer.add(e);
			directionMarks[e.index()] = (e.target() != start);
			start = e.opposite(start);
			startIdx = start.index();
		}
		while(sz[nodeIdx] > sz[startIdx]){
			e = pl[nodeIdx];
			resultHolder.add(e);
			directionMarks[e.index()] = (e.source() != node);
			node = e.opposite(node);
			nodeIdx = node.index();
		}
		// climb from both ends until they meet at the common ancestor
		while(node != start)
		{
			e = pl[nodeIdx];
			resultHolder.add(e);
			directionMarks[e.index()] = (e.source() != node);
			node = e.opposite(node);
			nodeIdx = node.index();
			e = pl[startIdx];
			pathBuffer.add(e);
			directionMarks[e.index()] = (e.target() != start);
			start = e.opposite(start);
			startIdx = start.index();
		}//end while
		for(int i = pathBuffer.size() - 1; i>=0; i--)
			{
			resultHolder.add(pathBuffer.get(i));
			}
		return node;
	}

	private Edge nextNonTreeEdge()
	{
		final int[] cv = cutValue;
		EdgeListNode s = searchCursor;
		int count = 0;
		while(count++ < nodeTotal)
		{
			if(s == null)
			 {
				s = allList.tail;
				}
			if(cv[s.index] < 0)
			{
				Edge ret = s.edge;
				searchCursor = s.next;
				return ret;
			}
			s = s.next;
		}
		searchCursor = s;
		return null;
	}

	private Edge findReplacementEdge(Edge connector)
	{
		final int[] sz = edgeSource, tz = edgeTarget;
		final int[] rnk = nodeRank, mil = minLength, pre = postorder;
		int minSlack = Integer.MAX_VALUE, slack = minSlack, minIndex = -1;
		final int sourceIdx = connector.source().index(), targetIdx = connector.target().index();
		final int a = pre[sourceIdx], b = pre[targetIdx];
		int min = 0, max = 0;
		if(a > b)
		{
			min = b;
			max = lowNum[targetIdx];
			}
		else
		{
			min = a;
			max = lowNum[sourceIdx];
		}
		int k = edgeTotal - 1;
		while(k >= 0){
			final int source = sz[k], target = tz[k];
			slack = rnk[target] - rnk[source] - mil[k];
			if(minSlack > slack){
				final int s = pre[source], t = pre[target];
				if((max > t || min < t || (max > s || min < s) && (max > b || min < b))
					&& (max <= t && min >= t || max <= s && min >= s && max <= b && min >= b)){
					minSlack = slack;
					minIndex = k;
				}
			}
			--k;
		}
		return edges[minIndex];
	}

	/**
	 * Replaces a given tree edge by the given non-tree edge and
	 * updates the nodes ranks and cut-values.
	 * 
	 * @param connector
	 *           the non-tree edge to add to the tree
	 * @param oldTreeEdge
	 *           the tree edge to remove from the tree
	 */
	private void exchangeTreeEdge(Edge oldTreeEdge, Edge connector) {
		final ArrayList resultPath = pathEdges;
		resultPath.clear();
		Node subTree;
		Node head;
		final int prevIndex = oldTreeEdge.index(), interIndex = connector.index();
		final Node interSource = connector.source(), interTarget = connector.target();
		if(!isCrossing(oldTreeEdge, interTarget)){
			head = interTarget;
			flipped[interIndex] = false;
			subTree = collectTreePath(interTarget, interSource,  resultPath, flipped);
		}
		else{
			head = interSource;
			flipped[interIndex] = true;
			subTree = collectTreePath(interSource, interTarget, resultPath, flipped);
		}
		Edge prevTreeEdge = connector;
		Edge ed = null;
		//the cut value of the leaving tree edge
		int di = cutValue[prevIndex];
		//the direction mark of the leaving tree edge
		boolean leavingFlipped = flipped[prevIndex];
		//true once the walk has reached the leaving tree edge
		boolean leavingEdgeReached = false;
		boolean edgeFlipped = false;
		int headIndex = head.index();
		for(int i = 0; i<resultPath.size(); i++){
			ed = (Edge)resultPath.get(i);
			int index = ed.index();
			edgeFlipped = flipped[index];
			if(edgeFlipped == leavingFlipped){
				cutValue[index] -= di;
			}
			else{
				cutValue[index] += di;
			}
			if(!leavingEdgeReached){
				parentEdge[headIndex] = prevTreeEdge;
				int sI = headIndex;
				head = ed.opposite(head);
				headIndex = head.index();
				EdgeListNode eln = edgeNodes[index];
				treeLists[headIndex].remove(eln);
				if(ed != oldTreeEdge){
					treeLists[sI].addLast(eln);
					eln.targetIndex = headIndex;
				}
				else{
					leavingEdgeReached = true;
				}
				prevTreeEdge = ed;
			}
		}
		cutValue[interIndex] = (flipped[prevIndex] == flipped[interIndex] ? -1 : 1) * di;
		treeEdge[prevIndex] = false;
		treeEdge[interIndex] = true;
		allList.remove(edgeNodesReversed[prevIndex]);
		allList.addLast(edgeNodesReversed[interIndex]);

		final int subIndex = subTree.index();
		final EdgeListNode eln = edgeNodes[interIndex];
		if(isCrossing(oldTreeEdge, interSource)){
			eln.targetIndex = interTarget.index();
			treeLists[interSource.index()].addLast(eln);
			assignDfs(subTree, interTarget, lowNum[subIndex], depth[subIndex]);
		}
		else{
			eln.targetIndex = interSource.index();
			treeLists[interTarget.index()].addLast(eln);
			assignDfs(subTree, interSource, lowNum[subIndex], depth[subIndex]);
		}
	}

	private boolean isCrossing(Edge cuttedEdge, Node newParent){
		return !isInSubtree(cuttedEdge, newParent, root);
	}

	private boolean isInSubtree(Edge eInQuestion, Node aSubTreeRoot, Node aRootOfWholeTree){
		return returnSubtree(eInQuestion.target().index(), eInQuestion.source().index(),  aSubTreeRoot.index(), aRootOfWholeTree.index());
	}

	private boolean returnSubtree(int targetInd, int sourceInd, int subTreeRootInd, int subTreeRT){
		final int tI = targetInd, sI = sourceInd, sTR = subTreeRootInd, sRT = subTreeRT;
		int pI, pS;
		if(postorder[tI] > postorder[sI])
		{
			pI = postorder[sI];
			pS = lowNum[sI];
		} 
		else
		{
			pI = postorder[tI];
			pS = lowNum[tI];
		}
		final int t = postorder[sTR], r = postorder[sRT];
		return !(
			(pS <= t && pS <= r && pI >= t  && pI >= r) || 
			((pS > t || pI < t) && (pS > r || pI < r))
		);
	}
	
	/**
	 * Normalizes the ranks such that the minimum rank is 0.
	 * Returns the largest rank + 1.
	 */
	private int normalize()
	{
		int minRank = Integer.MAX_VALUE;
		int maxRank = -Integer.MAX_VALUE;
		int i;
		for(i = 0; i < nodeRank.length; ++i)
		{
			final int nr = nodeRank[i];
			if(nr < minRank)
			 {minRank = nr;}
			if(nr > maxRank)
			 {maxRank = nr;}
		}
		if(minRank != 0)
		{
			for(i = 0; i < nodeRank.length; ++i)
			{
				nodeRank[i] -= minRank;
			}
			maxRank -= minRank;
		}
		return maxRank+1;
	}
	
	private void checkConsistency()
	{
		NodeList acStack = new NodeList();
		acStack.add(root);
		boolean consistent = true;
		final boolean[] visitState = new boolean[nodeTotal];
		
		while(!acStack.isEmpty())
		{
			final Node x = acStack.popNode();
			visitState[x.index()] = true;
			for(EdgeListNode eln = treeLists[x.index()].tail; eln!= null; eln = eln.next)
			{
				Edge edge = edges[eln.index];
				acStack.push(edge.opposite(x));
				if(parentEdge[edge.opposite(x).index()] != edge)
				{
					consistent = false;
					System.out.println("Parent inconsistent");
				}
				if(!treeEdge[eln.index])
				{
					consistent = false;
					System.out.println("treeEdge mark inconsistent");
				}
				if(visitState[edge.opposite(x).index()])
				{
					consistent = false;
					System.out.println("Loop !");
				}
				if((nodeRank[edge.target().index()] - nodeRank[edge.source().index()]) - minLength[edge.index()] != 0)
				{
					consistent = false;
					System.out.println("Slack int Tree != 0");
				}
			}
		}
		
		for(EdgeCursor ce = graph.edges(); ce.ok(); ce.next())
		{
			final Edge e = ce.edge();
			int di = nodeRank[e.target().index()] - nodeRank[e.source().index()] - minLength[e.index()];
			if(di < 0)
			{
				consistent = false;
				System.out.println("Slack < 0");
			}
		}
		for(int i = 0; i<nodeTotal; i++)
		{
			if(!visitState[i])
			{
				consistent = false;
				System.out.println("Node not visited !");
			}
		}
		
		System.out.println("Conistent:"+consistent);
	}

	static final class EdgeList2 {
		public EdgeListNode tail;
		public EdgeListNode head;

		public void addLast(final EdgeListNode current) {
			current.previous = null;
			current.next = null;
			if (head == null) {
				tail = head = current;
				return;
			}
			head.next = current;
			current.previous = head;
			head = current;
		}

		public void remove(final EdgeListNode value) {
			if (value != tail) {
				value.previous.next = value.next;
			}
			else
				tail = value.next;
			if (value != head) {
				value.next.previous = value.previous;
				return;
			}
			head = value.previous;
		}

		public void clear() {
			head = tail = null;
		}

	}//end final static class

	static final class EdgeListNode {
		EdgeListNode next;
		EdgeListNode previous;
		final int index;
		int targetIndex;
		final Edge edge;

		EdgeListNode(final int index, final Edge edge) {
			this.index = index;
			this.edge = edge;
		}
	}//end final static class

}//end class SlackTreeRanking
