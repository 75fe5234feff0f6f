/*
 * Scores a partition of a graph's nodes into groups over a given array of edges, where map
 * supplies each node's group index. Each measure compares edges whose two end nodes share a group
 * (intra) with edges that join different groups (inter). WeightedMeasure blends three of these
 * measures linearly, and the static factories are the only way to create instances. Group indices
 * must lie in 0 to groups - 1, because they index arrays of that length.
 */
package y.algo;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Graph;
import y.base.NodeCursor;

abstract class EdgeMeasure {
	
	static EdgeMeasure defaultMeasure(){
		// Weights 0.2 for the intra fraction, 0.4 for density and 0.4 for modularity.
		return new WeightedMeasure(0.2,0.4,0.4);
	}
	
	static EdgeMeasure weighted(double sWt, double dWt, double mWt){
		return new WeightedMeasure(sWt,dWt,mWt);
	}
	
	static EdgeMeasure intraFraction(){
		return new IntraFraction();
	}
	
	static EdgeMeasure modularity(){
		return new ModularityMeasure();
	}
	
	static EdgeMeasure interCount(){
		return new InterEdgeCount();
	}
	
	static EdgeMeasure intraCount(){
		return new IntraEdgeCount();
	}
	
	static EdgeMeasure density(){
		return new DensityMeasure();
	}
	
	/**
	 * Implementations read map with getInt on the end nodes of edges; the two count measures
	 * ignore groups.
	 */
	abstract double measure(Edge[] edges, DataProvider map, int groups);
	
	private static class WeightedMeasure extends EdgeMeasure {
		
		private final double sWt;
		private final double dWt;
		private final double mWt;
		private final IntraFraction s;
		private final DensityMeasure d;
		private final ModularityMeasure q;
		
		WeightedMeasure(double sWt, double dWt, double mWt){
			this.sWt = sWt;
			this.dWt = dWt;
			this.mWt = mWt;
			this.s = new IntraFraction();
			this.d = new DensityMeasure();
			this.q = new ModularityMeasure();
		}
		
		double measure(Edge[] edges, DataProvider map, int groups){

			return sWt*s.measure(edges,map,groups)+dWt*d.measure(edges,map,groups)+mWt*q.measure(edges,map,groups);
		}
		
	}
	
	private static class IntraFraction extends EdgeMeasure {
		double measure(Edge[] edges, DataProvider map, int groups){
			if(edges.length==0)return 0;
			// Example: 3 intra edges out of 4 give 0.75.
			return intraCount().measure(edges,map,groups)/(double)edges.length;			
		}
	}
	
	private static class ModularityMeasure extends EdgeMeasure {
		double measure(Edge[] edges, DataProvider map, int groups){
			// An empty edge array yields -0.5 instead of a computed sum.
			if(edges.length==0) return -0.5;
			double q = 0;
			double[][] degree = edgeDegrees(edges, map, groups);
			for(int i = 0; i < groups; i++ ){
				// Per group: its intra edges over all m edges, minus the square of (twice the intra
				// count + inter end points) / (2m). Example: with m = 2, one intra edge in group 0 and
				// one edge from group 0 to group 1, group 0 gives 0.5 - 0.5625 and group 1 gives 0 -
				// 0.0625, so q = -0.125.
				q += degree[0][i]/(double)edges.length - (2*degree[0][i]+degree[1][i])*(2*degree[0][i]+degree[1][i])/(4.0*edges.length*edges.length);
			}
			return q;
		}
	}
	
	private static class InterEdgeCount extends EdgeMeasure {
		double measure(Edge[] edges, DataProvider map, int groups){
			int inters = 0;
			for(int i = 0; i < edges.length; i++){
				Edge e = edges[i];
				if(map.getInt(e.source())!=map.getInt(e.target())){
					inters++;
				}
			}
			return inters;
		}
	}
	
	private static class IntraEdgeCount extends EdgeMeasure {
		double measure(Edge[] edges, DataProvider map, int groups){
			int intra = 0;
			for(int i = 0; i < edges.length; i++){
				Edge e = edges[i];
				if(map.getInt(e.source())==map.getInt(e.target())){
					intra++;
				}
			}
			return intra;
		} 
	}
	
	private static class DensityMeasure extends EdgeMeasure {
		double measure(Edge[] edges, DataProvider map, int groups){
			if(edges.length==0) return 0;
			// The graph, and with it the node count, comes from the first edge, so all edges are
			// taken to belong to that graph.
			Graph g = edges[0].source().getGraph();
			double intra = intraCount().measure(edges,map,groups);
			int[] groupsizes = groupSizes(g,map,groups);
			int intraPossible = 0;
			for(int i = 0; i < groupsizes.length; i++){
				if(groupsizes[i]>0){
					intraPossible += groupsizes[i]*(groupsizes[i]-1);
				}
			}
			// (1 - 2*intra/m)*m equals inter edges minus intra edges, and half of intraPossible is
			// the number of same-group node pairs. Example: 4 nodes in two groups of 2 and 3
			// edges, 2 of them intra, give an inner value of 1 - 2 + 2 = 1 and a result of 1 -
			// 2/12 ≈ 0.833.
			return 1 - 2/(  (double)( g.N()*(g.N()-1) ) )*( ( 1-2*intra/(double)edges.length )*edges.length + 0.5*intraPossible );
		} 
	}
	
	private static int[] groupSizes(Graph g, DataProvider map, int groups){
		int[] groupsizes = new int[groups];
		for(NodeCursor nc = g.nodes(); nc.ok(); nc.next()){
			// A group index outside 0 to groups - 1 throws ArrayIndexOutOfBoundsException.
			groupsizes[map.getInt(nc.node())]++;
		}
		return groupsizes;
	}
	
	// degree[0] counts intra-group edges per group, degree[1] the end points of inter-group edges per group
	private static double[][] edgeDegrees(Edge[] edges, DataProvider map, int groups){
		double[][] degree = new double[2][groups];
		for(int i = 0; i < edges.length; i++){
			Edge e = edges[i];
			if(map.getInt(e.source())==map.getInt(e.target())){
				degree[0][map.getInt(e.source())]++;
			} else {
				degree[1][map.getInt(e.source())]++;
				degree[1][map.getInt(e.target())]++;
			}
		}
		return degree;
	}
}
