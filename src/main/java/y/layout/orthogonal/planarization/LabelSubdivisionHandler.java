package y.layout.orthogonal.planarization;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.layout.EdgeLabelLayout;
import y.layout.LabelLayoutData;
import y.layout.LayoutGraph;
import y.layout.orthogonal.labeling.EdgeLabelSubdivisionHandler;
import y.layout.planar.PlanarInformation;

/**
 * Subdivision handler that distributes edge labels on the new 
 * edges resulting from an edge subdivision operation.
 */ 
public class LabelSubdivisionHandler extends EdgeLabelSubdivisionHandler {

	public LabelSubdivisionHandler(EdgeMap edgeLabelMap) {
		this.edgeLabelMap = edgeLabelMap;
	}

	public void prepare(PlanarInformation information, DataProvider provider) {
	}

	public void handleSubdivision(EmbeddingManager embeddingManager,
								  PlanarInformation planarInformation, 
								  DataProvider edgeLabels, 
								  EdgeList edges) {
		this.planarInformation = planarInformation;
		this.layoutGraph = (LayoutGraph)planarInformation.getGraph();
		
		nodeMap = layoutGraph.createNodeMap();
		labelModel = null;
		layoutGraph.addDataProvider(nodeMapKey, nodeMap);

		for (EdgeCursor edgeCursor = edges.edges(); edgeCursor.ok(); edgeCursor.next()) {
			Edge edge = edgeCursor.edge();

			ArrayList labelLayoutDatas = (ArrayList) edgeLabelMap.get(edge);
			if(labelLayoutDatas == null) continue;
			if(labelLayoutDatas.isEmpty()) continue;
			
			EdgeList linkList = embeddingManager.getLinkedList(edge);
			if (linkList != null) { // there is a link.
				if (embeddingManager.isVisited(edge)) {
					removeObsoleteEdges(linkList, embeddingManager);
				}

				// distribute the labels over the edges of the link
				distributeLabels(edge, linkList.toEdgeArray());
			}

			if (labelModel == null) {
				//remember the label model of the first labeled edge
				EdgeLabelLayout[] eLayouts = layoutGraph.getEdgeLabelLayout(edge);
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

	private void distributeLabels(Edge edge, Edge[] linkEdges) {

		ArrayList labelLayoutDatas = (ArrayList) edgeLabelMap.get(edge);
		if(labelLayoutDatas == null) return;
		if(labelLayoutDatas.isEmpty()) return;

		if(linkEdges.length == 0) {
			return;
		}

		if (linkEdges.length == 1) {
			edgeLabelMap.set(linkEdges[0], labelLayoutDatas);
			return;
		}

		//labels are grouped by the lowest three bits of their preferred placement:
		//placement 1 is primary, placement 2 is secondary, all others are default labels
		
		ArrayList /*<LabelLayoutData>*/ primaryLabels = new ArrayList();
		ArrayList /*<LabelLayoutData>*/ secondaryLabels = new ArrayList();
		ArrayList /*<LabelLayoutData>*/ defaultLabels = new ArrayList();
		for(Iterator it = labelLayoutDatas.iterator(); it.hasNext(); ) {
			LabelLayoutData lld = (LabelLayoutData)it.next();
			int spec = lld.getPreferredPlacement() & 7; 
			if(spec == 1) {
				primaryLabels.add(lld);
				continue;
			}
			if(spec == 2) {
				secondaryLabels.add(lld);
				continue;
			}
			defaultLabels.add(lld);
		}

		if(linkEdges.length == 2) {
			//primary labels go to the first edge, all other labels to the second one
			edgeLabelMap.set(linkEdges[0], primaryLabels);
			defaultLabels.addAll(secondaryLabels);
			edgeLabelMap.set(linkEdges[1], defaultLabels);
			return;
		}

		//primary labels go to the first edge, secondary labels to the last edge
		//and default labels to the middle edge of the link
		Edge first = linkEdges[0];
		Edge last = linkEdges[linkEdges.length-1];
		Edge middle = linkEdges[((linkEdges.length+1)>>1)-1]; //(length+1)/2-1
		edgeLabelMap.set(first, primaryLabels);
		edgeLabelMap.set(last, secondaryLabels);
		edgeLabelMap.set(middle, defaultLabels);

	}

	static class LabelPlacementComparator implements Comparator {
		private static final int RANK_PRIMARY = 0;
		private static final int RANK_DEFAULT = 1;
		private static final int RANK_SECONDARY = 2;
		
		public int compare(Object o1, Object o2) {
			LabelLayoutData lld1 = (LabelLayoutData)o1;
			LabelLayoutData lld2 = (LabelLayoutData)o2;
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
