package y.layout;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;

/**
 * A node label model with a fixed set of positions, each one bit of the
 * candidate mask. Outside the node: 1 north, 2 north-west, 4 north-east,
 * 8 east, 16 west, 32 south, 64 south-west, 128 south-east. Inside the node:
 * 256 center, 512 bottom, 1024 top, 2048 left, 4096 right, 8192 top left,
 * 16384 top right, 32768 bottom left, 65536 bottom right.
 * The model parameter is an Integer holding one position bit.
 */
public class DiscreteNodeLabelModel implements NodeLabelModel {

  /** The center position, the default if the mask holds it. */
  private static final int CENTER = 256;

  // per position bit: the horizontal and the vertical place of the label, each
  // 0 before the node, 1 inside at the start, 2 centered, 3 inside at the end, 4 after the node
  private static final int[] HORIZONTAL = {2, 0, 4, 4, 0, 2, 0, 4, 2, 2, 2, 1, 3, 1, 3, 1, 3};
  private static final int[] VERTICAL = {0, 0, 0, 2, 2, 4, 4, 4, 2, 3, 1, 2, 2, 1, 1, 3, 3};

  private final int candidateMask;
  private double distance;

  /**
   * @param candidateMask the allowed positions
   * @param distance the gap between the label and the node border
   */
  public DiscreteNodeLabelModel(int candidateMask, double distance) {
    this.candidateMask = candidateMask;
    this.distance = distance;
  }

  public int getCandidateMask() {
    return candidateMask;
  }

  public double getDistance() {
    return distance;
  }

  public void setDistance(double distance) {
    this.distance = distance;
  }

  /** Tells whether the parameter is an Integer holding one position of the mask. */
  public boolean isParameterValid(Object parameter) {
    if (!(parameter instanceof Integer)) {
      return false;
    }
    int position = ((Integer) parameter).intValue();
    return position != 0 && (position & (position - 1)) == 0 && (candidateMask & position) != 0;
  }

  /** Returns the center if the mask holds it, else the lowest position of the mask. */
  public Object getDefaultParameter() {
    if ((candidateMask & CENTER) != 0) {
      return new Integer(CENTER);
    }
    return new Integer(Integer.lowestOneBit(candidateMask));
  }

  /** Returns the position whose box center lies nearest to the center of the given box. */
  public Object createModelParameter(OrientedRectangle labelBounds, NodeLayout nodeLayout) {
    LabelCandidate c = LabelCandidateChooser.choose(
        candidates(labelBounds.getSize(), nodeLayout, null), labelBounds.getCenter());
    return c == null ? getDefaultParameter() : c.getModelParameter();
  }

  public OrientedRectangle getLabelPlacement(YDimension labelSize, NodeLayout nodeLayout, Object param) {
    int position = ((Integer) (isParameterValid(param) ? param : getDefaultParameter())).intValue();
    int bit = Integer.numberOfTrailingZeros(position);
    double w = labelSize.getWidth();
    double h = labelSize.getHeight();
    double x = place(HORIZONTAL[bit], nodeLayout.getX(), nodeLayout.getWidth(), w);
    double y = place(VERTICAL[bit], nodeLayout.getY(), nodeLayout.getHeight(), h);
    return new OrientedRectangle(x, y + h, w, h);
  }

  private double place(int where, double start, double extent, double size) {
    switch (where) {
      case 0:
        return start - distance - size;
      case 1:
        return start + distance;
      case 2:
        return start + (extent - size) / 2;
      case 3:
        return start + extent - distance - size;
      default:
        return start + extent + distance;
    }
  }

  public YList getLabelCandidates(NodeLabelLayout label, NodeLayout nodeLayout) {
    return candidates(label.getOrientedBox().getSize(), nodeLayout, label);
  }

  private YList candidates(YDimension labelSize, NodeLayout nodeLayout, NodeLabelLayout label) {
    YList list = new YList();
    for (int bit = 0; bit < HORIZONTAL.length; bit++) {
      int position = 1 << bit;
      if ((candidateMask & position) != 0) {
        Integer param = new Integer(position);
        list.add(new NodeLabelCandidate(getLabelPlacement(labelSize, nodeLayout, param), param, label,
            position >= CENTER));
      }
    }
    return list;
  }
}
