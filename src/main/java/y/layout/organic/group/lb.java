package y.layout.organic.group;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The force model for grouped graphs: the forces of {@link eb}, and the members of each group
 * pulled toward their common barycenter, the more the higher the compactness.
 */
public class lb extends eb {

  void addForces(LayoutData data, LayoutData.NodeData[] nodes, double nodeDistance, boolean sizes, Random random) {
    super.addForces(data, nodes, nodeDistance, sizes, random);
    final Map sums = new HashMap();
    for (int i = 0; i < nodes.length; i++) {
      if (nodes[i].parent != null) {
        double[] sum = (double[]) sums.get(nodes[i].parent);
        if (sum == null) {
          sum = new double[3];
          sums.put(nodes[i].parent, sum);
        }
        sum[0] += nodes[i].position.x;
        sum[1] += nodes[i].position.y;
        sum[2]++;
      }
    }
    for (int i = 0; i < nodes.length; i++) {
      final double[] sum = (double[]) sums.get(nodes[i].parent);
      if (sum != null) {
        addPull(nodes[i], sum[0] / sum[2], sum[1] / sum[2], 0.5 + compactness);
      }
    }
  }
}
