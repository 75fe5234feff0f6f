package y.layout.grouping;

/**
 * The data provider keys that describe the grouping of a graph.
 */
public class GroupingKeys {

  /** Marks the group nodes (<code>getBool</code>). */
  public static final Object GROUP_DPKEY = "y.layout.grouping.GroupingKeys.GROUP_DPKEY";

  /** Gives the id of every node. */
  public static final Object NODE_ID_DPKEY = "y.layout.grouping.GroupingKeys.NODE_ID_DPKEY";

  /** Gives the id of the parent group node of every node; null for a top level node. */
  public static final Object PARENT_NODE_ID_DPKEY = "y.layout.grouping.GroupingKeys.PARENT_NODE_ID_DPKEY";

  /** Gives the insets of every group node, as YInsets or java.awt.Insets. */
  public static final Object GROUP_NODE_INSETS_DPKEY = "y.layout.grouping.GroupingKeys.GROUP_NODE_INSETS_DPKEY";

  /** Gives the minimum size of every group node, as YDimension. */
  public static final Object MINIMUM_NODE_SIZE_DPKEY = "y.layout.grouping.GroupingKeys.MINIMUM_NODE_SIZE_DPKEY";
}
