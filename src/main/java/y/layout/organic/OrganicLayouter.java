package y.layout.organic;

import y.base.DataProvider;
import y.base.Node;
import y.base.NodeCursor;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.grouping.GroupBoundsCalculator;
import y.layout.grouping.Grouping;
import y.layout.grouping.MinimumSizeGroupBoundsCalculator;
import y.layout.grouping.RecursiveGroupLayouter;
import y.layout.organic.group.eb;
import y.layout.organic.group.gc;
import y.layout.organic.group.i;
import y.layout.organic.group.lb;
import y.layout.organic.group.rb;
import y.layout.organic.group.tb;
import y.layout.organic.group.zb;
import y.util.YRandom;

/**
 * The classic force-directed layouter: edges act as springs, nodes repel each other and gravity
 * pulls them to their barycenter. It runs the group engine {@link zb} with its settings,
 * resets the edge paths and fits the group nodes around their contents.
 */
public class OrganicLayouter extends CanonicMultiStageLayouter {
  /** Boolean per node: the node lies in the sphere of action. */
  public static final Object SPHERE_OF_ACTION_NODES = "y.layout.organic.OrganicLayouter.SPHERE_OF_ACTION_NODES";
  /** Number per edge: the preferred length of the edge, overriding the general one. */
  public static final Object PREFERRED_EDGE_LENGTH_DATA = "y.layout.organic.OrganicLayouter.PREFERRED_EDGE_LENGTH_DATA";
  /** Boolean per group node: the layout of the group's contents stays as it is. */
  public static final Object FIXED_GROUP_NODES_DPKEY = "y.layout.organic.OrganicLayouter.FIXED_GROUP_NODES_DPKEY";

  private int preferredEdgeLength = 80;
  private byte initialPlacement = 2;
  private byte sphereOfAction = 0;
  private boolean deterministic;
  private double gravityFactor = 0;
  private int attraction = 2;
  private int repulsion = 1;
  private double groupNodeCompactness = 0.4;
  private boolean obeyNodeSize;
  private long maximumDuration = 30000;
  private double finalTemperature = 1;
  private double iterationFactor = 3;
  private GroupBoundsCalculator groupBoundsCalculator = new MinimumSizeGroupBoundsCalculator();

  public void setPreferredEdgeLength(int preferredEdgeLength) {
    this.preferredEdgeLength = preferredEdgeLength;
  }

  /** Sets the initial placement: 2 starts from the current positions, any other value at random. */
  public void setInitialPlacement(byte initialPlacement) {
    this.initialPlacement = initialPlacement;
  }

  /**
   * Sets which nodes move: 0 all, 1 mainly those in the sphere of action (the others move half
   * as far), 2 only those ({@link #SPHERE_OF_ACTION_NODES}).
   */
  public void setSphereOfAction(byte sphereOfAction) {
    this.sphereOfAction = sphereOfAction;
  }

  /** Has no effect: trees are laid out like any other graph. */
  public void setActivateTreeBeautifier(boolean treeBeautifier) {
  }

  public void setActivateDeterministicMode(boolean deterministic) {
    this.deterministic = deterministic;
  }

  public void setGravityFactor(double gravityFactor) {
    this.gravityFactor = gravityFactor;
  }

  /** Sets the attraction along the edges, from 0 (weak) to 2 (strong). */
  public void setAttraction(int attraction) {
    this.attraction = attraction;
  }

  /** Sets the repulsion between nodes, from 0 (weak) to 2 (strong). */
  public void setRepulsion(int repulsion) {
    this.repulsion = repulsion;
  }

  /** Sets how closely the members of a group keep together, from 0 to 1. */
  public void setGroupNodeCompactness(double groupNodeCompactness) {
    this.groupNodeCompactness = groupNodeCompactness;
  }

  public void setObeyNodeSize(boolean obeyNodeSize) {
    this.obeyNodeSize = obeyNodeSize;
  }

  /** Sets the time limit in milliseconds. */
  public void setMaximumDuration(long maximumDuration) {
    this.maximumDuration = maximumDuration;
  }

  /** Sets the mean move of a node, in points, below which the layout counts as settled. */
  public void setFinalTemperature(double finalTemperature) {
    this.finalTemperature = finalTemperature;
  }

  /** Sets how much longer than by default the layout runs until it counts as settled. */
  public void setIterationFactor(double iterationFactor) {
    this.iterationFactor = iterationFactor;
  }

  public void setGroupBoundsCalculator(GroupBoundsCalculator groupBoundsCalculator) {
    this.groupBoundsCalculator = groupBoundsCalculator;
  }

  protected boolean canLayoutCore(LayoutGraph graph) {
    return graph != null;
  }

  protected void doLayoutCore(LayoutGraph graph) {
    final boolean flat = Grouping.isFlat(graph);
    final zb engine = new zb(deterministic);
    final eb energy = flat ? new eb() : new lb();
    energy.b(Math.pow(2, attraction - 1));
    energy.f(Math.pow(2, repulsion - 1));
    // in grouped graphs the group compactness sets how close nodes keep
    energy.d(flat ? gravityFactor : groupNodeCompactness);
    engine.b(energy);
    engine.d(preferredEdgeLength);
    engine.e(preferredEdgeLength);
    engine.o(obeyNodeSize);
    final i criterion = engine.gd();
    criterion.c(maximumDuration);
    criterion.f(finalTemperature / Math.max(1, preferredEdgeLength) / Math.max(1, iterationFactor));
    criterion.g(4 * finalTemperature / Math.max(1, preferredEdgeLength) / Math.max(1, iterationFactor));
    engine.c(new tb() {
      public void b(gc context, rb data) {
        prepareNodes(data);
      }
    });
    engine.doLayoutCore(graph);
    LayoutTool.resetPaths(graph);
    if (!flat) {
      new RecursiveGroupLayouter(null, groupBoundsCalculator).doLayout(graph);
    }
  }

  /**
   * Sets the weights and the sizes and, unless the placement is as is and as long as no node is
   * fixed, random start positions.
   */
  private void prepareNodes(rb data) {
    final LayoutGraph graph = data.h();
    final DataProvider sphere = sphereOfAction == 0 ? null : graph.getDataProvider(SPHERE_OF_ACTION_NODES);
    final DataProvider fixedGroups = graph.getDataProvider(FIXED_GROUP_NODES_DPKEY);
    final Grouping grouping = fixedGroups != null && Grouping.isGrouped(graph) ? new Grouping(graph) : null;
    final YRandom random = deterministic ? new YRandom(42) : new YRandom();
    final double side = preferredEdgeLength * Math.sqrt(graph.N());
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final Node v = nc.node();
      final rb._b d = data.c(v);
      if (sphere != null && !sphere.getBool(v)) {
        d.c(sphereOfAction == 1 ? 0.5 : 1.0);
      }
      if (obeyNodeSize) {
        d.e(Math.max(graph.getWidth(v), graph.getHeight(v)));
      }
      if (initialPlacement != 2 && sphere == null && grouping == null) {
        d.b(random.nextDouble(0, side), random.nextDouble(0, side), 0);
      }
    }
    if (grouping != null) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        final Node v = nc.node();
        if (fixedGroups.getBool(v)) {
          for (NodeCursor inner = grouping.getDescendants(v).nodes(); inner.ok(); inner.next()) {
            data.c(inner.node()).c(1.0);
          }
        }
      }
      grouping.dispose();
    }
  }
}
