package y.layout.router;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import y.base.ListCell;
import y.base.YList;
import y.geom.YPoint;

/**
 * A utility class that can be used to position intersegments. From its name
 * ChannelRouter is a little bit misleading. It should be somewhere placed in
 * route packages, because this class may not only be used for channel
 * routing. This class takes a bunch of line segments and tries to create
 * a channel for this. In any case segments that are overlapping along the provided
 * channel are pushed to parallel channels. For that the length of  the channel is used.
 *
 * <p> An instance of this class is configured with a certain orientation for the
 * segments that are later provided. It is either <code>ROUTE_VERTICAL</code>
 * or <code>ROUTE_HORIZONTAL</code>. When the instance is configured with
 * <code>ROUTE_VERTICAL</code> you should only provide vertical segments to this
 * instance. For the horizontal case there is no such restriction.
 *
 * <p> Thus a usage of this class is as follows:
 * <ul>
 * <li> configure for orientation of the segments that are provided later (call
 * <code>setChannel</code>)
 * <li> add its segments (the segments that are overlapping along the channel
 * will be sorted out). call <code>addSegment</code> for that
 * <li> make a layout calculation run, that inserts the segments into parallel
 * channels, parallel to the channel.
 * <li> now the location of the segments with the coordinate lying on the channel
 * can be determined by means of <code>getCoord</code>
 * </ul>
 * Of course this class has functionality like <code>containsKey</code>, which
 * illustrates that this class may not only be seen as a channel router.
 *
 */
public class ChannelRouter
{
  /**
   * Routes segments that have been added by <code>addSegment</code> in a
   * vertical orientation.
   * For context see also the corresponding member of this class.
   * @see #ROUTE_HORIZONTAL
   */
  public static final byte ROUTE_VERTICAL = 0;

  /**
   * Routes segments that have been added by <code>addSegment</code> in
   * horizontal orientations, obviously.
   *
   * For context see also the corresponding member of this class.
   * @see #ROUTE_VERTICAL
   */
  public static final byte ROUTE_HORIZONTAL = (byte) 1;
  private static final byte VALID_DISTANCE = (byte) 5;

  private byte orientation;
  private double minCoord;
  private double maxCoord;
  private double middleCoord;
  private int maxRank;

  private Map segments;
  private List segmentList;
  private Map groupLists = new HashMap();
  private List groups = new ArrayList();
  private Map groupKeys = new HashMap();
  private Set keys = new HashSet();

  private boolean epsilonChannelIgnored = true;

  private double epsilon = 0.5d;

  /**
   * This class actually represents an edge segment.<br>
   * The method <code>position</code> indicates the relative
   * position of the segment in regards to the middle of the channel.
   * <br>
   */
  static class Segment
  {

    /**
     * both points are below the middle
     */
    static final byte BOTH_BELOW = 0;
    /**
     * first point below, second point above the middle
     */
    static final byte START_BELOW = 1;
    /**
     * first point above, second point below the middle
     */
    static final byte END_BELOW = 2;
    /**
     * both points are above the middle
     */
    static final byte BOTH_ABOVE = 3;

    Object key;
    YPoint start;
    YPoint end;

    int rank;

    /**
     * Creates a new Segment instance.
     * @param key object that identifies this segment
     * @param start YPoint one end of this segment
     * @param end YPoint other end of this segment
     */
    Segment(Object key, YPoint start, YPoint end){
      this.key = key;
      this.start = start;
      this.end = end;
    }

    //indicates the position of the segment in regards to the
    // middle of the channel
    byte position(double middle)
    {
      if (start.y < middle)
      {
        if (end.y < middle)
        {
          return 0;
        }
        else
        {
          return 1;
        }
      }
      else
      {
        if (end.y < middle)
        {
          return 2;
        }
        else
        {
          return 3;
        }
      }
    }
  }

  /**
   * Creates a new instance of <code>ChannelRouter</code> and sets the
   * provided parameters.
   * @param coord1 double value defining one border of the channel
   * @param coord2 double value defining other border of the channel
   * @param orient byte value defining the orientation, can be either
   * ROUTE_VERTICAL or ROUTE_HORIZONTAL
   */
  public ChannelRouter( double coord1, double coord2, byte orient)
  {
    //initialize the arraylist that is used to hold all segments
    segments = new HashMap( 11);
    segmentList = new ArrayList( 62);
    //initialize the channel boundaries
    setChannel( coord1, coord2,
        orient);
  }
  /**
   * Creates a new instance of <code>ChannelRouter</code>
   * and
   * sets the provided parameters. The orientation will then be set to
   * horizontal.
   * @param coord1 double value defining one border of the channel
   * @param coord2 double value defining other border of the channel
   */
  public ChannelRouter( double coord1, double coord2){
    this( coord1, coord2, ROUTE_HORIZONTAL);
  }

  /**
   * Sets a new bounding range for this channel and removes all segments that
   * have already been added to this instance.
   *
   * @param coord1 double value defining one border of the channel
   * @param coord2 double value defining other border of the channel
   * @param orient byte value defining the orientation, can be either
   * ROUTE_VERTICAL or ROUTE_HORIZONTAL
   */
  public void setChannel( double coord1, double coord2, byte orient)
  {
    //removes all segments and group lists
    keys.clear();
    groupKeys.clear();
    groups.clear();
    groupLists.clear();

    //the boundaries for the segments
    minCoord = Math.min( coord1, coord2);
    maxCoord = Math.max( coord1, coord2);

    //find the middle coordinate
    middleCoord = (coord1+coord2)/2d;

    //the orientation to use
    orientation = orient;

    //initialize the arraylist that is used to hold all segments
    segments.clear();
    segmentList.clear();
    maxRank = -1;
  }

  /**
   * Adds a new segment that should be routed along the further coordinate
   * (defined by <code>setChannel</code>) and thus may be routed in sub-channels
   * of a complete channel.
   * The segment is specified by its key, as well as its two end points.
   * This method assumes that its source lies on one border of the channel
   * and its target lies on the other border of the channel.
   *
   * @param key Object that identifies the segment.
   * @param src YPoint one end of the segment
   * @param tgt YPoint other end of the segment
   */
  public void addSegment( Object key, YPoint src, YPoint tgt)
  {
    Segment segment;
    //order the two points in clockwise manner according to their x coord
    if (orientation==ROUTE_VERTICAL) {
      src = YPoint.swap( src);
      tgt = YPoint.swap( tgt);
    }
    if (src.x > tgt.x)
    {
      segment =new Segment( key, tgt, src);
      if ( ! OrthogonalEdgeRouter.z){
        segments.put( key, segment);
        segmentList.add(segment);
        keys.add(key);
        return;
      }
    }
    segment =new Segment( key, src, tgt);

    segments.put( key, segment);
    segmentList.add(segment);
    keys.add(key);
  }

  /**
   * Adds a new segment that belongs to a group of segments. For instance,
   * parallel segments belonging to the same edge group form a group of segments.
   * When a group of segments is added, the segments in the group must not be
   * vertical resp. horizontal but parallel the channel.
   * @param key Object that identifies the segment
   * @param groupKey Object that identifies the group of the segment
   * @param src YPoint one end of the segment
   * @param tgt YPoint other end of the segment
   */
  public void addGroupSegment(Object key, Object groupKey, YPoint src, YPoint tgt)
  {
    //order the two points in clockwise manner according to their x coord
    if (orientation==ROUTE_VERTICAL) {
      src = YPoint.swap( src);
      tgt = YPoint.swap( tgt);
    }

    // get the group segments
    YList group = (YList) groupLists.get(groupKey);
    if (group == null){
      // lazy init of list
      group = new YList();
      groupLists.put(groupKey, group);
      groups.add(group);
    }

    if (src.x > tgt.x)
    {
      group.add(new Segment( key, tgt, src));
      if ( ! OrthogonalEdgeRouter.z){
        groupKeys.put(key, group);
        return;
      }
    }
    group.add(new Segment( key, src, tgt));
    groupKeys.put(key, group);
  }


  public Iterator segmentKeys()
  {
    return keys.iterator();
  }


  /**
   * Returns true iff a segment with the given key has been added to this router.
   * @param key Object
   * @return boolean
   */
  public boolean containsKey(Object key)
  {
    return keys.contains(key);
  }

  /**
   * Returns true iff a segment group with the given key has been added to this
   * router.
   * @param groupKey Object
   * @return boolean
   */
  public boolean containsGroupKey(Object groupKey){
    return groupLists.containsKey(groupKey);
  }


  /**
   * This method should be called after all segments have been added.
   * <br>
   * Before any intersegment coordinate can be received the segments
   * have to be arranged in sub-channels. That is performed by this
   * method.
   */
  public void route()
  {
    boolean z = OrthogonalEdgeRouter.z;
    // if there are grouped sements: merge groups
    if (groupLists.size() > 0) mergeGroups();

    Segment[] segs = new Segment[ segmentList.size()];
    double xmin = Double.MAX_VALUE;
    double xmax = -Double.MAX_VALUE;
    int i = segmentList.size()-1;
    for (; i>=0; i--){
      segs[i] = (Segment) segmentList.get( i);
      xmax = Math.max(xmax, segs[i].end.x);
      xmin = Math.min(xmin, segs[i].start.x);
      if (z) break;
    }
    Arrays.sort(segs, new SegmentComparator());
    YList seq = new YList();
    // neutral segments for the channel end points
    seq.addFirst(new ChannelPoint(xmin, -1));
    seq.addLast(new ChannelPoint(xmax, -1));
    i = 0;
    while(i < segs.length){
      insertSegment(seq, segs[i]);
      ++i;
      if (z) break;
    }
  }

   //merges all grouped segments
   //for each group one segment is used to represent all its group members
   //for all groups a segment has to be created
  private void mergeGroups(){
    boolean z = OrthogonalEdgeRouter.z;
    int group=groups.size()-1;
    grouploop:
    for (; group>=0; group--){
      // find minimum and maximum of the group
      double xmin = Double.MAX_VALUE;
      double xmax = -Double.MAX_VALUE;
      double ymin = xmin;
      double ymax = xmax;
      //the y start is originally to used, so set this to true
      boolean yMinStart = true;
       //the y end is originally to used, so set this to true
      boolean yMaxStart = true;
      YList gr = (YList) groups.get(group);
      ListCell cell = gr.firstCell();
      while(cell != null){
        Segment segment = (Segment) cell.getInfo();
        if (segment.start.y < ymin) {
          ymin = segment.start.y;
        }
        if (segment.end.y < ymin){
          ymin = segment.end.y;
        }
        if (segment.start.y > ymax){
          ymax = segment.start.y;
        }
        if (segment.end.y > ymax){
          ymax = segment.end.y;
        }
        if (segment.start.x < xmin){
          xmin = segment.start.x;
          //change the yMinStart so that it takes the relative position into account
          byte position = segment.position(middleCoord);
          yMinStart = position == Segment.START_BELOW || position==Segment.BOTH_BELOW;
        }
        if (segment.end.x > xmax){
          xmax = segment.end.x;
          //change the yMaxStart so that it takes the relative position into account
          byte position = segment.position(middleCoord);
          yMaxStart = position == Segment.END_BELOW || position==Segment.BOTH_BELOW;
        }
        //register the key of this segment
        keys.add( segment.key);

        cell = cell.succ();
        if (z) break;
      }
       //create a new segment representing the group merged to one segment
      YPoint start = new YPoint(xmin, yMinStart ? ymin : ymax);
      YPoint end = new YPoint(xmax, yMaxStart ? ymin : ymax);
      Segment merged = new Segment(gr, start, end);
      segments.put(gr, merged);
      segmentList.add(merged);

      if (z) break;
    }
  }

  /**
   * Returns the absolute coordinate for the segment specified by key.
   * The coordinate of the segments with different pos will now depend on the
   * other segments that have been added, of course the coordinate will now lie
   * within the range as provided in <code>setChannel</code>.
   * The absolute coordinate will be determined according to the
   * <i>rank value</i> of this segment. For instance, if the range is 100-200, the
   * maximal sub-channel rank is 4 and the rank of this segment is 3 the result
   * of this method will be 175.
   * @param key Object the value identifying the segment
   * @return double the absolute coordinate for the segment specified by key
   */
  public double getCoord(Object key)
  {
    if (maxRank==0) return (minCoord+maxCoord)*.5d;
    else return minCoord+(((double) getSubChannelRank(key))/maxRank)*(maxCoord-minCoord);
  }

  /**
   * Returns the number of subchannels. That is, the maximum subchannel
   * rank + 1.
   * @return int the number of subchannels
   */
  public int getSubChannelCount()
  {
    return maxRank+1;
  }


  /**
   * Returns the subchannel rank for the segment specified by key.
   * The segment is identified by comparing the <code>key</code> with
   * the parameter given to <code>addSegment</code>.
   *
   * @param key Object the value identifying the segment
   * @return int the subchannel rank for the segment specified by key
   */
  public int getSubChannelRank(Object key){
    return findSegment(key).rank;
  }

  /**
   * Returns the subchannel rank for the segment group specified by key.
   * The group is identified by comparing the <code>key</code> with
   * the parameter given to <code>addGroupSegment</code>.
   *
   * @param key Object the value identifying the segment group
   * @return int the subchannel rank for the segment group specified by key
   */
  public int getGroupSubChannelRank(Object key){
    return getSubChannelRank(groupLists.get(key));
  }

  //inserts a segment into the plane with the vertical parameter x-azis
  //and y-parameter indicating the rankof a sub channel
  //For that a sequence is maintained, describing the "skyline"
  //of segments in the plane,thus the segment is then pushed to
  //a proper position above these segments (and the sequence
  //maintains this skyline).
  private void insertSegment( YList seq, Segment segment)
  {
    boolean z = OrthogonalEdgeRouter.z;
    if (epsilonChannelIgnored && Math.abs(segment.start.x - segment.end.x) < epsilon) {
      segment.rank = 0;
      return;
    }
    //used to indicate for each point whether it is below (true) or not (false) the
    //middle coordinate
    byte position = segment.position(middleCoord);
    ChannelPoint src = new ChannelPoint(  segment.start.getX(),
                                          segment.start.getY(),
                                          position==Segment.BOTH_BELOW || position==Segment.START_BELOW);
    ChannelPoint trg = new ChannelPoint(  segment.end.getX(),
                                          segment.end.getY(),
                                          position==Segment.END_BELOW || position==Segment.BOTH_BELOW);
    ListCell cell = seq.firstCell();
    ChannelPoint info = (ChannelPoint) cell.getInfo();
    double curY = info.getY();
     // search predecessor point
    while (src.getX() > info.getX()) {
      curY = info.getY();
      cell = cell.succ();
      if (z) break;
      info = (ChannelPoint) cell.getInfo();
    }
    ListCell src_cell = seq.insertBefore(src, cell);
    // the biggest y covered by the segment
    double upY = curY;
    // search successor point
    while ((cell != null) && (trg.getX() >= ((ChannelPoint) cell.getInfo()).getX()))
    {
      // remove the point from the sequence, keep its y for the target and save the biggest y
      curY = ((ChannelPoint) cell.getInfo()).getY();
      upY = Math.max(curY, upY);
      seq.removeCell( cell);
      cell = cell.succ();
      if (cell==null || z) break;
    }
    cell = src_cell.pred();

    //the target must be insert above all its predecessors,
    //that does not end too near beside one of this but at a different border
    if (cell != null) {
      ChannelPoint predecessor = (ChannelPoint) src_cell.pred().getInfo();
      if ((predecessor.getX() + VALID_DISTANCE > src.getX())
          && (predecessor.upper != src.upper)){
         // now check if there is a skip
        if ((src_cell.pred().pred()) != null){
          upY = Math.max(upY, ((ChannelPoint) src_cell.pred().pred().getInfo()).getY());
        }
      }
    }
    if (src_cell.succ() != null){
      ChannelPoint successor = (ChannelPoint) src_cell.succ().getInfo();
      //the target must be inserted above its successor,
      //that does not begin too near beside it and at a different border
      if (((successor.getX() - VALID_DISTANCE) < trg.getX())
          && (successor.upper != trg.upper)){
        upY = Math.max(upY, successor.getY());
      }
    }
    //set upY for the source of the segment
    src_cell.setInfo( new ChannelPoint(segment.start.getX(), upY+1));
    seq.insertAfter(new ChannelPoint(segment.end.getX(), curY), src_cell);
    //now set up the segments rank
    segment.rank = (int) Math.round(upY+1);
    //calculate the maximum rank used so far
    maxRank = Math.max(maxRank, segment.rank);
  }

  //try to find segment whereas its key was registered
  private Segment findSegment(Object key){
    Segment segment = (Segment) segments.get(key);
    if (segment == null){
      Object segmentKey = groupKeys.get(key);
      if (segmentKey != null){
        return (Segment) segments.get(segmentKey);
      } else {
        throw new IllegalArgumentException("No such key registered!");
      }
    } else {
      return segment;
    }


  }

  /**
   * Returns whether this router ignores segments that lie within an epsilon range.
   * @return boolean.
   * @see #getEpsilon()
   */
  public boolean isEpsilonChannelIgnored() {
    return this.epsilonChannelIgnored;
  }

  /**
   * Sets whether this router ignores segments that lie within an epsilon range.
   * @param epsilonChannelIgnored whether such segments are ignored
   * @see #setEpsilon(double)
   */
  public void setEpsilonChannelIgnored(boolean epsilonChannelIgnored) {
    this.epsilonChannelIgnored = epsilonChannelIgnored;
  }

  /**
   * Returns the epsilon range used by this router, i.e., the extent along the
   * channel below which a segment is ignored.
   * @return double the epsilon range used by this router
   */
  public double getEpsilon() {
    return this.epsilon;
  }

  /**
   * Sets the epsilon range used by this router, i.e., the extent along the
   * channel below which a segment is ignored.
   * @param epsilon double
   */
  public void setEpsilon(double epsilon) {
    this.epsilon = epsilon;
  }

  /**
   * Used to compare the <code>Segment</code>' orientation
   */
  private class SegmentComparator
      implements Comparator {
    /**
     * Compares two Objects, that are both Segment
     * and aren't null.
     * @param obj1 Object first object of type Segment.
     * @param obj2 Object second object of type Segment.
     * @return int negative when first object lower.
     */
    public int compare(Object obj1, Object obj2) {
      Segment s1 = (Segment) obj1;
      Segment s2 = (Segment) obj2;
      double c;
      
      //first position is essential
      byte pos1 = s1.position(middleCoord);
      byte pos2 = s2.position(middleCoord);
      if (pos1 != pos2) return pos1-pos2;
      //same position

      switch(pos1){
        case Segment.BOTH_BELOW: {
          if ((s1.start.x > s2.start.x) && (s1.end.x < s2.end.x))
            return -1;
          if ((s2.start.x > s1.start.x) && (s2.end.x < s1.end.x))
            return 1;
          if (s1.end.x < s2.start.x)
            return -1;
          if (s2.end.x < s1.start.x)
            return 1;
          break;
        }
        case Segment.BOTH_ABOVE: {
          if ((s1.start.x < s2.start.x) && (s1.end.x > s2.end.x))
            return -1;
          if ((s2.start.x < s1.start.x) && (s2.end.x > s1.end.x))
            return 1;
          if (s1.end.x < s2.start.x)
            return -1;
          if (s2.end.x < s1.start.x)
            return 1;
          break;
        }
        case Segment.START_BELOW: {
          if ((s1.start.x > s2.start.x) && (s1.end.x > s2.end.x))
            return -1;
          if ((s2.start.x > s1.start.x) && (s2.end.x > s1.end.x))
            return 1;
          if ((s1.start.x == s2.start.x) && (s1.end.x == s2.end.x))
            return 0;
          if (s1.start.x == s2.start.x)
            return ((s1.end.x > s2.end.x) ? -1 : 1);
          if (s1.end.x == s2.end.x)
            return ((s1.start.x > s2.start.x) ? -1 : 1);
          return ((s1.start.x <= s2.start.x) ? -1 : 1);
        }
        case Segment.END_BELOW: {
          if ((s1.start.x < s2.start.x) && (s1.end.x < s2.end.x))
            return -1;
          if ((s2.start.x < s1.start.x) && (s2.end.x < s1.end.x))
            return 1;
          if ((s1.start.x == s2.start.x) && (s1.end.x == s2.end.x))
            return 0;
          if (s1.start.x == s2.start.x)
            return ((s1.end.x < s2.end.x) ? -1 : 1);
          if (s1.end.x == s2.end.x)
            return ((s1.start.x < s2.start.x) ? -1 : 1);
          return ((s1.start.x >= s2.start.x) ? -1 : 1);
        }
      }
      if ((c=(s1.start.x - s2.start.x)) == 0){
        if ((c=(s1.end.x - s2.end.x)) == 0){
          if ((c=(s1.start.x - s2.start.x)) > 0)
          {
            return -1;
          }
          else if (c < 0)
          {
            return 1;
          }
          else
          {
            return 0;
          }
        }else
        return ( c > 0 ? 1 : -1 );
      }else
        return ( c > 0 ? 1 : -1 );
    }
  }

  /**
   * Represents the coordinates on the channel based on their supposed position
   * = right(up)- or leftSide(down).<br>
   * This is used to determine the subchannel.
   */
  private static class ChannelPoint extends Point2D.Double {
    boolean upper;


    ChannelPoint( double a, double b)
    {
      this( a, b, true);
    }

    ChannelPoint( double a, double b, boolean position)
    {
      super( a, b);
      upper = position;
    }
  }
}
