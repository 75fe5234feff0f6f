package y.layout.router;

import java.util.IdentityHashMap;
import java.util.Map;

import y.geom.LineSegment;

/**
 * Maps edge segments to the tracks that hold them. Segments are compared by
 * identity.
 */
class SegmentTrackMap
{
  private final Map tracks = new IdentityHashMap();

  /**
   * Assigns the segment to the track, or removes its entry if the track is
   * null.
   */
  public void setTrack(LineSegment segment, RouteTrack track)
  {
    if (track == null) {
      tracks.remove(segment);
    } else {
      tracks.put(segment, track);
    }
  }

  public RouteTrack get(Object segment)
  {
    return (RouteTrack) tracks.get(segment);
  }
}
