package y.view;

import java.awt.Graphics2D;

/**
 * Paints a generic node realizer as a geometric shape, in the style of a
 * ShapeNodeRealizer of the same shape type, and tests points against that
 * shape.
 */
public class ShapeNodePainter implements GenericNodeRealizer.Painter, GenericNodeRealizer.ContainsTest
{
  // draws the shape for the painted realizer
  private final ShapeNodeRealizer shape = new ShapeNodeRealizer();

  public ShapeNodePainter()
  {
  }

  public ShapeNodePainter(byte shapeType)
  {
    shape.setShapeType(shapeType);
  }

  private ShapeNodeRealizer shapeOf(NodeRealizer r)
  {
    shape.setFrame(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    shape.setFillColor(r.getFillColor());
    shape.setLineColor(r.getLineColor());
    shape.setLineType(r.getLineType());
    shape.setSelected(r.isSelected());
    return shape;
  }

  public void paint(NodeRealizer r, Graphics2D gfx)
  {
    shapeOf(r).paintNode(gfx);
  }

  public void paintSloppy(NodeRealizer r, Graphics2D gfx)
  {
    if (r.getFillColor() != null) {
      gfx.setColor(r.getFillColor());
      gfx.fill(shapeOf(r).getShape());
    }
  }

  public boolean contains(NodeRealizer r, double x, double y)
  {
    return shapeOf(r).contains(x, y);
  }
}
