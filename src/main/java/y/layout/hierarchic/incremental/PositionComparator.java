package y.layout.hierarchic.incremental;

/**
 * The swim lanes of a layout by their computed index, handed to the edge group router so
 * that edge group nodes can be put into lanes.
 */
class PositionComparator {
  private final SwimLaneDescriptor[] lanes;

  PositionComparator(SwimLaneDescriptor[] lanes) {
    this.lanes = lanes;
  }

  SwimLaneDescriptor getSwimLane(int laneIndex) {
    return laneIndex >= 0 && laneIndex < lanes.length ? lanes[laneIndex] : null;
  }
}
