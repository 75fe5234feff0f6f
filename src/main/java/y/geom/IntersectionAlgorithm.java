/*
 * Finds candidate intersecting pairs of plane objects by sweeping along x over their bounding
 * boxes. createEndpoints turns each box into a start and an end event at its x extent, both
 * sharing one Interval for its y extent, and sorts them so that starts come before ends at equal
 * x. intersect walks these events in order: at a start it asks the IntervalTree for stored y
 * intervals that overlap and then inserts the new one, and at an end it removes it. IntervalTree
 * keeps its intervals in per-node lists of a binary tree laid out in an array, and reuses removed
 * list cells through a free list. The handler gets the newly started item first and the already
 * active item second.
 */
package y.geom;

import java.util.Arrays;
import java.util.Comparator;

import y.base.ListCell;
import y.base.YCursor;
import y.base.YList;
import y.util.Timer;

/**
 * Computes all intersections for a given set of {@link y.geom.PlaneObject}s.
 * The plane objects for which the intersections pairs should be computed are
 * supplied in a YList to the method
 * {@link #intersect(y.base.YList, y.geom.IntersectionAlgorithm.IntersectionHandler)}.
 * Then for any two plane objects whose bounding boxes intersect the method
 * <code>checkIntersection</code> of the passed <code>IntersectionHandler</code>
 * is called. It is only guaranteed that any intersecting pair of plane objects
 * is reported. It might report an intersection for two plane objects for which
 * the bounding boxes intersect, whereas the actual objects don't.
 * <p>
 * The info of each cell of the supplied YList must be an instance of
 * {@link y.geom.PlaneObject}.
 * </p>
 *
 * @see y.geom.IntersectionAlgorithm.IntersectionHandler
 */
public class IntersectionAlgorithm
{
  /**
   * Passed to IntervalTree as the node count; 15 slots give 7 internal nodes (indices 0 to 6) and
   * 8 leaves (7 to 14), a complete tree of depth 3.
   */
  static final int LEVEL_COUNT = 15;


  /**
   * Calculates all intersecting pairs of an item and the corresponding
   * {@link IntersectionHandler} is notified.
   * @param items
   *          a {@link YList} that supplies the PlaneObjects to be looked upon.
   * @param handler
   *          the handler that wants to be notified about the intersecting
   *          elements.
   */
  public static void intersect( YList items , IntersectionHandler handler )
  {
    // Boxes with a negative width or height get no events, so those objects are never reported.
    Endpoint[] endpoints = createEndpoints( items );

    new Timer();

    // The extremes start reversed so the first usable box sets both; with no usable box they stay
    // reversed, but then there are no events and the sweep does nothing.
    double min    = Double.MAX_VALUE;
    double max   = -Double.MAX_VALUE;
    ListCell cell = items.firstCell();
    while ( cell != null )
    {
      PlaneObject item  = (PlaneObject)cell.getInfo();
      YRectangle bounds = item.getBoundingBox();
      double height     = bounds.height;
      // Leaves out the same negative-height boxes that createEndpoints skips, so the tree range
      // covers only the y extents that can be inserted.
      if (height >= 0)
      {
        min    = Math.min( min, bounds.y );
        max    = Math.max( max, bounds.y + height );
      }
      cell = cell.succ();
    }

    IntervalIndex s = new IntervalTree( min, max, LEVEL_COUNT );

    new Timer();
    // Each object is queried before it is inserted, so it is never paired with itself, and each
    // pair is reported once, when the later of the two starts.
    for ( int i = 0; i < endpoints.length; ++i )
    {
      Endpoint e = endpoints[ i ];
      switch ( e.getKind() )
      {
      case EndpointKind.START:
        s.report( e.getInterval(), handler );
        s.insert( e.getInterval() );
        break;
      case EndpointKind.END:
        s.remove( e.getInterval() );
        break;
      }
    }
  }


  /**
   * Creates an X structure (an endpoint data structure for use in a computation
   * of a trapezoidal decomposition) to represent the supplied plane Objects.
   * @param planeObjects
   *          a {@link YList} that supplies the PlaneObjects to be looked
   *          upon.
   * @return an X structure (an endpoint data structure for use in a computation
   *         of a trapezoidal decomposition) to represent the supplied plane
   *         Objects
   */
  protected static YList createXStruct( YList planeObjects )
  {
    // Builds the same sorted start and end events as createEndpoints, but returns them as a YList
    // sorted in place instead of an array.
    YList endpoints = new YList();
   double height = 0.0;
    for ( YCursor c = planeObjects.cursor(); c.ok(); c.next() )
    {
      PlaneObject object = (PlaneObject)c.current();
      YRectangle bounds  = object.getBoundingBox();
       height = bounds.height;
     double  width  = bounds.width;
      // skip objects with negative extent
      if ( height < 0 || width < 0 )
        continue;

      Interval i     = new Interval( bounds.y, bounds.y + height, object );
      Endpoint start = new Endpoint( bounds.x, EndpointKind.START, i );
      Endpoint end   = new Endpoint( bounds.x + width, EndpointKind.END, i );
      endpoints.add( start );
      endpoints.add( end );
    }
    // sort endpoints for easier processing
    endpoints.sort( new EndpointComparator() );
    return endpoints;
  }


  /**
   * Creates an internal representation of the endpoint array corresponding to
   * the supplied {@link PlaneObject}s to be used in the compuation
   */
  static Endpoint[] createEndpoints( YList planeObjects )
  {
    // Events are first collected in a YList because the number of skipped objects is not known in
    // advance, then copied to an array for Arrays.sort. For example, a box with x 2, width 3, y 1
    // and height 4 gives a start at 2 and an end at 5, both holding the interval [1, 5].
    YList arr = new YList();
    double height  = 0.0;
    for ( YCursor c = planeObjects.cursor(); c.ok(); c.next() )
    {
      PlaneObject object = (PlaneObject)c.current();
      YRectangle bounds  = object.getBoundingBox();
      height = bounds.height;
      double width  = bounds.width;
      // skip objects with negative extent
      if ( height < 0 || width < 0 )
        continue;
      Interval interval = new Interval( bounds.y, bounds.y + height, object );
      Endpoint start    = new Endpoint( bounds.x, EndpointKind.START, interval );
      Endpoint end      = new Endpoint( bounds.x + width, EndpointKind.END, interval );
      arr.add( start );
      arr.add( end );
    }
    // sort endpoints by position, starts before ends
    Endpoint[] remap = new Endpoint[ arr.size() ];
    arr.toArray( remap );
    Arrays.sort( remap, new EndpointComparator() );
    return remap;
  }

  /**
   * Used for indexing the intervall (in X or Y dimension) of plane objects with
   * different kinds of structures.
   */
  interface IntervalIndex
  {
    /* Inserts <code>i</code> into the structure. */
    void insert( Interval i );

    /* Removes <code>i</code> from the structure. */
    void remove( Interval i );

    /*
     * Reports all intervals in the structure that overlap the given interval.
     */

    void report( Interval interval, IntersectionHandler handler );
  }


  /**
   * Used for all the comparisons.
   */
  static class EndpointComparator implements Comparator
  {
    /**
     * Orders by x position and, at equal positions, puts START before END, so two boxes that
     * merely touch at an x edge are both active at that x and get reported. Events of the same
     * kind at the same position compare equal and keep their input order, since Arrays.sort on
     * objects is stable.
     */
    public int compare( Object arg0, Object arg1 )
    {
      Endpoint e1 = (Endpoint)arg0;
      Endpoint e2 = (Endpoint)arg1;
      if ( e1.getPosition() < e2.getPosition() )
        return -1;
      else if ( e1.getPosition() > e2.getPosition() )
        return 1;
      else if ( e1.getKind() == EndpointKind.END && e2.getKind() == EndpointKind.START )
        return 1;
      else if ( e1.getKind() == EndpointKind.START && e2.getKind() == EndpointKind.END )
        return -1;
      return 0;
    }


    /**
     * Reports this comparator as unequal to every object, including itself.
     */
    public boolean equals( Object arg0 )
    {
      return false;
    }
  }


  /**
   * Represents an endpoint of an interval
   */
  static class Endpoint implements EndpointKind
  {
    /**
     * The x coordinate of the event, the box's left edge for START and its right edge for END.
     */
    final double position;
    final int kind;
    /**
     * The same Interval instance is shared by the start and the end event of one object, so remove
     * can find the list cell that insert stored in it.
     */
    final Interval interval;


    public Endpoint( double position, int kind, Interval i )
    {
      this.interval = i;
      this.position = position;
      this.kind = kind;
    }


    public double getPosition()
    {
      return this.position;
    }


    public int getKind()
    {
      return this.kind;
    }


    public Interval getInterval()
    {
      return this.interval;
    }
  }

  /**
   * The kinds of endpoints of an interval.
   */
  interface EndpointKind
  {
    static final int START = 0x00;
    static final int END = 0x01;
  }

  /**
   * Must be implemented so that the instance can be notified about the
   * intervall intersections that have been detected.
   */
  public static interface IntersectionHandler
  {
    void checkIntersection( Object item1 , Object item2 );
  }


  /**
   * An Interval that gets stored in the trees.
   */
  static class Interval
  {
    /**
     * low and high bound the object's y extent; tag is 0 unless the four-argument constructor is
     * used.
     */
    final double low;
    final double high;
    final int tag;
    /**
     * The object handed back to the handler when this interval overlaps another.
     */
    Object item;
    /**
     * The list cell that holds this interval while it is inside an IntervalTree; insert sets it
     * and remove reads it.
     */
    ListCell cell;


    public Interval( double low, double high, Object rect )
    {
      this.low = low;
      this.high = high;
      this.tag = 0;
      this.item = rect;
    }


    public Interval( double low, double high, Object info, int tag )
    {
      this.low = low;
      this.high = high;
      this.tag = tag;
      this.item = info;
    }

  }

  static class IntervalTree implements IntervalIndex
  {
    /**
     * Array-based binary tree: node n has children 2n + 1 and 2n + 2, and indices below
     * internalNodeCount are internal nodes.
     */
    YList[] nodes;
    /**
     * Head of a free list of cells freed by remove, chained through their info fields.
     */
    ListCell spareCell;
    double min;
    double max;
    double span;
    int internalNodeCount;


    IntervalTree( double min, double max, int nodeCount )
    {
      nodes = new YList[ nodeCount ];
      for ( int i = 0; i < nodes.length; ++i )
      {
        nodes[ i ] = new YList();
      }
      this.min = min;
      this.max = max;
      this.span = max - min + 1;
      // Integer division; 15 nodes give 7 internal nodes.
      this.internalNodeCount = nodes.length / 2;
    }


    public void insert( Interval i )
    {
      // Descends from the root, going left when the interval lies wholly below middle and right
      // when it lies wholly above, and stops at the first node whose middle it spans or at a leaf.
      // middle lies halfway between the current bounds. Example with bounds 0 to 100 and
      // interval [10, 20]: middle 50 sends it to node 1 with max 50, middle 25 sends it to node 3
      // with max 25, and middle 12.5 lies inside it, so it is stored at node 3.
      int node = 0;
      double min = this.min;
      double max = this.max;
      while ( node < internalNodeCount )
      {
        double middle = min + ( max - min ) * 0.5;
        if ( i.high < middle )
        {
          node = 2 * node + 1;
          max = middle;
        }
        else
        {
          if ( i.low > middle )
          {
            node = 2 * node + 2;
            min = middle;
          }
          else
          {
            break;
          }
        }
      }
      // A freed cell's info holds the next free cell, so the old info is read before it is
      // overwritten with the interval.
      if ( spareCell != null )
      {
        // remember old info
        ListCell info = (ListCell)spareCell.getInfo();
        // overwrite info
        spareCell.setInfo( i );
        // append the overwritten cell to the node
        nodes[ node ].addLastCell( spareCell );
        // remember the cell for later removal
        i.cell = spareCell;
        // reuse old cell
        spareCell = info;
      }
      else
      {
        i.cell = nodes[ node ].addLast( i );
      }
    }


    public void remove( Interval i )
    {
      // Repeats insert's descent exactly, so it reaches the node that holds the cell; this relies
      // on the interval's bounds and the tree's bounds not changing after insert. The interval
      // must be inserted and not yet removed, or i.cell does not belong to that node's list.
      int node = 0;
      double min = this.min;
      double max = this.max;
      while ( node < internalNodeCount )
      {
        double middle = min + ( max - min ) * 0.5;
        if ( i.high < middle )
        {
          node = 2 * node + 1;
          max = middle;
        }
        else
        {
          if ( i.low > middle )
          {
            node = 2 * node + 2;
            min = middle;
          }
          else
          {
            break;
          }
        }
      }
      nodes[ node ].removeCell( i.cell );
      // Pushes the unlinked cell onto the free list for the next insert to reuse.
      i.cell.setInfo( spareCell );
      spareCell = i.cell;
    }


    /*
     * Reports all intervals in the structure that overlap the given interval.
     */
    void report( Interval interval, IntersectionHandler handler, int node, double min, double max )
    {
      // Follows the same descent as insert. At an internal node the intervals stored there are
      // tested for overlap when the query lies to one side, and only that child is visited; when
      // the query spans middle they are reported without a test and both children are visited.
      // Each node is visited at most once, so each stored interval is reported at most once per
      // query.
      double middle = min + ( max - min ) * 0.5;
      Object info = interval.item;
      if ( node < internalNodeCount )
      {
        if ( interval.high < middle )
        {
          // only report intervals to the left
          for ( ListCell c = nodes[ node ].firstCell(); c != null; c = c.succ() )
          {
            Interval tempInterval = (Interval)c.getInfo();
            // Check for 2DRange overlap
            if ( tempInterval.high >= interval.low && tempInterval.low <= interval.high )
            {
              handler.checkIntersection( info, tempInterval.item );
            }
          }
          report( interval, handler, 2 * node + 1, min, middle );
        }
        else
        {
          if ( interval.low > middle )
          {
            // only report intervals to the right
            for ( ListCell c = nodes[ node ].firstCell(); c != null; c = c.succ() )
            {
              Interval tempInterval = (Interval)c.getInfo();
              // Check for 2DRange overlap
              if ( tempInterval.high >= interval.low && tempInterval.low <= interval.high )
              {
                handler.checkIntersection( info, tempInterval.item );
              }
            }
            report( interval, handler, 2 * node + 2, middle, max );
          }
          else
          {
            // report all intervals in the lists for both endpoints.
            for ( ListCell c = nodes[ node ].firstCell(); c != null; c = c.succ() )
            {
              // report without checking because they are guaranteed to overlap
              Interval tempInterval = (Interval)c.getInfo();
              handler.checkIntersection( info, tempInterval.item );
            }
            // recurse to subtrees
            report( interval, handler, 2 * node + 1, min, middle );
            report( interval, handler, 2 * node + 2, middle, max );
          }
        }
      }
      else
      {
        // at leaf
        for ( ListCell c = nodes[ node ].firstCell(); c != null; c = c.succ() )
        {
          Interval tempInterval = (Interval)c.getInfo();
          // Check for 2DRange overlap
          if ( tempInterval.high >= interval.low && tempInterval.low <= interval.high )
          {
            handler.checkIntersection( info, tempInterval.item );
          }
        }
      }
    }


    /*
     * Reports all intervals in the structure that overlap the given interval.
     */
    public void report( Interval interval, IntersectionHandler intersectionHandler )
    {
      // Starts at the root with the tree's full bounds, matching the bounds that insert and remove
      // start from.
      report( interval, intersectionHandler, 0, min, max );
    }
  }

}
