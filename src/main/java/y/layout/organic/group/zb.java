package y.layout.organic.group;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import y.base.DataProvider;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LayoutGraph;
import y.util.YRandom;

/**
 * The group engine: a force-directed layouter. Before the iterations its stages set the node
 * data (weights, sizes) and the group bounds ({@link wb}). Each iteration runs the iteration
 * stages, sums the forces of the force model ({@link eb}), of the added forces ({@link mb}) and
 * of the group bounds, and moves every node that is not a group node by them, scaled by one minus
 * its weight. The sum of the force model moves a node at most by the temperature, which cools each
 * iteration until the stop criterion ({@link i}) ends the run; the sums of the bound forces move it
 * at most by the preferred edge length and do not cool, so that a bound holds against the force
 * model by the end of the run. Group nodes keep their place.
 */
public class zb extends CanonicMultiStageLayouter {
  private static final double COOLING = 0.95;

  private eb energy = new eb();
  private i criterion = new i();
  private double edgeLength = 40;
  private double nodeDistance = 40;
  private boolean deterministic;
  private boolean nodeSizes = true;
  private final List prepareStages = new ArrayList();
  private final List iterationStages = new ArrayList();
  private final List forces = new ArrayList();
  private final List bounds = new ArrayList();
  private gc context;

  /**
   * @param deterministic whether runs on the same input give the same result
   */
  public zb(boolean deterministic) {
    this.deterministic = deterministic;
  }

  /** Sets the force model. */
  public void b(eb energy) {
    this.energy = energy;
  }

  /** Sets the stop criterion. */
  public void b(i criterion) {
    this.criterion = criterion;
  }

  /** Returns the stop criterion. */
  public i gd() {
    return criterion;
  }

  /** Keeps the bounds of the flagged group nodes fixed. */
  public void b(wb groupBounds) {
    bounds.add(groupBounds);
    i(groupBounds);
  }

  /** Adds a force. */
  public void c(mb force) {
    forces.add(force);
  }

  /** Removes a force. */
  public void b(mb force) {
    forces.remove(force);
  }

  /** Adds a stage that runs before the iterations, ahead of those added so far. */
  public void c(tb stage) {
    prepareStages.add(0, stage);
  }

  /** Adds a stage that runs before the iterations, after those added so far. */
  public void i(tb stage) {
    prepareStages.add(stage);
  }

  /** Adds a stage that runs at the start of each iteration. */
  public void e(tb stage) {
    iterationStages.add(stage);
  }

  /** Removes a stage added by {@link #e(tb)}. */
  public void g(tb stage) {
    iterationStages.remove(stage);
  }

  /** Sets the preferred edge length. */
  public void d(double length) {
    this.edgeLength = length;
  }

  /** Sets the preferred distance between nodes. */
  public void e(double distance) {
    this.nodeDistance = distance;
  }

  public void p(boolean deterministic) {
    this.deterministic = deterministic;
  }

  /** Sets whether the node sizes count in the distances between nodes. */
  public void o(boolean nodeSizes) {
    this.nodeSizes = nodeSizes;
  }

  /** Returns the context of the last run. */
  public gc jd() {
    return context;
  }

  protected boolean canLayoutCore(LayoutGraph graph) {
    return graph != null;
  }

  public void doLayoutCore(LayoutGraph graph) {
    final rb data = new rb(graph, edgeLength);
    final gc ctx = new gc(data);
    context = ctx;
    for (int k = 0; k < prepareStages.size(); k++) {
      ((tb) prepareStages.get(k)).b(ctx, data);
    }
    final List free = new ArrayList();
    for (int k = 0; k < data.nodes.length; k++) {
      if (!data.nodes[k].group) {
        free.add(data.nodes[k]);
      }
    }
    final LayoutData.NodeData[] nodes = (LayoutData.NodeData[]) free.toArray(new LayoutData.NodeData[free.size()]);
    if (nodes.length > 0) {
      iterate(data, ctx, nodes);
      for (int k = 0; k < nodes.length; k++) {
        graph.setCenter(nodes[k].node, nodes[k].position.x, nodes[k].position.y);
      }
    }
    for (int k = 0; k < bounds.size(); k++) {
      ((wb) bounds.get(k)).cleanup(data);
    }
    data.dispose();
  }

  /** Returns the factor that shortens the vector (x, y) to the given maximum length. */
  private static double limit(double x, double y, double max) {
    final double l = Math.sqrt(x * x + y * y);
    return l > max ? max / l : 1;
  }

  private void iterate(rb data, gc ctx, LayoutData.NodeData[] nodes) {
    final Random random = deterministic ? new YRandom(42) : new YRandom();
    final ab force = new ab();
    final double startTemperature = edgeLength * Math.max(1, Math.sqrt(nodes.length)) / 2;
    final double endTemperature = Math.min(criterion.stopThreshold * edgeLength, startTemperature / 2);
    double temperature = startTemperature;
    criterion.start();
    while (true) {
      for (int k = 0; k < iterationStages.size(); k++) {
        ((tb) iterationStages.get(k)).b(ctx, data);
      }
      for (int k = 0; k < nodes.length; k++) {
        nodes[k].fx = nodes[k].fy = nodes[k].bx = nodes[k].by = nodes[k].hx = nodes[k].hy = 0;
      }
      energy.addForces(data, nodes, nodeDistance, nodeSizes, random);
      for (int k = 0; k < nodes.length; k++) {
        for (int f = 0; f < forces.size(); f++) {
          ((BoundForce) forces.get(f)).apply(nodes[k], ctx, force);
        }
      }
      for (int b = 0; b < bounds.size(); b++) {
        final List providers = ((wb) bounds.get(b)).sink.providers;
        for (int p = 0; p < providers.size(); p++) {
          final DataProvider lists = ((NodeSetsProviderBase) providers.get(p)).getDataProvider(data.graph);
          for (int k = 0; k < nodes.length; k++) {
            final List list = (List) lists.get(nodes[k].node);
            for (int f = 0; list != null && f < list.size(); f++) {
              ((BoundForce) list.get(f)).apply(nodes[k], ctx, force);
            }
          }
        }
      }
      double moved = 0;
      for (int k = 0; k < nodes.length; k++) {
        final LayoutData.NodeData v = nodes[k];
        final double mobility = 1 - Math.min(1, Math.max(0, v.weight));
        final double scale = limit(v.fx, v.fy, temperature);
        final double boundScale = limit(v.bx, v.by, edgeLength);
        final double hardScale = limit(v.hx, v.hy, edgeLength);
        final double dx = mobility * (v.fx * scale + v.bx * boundScale + v.hx * hardScale);
        final double dy = mobility * (v.fy * scale + v.by * boundScale + v.hy * hardScale);
        v.position.x += dx;
        v.position.y += dy;
        v.move = Math.sqrt(dx * dx + dy * dy);
        moved += v.move;
      }
      ctx.iterations++;
      temperature *= COOLING;
      final double mean = moved / nodes.length / edgeLength;
      ctx.progress = Math.min(1, Math.max(criterion.spent(ctx),
          Math.log(startTemperature / temperature) / Math.log(startTemperature / endTemperature)));
      if (mean < criterion.finalThreshold || temperature < criterion.finalThreshold * edgeLength) {
        ctx.finalPhase = true;
      }
      if (ctx.progress >= 1 || mean < criterion.stopThreshold) {
        return;
      }
    }
  }
}
