/*
 * Wraps one edge label so that its placement candidates can be computed from the label's model,
 * using the current layout of the edge and its two end nodes. A fixed label yields a single
 * candidate at its current parameter.
 */
package y.layout.labeling;

import y.base.Edge;
import y.base.YList;
import y.geom.OrientedRectangle;
import y.layout.EdgeLabelCandidate;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelModel;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;

class EdgeLabelGroup extends LabelCandidateGroup {
  EdgeLabelLayout edgeLabelLayout;

  public EdgeLabelGroup(int index, EdgeLabelLayout ell) {
    super(index);
    // edge label group
    this.kind = 1;
    this.edgeLabelLayout = ell;
  }

  public void computeCandidates(LayoutGraph graph) {
    EdgeLabelModel model = edgeLabelLayout.getLabelModel();
    Object param = edgeLabelLayout.getModelParameter();
    Edge edge = graph.getFeature(edgeLabelLayout);
    if (isFixed()) {
      // Without a model, a fixed label keeps whatever candidates list it already had.
      if (model == null) return;
      // A missing parameter falls back to the model's default, so the single candidate still gets
      // a placement.
      if (param == null) param = model.getDefaultParameter();

      EdgeLayout el = graph.getEdgeLayout(edge);
      NodeLayout sl = graph.getNodeLayout(edge.source());
      NodeLayout tl = graph.getNodeLayout(edge.target());

      OrientedRectangle or = model.getLabelPlacement(edgeLabelLayout.getBox(), el, sl, tl, param);
      EdgeLabelCandidate candidate = new EdgeLabelCandidate(or, param, edgeLabelLayout, false);
      candidates = new YList();
      candidates.add(candidate);
    } else {
      // Free labels take every candidate the model offers for the edge and end-node layouts.
      candidates = model.getLabelCandidates(edgeLabelLayout, graph.getLayout(edge), graph.getLayout(edge.source()), graph.getLayout(edge.target()));
    }
  }

  public void resetModelParameter() {
    edgeLabelLayout.setModelParameter(edgeLabelLayout.getLabelModel().getDefaultParameter());
  }

  public String toString() {
    return edgeLabelLayout.toString();
  }

}
