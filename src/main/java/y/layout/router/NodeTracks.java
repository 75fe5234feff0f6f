package y.layout.router;

import y.base.YList;

/**
 * The four sides of a node or of a routing track. For a node the lists hold
 * the tracks that touch each side of its box; for a track they hold the nodes
 * that bound it at each end (top and bottom for a vertical track, left and
 * right for a horizontal one).
 */
class NodeTracks
{
  public YList top = new YList();
  public YList bottom = new YList();
  public YList left = new YList();
  public YList right = new YList();
}
