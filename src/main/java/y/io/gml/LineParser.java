package y.io.gml;

import y.base.YList;
import y.geom.YPoint;

/**
 * Reads the <code>point [ x .. y .. ]</code> entries of a GML <code>Line</code> section.
 */
public class LineParser extends ItemParser {
  private YList points;

  public LineParser() {
    addChild("point", new ItemParser());
  }

  public void begin() {
    super.begin();
    points = new YList();
  }

  public void childFinished(ItemParser child) {
    points.add(new YPoint(child.getDouble("x"), child.getDouble("y")));
  }

  /** The points of the last section read, as YPoints. */
  public YList getPointList() {
    return points;
  }
}
