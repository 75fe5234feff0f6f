package y.layout.tree;

import y.base.DataMap;

/**
 * Changes the subtree of a node before the {@link GenericTreeLayouter} places it and restores it
 * afterwards.
 */
public interface Processor
{
  /**
   * Called before the subtree is placed.
   * @param nodePlacers the NodePlacer of each node
   * @param childConnectors the side at which each node's incoming edge enters its subtree
   * @param subtreeShapes the subtree shape of each node
   */
  void preProcess( DataMap nodePlacers, DataMap childConnectors, DataMap subtreeShapes );

  /**
   * Called after the whole tree has been placed.
   */
  void postProcess();
}
