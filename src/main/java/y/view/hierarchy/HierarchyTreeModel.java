package y.view.hierarchy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.view.Graph2D;

/**
 * The <code>TreeModel</code> implementation for the hierarchies
 * view widget.
 */
public class HierarchyTreeModel implements TreeModel
{
	HierarchyManager manager;

	//attached TreeModelListener instances
	ArrayList listeners;
	//Map(Object parent, ArrayList children)
	Map childLists;
	//Map(Object child, Object parent)
	Map parents;
	//nodes selected in their respective Graph2D
	Set selectedNodes;
	//guards restoreSelection() against reentrant calls
	boolean selecting;
	//listens to graph changes in the hierarchy
	HierarchyChangeHandler changeHandler;
	//allow sorting of the children
	Comparator childComparator;
	private static final byte REMOVE = 0;
	private static final byte INSERT = 1;
	private static final byte CHANGE = 2;
	private static final byte STRUCTURE = 3;

	/**
	 * Creates a {@link TreeModel} instance that reflects the hierarchy. 
	 * @param manager the manager instance that is accessed by
	 * the <code>TreeModel</code> implementation.
	 */
	public HierarchyTreeModel(HierarchyManager manager) {
		this.manager = manager;
		this.changeHandler = new HierarchyChangeHandler();
		this.listeners = new ArrayList();
		this.childLists = new HashMap();
		this.parents = new HashMap();
		this.selectedNodes = new HashSet();
		manager.addHierarchyListener(changeHandler);
		this.addGraphNodes(manager.getRootGraph());
	}

	/**
	 * Release references to the associated {@link HierarchyManager}.
	 */
	public void dispose() {
		listeners = null;
		childLists = null;
		parents = null;
		selectedNodes = null;
		manager.removeHierarchyListener(changeHandler);
		manager = null;
		changeHandler = null;
	}

	// recursively adds all graph nodes to the internal data structures of this class
	private void addGraphNodes(Graph g) {
		for(NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
			Node n = nc.node();
			insertChild(n);
			if (manager.isFolderNode(n)) {
				addGraphNodes(manager.getInnerGraph(n));
			}
		}
	}

	/**
	 * Sets a {@link Comparator} instance that defines the ordering for the displayed
	 * tree structure.
	 * @param comparator a <code>Comparator</code> instance that is used/compatible by
	 * {@link #getChild(Object, int)}, or <code>null</code> to obtain an unordered model.
	 */
	public void setChildComparator(Comparator comparator) {
		this.childComparator = comparator;
		sortChildren(getRoot());
		changeHandler.fireStructureChanged(new TreeModelEvent(this, new Object[]{getRoot()}));
	}

	private void sortChildren(Object root) {
		if (hasChildComparator()) {
			ArrayList children = getChildList(root);
			Collections.sort(children, childComparator);
			for (Iterator it = children.iterator(); it.hasNext();) {
				sortChildren(it.next());
			}
		}
	}

	/**
	 * Returns the child comparator that is associated with this model.
	 */
	public Comparator getChildComparator() {
		return childComparator;
	}

	private boolean hasChildComparator() {
		return childComparator != null;
	}

	private Object getParent(Object node) {
		Object parent = parents.get(node);
		if (parent == null) {
			Node n = (Node)node;
			parent = manager.getParentNode(n);
			if (parent == null) {
				parent = manager.getRootGraph();
			}
			parents.put(n, parent);
		}
		return parent;
	}

	/**
	 * Adds {@link TreeModelListener} instance.
	 */
	public void addTreeModelListener(TreeModelListener l) {
		listeners.add(l);
	}

	/**
	 * Removes {@link TreeModelListener} instance.
	 */
	public void removeTreeModelListener(TreeModelListener l) {
		if (listeners != null) {
			listeners.remove(l);
		}
	}

	/**
	 * Returns the child <code>Object</code> of <em>parent at the specified
	 * <em>index</em> in the parent's child array.
	 * @param parent an <code>Object</code> that can have children.
	 * @param index the index of the child.
	 * @return the child <code>Object</code> (an <code>y.base.Node</code>
	 * instance or a <code>y.base.Graph</code> instance) at the specified 
	 * <code>index</code>.
	 */
	public Object getChild(Object parent, int index) {
		return getChildList(parent).get(index);
	}

	/**
	 * Returns the number of children of <code>parent</code>.
	 * @param parent an <code>Object</code> that can have children.
	 * @return the number of children of the <code>Object</code>
	 * <code>parent</code>.
	 */
	public int getChildCount(Object parent) {
		return getChildList(parent).size();
	}

	/**
	 * Returns the index of <code>child</code> in <code>parent</code>.
	 * @param parent an <code>Object</code> that can have children.
	 * @param child child an <code>Object</code> that is a possible
	 * tree child.
	 * @return the index of <code>child</code> in <code>parent</code>.
	 */ 
	public int getIndexOfChild(Object parent, Object child) {
		return getChildList(parent).indexOf(child); 
	}

	/**
	 * Returns the root of the tree.
	 * @return the root of the tree.
	 */
	public Object getRoot() {
		return manager.getRootGraph();
	}

	/**
	 * Returns whether the specified <code>node</code> is a leaf node.
	 * Group and folder nodes are <b>not</b> leafs.
	 * @param node an <code>Object</code> instance, currently assumed to be an <code>y.base.Node</code> instance
	 * @return returns <code>true</code> only if <code>node</code> is an <code>y.base.Node</code> instance
	 * that is not a group or folder node.	 
	 */
	public boolean isLeaf(Object node) {
		if (node instanceof Node) {
			Node n = (Node)node;
			if (n.getGraph() == null) {
				//the node has been removed from its graph
				return true;
			}
			if (manager.isGroupNode(n)) {
				return false;
			}
			if (manager.isFolderNode(n)) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * This method is invoked, when a node has been renamed.
	 * @param path the <code>TreePath</code> of the node that has been renamed.
	 * @param newValue an <code>Object</code> that represents the new Label value.
	 */
	public void valueForPathChanged(TreePath path, Object newValue) {
		Object node = path.getLastPathComponent();
		if (node instanceof Node) {
			Node n = (Node)node;
			if (n.getGraph() instanceof Graph2D) {
				Graph2D g = (Graph2D)n.getGraph();
				g.backupRealizers(new NodeList(n).nodes());
				g.setLabelText(n, newValue.toString());
				g.updateViews();
				HierarchyManager manager = HierarchyManager.getInstance(g);
				if (manager != null) {
					Node a = manager.getAnchorNode(g);
					while (a != null) {
						((Graph2D)a.getGraph()).updateViews();
						a = manager.getAnchorNode(a.getGraph());
					}
				}
			}
		}
	}

	private int indexOf(Object node) {
		return getChildList(getParent(node)).indexOf(node);
	}

	// inserts a child into the internal data structure and returns its index
	private int insertChild(Object node) {
		ArrayList children = getChildList(getParent(node));
		if (hasChildComparator()) {
			int index = Collections.binarySearch(children, node, childComparator);
			if (index < 0) {
				index = -index - 1;
			}
			children.add(index, node);
			return index;
		} else {
			children.add(node);
			return children.size() - 1;
		}
	}

	// removes a child from the internal data structure and returns its index
	private int removeChild(Object node) {
		List children = getChildList(getParent(node));
		int index = children.indexOf(node);
		if (index >= 0) {
			children.remove(index);
			parents.remove(node);
		}
		return index;
	}

	// returns the list with children
	private ArrayList getChildList(Object node) {
		ArrayList children = (ArrayList)childLists.get(node);
		if (children == null) {
			children = new ArrayList();
			childLists.put(node, children);
		}
		return children;
	}

	// stores node selections that can be later restored using restoreSelection()
	void recordSelection(Node n) {
		Graph2D g = (Graph2D)n.getGraph();
		if (g != null && g.isSelected(n)) {
			selectedNodes.add(n);
		}
	}

	// restores node selections that have been stored using recordSelection()
	void restoreSelection() {
		if (!selecting) {
			selecting = true;
			try {
				Iterator it;
				for (it = selectedNodes.iterator(); it.hasNext();) {
					Node n = (Node)it.next();
					Graph2D g = (Graph2D)n.getGraph();
					if (g != null) {
						g.setSelected(n, true);
					}
				}
				selectedNodes.clear();
			} finally {
				selecting = false;
			}
		}
	}

	/**
	 * Creates a {@link Comparator} instance that performs comparisons based on the {@link Object#toString()} results.
	 * @return a <code>Comparator</code> instance that performs a text comparison based on the {@link Object#toString()}
	 * results for the two <code>Objects</code> to be compared.
	 */
	public static Comparator createToStringComparator() {
		return new Comparator() {
			public int compare(Object o1, Object o2) {
				return o1.toString().compareTo(o2.toString());
			}
		};
	}

	/**
	 * Creates a {@link Comparator} instance that compares the two {@link y.base.Node} instances based on their label text.
	 * @return a <code>Comparator</code> instance that performs a text comparison based on the label text of the two
	 * <code>y.base.Node</code> instances to be compared. 
	 */
	public static Comparator createLabelTextComparator() {
		return new Comparator() {
			public int compare(Object o1, Object o2) {
				Node n1 = (Node)o1;
				Node n2 = (Node)o2;
				Graph2D g1 = (Graph2D)n1.getGraph();
				Graph2D g2 = (Graph2D)n2.getGraph();
				return g1.getLabelText(n1).compareTo(g2.getLabelText(n2));
			}
		};
	}

	/**
	 * Creates a {@link Comparator} instance that sorts nodes that are not normal nodes before normal nodes
	 * and compares nodes of the same kind by their label text.
	 */
	public static Comparator createNodeStateComparator(HierarchyManager manager) {
		return new NodeStateComparator(manager);
	}

	static class NodeStateComparator implements Comparator {
		HierarchyManager manager;

		NodeStateComparator(HierarchyManager manager) {
			this.manager = manager;
		}

		public int compare(Object o1, Object o2) {
			Node n1 = (Node)o1;
			Node n2 = (Node)o2;
			boolean b1 = manager.isNormalNode(n1);
			boolean b2 = manager.isNormalNode(n2);
			if (b1 && !b2) {
				return 1;
			} else if (!b1 && b2) {
				return -1;
			} else {
				String t1 = ((Graph2D)n1.getGraph()).getLabelText(n1);
				String t2 = ((Graph2D)n1.getGraph()).getLabelText(n2);
				return b1 == b2 ? t1.compareTo(t2) : 0;
			}
		}
	}

	/*
	 Translates hierarchy changes into TreeModelEvents. Events that occur during a
	 compound change are collected and fired once the outermost compound change has ended.
	 */
	private class HierarchyChangeHandler implements HierarchyListener {
		private List pendingEvents = new ArrayList();
		private int nestingDepth;

		public void hierarchyChange(HierarchyEvent e) {
			switch (e.getType()) {
				case HierarchyEvent.NODE_ADDED: {
					// insert the node
					Node n = (Node)e.getData();
					Object[] path = HierarchyTreeModel.this.manager.getTreePath(n);
					int[] childIdx = new int[1];
					Object[] child = new Object[1];
					childIdx[0] = HierarchyTreeModel.this.insertChild(n);
					child[0] = n;
					TreeModelEvent tme = new TreeModelEvent(this, path, childIdx, child);
					if (nestingDepth == 0) {
						fireInserted(tme);
					} else {
						pendingEvents.add(new PendingEvent(tme, INSERT));
					}
					break;
				}
				case HierarchyEvent.NODE_REMOVED: {
					// remove the node
					Node n = (Node)e.getData();
					Object[] path = HierarchyTreeModel.this.manager.getTreePath(n);
					int[] childIdx = new int[1];
					Object[] child = new Object[1];
					child[0] = n;
					childIdx[0] = removeChild(n);
					childLists.remove(n);
					TreeModelEvent tme = new TreeModelEvent(this, path, childIdx, child);
					if (nestingDepth == 0) {
						fireRemoved(tme);
					} else {
						pendingEvents.add(new PendingEvent(tme, REMOVE));
					}
					break;
				}
				case 4:
					if (!HierarchyTreeModel.this.hasChildComparator()) {
						return;
					}
				case HierarchyEvent.NODE_CHANGED: {
					// the node changed; with a comparator it is removed and reinserted to keep the order
					Node n = (Node)e.getData();
					Object[] path = HierarchyTreeModel.this.manager.getTreePath(n);
					int[] childIdx = new int[1];
					Object[] child = new Object[1];
					if (HierarchyTreeModel.this.hasChildComparator()) {
						HierarchyTreeModel.this.recordSelection(n);
						childIdx[0] = HierarchyTreeModel.this.removeChild(n);
						child[0] = n;
						TreeModelEvent tme = new TreeModelEvent(this, path, childIdx, child);
						if (nestingDepth == 0) {
							fireRemoved(tme);
						} else {
							pendingEvents.add(new PendingEvent(tme, REMOVE));
						}
						childIdx = new int[1];
						child = new Object[1];
						childIdx[0] = HierarchyTreeModel.this.insertChild(n);
						child[0] = n;
						tme = new TreeModelEvent(this, path, childIdx, child);
						if (nestingDepth == 0) {
							fireInserted(tme);
							HierarchyTreeModel.this.restoreSelection();
						} else {
							pendingEvents.add(new PendingEvent(tme, INSERT));
						}
					} else {
						childIdx[0] = HierarchyTreeModel.this.indexOf(n);
						child[0] = n;
						TreeModelEvent tme = new TreeModelEvent(this, path, childIdx, child);
						if (nestingDepth == 0) {
							fireChanged(tme);
						} else {
							pendingEvents.add(new PendingEvent(tme, CHANGE));
						}
					}
					break;
				}
				case HierarchyEvent.NODES_REPARENTED:
				case 8: {
					// move the nodes of the list to their new parent
					NodeList l = (NodeList)e.getData();
					Object[] path = HierarchyTreeModel.this.manager.getTreePath(e.getContext(), true);
					for (NodeCursor nc = l.nodes(); nc.ok(); nc.next()) {
						Node n = nc.node();
						HierarchyTreeModel.this.recordSelection(n);
						int[] childIdx = new int[]{HierarchyTreeModel.this.removeChild(n)};
						Object[] child = new Object[]{n};
						TreeModelEvent tme = new TreeModelEvent(this, path, childIdx, child);
						if (nestingDepth == 0) {
							fireRemoved(tme);
						} else {
							pendingEvents.add(new PendingEvent(tme, REMOVE));
						}
					}
					Object[] targetPath = HierarchyTreeModel.this.manager.getTreePath(l.firstNode());
					for (NodeCursor nc = l.nodes(); nc.ok(); nc.next()) {
						Node n = nc.node();
						int[] childIdx = new int[]{HierarchyTreeModel.this.insertChild(n)};
						Object[] child = new Object[]{n};
						TreeModelEvent tme = new TreeModelEvent(this, targetPath, childIdx, child);
						if (nestingDepth == 0) {
							fireInserted(tme);
							HierarchyTreeModel.this.restoreSelection();
						} else {
							pendingEvents.add(new PendingEvent(tme, INSERT));
						}
						if (HierarchyTreeModel.this.manager.isFolderNode(n)) {
							fireChildrenInserted(n);
						}
					}
					break;
				}
				case HierarchyEvent.PRE_EVENT:
					++nestingDepth;
					break;
				case HierarchyEvent.POST_EVENT:
					if (--nestingDepth == 0) {
						if (pendingEvents.size() > 1) {
							if (pendingEvents.size() > 500) {
								fireStructureChanged(new TreeModelEvent(this, new Object[]{HierarchyTreeModel.this.getRoot()}));
							} else {
								Graph context = null;
								for (int i = 0, n = pendingEvents.size(); i < n; ++i) {
									PendingEvent e2 = (PendingEvent)pendingEvents.get(i);
									Object o = e2.event.getTreePath().getLastPathComponent();
									if (!(o instanceof Node)) {
										context = HierarchyTreeModel.this.manager.getRootGraph();
										break;
									}
									Graph g = ((Node)o).getGraph();
									if (context == null) {
										context = g;
									} else if (g != null) {
										context = HierarchyTreeModel.this.manager.getNearestCommonAncestor(context, g);
									}
								}
								if (context != null) {
									Object[] path = HierarchyTreeModel.this.manager.getTreePath(context);
									TreePath tp = new TreePath(path);
									fireStructureChanged(new TreeModelEvent(this, tp));
								} else {
									fireStructureChanged(new TreeModelEvent(this, new Object[]{HierarchyTreeModel.this.getRoot()}));
								}
							}
						} else {
							for (int i = 0, n = pendingEvents.size(); i < n; ++i) {
								PendingEvent e2 = (PendingEvent)pendingEvents.get(i);
								e2.fire(listeners);
							}
						}
						pendingEvents.clear();
						HierarchyTreeModel.this.restoreSelection();
					}
					break;
				default:
					break;
			}
		}

		private void fireChildrenInserted(Node n) {
			Graph g = HierarchyTreeModel.this.manager.getInnerGraph(n);
			Object[] path = HierarchyTreeModel.this.manager.getTreePath(g);
			int[] childIdx = new int[1];
			Object[] child = new Object[1];
			for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
				Node cn = nc.node();
				childIdx[0] = HierarchyTreeModel.this.indexOf(cn);
				child[0] = cn;
				TreeModelEvent tme = new TreeModelEvent(this, path, childIdx, child);
				if (nestingDepth == 0) {
					fireInserted(tme);
				} else {
					pendingEvents.add(new PendingEvent(tme, INSERT));
				}
				if (HierarchyTreeModel.this.manager.isFolderNode(cn)) {
					fireChildrenInserted(cn);
				}
			}
		}

		private void fireInserted(TreeModelEvent tme) {
			for (int i = 0; i < listeners.size(); ++i) {
				TreeModelListener l = (TreeModelListener)listeners.get(i);
				l.treeNodesInserted(tme);
			}
		}

		private void fireChanged(TreeModelEvent tme) {
			for (int i = 0; i < listeners.size(); ++i) {
				TreeModelListener l = (TreeModelListener)listeners.get(i);
				l.treeNodesChanged(tme);
			}
		}

		private void fireStructureChanged(TreeModelEvent tme) {
			for (int i = 0; i < listeners.size(); ++i) {
				TreeModelListener l = (TreeModelListener)listeners.get(i);
				l.treeStructureChanged(tme);
			}
		}

		private void fireRemoved(TreeModelEvent tme) {
			for (int i = 0; i < listeners.size(); ++i) {
				TreeModelListener l = (TreeModelListener)listeners.get(i);
				l.treeNodesRemoved(tme);
			}
		}
	}

	private static final class PendingEvent {
		TreeModelEvent event;
		byte type;

		PendingEvent(TreeModelEvent event, byte type) {
			this.event = event;
			this.type = type;
		}

		void fire(ArrayList listeners) {
			switch (type) {
				case STRUCTURE:
					for (int i = 0; i < listeners.size(); ++i) {
						TreeModelListener l = (TreeModelListener)listeners.get(i);
						l.treeStructureChanged(event);
					}
					break;
				case REMOVE:
					for (int i = 0; i < listeners.size(); ++i) {
						TreeModelListener l = (TreeModelListener)listeners.get(i);
						l.treeNodesRemoved(event);
					}
					break;
				case INSERT:
					for (int i = 0; i < listeners.size(); ++i) {
						TreeModelListener l = (TreeModelListener)listeners.get(i);
						l.treeNodesInserted(event);
					}
					break;
				case CHANGE:
					for (int i = 0; i < listeners.size(); ++i) {
						TreeModelListener l = (TreeModelListener)listeners.get(i);
						l.treeNodesChanged(event);
					}
					break;
				default:
					throw new IllegalArgumentException("Unknown event type " + type);
			}
		}
	}
}
