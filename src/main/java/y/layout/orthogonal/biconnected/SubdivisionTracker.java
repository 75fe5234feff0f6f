package y.layout.orthogonal.biconnected;

import y.base.Edge;
import y.base.EdgeMap;
import y.layout.planar.Face;
import y.layout.planar.PlanarInformation;
import y.layout.planar.SubdivisionHandler;

/**
 * Keeps the values of some edge maps on the parts of subdivided edges and hands them back to
 * the merged edge; each twin takes the value of the twin it replaces.
 */
public class SubdivisionTracker implements SubdivisionHandler {
  private PlanarInformation planarInfo;
  private EdgeMap[] maps;

  /** Maps that are null are left out. */
  public SubdivisionTracker(PlanarInformation planarInfo, EdgeMap labels, EdgeMap roles,
      EdgeMap reversed, EdgeMap flags, EdgeMap ranks) {
    this.planarInfo = planarInfo;
    this.maps = new EdgeMap[]{labels, roles, reversed, flags, ranks};
  }

  public void subdivide(Edge original, Edge[] replacements) {
    for (int i = 0; i < replacements.length; i++) {
      copy(original, replacements[i]);
    }
  }

  public void unsubdivide(Edge[] parts, Edge resulting) {
    copy(parts[0], resulting);
  }

  /** Copies the values of from and of its twin (from itself if it has none) to to and its twin. */
  private void copy(Edge from, Edge to) {
    Edge fromReverse = planarInfo.getReverse(from) != null ? planarInfo.getReverse(from) : from;
    for (int i = 0; i < maps.length; i++) {
      if (maps[i] != null) {
        maps[i].set(to, maps[i].get(from));
        maps[i].set(planarInfo.getReverse(to), maps[i].get(fromReverse));
      }
    }
  }

  public void splitFace(Edge joinEdge, Face[] oldFaces, Face[] newFaces) {
  }

  public void unsplitFace(Edge removedEdge, Face[] oldFaces, Face[] newFaces) {
  }
}
