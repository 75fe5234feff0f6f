/*
 * An edge of a Graph2D that keeps its realizer in a package field; the constructor links the base
 * edge first, then binds the realizer to it.
 */
package y.view;

import y.base.Edge;
import y.base.Node;

/**
 * An edge of a Graph2D; it holds its realizer.
 */
class Graph2DEdge extends Edge
{
  EdgeRealizer realizer;

  Graph2DEdge(Graph2D graph, Node source, Edge sourceAdjacent, Node target, Edge targetAdjacent,
              int sourceDirection, int targetDirection, EdgeRealizer realizer)
  {
    super(graph, source, sourceAdjacent, target, targetAdjacent, sourceDirection, targetDirection);
    this.realizer = realizer;
    realizer.bindEdge(this);
  }
}
