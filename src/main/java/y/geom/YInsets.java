package y.geom;

import java.awt.Insets;

/**
 * The four distances from the border of a rectangle to its inside.
 */
public class YInsets
{
  public final double top;
  public final double left;
  public final double bottom;
  public final double right;

  public YInsets( double top, double left, double bottom, double right )
  {
    this.top = top;
    this.left = left;
    this.bottom = bottom;
    this.right = right;
  }

  public YInsets( Insets insets )
  {
    this( insets.top, insets.left, insets.bottom, insets.right );
  }

  /** Returns o as YInsets if it is YInsets or java.awt.Insets, else null. */
  public static YInsets asYInsets( Object o )
  {
    if ( o instanceof YInsets )
      return (YInsets)o;
    if ( o instanceof Insets )
      return new YInsets( (Insets)o );
    return null;
  }
}
