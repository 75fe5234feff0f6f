package y.view;

import java.beans.PropertyChangeEvent;

/**
 * Describes the change of a property of a Graph2D element,
 * such as "realizer", "text" or "URL".
 */
public class Graph2DEvent extends PropertyChangeEvent
{
  private final Object subject;

  public Graph2DEvent(Graph2D graph, Object subject, String property,
                      Object oldValue, Object newValue)
  {
    super(graph, property, oldValue, newValue);
    this.subject = subject;
  }

  /** Returns the graph of the changed element. */
  public Graph2D getGraph2D()
  {
    return (Graph2D) getSource();
  }

  /** Returns the element whose property changed. */
  public Object getSubject()
  {
    return subject;
  }
}
