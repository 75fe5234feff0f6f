package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

import y.base.Edge;
import y.geom.YPoint;

public class Bend 
{
  private EdgeRealizer owner;
  
  double x;
  double y; // coordinates of the bend
  private boolean selected;

  public Edge getEdge() { return owner.getEdge(); }
  /**
   * Set the location of the bend.
   * @see #getX
   * @see #getY
   */
  public void setLocation(double x, double y) {
    double ox = this.x;
    double oy = this.y;
    this.x = x;
    this.y = y;
    owner.bendChanged(this,ox, oy);
    owner.setDirty();
  }
  /**
   * Move the bend by dx and dy. 
   */
  public void moveBy(double dx, double dy) {
    x += dx;
    y += dy;
    owner.bendChanged(this,x - dx, y - dy);
    owner.setDirty();
  }
  /**
   * Gets the x-coordinate of the bend 
   */
  public double getX() { return x; }
  /**
   * Gets the y-coordinate of the bend 
   */ 
  public double getY() { return y; }
  /**
   * Returns true if the bend is selected by the user, thus belonging
   * to the current selection.  
   */
  public boolean isSelected(){ return selected; }
  
  YPoint toPoint() {
    return new YPoint(getX(),getY());
  }
  
  /**
   * Assign the selected value. 
   * This method also fires an event to notify the graph 
   * about the changed selection.
   */
  public void setSelected(boolean selected){ 
    if (selected != this.selected)
    {
      this.selected = selected;
      Graph2D graph = owner.getGraph();
      if( graph != null ) graph.fireGraph2DSelectionEvent(this);
    }
  }
  
  
  
  /**
   * Returns true if the given point(x,y) lies within the bend
   * @return boolean value if the given point hits the bend or not
   */
  public boolean contains(double x, double y)
  {
    return  (this.x - x) * (this.x - x) + (y - this.y) * (y - this.y) < 5*5;
  }
  
  public boolean isInBox(double x, double y, double w, double h)
  {
    return this.x <= x + w && this.x >= x &&
           this.y <= y + h && this.y >= y;
  }
  
  public void paint(Graphics2D gfx)
  {
    paintDefaultBend(gfx,x,y,Color.black);
  }
  
  public static void paintDefaultBend(Graphics2D gfx, double x, double y) {
    paintDefaultBend(gfx,x,y,Color.black);
  }
  
  
  public static void paintDefaultBend(Graphics2D gfx, double x, double y, Color lineColor) {
    Color oldColor = gfx.getColor();

    Rectangle2D.Double rect = PaintCache.getInstance().tempRectangle;
    rect.height = 4;
    rect.width = 4;

    Stroke oldStroke = gfx.getStroke();
    gfx.setStroke(LineType.LINE_1);
    gfx.setColor(lineColor);
    rect.x = x - 5;
    rect.y = y - 5;
    gfx.fill(rect);
    rect.x = x + 1;
    rect.y = y + 1;
    gfx.fill(rect);
    rect.x = x - 5;
    rect.y = y + 1;
    gfx.fill(rect);
    rect.x = x + 1;
    rect.y = y - 5;
    gfx.fill(rect);

    gfx.setColor(oldColor);
    gfx.setStroke(oldStroke);
  }
  
  protected Bend(EdgeRealizer owner, double x, double y) {
    this.owner = owner;
    this.x = x;
    this.y = y;
  }
  public String toString() { return "("+x+" "+y+")"; }
}
