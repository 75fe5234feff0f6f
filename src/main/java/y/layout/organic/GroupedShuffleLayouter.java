package y.layout.organic;

import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.grouping.GroupBoundsCalculator;
import y.layout.grouping.RecursiveGroupLayouter;

/**
 * Layout stage that runs its core layouter (if any) and then a
 * {@link RecursiveGroupLayouter} that applies a shuffle layouter to the
 * contents of each group.
 * @see ShuffleLayouter
 */
public class GroupedShuffleLayouter extends AbstractLayoutStage {

  private Layouter coreLayouter;

  /** The layouter that is in charge of controlling the recursive layout of groups */
  private RecursiveGroupLayouter recursiveGroupLayouter;

  /**
   * Creates a new instance of <code>GroupedShuffleLayouter</code> that uses a default
   * {@link ShuffleLayouter} as shuffle layouter.
   * @see ShuffleLayouter
   */
  public GroupedShuffleLayouter() {
    this(new ShuffleLayouter());
  }

  /**
   * Creates a new instance of <code>GroupedShuffleLayouter</code> and sets the specified {@link Layouter} as
   * shuffle layouter.
   * @param coreLayouter the shuffle layouter to be set
   * @see #setShuffleLayouter(Layouter)
   */
  public GroupedShuffleLayouter(final Layouter coreLayouter) {
    recursiveGroupLayouter = new RecursiveGroupLayouter();
    setShuffleLayouter(coreLayouter);
  }

  /**
   * Returns whether this instance can layout the given <code>LayoutGraph</code>.
   * This is the case if the graph is not <code>null</code>, the {@link #getCoreLayouter() core layouter}
   * is either not set or {@link Layouter#canLayout(LayoutGraph) can layout} the graph, and a
   * shuffle layouter is set.
   * @param graph the graph to check
   * @return <code>true</code> if this layout stage can layout the given <code>graph</code>, <code>false</code>
   * otherwise
   * @see Layouter#canLayout(LayoutGraph)
   * @see #getCoreLayouter()
   * @see #setShuffleLayouter(Layouter)
   */
  public boolean canLayout(final LayoutGraph graph) {
    return (graph != null) && ((getCoreLayouter() == null) || getCoreLayouter().canLayout(graph)) &&
            (getShuffleLayouter() != null);
  }

  /**
   * Performs the layout: runs the core layouter, if set, and then the recursive group layout.
   * @param graph the graph to lay out
   */
  public void doLayout(final LayoutGraph graph) {
    final Layouter coreLayouterToUse = getCoreLayouter();
    if(null != coreLayouterToUse) {
      coreLayouterToUse.doLayout(graph);
    }
    recursiveGroupLayouter.doLayout(graph);
  }

  /**
   * Returns the {@link GroupBoundsCalculator} that is in charge of providing the final bounding box of a group node
   * representing a nested sub-graph.
   * @return the GroupBoundsCalculator set via {@link #setGroupBoundsCalculator(GroupBoundsCalculator)}
   * @see #setGroupBoundsCalculator(GroupBoundsCalculator)
   */
  public GroupBoundsCalculator getGroupBoundsCalculator() {
    return recursiveGroupLayouter.getGroupBoundsCalculator();
  }

  /**
   * Defines the {@link GroupBoundsCalculator} that is in charge of providing the final bounding box of a group node
   * representing a nested (sub-)graph after doing layout of the nested part of the graph has finished (which is done
   * recursively).
   * @param groupBoundsCalculator the GroupBoundsCalculator to be set.
   */
  public void setGroupBoundsCalculator(final GroupBoundsCalculator groupBoundsCalculator) {
    recursiveGroupLayouter.setGroupBoundsCalculator(groupBoundsCalculator);
  }

  /**
   * Returns the shuffleLayouter to do the layout of the children of a specific group.
   * @return the shuffleLayouter used to lay out the child nodes of a group
   * @see #setShuffleLayouter(Layouter)
   */
  public Layouter getShuffleLayouter() {
    return recursiveGroupLayouter.getCoreLayouter();
  }

  /**
   * Sets the shuffleLayouter to perform the layout of a group.
   * @param layouter the layouter to be set
   * @see #getShuffleLayouter()
   */
  public void setShuffleLayouter(Layouter layouter) {
    recursiveGroupLayouter.setCoreLayouter(layouter);
  }
}
