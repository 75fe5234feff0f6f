package y.layout.hierarchic.incremental;

import java.util.Comparator;

/**
 * Puts a node into a swim lane. The lanes are vertical strips, ordered from left to right
 * by their client objects; descriptors whose client objects compare equal share a lane.
 * After the layout the lane of each descriptor and its position and width are set.
 */
public class SwimLaneDescriptor {
  private final Object clientObject;
  private final Comparator comparator;
  private double leftLaneInset;
  private double rightLaneInset;
  private double minimumLaneWidth;
  private double laneTightness;
  private int computedLaneIndex = -1;
  private double computedLanePosition;
  private double computedLaneWidth;

  /** Creates a descriptor for a lane whose client object is {@link Comparable}. */
  public SwimLaneDescriptor(Object clientObject) {
    this(clientObject, null);
  }

  /** Creates a descriptor whose lanes are ordered by the given comparator of client objects. */
  public SwimLaneDescriptor(Object clientObject, Comparator comparator) {
    this.clientObject = clientObject;
    this.comparator = comparator;
  }

  public Object getClientObject() {
    return clientObject;
  }

  /** Compares the client objects of two descriptors, with the comparator of this one. */
  int compareLane(SwimLaneDescriptor other) {
    return comparator != null ? comparator.compare(clientObject, other.clientObject)
        : ((Comparable) clientObject).compareTo(other.clientObject);
  }

  public double getLeftLaneInset() {
    return leftLaneInset;
  }

  public void setLeftLaneInset(double leftLaneInset) {
    this.leftLaneInset = leftLaneInset;
  }

  public double getRightLaneInset() {
    return rightLaneInset;
  }

  public void setRightLaneInset(double rightLaneInset) {
    this.rightLaneInset = rightLaneInset;
  }

  public double getMinimumLaneWidth() {
    return minimumLaneWidth;
  }

  public void setMinimumLaneWidth(double minimumLaneWidth) {
    this.minimumLaneWidth = minimumLaneWidth;
  }

  /** How strongly the lane is pulled to its minimum width, between 0 and 1. */
  public double getLaneTightness() {
    return laneTightness;
  }

  public void setLaneTightness(double laneTightness) {
    this.laneTightness = laneTightness;
  }

  /** The index of the lane from the left, -1 before the layout. */
  public int getComputedLaneIndex() {
    return computedLaneIndex;
  }

  void setComputedLaneIndex(int computedLaneIndex) {
    this.computedLaneIndex = computedLaneIndex;
  }

  public double getComputedLanePosition() {
    return computedLanePosition;
  }

  public void setComputedLanePosition(double computedLanePosition) {
    this.computedLanePosition = computedLanePosition;
  }

  public double getComputedLaneWidth() {
    return computedLaneWidth;
  }

  public void setComputedLaneWidth(double computedLaneWidth) {
    this.computedLaneWidth = computedLaneWidth;
  }
}
