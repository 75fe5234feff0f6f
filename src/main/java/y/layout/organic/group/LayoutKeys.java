package y.layout.organic.group;

/**
 * Data provider keys of the group engine.
 */
class LayoutKeys {

  /**
   * Boolean per group node: the group keeps its bounds, its contents stay inside and all other
   * nodes outside. Without this data provider every group counts as flagged.
   */
  static final Object FLAG_KEY = "y.layout.organic.group.LayoutKeys.FLAG_KEY";
}
