/*
 * A mutable holder for the eleven properties of a GridBagConstraints. It has public fields and
 * named aliases for the fill and anchor constants. toGridBagConstraints turns the current field
 * values into a new GridBagConstraints, so a spec can be built up field by field and converted
 * when a component is added.
 */
package ui.option;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Container class for all relevant properties of a <code>GridBagConstraints</code> object.
 */
class GridBagSpec {

  public static final int GRID_RELATIVE = GridBagConstraints.RELATIVE;
  public static final int FILL_NONE = GridBagConstraints.NONE;
  /**
   * The default fill is the same value as FILL_NONE.
   */
  public static final int FILL_DEFAULT = GridBagConstraints.NONE;
  public static final int FILL_BOTH = GridBagConstraints.BOTH;
  public static final int FILL_HORIZONTAL = GridBagConstraints.HORIZONTAL;
  public static final int FILL_VERTICAL = GridBagConstraints.VERTICAL;
  public static final int ANCHOR_CENTER = GridBagConstraints.CENTER;
  public static final int ANCHOR_NORTH = GridBagConstraints.NORTH;
  public static final int ANCHOR_NORTHEAST = GridBagConstraints.NORTHEAST;
  public static final int ANCHOR_EAST = GridBagConstraints.EAST;
  public static final int ANCHOR_SOUTHEAST = GridBagConstraints.SOUTHEAST;
  public static final int ANCHOR_SOUTH = GridBagConstraints.SOUTH;
  public static final int ANCHOR_SOUTHWEST = GridBagConstraints.SOUTHWEST;
  public static final int ANCHOR_WEST = GridBagConstraints.WEST;
  public static final int ANCHOR_NORTHWEST = GridBagConstraints.NORTHWEST;
  /**
   * These top, bottom, left and right names are aliases of the compass constants. For example,
   * ANCHOR_TOP_LEFT equals ANCHOR_NORTHWEST. All of them are absolute positions that don't follow
   * the orientation of the component.
   */
  public static final int ANCHOR_TOP = GridBagConstraints.NORTH;
  public static final int ANCHOR_BOTTOM = GridBagConstraints.SOUTH;
  public static final int ANCHOR_LEFT = GridBagConstraints.WEST;
  public static final int ANCHOR_RIGHT = GridBagConstraints.EAST;
  public static final int ANCHOR_TOP_LEFT = GridBagConstraints.NORTHWEST;
  public static final int ANCHOR_TOP_RIGHT = GridBagConstraints.NORTHEAST;
  public static final int ANCHOR_BOTTOM_LEFT = GridBagConstraints.SOUTHWEST;
  public static final int ANCHOR_BOTTOM_RIGHT = GridBagConstraints.SOUTHEAST;

  public int gridX;
  public int gridY;
  public int gridWidth;
  public int gridHeight;
  public double weightX;
  public double weightY;
  public int anchor;
  public int fill;
  public Insets insets;
  public int ipadX;
  public int ipadY;



  /**
   * These are the same defaults as the no-argument GridBagConstraints: relative position, one
   * cell, zero weights, centered, no fill, no padding, and its own zero Insets.
   */
  public GridBagSpec() {
    this.gridX = GridBagConstraints.RELATIVE;
    this.gridY = GridBagConstraints.RELATIVE;
    this.gridWidth = 1;
    this.gridHeight = 1;
    this.weightX = 0;
    this.weightY = 0;
    this.anchor = GridBagConstraints.CENTER;
    this.fill = GridBagConstraints.NONE;
    this.insets = new Insets(0, 0, 0, 0);
    this.ipadX = 0;
    this.ipadY = 0;
  }

  /**
   * The Insets argument is stored as given, so specs built with the same Insets object share it.
   */
  public GridBagSpec(int gridX, int gridY, int gridWidth, int gridHeight,
                     double weightX, double weightY, int anchor, int fill,
                     Insets insets, int ipadX, int ipadY) {
    this.gridX = gridX;
    this.gridY = gridY;
    this.gridWidth = gridWidth;
    this.gridHeight = gridHeight;
    this.fill = fill;
    this.ipadX = ipadX;
    this.ipadY = ipadY;
    this.insets = insets;
    this.anchor = anchor;
    this.weightX = weightX;
    this.weightY = weightY;
  }

  /**
   * Converts this object to a standard <code>GridBagConstraints</code> object.
   */
  GridBagConstraints toGridBagConstraints() {
    // Each call builds a new GridBagConstraints. Later changes to this spec's int and double
    // fields don't affect constraints already returned.
    return new GridBagConstraints(gridX, gridY, gridWidth, gridHeight,
                                  weightX, weightY, anchor, fill,
                                  insets, ipadX, ipadY);
  }
}
