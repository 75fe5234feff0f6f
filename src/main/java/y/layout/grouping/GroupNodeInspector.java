package y.layout.grouping;

import y.base.Node;

/**
 * Interface that can be used to determine whether a given node is a group node.
 */
public interface GroupNodeInspector {
    
    /**
     * Determines if the given node is a group node.
     * @param node the node in question
     * @return <code>true</code> if <code>node</code> represents a group node, <code>false</code> otherwise
     */
    public boolean isGroupNode(Node node);
    
    /**
     * Determines if the given node has child nodes.
     * @param node the node in question
     * @return <code>true</code> if <code>node</code> has children, <code>false</code> otherwise
     */
    public boolean hasChildren(Node node);
}
