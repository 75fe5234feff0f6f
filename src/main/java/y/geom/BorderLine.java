package y.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A piecewise constant border, such as one side of a subtree's outline: a value over each of a
 * number of disjoint intervals [from, to) of the axis along the border. Outside its intervals
 * the line has no value.
 */
public class BorderLine
{
  /** The segments as double[]{from, to, value}, sorted by from and disjoint. */
  private List segments = new ArrayList();

  /** Creates a line with the given value over the whole axis. */
  public BorderLine( double value )
  {
    this( -Double.MAX_VALUE, Double.MAX_VALUE, value );
  }

  /** Creates a line with the given value over [from, to). */
  public BorderLine( double from, double to, double value )
  {
    segments.add( new double[]{ from, to, value } );
  }

  /**
   * Returns the smallest difference other's value minus this value over the intervals where
   * both lines have a value, or Double.MAX_VALUE if there are none. Moving other by minus this
   * distance puts it right against this line.
   */
  public double getDistanceTo( BorderLine other )
  {
    double min = Double.MAX_VALUE;
    List pieces = pieces( other );
    for ( int i = 0; i < pieces.size(); i++ )
    {
      double[] p = (double[])pieces.get( i );
      if ( !Double.isNaN( p[ 2 ] ) && !Double.isNaN( p[ 3 ] ) )
        min = Math.min( min, p[ 3 ] - p[ 2 ] );
    }
    return min;
  }

  public double getMaxValue()
  {
    double max = -Double.MAX_VALUE;
    for ( int i = 0; i < segments.size(); i++ )
      max = Math.max( max, ( (double[])segments.get( i ) )[ 2 ] );
    return max;
  }

  public double getMinValue()
  {
    double min = Double.MAX_VALUE;
    for ( int i = 0; i < segments.size(); i++ )
      min = Math.min( min, ( (double[])segments.get( i ) )[ 2 ] );
    return min;
  }

  /** Takes the larger value of both lines wherever other has a value. */
  public void mergeWithMax( BorderLine other )
  {
    merge( other, true );
  }

  /** Takes the smaller value of both lines wherever other has a value. */
  public void mergeWithMin( BorderLine other )
  {
    merge( other, false );
  }

  /** Raises the line to at least value over [from, to). */
  public void setMaxValue( double from, double to, double value )
  {
    mergeWithMax( new BorderLine( from, to, value ) );
  }

  /** Lowers the line to at most value over [from, to). */
  public void setMinValue( double from, double to, double value )
  {
    mergeWithMin( new BorderLine( from, to, value ) );
  }

  /** Adds delta to every value. */
  public void addValueOffset( double delta )
  {
    for ( int i = 0; i < segments.size(); i++ )
      ( (double[])segments.get( i ) )[ 2 ] += delta;
  }

  /** Moves the line by delta along its axis. */
  public void addOffset( double delta )
  {
    for ( int i = 0; i < segments.size(); i++ )
    {
      double[] s = (double[])segments.get( i );
      s[ 0 ] += delta;
      s[ 1 ] += delta;
    }
  }

  /**
   * Returns a copy of this line, mirrored at 0 along its axis if mirrorAxis is set and with
   * negated values if negateValues is set.
   */
  public BorderLine createCopy( boolean mirrorAxis, boolean negateValues )
  {
    BorderLine copy = new BorderLine( 0 );
    copy.segments.clear();
    for ( int i = 0; i < segments.size(); i++ )
    {
      double[] s = (double[])segments.get( mirrorAxis ? segments.size() - 1 - i : i );
      copy.segments.add( new double[]{ mirrorAxis ? -s[ 1 ] : s[ 0 ], mirrorAxis ? -s[ 0 ] : s[ 1 ],
          negateValues ? -s[ 2 ] : s[ 2 ] } );
    }
    return copy;
  }

  private void merge( BorderLine other, boolean max )
  {
    List pieces = pieces( other );
    List result = new ArrayList();
    double[] last = null;
    for ( int i = 0; i < pieces.size(); i++ )
    {
      double[] p = (double[])pieces.get( i );
      double v;
      if ( Double.isNaN( p[ 3 ] ) )
        v = p[ 2 ];
      else if ( Double.isNaN( p[ 2 ] ) )
        v = p[ 3 ];
      else
        v = max ? Math.max( p[ 2 ], p[ 3 ] ) : Math.min( p[ 2 ], p[ 3 ] );
      if ( Double.isNaN( v ) )
        continue;
      if ( last != null && last[ 1 ] == p[ 0 ] && last[ 2 ] == v )
        last[ 1 ] = p[ 1 ];
      else
        result.add( last = new double[]{ p[ 0 ], p[ 1 ], v } );
    }
    segments = result;
  }

  /**
   * Cuts the axis at every segment end of both lines and returns, for each piece in order,
   * double[]{from, to, this value, other's value}, a value being NaN where its line has none.
   */
  private List pieces( BorderLine other )
  {
    double[] cuts = new double[ 2 * ( segments.size() + other.segments.size() ) ];
    int n = 0;
    for ( int k = 0; k < 2; k++ )
    {
      List line = k == 0 ? segments : other.segments;
      for ( int i = 0; i < line.size(); i++ )
      {
        double[] s = (double[])line.get( i );
        cuts[ n++ ] = s[ 0 ];
        cuts[ n++ ] = s[ 1 ];
      }
    }
    Arrays.sort( cuts );
    List pieces = new ArrayList();
    int[] pos = new int[ 2 ];
    for ( int i = 1; i < cuts.length; i++ )
    {
      if ( cuts[ i ] > cuts[ i - 1 ] )
      {
        double mid = cuts[ i - 1 ] * 0.5 + cuts[ i ] * 0.5;
        pieces.add( new double[]{ cuts[ i - 1 ], cuts[ i ],
            valueAt( segments, pos, 0, mid ), valueAt( other.segments, pos, 1, mid ) } );
      }
    }
    return pieces;
  }

  /**
   * Returns the value of the segments at x, or NaN; pos[k] is the index to start at, which only
   * grows because x grows from call to call.
   */
  private static double valueAt( List segments, int[] pos, int k, double x )
  {
    while ( pos[ k ] < segments.size() && ( (double[])segments.get( pos[ k ] ) )[ 1 ] <= x )
      pos[ k ]++;
    if ( pos[ k ] < segments.size() )
    {
      double[] s = (double[])segments.get( pos[ k ] );
      if ( s[ 0 ] <= x )
        return s[ 2 ];
    }
    return Double.NaN;
  }
}
