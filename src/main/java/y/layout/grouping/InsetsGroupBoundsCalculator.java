package y.layout.grouping;

import java.awt.geom.Rectangle2D;

import y.base.DataProvider;
import y.base.Node;
import y.base.NodeList;
import y.geom.YInsets;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;

/**
 * Gives a group node the bounds of its children, widened by the insets that
 * the {@link GroupingKeys#GROUP_NODE_INSETS_DPKEY} data provider gives for the
 * group node. A group without children keeps its bounds.
 */
public class InsetsGroupBoundsCalculator implements GroupBoundsCalculator {

  public InsetsGroupBoundsCalculator() {
  }

  public Rectangle2D calculateBounds(LayoutGraph graph, Node groupNode, NodeList children) {
    if (children.isEmpty()) {
      return new Rectangle2D.Double(graph.getX(groupNode), graph.getY(groupNode),
          graph.getWidth(groupNode), graph.getHeight(groupNode));
    }
    Rectangle2D rect = LayoutTool.getBoundingBox(graph, children.nodes());
    DataProvider insetsDp = graph.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
    if (insetsDp != null && insetsDp.get(groupNode) != null) {
      YInsets insets = YInsets.asYInsets(insetsDp.get(groupNode));
      rect.setFrame(rect.getX() - insets.left, rect.getY() - insets.top,
          rect.getWidth() + insets.left + insets.right, rect.getHeight() + insets.top + insets.bottom);
    }
    return rect;
  }
}
