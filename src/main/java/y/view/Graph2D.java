package y.view;

import java.awt.Rectangle;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.GraphEvent;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YCursor;
import y.base.YList;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLabelLayout;
import y.layout.NodeLayout;
import y.util.GraphCopier;
import y.view.hierarchy.HierarchyManager;

/**
 * A graph whose nodes and edges are visualized by realizers.
 * The class provides methods for creating, removing, and selecting elements
 * as well as methods for routine operations on these elements.
 *
 * @see y.view.Graph2DView
 */
public class Graph2D extends LayoutGraph
{
	//
	// Defaults Section
	//
	// -----------------------------------------------------------------------
    
	private NodeRealizer defaultNodeRealizer;
	private EdgeRealizer defaultEdgeRealizer;
	private YList views;
	private YList drawables;
	private View currentView;
	private URL url;
	
	/**
	 * The hierarchy manager of this graph. This field may be
	 * <code>null</code>.
	 */
	private HierarchyManager hierarchyManager;

	/**
	 * Creates a new empty instance of Graph2D.
	 * The defaults for all nodes and edges will be set to
	 * ShapeNodeRealizer and PolyLineEdgeRealizer.
	 */
	public Graph2D()
	{
		initialize(new ShapeNodeRealizer(), new PolyLineEdgeRealizer());
	}
  
	/**
	 * Creates a new instance of this class and copies all nodes
	 * from the specified graph.
	 * @param graph the specified graph to be copied.
	 */
	public Graph2D(Graph2D graph)
	{
		this(graph, graph.nodes());
	}
  
	/**
	 * Creates a new instance of this class and copies the chosen elements
	 * from the specified graph.
	 * The default realizers of the specified graph are copied as well.
	 * @param graph the specified graph to be copied.
	 * @param nodeCursor a cursor providing the list of the nodes to be copied.
	 */
	public Graph2D(final Graph2D graph, YCursor nodeCursor)
	{
		super(graph, nodeCursor);
		initialize(graph.defaultNodeRealizer.createCopy(), graph.defaultEdgeRealizer.createCopy());
	}
  
  	/**
     * Initialize Graph2D
     */
	private void initialize(
		final NodeRealizer defaultNodeRealizer,
		final EdgeRealizer defaultEdgeRealizer)
	{
		this.defaultNodeRealizer = defaultNodeRealizer;
		this.defaultEdgeRealizer = defaultEdgeRealizer;
		
		this.views = new YList();
		this.drawables = new YList();
		this.graph2DSelectionListeners = new ArrayList();
		this.graph2DListeners = new ArrayList();
	}
	
	/**
	 * Creates a copy of this <code>Graph2D</code>.
	 * @see #Graph2D(Graph2D)
	 */
	public Graph createCopy()
	{
		return new Graph2D(this);
	}

	/**
	 * Creates a new empty <code>Graph2D</code>.
	 *
	 * @return a new empty <code>Graph2D</code>.
	 */
	public Graph createGraph()
	{
		return new Graph2D();
	}

	/**
	 * Changes the source and/or the target of the specified edge.
	 * <br>
	 * This method calls <code>setDirty()</code> on the
	 * edge realizer if it is not <code>null</code>.
	 * @see LayoutGraph#changeEdge(Edge, Node, Edge, int, Node, Edge, int)
	 */
	public void changeEdge(
		Edge e,
		Node sourceNode,
		Edge sourceAdjacentEdge,
		int sourcePortIndex,
		Node targetNode,
		Edge targetAdjacentEdge,
		int targetPortIndex)
	{
		super.changeEdge(
			e,
			sourceNode,
			sourceAdjacentEdge,
			sourcePortIndex,
			targetNode,
			targetAdjacentEdge,
			targetPortIndex); 
		final EdgeRealizer er = getRealizer(e);
		if (er != null) er.setDirty();
	}

	/**
	 * Changes the source and/or the target of the specified edge.
	 * <br>
	 * This method calls <code>setDirty()</code> on the
	 * edge realizer if it is not <code>null</code>.
	 * @see LayoutGraph#changeEdge(Edge, Node, Node)
	 */
	public void changeEdge(Edge e, Node sourceNode, Node targetNode)
	{
		super.changeEdge(e, sourceNode, targetNode);
		final EdgeRealizer er = getRealizer(e);
		if (er != null) er.setDirty();
	}

	/**
	 * Sets the hierarchy manager for this graph.
	 * The hierarchy manager may be <code>null</code>.
	 * @see #getHierarchyManager
	 */
	public void setHierarchyManager(final HierarchyManager hierarchyManager)
	{
		this.hierarchyManager = hierarchyManager;
	}

	/**
	 * Returns the hierarchy manager for this graph.
	 * The hierarchy manager may be <code>null</code>
	 * if it has not been set.
	 * @see #setHierarchyManager
	 */
	public HierarchyManager getHierarchyManager()
	{
		return hierarchyManager;
	}

	/**
	 * Creates a new edge in this graph.
	 * The new edge connects the two specified nodes.
	 * The edge is styled with a copy of the default edge realizer.
	 * @param source the source node of this edge.
	 * @param target the target node of this edge.
	 * @return the newly created edge.  
	 */
	public Edge createEdge(Node source, Node target)
	{
		return createEdge(source, target, this.defaultEdgeRealizer.createCopy());
	}

	/**
	 * Creates a new edge in this graph.
	 * The new edge connects the two specified nodes.
	 * The edge is styled with the specified EdgeRealizer.
	 * @param source the source node of this edge.
	 * @param target the target node of this edge.
	 * @param edgeRealizer the specified edge realizer the new edge is styled with.
	 * @return the newly created edge.  
	 */
	public Edge createEdge(Node source, Node target, EdgeRealizer edgeRealizer)
	{
		return createEdge(source, null, target, null, 0, 0, edgeRealizer);
	}


	/**
	 * Creates a new edge in this graph.
	 * The new edge connects the two specified nodes.
	 * The position of the edge at source or target is
	 * specified by the given adjacent edges and the indices.
	 * The edge is styled with a copy of the default edge realizer.
	 * @param source the source node of this edge.
	 * @param sourceAdjacentEdge the specified source adjacent edge of this edge.
	 * @param target the target node of this edge.
	 * @param targetAdjacentEdge the specified target adjacent edge of this edge.
	 * @param sourcePortIndex index used for the position at the source node.
	 * @param targetPortIndex index used for the position at the target node.
	 * @return the newly created edge.
	 * @see LayoutGraph#createEdge(Node, Edge, Node, Edge, int, int)
	 */
	public Edge createEdge(
		Node source,
		Edge sourceAdjacentEdge,
		Node target,
		Edge targetAdjacentEdge,
		int sourcePortIndex,
		int targetPortIndex)
	{
		return createEdge(source, sourceAdjacentEdge, target, targetAdjacentEdge, sourcePortIndex, targetPortIndex, this.defaultEdgeRealizer.createCopy());
	}

	/**
	 * Creates a new edge in this graph.
	 * The new edge connects the two specified nodes.
	 * The position of the edge at source or target is
	 * specified by the given adjacent edges and the indices.
	 * The edge is styled with the specified EdgeRealizer.
	 * @param source the source node of this edge.
	 * @param sourceAdjacentEdge the specified source adjacent edge of this edge.
	 * @param target the target node of this edge.
	 * @param targetAdjacentEdge the specified target adjacent edge of this edge.
	 * @param sourcePortIndex index used for the position at the source node.
	 * @param targetPortIndex index used for the position at the target node.
	 * @param edgeRealizer the specified edge realizer the new edge is styled with.
	 * @return the newly created edge.  
	 */
	public Edge createEdge(
		Node source,
		Edge sourceAdjacentEdge,
		Node target,
		Edge targetAdjacentEdge,
		int sourcePortIndex,
		int targetPortIndex,
		EdgeRealizer edgeRealizer)
	{
		Graph2DEdge e =
			new Graph2DEdge(
				this,
				source,
				sourceAdjacentEdge,
				target,
				targetAdjacentEdge,
				sourcePortIndex,
				targetPortIndex,
				edgeRealizer);

		// event type 1: edge created
		if (hasListeners())
			fireGraphEvent(new GraphEvent(this, (byte) 1, e));
		return e;
	}

	/**
	 * Creates a new node in this graph.
	 * The new node is styled with a copy of the default node realizer.
	 * @return the newly created node.
	 */  
	public Node createNode()
	{
		return createNode(this.defaultNodeRealizer.createCopy());
	}

	/**
	 * Creates a new node in this graph at the specified position.
	 * The new node is styled with a copy of the default node realizer.
	 * @param x the x-coordinate of the specified position.
	 * @param y the y-coordinate of the specified position.
	 * @return the newly created node.
	 */  
	public Node createNode(double x, double y)
	{
		NodeRealizer r = this.defaultNodeRealizer.createCopy();
		r.setCenter(x, y);	    
		return createNode(r);
	}
  
	/**
	 * Creates a new node in this graph at the specified position
	 * with the specified label text.
	 * The new node is styled with a copy of the default node realizer.
	 * @see #createNode(double, double, double, double, String)
	 * @see y.view.NodeRealizer#setLabelText(String)
	 * @param x the x-coordinate of the specified position.
	 * @param y the y-coordinate of the specified position.
	 * @param label the label text of the new node.
	 * @return the newly created node.
	 */  
	public Node createNode(double x, double y, String label)
	{
		NodeRealizer r = this.defaultNodeRealizer.createCopy();
		r.setCenter(x, y);
		r.setLabelText(label);
		return createNode(r);
	}

	/**
	 * Creates a new node in this graph at the specified position
	 * with the specified width, height and label text.
	 * The new node is styled with a copy of the default node realizer.
	 * @see #createNode(double, double, String)
	 * @see y.view.NodeRealizer#setLabelText(String)
	 * @param x the x-coordinate of the specified position.
	 * @param y the y-coordinate of the specified position.
	 * @param w the width of the node.
	 * @param h the height of the node.
	 * @param label the label text of the new node.
	 * @return the newly created node.
	 */  
	public Node createNode(
		double x,
		double y,
		double w,
		double h,
		String label)
	{
		NodeRealizer r = this.defaultNodeRealizer.createCopy();
		r.setSize(w, h);
		r.setCenter(x, y);
		r.setLabelText(label);
		return createNode(r);
	}

	/**
	 * Creates a new node in this graph.
	 * The appearance of the node is based on the specified NodeRealizer.
	 * @param nodeRealizer the specified node realizer the new node is styled with.
	 * @return the newly created node.
	 */
	public Node createNode(NodeRealizer nodeRealizer)
	{
		Graph2DNode n = new Graph2DNode(this, nodeRealizer);

		// event type 0: node created
		if (hasListeners())
			fireGraphEvent(new GraphEvent(this, (byte) 0, n));
		return n;
	}

	/**
	 * Returns a rectangle bounding the diagram.
	 * The rectangle uses integer values for the coordinates.
	 */
	public Rectangle getBoundingBox()
	{
		Rectangle r = new Rectangle(0, 0, -1, -1);
    
		for (NodeCursor nc = nodes(); nc.ok(); nc.next())
			getRealizer(nc.node()).calcUnionRect(r);
	
		for (EdgeCursor ec = edges(); ec.ok(); ec.next())
			getRealizer(ec.edge()).calcUnionRect(r);
    
		return r;
	}

	/**
	 * Returns a rectangle bounding the nodes and edges on the specified layer.
	 * The rectangle uses integer values for the coordinates.
	 */
	public Rectangle getBoundingBox(byte layer)
	{
		Rectangle r = new Rectangle(0, 0, -1, -1);
    
		for(NodeCursor nc = nodes(); nc.ok(); nc.next())
			getRealizer(nc.node()).calcUnionRect(r, layer);

		for(EdgeCursor ec = edges(); ec.ok(); ec.next())
		{
			EdgeRealizer er = getRealizer(ec.edge());
			if(er.getLayer() == layer)
				er.calcUnionRect(r);
		}
    
		return r;
	}

	/**
	 * Sets the layer of all nodes and edges to the specified layer value.
	 */
	public void setLayerAll(byte layer)
	{
		for(NodeCursor nc = nodes(); nc.ok(); nc.next())
		{
			NodeRealizer nr = getRealizer(nc.node());
			nr.setLayer(layer);
		}

		for(EdgeCursor ec = edges(); ec.ok(); ec.next())
		{
			EdgeRealizer er = getRealizer(ec.edge());
			er.setLayer(layer);
		}
	}

	/**
	 * Sets the location of this graph (actually the location of its bounding box)
	 * to the specified new location.
	 * All nodes and bends are moved by the same offset, so the relative
	 * location of all objects to one another is constant. 
	 * This method returns the bounding box of the graph at its new location.
	 * @param x the x-coordinate of the new location.
	 * @param y the y-coordinate of the new location.
	 * @see #getBoundingBox()
	 */
	public Rectangle setLocation(double x, double y)
	{
		Rectangle bb = getBoundingBox();
		
		// determine the location changes and move all nodes and bends in the graph
		// accordingly 
		double dx = x - bb.getX();
		double dy = y - bb.getY();
		moveNodes(nodes(), dx, dy);
		moveBends(bends(), dx,dy);

		// after all locations were set properly we adjust the bb for the graph
		// bounds to represent the location change and return it
		bb.setLocation((int)x, (int)y);
		return bb;
	}

	/**
	 * Creates a cursor on all bend objects of this 
	 * <code>Graph2D</code> (i.e., the concatenation over all
	 * edges' bends in the graph).
	 * @return a cursor on the complete list of bend objects.
	 */
	public BendCursor bends()
	{
		return new Graph2DBendCursor(this);
	}

	/**
	 * Sets the default node realizer for any node that is newly created
	 * in this <code>Graph2D</code>.
	 * This reference is used by the create-methods to style the new objects.
	 * @param unregistered the specified node realizer.
	 */
	public void setDefaultNodeRealizer(NodeRealizer unregistered)
	{
		this.defaultNodeRealizer = unregistered;
	}

	/**
	 * Sets the default edge realizer for any edge that is newly created
	 * in this <code>Graph2D</code>.
	 * This reference is used by the create-methods to style the new objects.
	 * @param unregistered the specified edge realizer.
	 */  
	public void setDefaultEdgeRealizer(EdgeRealizer unregistered)
	{
		this.defaultEdgeRealizer = unregistered;
	}

	/**
	 * Returns the default node realizer of this <code>Graph2D</code>.
	 * @return the default node realizer of this <code>Graph2D</code>.
	 */
	public NodeRealizer getDefaultNodeRealizer()
	{
		return defaultNodeRealizer;
	}
  
	/**
	 * Returns the default edge realizer of this <code>Graph2D</code>.
	 * @return the default edge realizer of this <code>Graph2D</code>.
	 */
	public EdgeRealizer getDefaultEdgeRealizer()
	{
		return defaultEdgeRealizer;
	}
  
	/**
	 * Returns the associated NodeRealizer for this Node.
	 * @param n the specified node.
	 * @return the associated NodeRealizer.
	 */
	public NodeRealizer getRealizer(Node n)
	{
		return((Graph2DNode)n).realizer;
	}
  
	/**
	 * Returns the associated EdgeRealizer for the specified Edge.
	 * @param e the specified edge.
	 * @return the associated EdgeRealizer for the specified Edge.
	 */
	public EdgeRealizer getRealizer(Edge e)
	{
		return((Graph2DEdge)e).realizer;
	}
  
	/**
	 * Associates the specified node with the specified NodeRealizer.
	 * This method binds the NodeRealizer with the specified Node.
	 * @param n the Node which is styled by the new NodeRealizer.
	 * @param r the new NodeRealizer.
	 */
	public void setRealizer(Node n, NodeRealizer r)
	{
		NodeRealizer oldRealizer = ((Graph2DNode)n).realizer;
		r.bindNode(n);
		((Graph2DNode)n).realizer = r;
		fireGraph2DEvent(n, "realizer", oldRealizer, r);
	}
   
  
	/**
	 * Associates the specified edge with the specified EdgeRealizer.
	 * This method binds the EdgeRealizer with the specified Edge.
	 * @param e the Edge which is styled by the new EdgeRealizer.
	 * @param r the new EdgeRealizer.
	 */
	public void setRealizer(Edge e, EdgeRealizer r)
	{
		EdgeRealizer oldRealizer = ((Graph2DEdge)e).realizer;
		r.bindEdge(e);
		((Graph2DEdge)e).realizer = r;
		fireGraph2DEvent(e, "realizer", oldRealizer, r);
	}


	/**
	 * Returns the layout associated with the specified node.
	 * @param node the specified Node.
	 */
	public NodeLayout getLayout(Node node)
	{
		return getRealizer(node);
	}

	/**
	 * Returns the layout associated with the specified edge.
	 * @param edge the specified Edge.
	 */  
	public EdgeLayout getLayout(Edge edge)
	{
		return getRealizer(edge);
	}

	/**
	 * Returns the layout associated with the specified node's labels.
	 * @param node the specified Node.
	 */  
	public NodeLabelLayout[] getLabelLayout(Node node)
	{
		NodeRealizer r = getRealizer(node);
		NodeLabelLayout[] labels = new NodeLabelLayout[r.labelCount()];
		for (int i = 0; i < labels.length; ++i)
		{
			labels[i] = r.getLabel(i);
		}
		return labels;
	}

	/**
	 * Returns the layout associated with the specified edge's labels.
	 * @param edge the specified Edge.
	 */  
	public EdgeLabelLayout[] getLabelLayout(Edge edge)
	{
		EdgeRealizer r = getRealizer(edge);
		EdgeLabelLayout[] labels = new EdgeLabelLayout[r.labelCount()];
		for (int i = 0; i < labels.length; ++i)
		{
			labels[i] = r.getLabel(i);
		}
		return labels;
	}

	/**
	 * Returns the node which the specified label belongs to.
	 * @param nodeLabel the specified NodeLabel.
	 * @return the node which the specified label belongs to.
	 */  
	public Node getFeature(NodeLabelLayout nodeLabel)
	{
		return((NodeLabel)nodeLabel).getNode();
	}

	/**
	 * Returns the edge which the specified label belongs to.
	 * @param edgeLabel the specified EdgeLabel.
	 * @return the edge which the specified label belongs to.
	 */  
	public Edge getFeature(EdgeLabelLayout edgeLabel)
	{
		return((EdgeLabel)edgeLabel).getEdge();
	}


	/**
	 * Determines whether the current selection is empty.
	 * @return whether the current selection is empty
	 */    
	public boolean isSelectionEmpty()
	{
		for (NodeCursor nc = nodes(); nc.ok(); nc.next())
		{
			NodeRealizer nr = getRealizer(nc.node());
			if (nr.isSelected())
				return false;

			if (nr.labelCount() > 0)
				for (int i = 0; i < nr.labelCount(); i++)
					if (nr.getLabel(i).isSelected())
						return false;

			if (nr.portCount() > 0)
				for (Iterator it = nr.ports(); it.hasNext(); )
				{
					if (((NodePort)it.next()).isSelected())
						return false;
				}
		}

		for (EdgeCursor ec = edges(); ec.ok(); ec.next())
		{
			EdgeRealizer er = getRealizer(ec.edge());
			if (er.isSelected())
				return false;
      
			if (er.bendCount() > 0)
				for (BendCursor bc = er.bends(); bc.ok(); bc.next())
					if (bc.bend().isSelected())
						return false;

			if (er.labelCount() > 0)
				for (int i = 0; i < er.labelCount(); i++)
					if (er.getLabel(i).isSelected())
						return false;
		}
    
		for (BendCursor bc = bends(); bc.ok(); bc.next())
			if (bc.bend().isSelected())
				return false;

		return true;
	}

	/**
	 * Determines whether the current selection consists of exactly one node or bend.
	 * @return whether the current selection consists of exactly one node or bend
	 */  
	public boolean isSelectionSingleton()
	{
		return(selectedNodes().size() + selectedBends().size() == 1);
	}

	/**
	 * Returns all selected nodes.
	 * @return all selected nodes
	 */   
	public NodeCursor selectedNodes()
	{
		// produce a list of selected nodes
		NodeList selectedNodes = new NodeList();
		for (NodeCursor nc = nodes(); nc.ok(); nc.next())
			if (getRealizer(nc.node()).isSelected())
				selectedNodes.addLast(nc.node());
      
		// return a newly created handle object 
		return selectedNodes.nodes();
	}

	/**
	 * Returns all selected edges.
	 * @return all selected edges.
	 */   
	public EdgeCursor selectedEdges()
	{
		// produce a list of selected edges
		EdgeList selectedEdges = new EdgeList();
		for (EdgeCursor ec = edges(); ec.ok(); ec.next())
			if (getRealizer(ec.edge()).isSelected())
				selectedEdges.addLast(ec.edge());
      
		// return a newly created handle object 
		return selectedEdges.edges();
	}

	/**
	 * Returns all selected labels.
	 * @return all selected labels
	 */   
	public YCursor selectedLabels()
	{
		YList selectedLabels = new YList();

		for (EdgeCursor ec = edges(); ec.ok(); ec.next())
		{
			EdgeRealizer er = getRealizer(ec.edge());
			if (er.labelCount() > 0)
				for (int i = 0; i < er.labelCount(); i++)
				{
					YLabel l = er.getLabel(i);
					if (l.isSelected())
						selectedLabels.add(l);
				}
		}
    
		for (NodeCursor nc = nodes(); nc.ok(); nc.next())
		{
			NodeRealizer nr = getRealizer(nc.node());
			if (nr.labelCount() > 0)
				for (int i = 0; i < nr.labelCount(); i++)
				{
					YLabel l = nr.getLabel(i);
					if (l.isSelected())
						selectedLabels.add(l);
				}
		}

		return selectedLabels.cursor();
	}

	/**
	 * Get all selected bends.
	 * @return all selected bends.
	 */
	public BendCursor selectedBends()
	{
		BendList selectedBends = new BendList();
		for (BendCursor bc = bends(); bc.ok(); bc.next())
			if (bc.bend().isSelected())
				selectedBends.addLast(bc.bend());

		return selectedBends.bends();
	}

	/**
	 * Unselects all elements of this <code>Graph2D</code>, i.e., unselects
	 * all nodes, edges, bends, labels and ports.
	 * The selection is empty after this method call.
	 */  
	public void unselectAll()
	{
		firePreEvent();

		// Reset selection state for all nodes and their labels and ports
		for (NodeCursor nc = nodes(); nc.ok(); nc.next())
		{
			NodeRealizer nr = getRealizer(nc.node());
			nr.setSelected(false);

			if (nr.labelCount() > 0)
				for (int i = 0; i < nr.labelCount(); i++)
					nr.getLabel(i).setSelected(false);

			if (nr.portCount() > 0)
				for (Iterator it = nr.ports(); it.hasNext(); )
					((NodePort)it.next()).setSelected(false);
		}

		// Reset selection state for all edges and their labels and bends
		for (EdgeCursor ec = edges(); ec.ok(); ec.next())
		{
			EdgeRealizer er = getRealizer(ec.edge());
			er.setSelected(false);
      
			if (er.labelCount() > 0)
				for (int i = 0; i < er.labelCount(); i++)
					er.getLabel(i).setSelected(false);

			// Also unselect all bends
			for (BendCursor bc = er.bends(); bc.ok(); bc.next())
				bc.bend().setSelected(false);

		}

		firePostEvent();
	}

	/**
	 * Unselects all nodes of this <code>Graph2D</code>.
	 */  
	public void unselectNodes()
	{
		firePreEvent();

		for (NodeCursor nc = nodes(); nc.ok(); nc.next())
			getRealizer(nc.node()).setSelected(false);
		firePostEvent();
	}

	/**
	 * Unselects all edges of this <code>Graph2D</code>.
	 */  
	public void unselectEdges()
	{
		firePreEvent();


		for (EdgeCursor c = edges(); c.ok(); c.next())
			getRealizer(c.edge()).setSelected(false);
		firePostEvent();
	}

	/**
	 * Unselects all bends of this <code>Graph2D</code>.
	 */  
	public void unselectBends()
	{
		firePreEvent();
		for (BendCursor c = bends(); c.ok(); c.next())
			c.bend().setSelected(false);
		firePostEvent();
	}

	/**
	 * Unselects all labels of this <code>Graph2D</code>.
	 */  
	public void unselectLabels()
	{
		firePreEvent();

		for (NodeCursor c = nodes(); c.ok(); c.next())
		{
			NodeRealizer r = getRealizer(c.node());
			if (r.labelCount() > 0)
				for (int i = 0; i < r.labelCount(); i++)
					r.getLabel(i).setSelected(false);
		}

		for (EdgeCursor c = edges(); c.ok(); c.next())
		{
			EdgeRealizer r = getRealizer(c.edge());
			if (r.labelCount() > 0)
				for (int i = 0; i < r.labelCount(); i++)
					r.getLabel(i).setSelected(false);
		}
		firePostEvent();
	}

	/**
	 * Unselects all ports of this <code>Graph2D</code>.
	 */  
	public void unselectNodePorts()
	{
		firePreEvent();

		for (NodeCursor nc = nodes(); nc.ok(); nc.next())
		{
			NodeRealizer nr = getRealizer(nc.node());

			if (nr.portCount() > 0)
				for (Iterator it = nr.ports(); it.hasNext(); )
					((NodePort)it.next()).setSelected(false);
		}

		firePostEvent();
	}
  

 	public void moveNodes(NodeCursor nodes, double x, double y)
 	{
 		for (nodes.toFirst(); nodes.ok(); nodes.next())
 		{
 			getRealizer(nodes.node()).moveBy(x,y);
 		}
 	}

 	public void moveBends(BendCursor bends,double x, double y)
 	{
 		for (bends.toFirst(); bends.ok(); bends.next())
 		{
			bends.bend().moveBy(x,y);
		}
 	}



	/**
	 * Removes the current selection from the graph.
	 * Selected bends, labels and ports are removed from their owners;
	 * selected nodes and edges are removed from the graph.
	 */
	public void removeSelection()
	{
		if (hasListeners())
			firePreEvent();
		try{
			for (EdgeCursor ec = edges(); ec.ok();)
			{
				final Edge e = ec.edge();
				EdgeRealizer er = getRealizer(e);
				boolean cleanEdge = false;
	  
				// check bends
				for (BendCursor bc = er.bends(); bc.ok(); bc.next())
					if (bc.bend().isSelected())
					{
						cleanEdge = true;
						break;
					}
	  
				// check edge labels
				if (!cleanEdge)
					if (er.labelCount() > 0)
						for (int i = 0; i < er.labelCount(); i++)
							if (er.getLabel(i).isSelected())
							{
								cleanEdge = true;
								break;
							}
	  
				// clean labels and bends of this edge
				if (cleanEdge)
				{
					// backup realizer
					backupRealizers((new EdgeList(e)).edges());
	    
					er = getRealizer(e); // re-fetch after the backup
			   
					// remove selected bends and labels
					for (BendCursor bc = er.bends(); bc.ok(); bc.next())
						if (bc.bend().isSelected())
							er.removeBend(bc.bend());

					for (int i = 0; i < er.labelCount();)
					{
						EdgeLabel l = er.getLabel(i);
						if (l.isSelected())
							er.removeLabel(l);
						else
							++i;
					}
				}

				// remove edge itself if it is selected
				if (er.isSelected())
					removeEdge(e);
	  
				ec.next();
			}

			// remove nodes
			for (NodeCursor nc = nodes(); nc.ok();)
			{
				final Node n = nc.node();
				NodeRealizer nr = getRealizer(n);
				boolean cleanNode = false;

				if (nr.portCount() > 0)
					for (Iterator it = nr.ports(); it.hasNext(); )
						if (((NodePort)it.next()).isSelected())
						{
							cleanNode = true;
							break;
						}

				if (!cleanNode)
					if (nr.labelCount() > 0)
						for (int i = 0; i < nr.labelCount(); i++)
							if (nr.getLabel(i).isSelected())
							{
								cleanNode = true;
								break;
							}

				// remove selected ports + labels
				if (cleanNode)
				{
					// backup realizer
					backupRealizers((new NodeList(n)).nodes());
	    
					// remove ports and labels of this node
					nr = getRealizer(n); // re-fetch after the backup
					for (int i = nr.portCount(); i > 0; i--)
					{
						if (nr.getPort(i - 1).isSelected())
							nr.removePort(i - 1);
					}
	    
					for (int i = 0; i < nr.labelCount();)
					{
						NodeLabel l = nr.getLabel(i);
						if (l.isSelected())
							nr.removeLabel(l);
						else
							++i;
					}
				}

				// finally remove node itself if it is selected
				if (nr.isSelected())
					removeNode(n);
	  
				nc.next();
			}
		}
		finally{
			if (hasListeners())
				firePostEvent();
		}
	}
  
	/**
	 * Selects all nodes and bends of this <code>Graph2D</code>
	 * inside the specified bounding box.
	 * @see #selectBoxContent(double, double, double, double)
	 * @param box the specified bounding box.
	 */
	public void selectBoxContent(Rectangle box)
	{
		selectBoxContent(box.getX(), box.getY(), box.getWidth(), box.getHeight());
	}


	/**
	 * Selects all nodes and bends of this <code>Graph2D</code>
	 * inside the specified frame.
	 * @param px the x-coordinate of the upper left corner of the specified frame.
	 * @param py the y-coordinate of the upper left corner of the specified frame.
	 * @param width the width of the specified frame.
	 * @param height the height of the specified frame.
	 * @see #selectBoxContent(Rectangle)
	 */
	public void selectBoxContent(double px, double py, double width, double height)
	{
		for (NodeCursor nc = nodes(); nc.ok(); nc.next())
		{
			Node n = nc.node();
			if (getRealizer(n).isInBox(px, py, width, height))
				Selections.selectNodeAndSelfLoopBends(this, n);
		}

		for (BendCursor bc = bends(); bc.ok(); bc.next())
		{
			Bend b = bc.bend();
			if (b.isInBox(px, py, width, height))
				b.setSelected(true);
		}
	}

	/**
	 * Returns a HitInfo instance that describes the graph elements that
	 * are located at the specified point in world coordinates.
	 */
	public HitInfo getHitInfo(double x, double y, boolean onlySelectable)
	{
		return new HitInfo(this, x, y, onlySelectable,
		                    HitInfo.NODE_PORT, HitInfo.NODE_LABEL, HitInfo.EDGE_LABEL, HitInfo.BEND,
		                    HitInfo.NODE, HitInfo.PORT, HitInfo.EDGE);
	}

	/**
	 * Returns a HitInfo instance for the specified point in world coordinates,
	 * as {@link #getHitInfo(double, double, boolean)} with <code>true</code>.
	 */
	public HitInfo getHitInfo(double x, double y)
	{
		return getHitInfo(x, y, true);
	}

	

	/**
	 * Sets the label text of the specified node to the specified string.
	 * @see #getLabelText(Node)
	 */
	public void setLabelText(Node n, String text)
	{
		getRealizer(n).setLabelText(text);
	}

	/**
	 * Returns the String representing the label of the specified node.
	 */  
	public String getLabelText(Node n)
	{
		return getRealizer(n).getLabelText();
	}

	/**
	 * Sets the label text of the specified edge to the specified string.
	 * @see #getLabelText(Edge)
	 */  
	public void setLabelText(Edge e, String text)
	{
		getRealizer(e).setLabelText(text);
	}

	/**
	 * Returns the String representing the label of the specified edge.
	 */  
	public String getLabelText(Edge e)
	{
		return getRealizer(e).getLabelText();
	}

	/**
	 * Sets the selection state of the specified edge to
	 * the specified value.
	 * @param e the specified Edge.
	 * @param selected specified value.
	 *
	 * @see #isSelected(Edge)
	 */
	public void setSelected(Edge e, boolean selected)
	{
		getRealizer(e).setSelected(selected);
	}
  
	/**
	 * Sets the selection state of the specified label to
	 * the specified value.
	 * @param l the specified label.
	 * @param selected specified value.
	 *
	 * @see #isSelected(YLabel)
	 */
	public void setSelected(YLabel l, boolean selected)
	{
		l.setSelected(selected);
	}
  
	/**
	 * Sets the selection state of all edges returned by the
	 * specified edge cursor to the specified value.
	 * @param edges the specified edge cursor.
	 * @param selected specified value.
	 *
	 * @see #selectedEdges()
	 */  
	public void setSelected(EdgeCursor edges, boolean selected)
	{
		if (!edges.ok())
			return;
    
		firePreEvent();
    
		for (EdgeCursor c = edges; c.ok(); c.next())
			getRealizer(c.edge()).setSelected(selected);
    
		firePostEvent();
	}

	/**
	 * Sets the selection state of the specified node to
	 * the specified value.
	 * @param n the specified node.
	 * @param selected specified value.
	 *
	 * @see #isSelected(Node)
	 */  
	public void setSelected(Node n, boolean selected)
	{
		getRealizer(n).setSelected(selected);
	}
    
	/**
	 * Sets the selection state of the nodes in the specified cursor.
	 * @param selected the specified value.
	 * @param nodes the specified node cursor.
	 *
	 * @see #selectedNodes()
	 */  
	public void setSelected(NodeCursor nodes, boolean selected)
	{
		if (!nodes.ok())
			return;
    
		firePreEvent();
    
		for (NodeCursor c = nodes; c.ok(); c.next())
			getRealizer(c.node()).setSelected(selected);
    
		firePostEvent();
	}

	/**
	 * Sets the selection state of the bends in the specified cursor.
	 * @param selected the specified value.
	 * @param bends the specified bend cursor.
	 *
	 * @see #selectedBends()
	 */  
	public void setBendsSelected(BendCursor bends, boolean selected)
	{
		if (!bends.ok())
			return;
    
		firePreEvent();
    
		for (BendCursor c = bends; c.ok(); c.next())
			bends.bend().setSelected(selected);
    
		firePostEvent();
	}

	/**
	 * Sets the selection state of all bends of the specified edge to
	 * the specified value.
	 * @param selected the specified value.
	 * @param e the specified edge.
	 *
	 * @see #selectedBends()
	 */  
	public void setBendsSelected(Edge e, boolean selected)
	{
		setBendsSelected(getRealizer(e).bends(), selected);
	}

	/**
	 * Sets the selection state of the bends of all edges in the specified cursor.
	 * @param selected the specified value.
	 * @param edges the specified edge cursor.
	 *
	 * @see #selectedBends()
	 */
	public void setBendsSelected(EdgeCursor edges, boolean selected)
	{
		if (!edges.ok())
			return;
    
		firePreEvent();
    
		for (EdgeCursor c = edges; c.ok(); c.next())
			setBendsSelected(c.edge(), selected);
    
		firePostEvent();
	}

	/**
	 * Sets the selection state of this graph's nodes and bends to the specified value.
	 * @param selected the specified value.
	 *
	 * @see #selectedBends()
	 * @see #selectedNodes()
	 */
	public void selectAllNodesAndBends(boolean selected)
	{
		firePreEvent();
    
		setSelected(nodes(), selected);
		setBendsSelected(edges(),selected);
    
		firePostEvent();
	}
  
	/**
	 * Returns the selection state of the specified edge.
	 * @param e the Edge.
	 * @return the selection state of the specified edge.
	 * @see #setSelected(Edge, boolean)
	 */
	public boolean isSelected(Edge e)
	{
		return getRealizer(e).isSelected();
	}
  
	/**
	 * Returns the selection state of the specified label.
	 * @param l the YLabel.
	 * @return the selection state of the specified label.
	 * @see #setSelected(YLabel, boolean)
	 */
	public boolean isSelected(YLabel l)
	{
		return l.isSelected();
	}
 
	/**
	 * Returns the selection state of the specified node.
	 * @param n the Node.
	 * @return the selection state of the specified node.
	 * @see #setSelected(Node, boolean)
	 */
	public boolean isSelected(Node n)
	{
		return getRealizer(n).isSelected();
	}
  
	/**
	 * Returns the x-coordinate of the center of the specified Node.
	 * @param n the specified Node.
	 * @return the x-coordinate of the center of the specified Node.
	 */
	public double getCenterX(Node n)
	{
		return getRealizer(n).getCenterX();
	}
  
	/**
	 * Returns the y-coordinate of the center of the specified Node.
	 * @param n the specified Node.
	 * @return the y-coordinate of the center of the specified Node.
	 */
	public double getCenterY(Node n)
	{
		return getRealizer(n).getCenterY();
	}

	/**
	 * Returns the x-coordinate of the upper left corner of the specified Node.
	 * @param n the specified Node.
	 * @return the x-coordinate of the upper left corner of the specified Node.
	 */  
	public double getX(Node n)
	{
		return getRealizer(n).getX();
	}
  
	/**
	 * Returns the y-coordinate of the upper left corner of the specified Node.
	 * @param n the specified Node.
	 * @return the y-coordinate of the upper left corner of the specified Node.
	 */  
	public double getY(Node n)
	{
		return getRealizer(n).getY();
	}
  
	/**
	 * Returns the width of the specified Node.
	 * @param n the specified Node.
	 * @return the width of the specified Node.
	 */  
	public double getWidth(Node n)
	{
		return getRealizer(n).getWidth();
	}
  
	/**
	 * Returns the height of the specified Node.
	 * @param n the specified Node.
	 * @return the height of the specified Node.
	 */  
	public double getHeight(Node n)
	{
		return getRealizer(n).getHeight();
	}
  
	/**
	 * Sets the center of the specified Node. 
	 * @param n the specified Node.
	 * @param x the x-coordinate for the specified Node.
	 * @param y the y-coordinate for the specified Node.
	 */
	public void setCenter(Node n, double x, double y)
	{
		getRealizer(n).setCenter(x, y);
	}
  
	/**
	 * Sets the size of the specified Node. 
	 * @param n the specified Node.
	 * @param w the width for the specified Node.
	 * @param h the height for the specified Node.
	 */  
	public void setSize(Node n, double w, double h)
	{
		getRealizer(n).setSize(w, h);
	}
  
	/**
	 * Sets the location of the specified Node. 
	 * @param n the specified Node.
	 * @param x the x-coordinate of the upper left corner for the specified Node.
	 * @param y the y-coordinate of the upper left corner for the specified Node.
	 */  
	public void setLocation(Node n, double x, double y)
	{
		getRealizer(n).setLocation(x, y);
	}

	/**
	 * Sets a URL to associate the graph with.
	 * The URL may be <code>null</code> indicating that no URL is set.
	 */  
	public void setURL(URL url)
	{
		URL oldUrl = getURL();
		this.url = url;
		fireGraph2DEvent(this,"URL",oldUrl,url);
	}
  
	/**
	 * Returns the URL that is associated with this graph.
	 * The URL may be <code>null</code>.
	 */  
	public URL getURL()
	{
		return url;
	}

	/**
	 * Adds the specified drawable.
	 * @param d the specified drawable.
	 */
	public void addDrawable(Drawable d)
	{
		drawables.addLast(d);
	}
  
	/**
	 * Returns a cursor on the full list of drawables.
	 * @return a cursor on the full list of drawables.
	 */
	public YCursor drawables()
	{
		return drawables.cursor();
	}

	/**
	 * Removes the specified drawable.
	 * @param d the specified drawable.
	 */
	public void removeDrawable(Drawable d)
	{
		drawables.remove(d);
	}
  
	/**
	 * Returns a cursor on the full list of view objects.
	 * @return a cursor on the full list of view objects.
	 */
	public YCursor getViews()
	{
		return views.cursor();
	}

	/**
	 * Returns the currently active view for this graph.
	 * If none is set, the first registered view is returned, if any.
	 * @return the currently active view for this graph.
	 */
	public View getCurrentView()
	{
		if (currentView != null)
			return currentView;

		if (views.size() > 0)
			return((View) views.first());

		return null;
	}
  
	/**
	 * Registers the specified view as the current active view for this graph.
	 * @param view the specified view.
	 */
	public void setCurrentView(View view)
	{
		this.currentView = view;
	}
  
	/**
	 * Registers the specified view with this graph.
	 * @param view the specified view.
	 */
	public void registerView(View view)
	{
		views.addLast(view);
	}

	/**
	 * Removes the specified view associated with this graph.
	 * @param view the specified view.
	 */
	public void removeView(View view)
	{
		if (getCurrentView() == view)
			setCurrentView(null);
		views.remove(view);
	}
  
	/**
	 * Updates all registered views.
	 */ 
	public void updateViews()
	{
		for (YCursor cursor = views.cursor(); cursor.ok(); cursor.next())
			((View) cursor.current()).updateView();
	}
  
	/**
	 * Updates all registered views in the specified clip.
	 * @param x the x-coordinate of the specified clip.
	 * @param y the y-coordinate of the specified clip.
	 * @param w the width of the specified clip.
	 * @param h the height of the specified clip.
	 */
	public void updateViews(double x, double y, double w, double h)
	{
		for (YCursor cursor = views.cursor(); cursor.ok(); cursor.next())
			((View) cursor.current()).updateView(x, y, w, h);
	}
 

	/**
	 * Fits the content in the current view if the current view is
	 * a <code>Graph2DView</code> instance.
	 */
	public void fitGraph2DView()
	{
		if(!(getCurrentView() instanceof Graph2DView))
			return;
		((Graph2DView)getCurrentView()).fitContent();
	}
  
	/**
	 * A handler that backs up the realizers of graph elements.
	 */
	public interface BackupRealizersHandler
	{
		/**
		 * Back up the realizers of the nodes in the specified cursor.
		 */
		public void backupRealizers(Graph2D graph, NodeCursor nc);
    
		/**
		 * Back up the realizers of the edges in the specified cursor.
		 */
		public void backupRealizers(Graph2D graph, EdgeCursor ec);
	}
  
  
	/**
	 * Holds the BackupRealizersHandler of this graph.
	 */
	private BackupRealizersHandler backupRealizersHandler;
  
	/**
	 * Sets the handler for backup of realizers on this graph.
	 * @param brs the handler
	 */
	public void setBackupRealizersHandler(BackupRealizersHandler brs)
	{
		backupRealizersHandler = brs;
	}
  
	/**
	 * Returns the handler currently set for this graph.
	 */
	public BackupRealizersHandler getBackupRealizersHandler()
	{
		return backupRealizersHandler;
	}
  
	/**
	 * Back up the realizers of all edges and nodes of this graph.
	 * This method will fire a PRE and a POST event for the graph
	 * as a whole!
	 * @see #backupRealizers(NodeCursor)
	 * @see #backupRealizers(EdgeCursor)
	 */
	public void backupRealizers()
	{
		firePreEvent();  
		backupRealizers(nodes());
		backupRealizers(edges());
		firePostEvent();
	}
  
	/**
	 * Back up the realizers of the edges in this cursor
	 * @see BackupRealizersHandler
	 */
	public void backupRealizers(EdgeCursor ec)
	{
		if(backupRealizersHandler != null)
			backupRealizersHandler.backupRealizers(this,ec);
	}

	/**
	 * Back up the realizers of the nodes in this cursor
	 * @see BackupRealizersHandler
	 */
	public void backupRealizers(NodeCursor nc)
	{
		if(backupRealizersHandler != null)
			backupRealizersHandler.backupRealizers(this,nc);
	}


	//
	// Listeners Section
	//
	// -----------------------------------------------------------------------
	private ArrayList graph2DSelectionListeners;
	private ArrayList graph2DListeners;

	public void addGraph2DSelectionListener(Graph2DSelectionListener l)
	{
		this.graph2DSelectionListeners.add(l);
	}
  
	public void removeGraph2DSelectionListener(Graph2DSelectionListener l)
	{
		this.graph2DSelectionListeners.remove(l);
	}
  
	public Iterator getGraph2DSelectionListeners()
	{
		return this.graph2DSelectionListeners.iterator();
	}

	public void fireGraph2DSelectionEvent(Object cause)
	{
		Graph2DSelectionEvent evt = new Graph2DSelectionEvent(this, cause);
		for (int i = 0; i < this.graph2DSelectionListeners.size(); i++)
		{
			((Graph2DSelectionListener) this.graph2DSelectionListeners.get(i)).onGraph2DSelectionEvent(evt);
		}
	}


	public void addGraph2DListener(Graph2DListener l)
	{
		this.graph2DListeners.add(l);
	}
  
	public void removeGraph2DListener(Graph2DListener l)
	{
		this.graph2DListeners.remove(l);
	}
  
	public Iterator getGraph2DListeners()
	{
		return this.graph2DListeners.iterator();
	}

	public void fireGraph2DEvent(Object source, String property, Object oldValue, Object newValue)
	{
		Graph2DEvent evt = new Graph2DEvent(this, source,property,oldValue,newValue);
		for (int i = 0; i < this.graph2DListeners.size(); i++)
		{
			((Graph2DListener) this.graph2DListeners.get(i)).onGraph2DEvent(evt);
		}
	}

	protected GraphCopier.CopyFactory createGraphCopyFactory()
	{
		return new Graph2DCopyFactory.HierarchicGraph2DCopyFactory();
	}

}
