package y.view;

import y.base.Node;

/**
 * A node of a Graph2D; it holds its realizer.
 */
class Graph2DNode extends Node
{
  NodeRealizer realizer;

  Graph2DNode(Graph2D graph, NodeRealizer realizer)
  {
    super(graph);
    this.realizer = realizer;
    realizer.bindNode(this);
  }
}
