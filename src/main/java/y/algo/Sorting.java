package y.algo;

import y.base.DataProvider;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.util.DataProviderAdapter;

/**
 * Provides some sorting algorithms for graph objects.
 * This class provides static methods that are useful when sorting
 * graph objects using particular criteria. For instance,
 * it is useful for sorting nodes by their degree.
 */
public final class Sorting
{

    private Sorting()
    {
    }

    /**
     * Sorts nodes of the specified graph by their degree using a bucket-sort algorithm.
     * @param g input graph to sort
     * @return array of nodes of graph <code>g</code> sorted by their degree.
     * Nodes with degree <code>i</code> appear exactly before the first node
     * of degree <code>i + 1</code>.
     */
    public static Node[] sortNodesByDegree(Graph g)
    {
	return sortNodesByIntKey(g, new DataProviderAdapter()
	{
	    public int getInt(Object object)
	    {
			return ((Node)object).degree();
	    }
	});
    }
    
    /**
     * Sorts nodes of the specified graph using a bucket-sort algorithm. The sort
     * criterion is provided by the specified data provider.
     * <p>
     * The specified data provider must return integer-valued values.
     * </p>
     * @param g input graph to sort
     * @param keyProvider data provider for retrieving the keys for the graph's nodes
     * @return array of nodes of graph <code>g</code> ascendingly sorted by their keys.
     * Nodes with key <code>i</code> appear exactly before the first node
     * of key <code>i + 1</code>.
     */
    public static Node[]  sortNodesByIntKey(Graph g, DataProvider keyProvider)
    {
		// look for the highest number
		int n = 0;
		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next())
		{
			int key = keyProvider.getInt(nc.node());
		    if (key > n)
		    {
		        n = key;
		    }
		}
	
		int list[] = new int[n + 1];
		// count the nodes per key
		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) 
		{
			int i = keyProvider.getInt(nc.node());
			list[i] += 1;
		}
		//========== Zaehl-Teil ===============
		// list[] = the number of elements with the same border or smaller
		for (int i = 1; i < list.length; i++) 
		{
		    list[i] += list[i - 1]; // next border   = border + number
		}
	
		//========== Sortier-Teil ===============
		// each node gets a "position"
		
		for (int i = list.length - 1; i > 0; i--) 
		{   // previous border = actual border
		    list[i] = list[i - 1];
		}
		
		list[0] = 0; // first border is 0.
		// -> if there's a node with degree 0,  this node has position 0 in the group.
		
		Node[] result = new Node[g.N()];
		
		// a node is put at that index indicated by the corresponding entry in the "Array M":
		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next())
		{
		    Node node = nc.node();
			int i = keyProvider.getInt(node);
		    result[list[i]++] = node; // <- "list"-Eintrag wird heraufgesetzt
		}
		return result;
    }

}
