/*
 * Moves graph nodes by fish-eye distortion. Each node center is passed through Zoom functions that
 * enlarge distances near a focus point and push farther points outward, so the mapping has no
 * jumps. GraphZoomer collects zooms with addRadialZoom and addRectangularZoom, and in doLayout it
 * feeds node centers through them in the order they were added before writing each center back.
 * The static zoom helpers apply a single zoom once. RadialZoom rescales the distance from the
 * center along the same ray, while RectangularZoom rescales the x and y offsets separately.
 */
package y.layout.transformer;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import y.base.Graph;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.Layouter;

/**
 * This is an implementation of the {@link y.layout.Layouter} interface that
 * applies radial and rectangular zoom functions to the given graph.
 */
public class GraphZoomer implements Layouter {

  /**
   * A Zoom object that applies a specific zoom function.
   */
  public interface Zoom {
    /**
     * Modifies a point's coordinates.
     */
    public void modifyPosition(Point2D.Double point);
  }

  /**
   * Holds Zoom instances in insertion order. Nothing removes them, so each doLayout call reapplies
   * the zooms added so far.
   */
  private List zoomers = new ArrayList();
  
  /**
   * Creates an instance of a {@link RadialZoom} that will be applied on the given 
   * graph later.
   * @see {@link #doLayout}
   */
  public void addRadialZoom ( YPoint center, double innerRadius, double outerRadius, double zoomFactor ) {
    zoomers.add ( new RadialZoom(center, innerRadius, outerRadius, zoomFactor));
  }
  
  /**
   * Creates an instance of a {@link RectangularZoom} that will be applied on the given 
   * graph later.
   * @see {@link #doLayout}
   */
  public void addRectangularZoom ( YPoint center, double innerRadius, double outerRadius, double aspectRatio, double zoomFactor ) {
    zoomers.add ( new RectangularZoom(center, innerRadius, outerRadius, aspectRatio, zoomFactor));
  }
  
  /**
   * Returns true.
   */
  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  /**
   * Modifies the coordinates for all nodes in the given graph.
   */
  public void doLayout(LayoutGraph graph) {
    int flag = GraphTransformer.stopFlag;
    // One point object is reused for all nodes; its coordinates are reloaded from the node center
    // before the zooms run.
    Point2D.Double pos = new Point2D.Double();
    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next() ) {
      pos.x = graph.getCenterX(nc.node());
      pos.y = graph.getCenterY(nc.node());
      // Zooms are chained: each one receives the position produced by the previous one, so the
      // order of the add calls changes the result.
      for ( int i = 0; i < zoomers.size(); i++ ) {
        ((Zoom)zoomers.get(i)).modifyPosition(pos);
        if (flag != 0) return;
      }
      // The node is moved only after the chain finishes, so the graph never holds an intermediate
      // position.
      graph.setCenter(nc.node(), pos.x, pos.y );
      if (flag != 0) break;
    }
  }
  
  /**
   * Applies radial fish-eye zoom around the given center to the given graph.
   */
  public static final void zoomRadial ( LayoutGraph graph, double centerX, double centerY, double innerRadius, double outerRadius, double zoomFactor ) {
    // A new RadialZoom is built on each call, so its curve constants are recomputed; the
    // four-argument constructor uses aspect ratio 1, which makes the zone circular.
    zoom ( graph, new RadialZoom ( new YPoint( centerX, centerY), innerRadius, outerRadius, zoomFactor ) );
  }
  
  /**
   * Applies rectangular fish-eye zoom around the given center to the given graph.
   */
  public static final void zoomRectangular ( LayoutGraph graph, double centerX, double centerY, double innerRadius, double outerRadius, double aspectRatio, double zoomFactor ) {
    zoom ( graph, new RectangularZoom ( new YPoint(centerX, centerY), innerRadius, outerRadius, aspectRatio, zoomFactor ) );
  }
  
  /**
   * Applies the specified Zoom to this graph.
   */
  public static final void zoom(LayoutGraph graph, Zoom zoomer) {
    int flag = GraphTransformer.stopFlag;
    Point2D.Double pos = new Point2D.Double();
    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      pos.x = graph.getCenterX(nc.node());
      pos.y = graph.getCenterY(nc.node());
      zoomer.modifyPosition(pos);
      graph.setCenter(nc.node(), pos.x, pos.y);
      if (flag != 0) break;
    }
  }
  
  /**
   * Maps a point's distance r from the center to a new distance along the same ray. Inside
   * innerRadius it is r*zoomFactor, between the radii it is a quadratic blend, and past
   * outerRadius the point is shifted outward by a constant.
   */
  private static final class RadialZoom implements Zoom {
    private YPoint center;
    private double innerRadius;
    private double outerRadius;
    private double zoomFactor;
    private double curveCoefficient;
    private double offset;
    private double aspectRatio;
    
    public RadialZoom ( YPoint center, double innerRadius, double outerRadius, double zoomFactor ) {
      this ( center, innerRadius, outerRadius, 1, zoomFactor );
    }
    
    public RadialZoom ( YPoint center, double innerRadius, double outerRadius, double aspectRatio, double zoomFactor ) {
      int flag = GraphTransformer.stopFlag;
      this.center = center;
      this.innerRadius = innerRadius; this.outerRadius = outerRadius;
      this.zoomFactor = zoomFactor;
      this.aspectRatio = aspectRatio;
      // Chosen so the blend's slope, zoomFactor - 2(r - innerRadius)c, equals zoomFactor at
      // innerRadius and 1 at outerRadius, which matches both neighbouring parts.
      curveCoefficient = ( zoomFactor - 1.0d )/ ( 2.0d*(outerRadius - innerRadius) );
      // This is the blend's value at r = outerRadius, so the outer part offset + r - outerRadius
      // continues it without a jump. For example, inner 10, outer 30 and zoom 2 give c = 1/40 and
      // offset = 60 - 400/40 = 50.
      offset = zoomFactor * outerRadius - curveCoefficient * (outerRadius - innerRadius)*(outerRadius - innerRadius);
      if ( flag != 0 ) {
        Graph.stateFlag = !Graph.stateFlag;
      }
    }
    
    public void modifyPosition ( Point2D.Double pos ) {
      int flag = GraphTransformer.stopFlag;
      double dx = pos.x - center.x;
      // Dividing dy by aspectRatio makes the zone an ellipse stretched vertically by aspectRatio;
      // the scaled y offset is multiplied back by it below.
      double dy = (pos.y - center.y)/aspectRatio;
      double radius = Math.sqrt(dx*dx + dy*dy);
      
      double scaledRadius;
      
      // A point at the center stays put, and returning here avoids dividing by a zero radius
      // below.
      if ( radius == 0 )
        return;
    
      if ( radius < innerRadius ) {
        scaledRadius = radius*zoomFactor;
        if ( flag == 0 ) {
          pos.x = center.x + dx*scaledRadius/radius;
          pos.y = center.y + aspectRatio*dy*scaledRadius/radius;
          return;
        }
      }
      
      if ( radius < outerRadius ) {
        // With the numbers above, r = 5 maps to 10, r = 20 maps to 40 - 100/40 = 37.5, and r = 40
        // maps to 50 + 10 = 60.
        scaledRadius = radius*zoomFactor - (radius - innerRadius)*(radius - innerRadius)*curveCoefficient;
        if ( flag != 0  ) {
          scaledRadius = offset + radius - outerRadius;
        }
      } else {
        scaledRadius = offset + radius - outerRadius;
      }
      // Scaling dx and dy by scaledRadius/radius keeps the direction from the center and changes
      // only the distance.
      pos.x = center.x + dx*scaledRadius/radius;
      pos.y = center.y + aspectRatio * dy * scaledRadius/radius;
    }
  }
  
  /**
   * Applies RadialZoom's one-dimensional distance profile separately to |dx| and to
   * |dy|*aspectRatio. The bands are therefore rectangles whose half-height is the half-width
   * divided by aspectRatio.
   */
  private static final class RectangularZoom implements Zoom {
    private YPoint center;
    private double aspectRatio;
    private double innerRadius;
    private double outerRadius;
    private double zoomFactor;
    private double curveCoefficient;
    private double offset;
    public RectangularZoom(YPoint center, double innerRadius, double outerRadius, double aspectRatio, double zoomFactor ) {
      int flag = GraphTransformer.stopFlag;
      this.center = center;
      this.innerRadius = innerRadius;
      this.outerRadius = outerRadius;
      this.aspectRatio = aspectRatio;
      this.zoomFactor = zoomFactor;
      curveCoefficient = ( zoomFactor - 1.0 )/( 2.0*(outerRadius - innerRadius) );
      offset = zoomFactor * outerRadius - curveCoefficient * (outerRadius - innerRadius)*(outerRadius - innerRadius);
      if ( Graph.stateFlag ) {
        flag++;
        GraphTransformer.stopFlag = flag;
      }
    }
    
    public void modifyPosition( Point2D.Double pos ) {
      int flag = GraphTransformer.stopFlag;
      double dx = pos.x - center.x;
      double dy = pos.y - center.y;
      double value = Math.abs(dx);
      double scaledValue;
      
      // Only the exact center is left unchanged; a point with just one zero offset still has its
      // other axis rescaled.
      if ( dx == 0 && dy == 0 )
        return;

      // This is the inner band on x. The y axis is then handled inside this branch with the same
      // three bands before returning.
      if ( value < innerRadius ) {
        scaledValue = value*zoomFactor;
        if ( flag ==0 ) {
          pos.x = center.x + ( dx > 0 ? scaledValue : -scaledValue);

          // The y distance is multiplied by aspectRatio so that the same radii can be compared
          // against it.
          value = Math.abs(dy)*aspectRatio;

          if ( value < innerRadius ) {
            scaledValue = value*zoomFactor;
            if ( flag == 0 ) {
              pos.y = center.y + ( dy > 0 ? scaledValue : -scaledValue)/aspectRatio;
              return;
            }
          }
          if ( value < outerRadius ) {
            scaledValue = value*zoomFactor - (value - innerRadius)*(value - innerRadius)*curveCoefficient;
            if ( flag != 0 ) {
              scaledValue = offset + value - outerRadius;
            }
          } else {
            scaledValue = offset + value - outerRadius;
          }
          pos.y = center.y + ( dy > 0 ? scaledValue : -scaledValue)/aspectRatio;
          return;
        }
      }
      
      if ( value < outerRadius ) {
        scaledValue = value * zoomFactor - (value - innerRadius)*(value - innerRadius)*curveCoefficient;
        if ( flag != 0 ) {
          scaledValue = offset + value - outerRadius;
        }
      } else {
        scaledValue = offset + value - outerRadius;
      }
      
      // The sign of dx is restored after scaling the absolute value, so the point stays on its
      // side of the center.
      pos.x = center.x + ( dx > 0 ? scaledValue : -scaledValue);
      
      // Here y goes through the same inner, blend and outer bands as x, independently of the x
      // result.
      value = Math.abs(dy) * aspectRatio;
    
      if ( value < innerRadius ) {
        scaledValue = value*zoomFactor;
        if ( flag == 0 ) {
          pos.y = center.y + ( dy > 0 ? scaledValue : -scaledValue)/aspectRatio;
          return;
        }
      }
      if ( value < outerRadius ) {
        scaledValue = value * zoomFactor - (value - innerRadius)*(value - innerRadius)*curveCoefficient;
        if ( flag != 0 ) {
          scaledValue = offset + value - outerRadius;
        }
      } else {
        scaledValue = offset + value - outerRadius;
      }
      
      // Dividing by aspectRatio undoes the scaling applied to |dy| before the profile.
      pos.y = center.y + ( dy > 0 ? scaledValue : -scaledValue)/aspectRatio;
    }
  }
}
