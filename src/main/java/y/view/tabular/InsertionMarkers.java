/*
 * Provides a holder that forwards painting and bounds to a replaceable drawable, so it can show
 * different markers or none, and a marker that shades a frame, whites out its inner part and
 * outlines it.
 */
package y.view.tabular;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import y.geom.YInsets;
import y.view.Drawable;

/**
 * The drawables that mark where a new column is inserted.
 */
class InsertionMarkers
{
  private InsertionMarkers()
  {
  }

  /** Shows the drawable it holds, if any. */
  static final class InsertionMarkerHolder implements Drawable
  {
    private Drawable drawable;

    Drawable getDrawable()
    {
      return drawable;
    }

    void setDrawable(Drawable drawable)
    {
      this.drawable = drawable;
    }

    public void paint(Graphics2D gfx)
    {
      if (drawable != null) {
        drawable.paint(gfx);
      }
    }

    public Rectangle getBounds()
    {
      // With no drawable, a rectangle of width and height -1 is returned, which java.awt.Rectangle
      // treats as empty.
      return drawable != null ? drawable.getBounds() : new Rectangle(0, 0, -1, -1);
    }
  }

  /** Shows a new column: its outline, with its insets shaded. */
  static final class InsertionMarkerDrawable implements Drawable
  {
    private final Rectangle2D.Double frame = new Rectangle2D.Double();
    private YInsets insets;

    void setFrame(double x, double y, double w, double h)
    {
      frame.setFrame(x, y, w, h);
    }

    void setInsets(YInsets insets)
    {
      this.insets = insets;
    }

    public void paint(Graphics2D gfx)
    {
      // Alpha 64 of 255 makes the fill translucent; the white fill below then covers all but the
      // insets.
      gfx.setColor(new Color(0, 0, 255, 64));
      gfx.fill(frame);
      if (insets != null) {
        gfx.setColor(Color.white);
        // Insets wider or taller than the frame give a negative size, so nothing is filled.
        gfx.fill(new Rectangle2D.Double(frame.x + insets.left, frame.y + insets.top,
            frame.width - insets.left - insets.right, frame.height - insets.top - insets.bottom));
      }
      // Drawn last so the outline shows over both fills.
      gfx.setColor(Color.blue);
      gfx.draw(frame);
    }

    public Rectangle getBounds()
    {
      return frame.getBounds();
    }
  }
}
