package y.view;

import java.awt.Graphics2D;
import java.util.Iterator;

import y.base.Edge;
import y.base.Node;
import y.base.YCursor;

/**
 * Paints the realizers of a graph in the order of {@link DefaultGraph2DTraversal},
 * selected elements, with the contents of selected groups, above unselected
 * ones, then the drawables of the graph.
 */
public class DefaultGraph2DRenderer implements Graph2DRenderer
{
  private final Graph2DTraversal traversal =
      new GraphTraversals.SelectionOrderTraversal(new DefaultGraph2DTraversal(), true);

  public DefaultGraph2DRenderer()
  {
  }

  public void paint(Graphics2D gfx, Graph2D graph)
  {
    for (Iterator it = traversal.firstToLast(graph, 3); it.hasNext();) {
      Object element = it.next();
      if (element instanceof Node) {
        graph.getRealizer((Node) element).paint(gfx);
      } else {
        graph.getRealizer((Edge) element).paint(gfx);
      }
    }
    for (YCursor c = graph.drawables(); c.ok(); c.next()) {
      ((Drawable) c.current()).paint(gfx);
    }
  }
}
