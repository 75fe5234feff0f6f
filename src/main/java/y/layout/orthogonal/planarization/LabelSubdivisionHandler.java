/*
 * Spreads edge labels over the edges that replace a subdivided edge and registers itself with the
 * planar information as a subdivision handler. For each labeled edge with a link list from the
 * embedding manager, it first drops obsolete parts of visited links, then either hands the whole
 * label list to a single replacement edge or calls distributeLabels. It also records the label
 * model of the first labeled edge it finds. A comparator orders label data by the low three bits
 * of the preferred placement.
 */
package y.layout.orthogonal.planarization;

import java.util.ArrayList;
import java.util.Comparator;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.layout.EdgeLabelLayout;
import y.layout.LabelLayoutData;
import y.layout.LayoutGraph;
import y.layout.orthogonal.c.EdgeLabelSubdivisionHandler;
import y.layout.planar.PlanarInformation;

/**
 * Subdivision handler that distributes edge labels on the new 
 * edges resulting from an edge subdivision operation.
 */ 
public class LabelSubdivisionHandler extends EdgeLabelSubdivisionHandler {

	/**
	 * The map goes from an edge to an ArrayList of LabelLayoutData, which handleSubdivision reads
	 * and rewrites.
	 */
	public LabelSubdivisionHandler(EdgeMap edgeLabelMap) {
		this.edgeLabels = edgeLabelMap;
	}

	public void initialize(PlanarInformation information, DataProvider provider) {
	}

	public void handleSubdivision(EmbeddingManager embeddingManager,
								  PlanarInformation planarInformation, 
								  DataProvider edgeLabels, 
								  EdgeList edges) {
		this.planarInfo = planarInformation;
		this.graph = (LayoutGraph)planarInformation.getGraph();
		
		// A fresh node map is created on each call and published under EDGE_LABEL_REF_KEY.
		nodeLabels = graph.createNodeMap();
		labelModel = null;
		graph.addDataProvider(EDGE_LABEL_REF_KEY, nodeLabels);

		for (EdgeCursor edgeCursor = edges.edges(); edgeCursor.ok(); edgeCursor.next()) {
			Edge edge = edgeCursor.edge();

			ArrayList labelLayoutDatas = (ArrayList) this.edgeLabels.get(edge);
			// Edges with no label list or an empty one are skipped entirely, including the label
			// model lookup below.
			if(labelLayoutDatas == null) continue;
			if(labelLayoutDatas.isEmpty()) continue;
			
			EdgeList linkList = embeddingManager.getLinkedList(edge);
			if (linkList != null) { // there is a link.
				if (embeddingManager.isVisited(edge)) {
					removeObsoleteEdges(linkList, embeddingManager);
				}

				// distribute the labels over the edges of the link
				if (linkList.size() == 1) {
					// A one-edge link takes over the same list object instead of a copy.
					this.edgeLabels.set(linkList.firstEdge(), labelLayoutDatas);
				} else {
					distributeLabels(edge, linkList.toEdgeArray());
				}
			}

			if (labelModel == null) {
				//remember the label model of the first labeled edge
				EdgeLabelLayout[] eLayouts = graph.getEdgeLabelLayout(edge);
				if(eLayouts != null && eLayouts.length > 0)
					labelModel = eLayouts[0].getLabelModel();
			}
		}

		planarInformation.addSubdivisionHandler(this);
	}

	// removes the edges marked as obsolete from the link
	private void removeObsoleteEdges(EdgeList linkList, EmbeddingManager embeddingManager) {
		for (EdgeCursor ec = linkList.edges(); ec.ok(); ec.next()) {
			if (embeddingManager.isObsolete(ec.edge())) {
				linkList.removeAt(ec);
			}
		}
	}

	static class LabelPlacementComparator implements Comparator {
		private static final int RANK_PRIMARY = 0;
		private static final int RANK_DEFAULT = 1;
		private static final int RANK_SECONDARY = 2;
		
		public int compare(Object o1, Object o2) {
			LabelLayoutData lld1 = (LabelLayoutData)o1;
			LabelLayoutData lld2 = (LabelLayoutData)o2;
			// Only the low three bits count: 1 ranks first, 2 last and any other value in between,
			// so 9 & 7 = 1 ranks first.
			int rank1 = placementRank(lld1.getPreferredPlacement() & 7);
			int rank2 = placementRank(lld2.getPreferredPlacement() & 7);
			if(rank1 < rank2) return -1;
			if(rank1 > rank2) return 1;
			return 0;
		}
		
		private int placementRank(int placement) {
			if(placement == 1) {
				return RANK_PRIMARY;
			}
			if(placement == 2) {
				return RANK_SECONDARY;
			}
			return RANK_DEFAULT;
		}
		
	}

}
