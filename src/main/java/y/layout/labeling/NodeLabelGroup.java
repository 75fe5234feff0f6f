/*
 * Wraps one node label so that its placement candidates can be computed from the label model and
 * the owning node's layout. A fixed label yields one candidate at its current or default
 * parameter.
 */
package y.layout.labeling;

import y.base.Node;
import y.base.YList;
import y.geom.YDimension;
import y.layout.LayoutGraph;
import y.layout.NodeLabelCandidate;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelModel;
import y.util.D;

class NodeLabelGroup extends LabelCandidateGroup {
  NodeLabelLayout nodeLabelLayout;

  public NodeLabelGroup(int index, NodeLabelLayout nll) {
    super(index);
    // node label group
    this.kind = 0;
    this.nodeLabelLayout = nll;
  }

  public void computeCandidates(LayoutGraph graph) {
    NodeLabelModel model = nodeLabelLayout.getLabelModel();
    Object param = nodeLabelLayout.getModelParameter();
    Node node = graph.getFeature(nodeLabelLayout);
    if (isFixed()) {
      if (model != null) {
        if (param == null) param = model.getDefaultParameter();

        // Only the size of the label's current box is kept; the model places a box of that size
        // for the parameter.
        YDimension dim = nodeLabelLayout.getOrientedBox().getSize();

        candidates = new YList();
        candidates.add(new NodeLabelCandidate(model.getLabelPlacement(dim, graph.getLayout(node), param), param, nodeLabelLayout, false));
        return;
      } else {
        // Reports the missing model and returns, leaving candidates as they were.
        D.bug("Label Model null !");
        return;
      }
    }
    candidates = model.getLabelCandidates(nodeLabelLayout, graph.getLayout(node));
  }

  public void resetModelParameter() {
    nodeLabelLayout.setModelParameter(nodeLabelLayout.getLabelModel().getDefaultParameter());
  }

  public String toString() {
    return nodeLabelLayout.toString();
  }
}
