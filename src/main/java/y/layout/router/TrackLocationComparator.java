package y.layout.router;

import java.util.Comparator;

import y.geom.YPoint;

/**
 * Orders the tracks at one side of a node by their distance from the node's
 * upper left corner along that side.
 */
class TrackLocationComparator implements Comparator
{
  private final YPoint nodeLocation;

  TrackLocationComparator(YPoint nodeLocation)
  {
    this.nodeLocation = nodeLocation;
  }

  public int compare(Object o1, Object o2)
  {
    return Double.compare(distance((RouteInterval) o1), distance((RouteInterval) o2));
  }

  private double distance(RouteInterval track)
  {
    return Math.abs(track.getLower() - (track.isVertical() ? nodeLocation.x : nodeLocation.y));
  }
}
