package y.layout.orthogonal;

import y.layout.PartitionLayouter;

/**
 * Orthogonal layout of a graph that divides the input graph into partitions,
 * lays out each partition with an {@link y.layout.orthogonal.OrthogonalLayouter}
 * and packs these partitions together compactly.
 */
public class CompactOrthogonalLayouter extends PartitionLayouter {
  double aspectRatio;
  int gridSpacing;

  int bendCount;
  int crossCount;

  /**
   * Creates a new CompactOrthogonalLayouter instance.
   */
  public CompactOrthogonalLayouter() {
    setPartitionFinder(new EdgeBetweennessPartitionFinder());
    OrthogonalLayouter coreLayouter = new OrthogonalLayouter();
    coreLayouter.setPerceivedBendsOptimizationEnabled(true);
    coreLayouter.setLayoutStyle(OrthogonalLayouter.COMPACT_STYLE);

    setCoreLayouter(coreLayouter);
    setPartitionPlacer(new ComponentPartitionPlacer());
    setInterEdgeRouter(new ChannelInterEdgeRouter());

    setAspectRatio(1.0);
    setGridSpacing(20);
  }

  public int getGridSpacing() {
    return gridSpacing;
  }

  /**
   * Changes the {@link y.layout.orthogonal.CompactOrthogonalLayouter#getGridSpacing() grid spacing}.
   */
  public void setGridSpacing(final int gridSpacing) {
    this.gridSpacing = gridSpacing;
    {
      if( getCoreLayouter() instanceof OrthogonalLayouter ) {
        ((OrthogonalLayouter)getCoreLayouter()).setGrid(gridSpacing);
      }
    }

    {
      if( getPartitionPlacer() instanceof ComponentPartitionPlacer ) {
        ComponentPartitionPlacer componentPlacer = (ComponentPartitionPlacer)getPartitionPlacer();
        componentPlacer.getComponentLayouter().setComponentSpacing(2*gridSpacing);
        componentPlacer.getComponentLayouter().setGridSpacing(gridSpacing);
      }
    }

    {
      if( getInterEdgeRouter() instanceof OrthogonalInterEdgeRouter ) {
        ((OrthogonalInterEdgeRouter)getInterEdgeRouter()).
            getOrthogonalEdgeRouter().setMinimumDistance(Math.min(20, gridSpacing/2));
      }

      if( getInterEdgeRouter() instanceof ChannelInterEdgeRouter ) {
        ((ChannelInterEdgeRouter)getInterEdgeRouter()).setMargin(0.125);
      }
    }

  }

  /**
   * Returns the ratio for the to be drawn layout.
   */
  public double getAspectRatio() {
    return aspectRatio;
  }

  /**
   * Changes the {@link y.layout.orthogonal.CompactOrthogonalLayouter#getAspectRatio() ratio} of the
   * drawing to be created.
   */
  public void setAspectRatio(final double aspectRatio) {
    this.aspectRatio = aspectRatio;
    if( getPartitionPlacer() instanceof ComponentPartitionPlacer ) {
      ComponentPartitionPlacer componentPlacer = (ComponentPartitionPlacer)getPartitionPlacer();
      componentPlacer.getComponentLayouter()
          .setPreferredLayoutSize(aspectRatio,1);
    }

    if( getInterEdgeRouter() instanceof ChannelInterEdgeRouter ) {
      ((ChannelInterEdgeRouter)getInterEdgeRouter()).setMargin(0.125);
    }

  }

}
