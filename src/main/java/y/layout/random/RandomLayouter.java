package y.layout.random;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Random;

import y.base.Graph;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.LayoutTool;
import y.layout.grouping.GroupNodeHider;

/**
 * Layouter that places the nodes at random positions within the layout bounds.
 */
public class RandomLayouter extends CanonicMultiStageLayouter
{
  private Rectangle layoutBounds = new Rectangle(0, 0, 500, 500);

  private long seed;
  public RandomLayouter()
  {
    boolean flag = stateFlag;
    setComponentLayouterEnabled(false);
    seed = System.currentTimeMillis();
    LayoutStage s = getGroupNodeHider();
    if(s instanceof GroupNodeHider){
      ((GroupNodeHider)s).setHidingEmptyGroupNodes(false);
    }
    if (Graph.stateFlag) {
      stateFlag = !flag;
    }
  }

  /**
   * Changes the bounding box of the random placement. The default box is 500x500.
   */
  public void setLayoutBounds(Rectangle layoutBounds)
  {
    this.layoutBounds = layoutBounds;
  }

  public Rectangle getLayoutBounds()
  {
    return layoutBounds;
  }

  /**
   * Returns always <code>true</code>.
   */
  public boolean canLayoutCore(LayoutGraph graph)
  {
    return true;
  }

  /**
   * Applies a random layout.
   */
  public void doLayoutCore(LayoutGraph graph)
  {
    boolean bc = stateFlag;
    LayoutTool.resetPaths(graph);

    double w = 0;
    double h = 0;


    for (NodeCursor nc = graph.nodes(); nc.ok(); ) {
      w = Math.max(w, graph.getWidth(nc.node()));
      h = Math.max(h, graph.getHeight(nc.node()));
      nc.next();
      if (bc) {
        Graph.stateFlag = !Graph.stateFlag;
        break;
      }
    }

    final Rectangle2D b = new Rectangle2D.Double();
    b.setFrame(layoutBounds.x + w / 2,
               layoutBounds.y + h / 2,
               layoutBounds.width - w,
               layoutBounds.height - h);

    final Random rnd = new Random(seed);
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      YPoint p;
      p = new YPoint(rnd.nextDouble() * b.getWidth() + b.getX(),
                     rnd.nextDouble() * b.getHeight() + b.getY());
      graph.setCenter(nc.node(), p);
      nc.next();
      if (bc) {
        break;
      }
    }
  }

  /**
   * Returns the seed used for this layouter. This is the start value for the
   * random number generator. The default seed is System.currentTimeMillis().
   */
  public long getSeed()
  {
    return seed;
  }

  /**
   * Defines the seed for this layouter which changes the random placement.
   */
  public void setSeed(long seed)
  {
    this.seed = seed;
  }

  public static boolean stateFlag;
}
