package y.view;

import java.util.EventObject;

/**
 * Describes the change of the selection state of an element of a Graph2D:
 * a node, an edge, a bend, a label or a port.
 */
public class Graph2DSelectionEvent extends EventObject
{
  private final Object subject;

  public Graph2DSelectionEvent(Graph2D graph, Object subject)
  {
    super(graph);
    this.subject = subject;
  }

  /** Returns the graph of the element. */
  public Graph2D getGraph2D()
  {
    return (Graph2D) getSource();
  }

  /** Returns the element whose selection state changed. */
  public Object getSubject()
  {
    return subject;
  }
}
