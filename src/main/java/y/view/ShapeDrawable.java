package y.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;

/**
 * A Drawable implementation based on Java2D Shape.
 * The Shape is painting using internally set Paint and Stroke.
 * The bounds of this Drawable is determined by the Shape and its Stroke.
 * @see #setPaint(Paint)
 * @see #setShape(Shape)
 * @see #setStroke(Stroke)
 */
public class ShapeDrawable implements Drawable
{
    private Shape shape;
    private Color fillColor;
    private Color lineColor;
    private Stroke stroke;
    private Paint paint;
    private Rectangle bounds;

    /**
     * Creates an instance that paints the given shape with the given color only.
     * The shape's outline is not drawn.
     * @param shape The shape.
     * @param color The color.
     */
    public ShapeDrawable(Shape shape, Color color)
    {
        this(shape, color, null);
    }

    /**
     * Creates an instance that fills the given shape with the given color
     * and draws its outline with the given line color, if any.
     * @param shape The shape.
     * @param color The color to fill the shape.
     * @param lineColor The color of the outline; null for no outline.
     */
    public ShapeDrawable(Shape shape, Color color, Color lineColor)
    {
        this(shape, color, null, lineColor, null);
    }

    /**
     * Creates an instance that paints the given shape with the given color.
     * The outline of the shape is painted with the specified line color,
     * if any, using the stroke parameter, if any.
     * The given paint will be used to fill the shape if any was given.
     * @param shape The shape to paint.
     * @param fillColor The color to fill the shape; null for no fill.
     * @param paint The paint to fill the shape; null for solid color fill.
     * @param lineColor The color of the outline; null for no outline.
     * @param stroke The stroke of the outline; null to use the current stroke of the graphics context.
     */
    public ShapeDrawable(Shape shape, Color fillColor, Paint paint, Color lineColor, Stroke stroke)
    {
        this.setShape(shape);
        this.setFillColor(fillColor);
        this.setPaint(paint);
        this.setLineColor(lineColor);
        this.setStroke(stroke);
    }

    public Rectangle getBounds()
    {
        return this.bounds;
    }

    public void paint(Graphics2D gfx)
    {
        Paint oldPaint = gfx.getPaint();
        Color oldColor = gfx.getColor();
        Stroke oldStroke = gfx.getStroke();
        try
        {
            if (this.fillColor != null)
            {
                gfx.setPaint(this.paint != null ? this.paint : this.fillColor);
                gfx.fill(this.shape);
            }
            if (this.lineColor != null)
            {
                gfx.setColor(this.lineColor);
                if (this.stroke != oldStroke && this.stroke != null)
                    gfx.setStroke(this.stroke);
                gfx.draw(this.shape);
            }
        }
        finally
        {
            gfx.setPaint(oldPaint);
            gfx.setColor(oldColor);
            gfx.setStroke(oldStroke);
        }
    }

    /**
     * Gets the shape used for painting this Drawable.
     * @return The shape.
     */
    public Shape getShape()
    {
        return this.shape;
    }

    /**
     * Specifies the shape used for painting this Drawable.
     * Automatically updates the bounds of this drawable.
     * @param shape The shape.
     */
    public void setShape(Shape shape)
    {
        this.bounds = shape.getBounds();
        this.shape = shape;
        this.updateBounds();
    }

    /**
     * Updates the size of the bounds that are returned by {@link #getBounds()}
     * after the paint properties have changed.
     * Note that this is only need to be called after changing the paint properties.
     */
    public void updateBounds()
    {
        if (this.stroke instanceof BasicStroke)
        {
            int strokeWidth = (int) Math.ceil(((BasicStroke) this.stroke).getLineWidth());
            this.bounds = this.shape.getBounds();
            this.bounds.x -= strokeWidth;
            this.bounds.y -= strokeWidth;
            this.bounds.width += 2 * strokeWidth;
            this.bounds.height += 2 * strokeWidth;
        }
        else if (this.stroke != null)
        {
            this.bounds = this.stroke.createStrokedShape(this.shape).getBounds();
        }
        else
        {
            this.bounds = this.shape.getBounds();
        }
    }

    /**
     * Gets the color to fill the shape.
     * @return The color to fill the shape; null if no fill is applied.
     */
    public Color getFillColor()
    {
        return this.fillColor;
    }

    /**
     * Specifies the color to fill the shape.
     * @param color The fill color; null if the shape should not be filled.
     */
    public void setFillColor(Color color)
    {
        this.fillColor = color;
    }

    /**
     * Gets the color to draw the outline of the shape.
     * @return The line color; null if no outline of the shape is drawn.
     */
    public Color getLineColor()
    {
        return this.lineColor;
    }

    /**
     * Specifies the color to draw the outline of the shape.
     * Set to null for no outline.
     * @param color The line color; null if no outline of the shape should be drawn.
     */
    public void setLineColor(Color color)
    {
        this.lineColor = color;
    }

    /**
     * Gets the stroke used to draw the outline of the shape.
     * @return The stroke used to draw the outline of the shape.
     */
    public Stroke getStroke()
    {
        return this.stroke;
    }

    /**
     * Specifies the stroke used to draw the outline of the shape.
     * If null, the current stroke of the graphics context is used.
     * @param stroke The stroke.
     */
    public void setStroke(Stroke stroke)
    {
        Stroke oldStroke = this.stroke;
        this.stroke = stroke;
        this.updateBounds();
    }

    /**
     * Gets the paint used to fill the shape.
     * @return The paint used to fill the shape. Null if shape is filled with the fill color only.
     */
    public Paint getPaint()
    {
        return paint;
    }

    /**
     * Specifies the paint used to fill the shape.
     * Defaults to using the specified fill color.
     * @param paint The paint.
     */
    public void setPaint(Paint paint)
    {
        this.paint = paint;
    }

}
