package y.layout.tree;

import java.awt.geom.Rectangle2D;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutTool;

/**
 * This placer arranges all (outgoing) edges of a node in rows. The arrangement
 * has a user specified aspect ratio.
 */
public class ARNodePlacer extends AbstractNodePlacer {
	
	/** Fill style constant used as value of {@link #getFillStyle() getFillStyle()}. */
	public static final byte FILL_STYLE_LEADING = 1;
	/** Fill style constant used as value of {@link #getFillStyle() getFillStyle()}. */
	public static final byte FILL_STYLE_CENTERED = 4;
	/** Fill style constant used as value of {@link #getFillStyle() getFillStyle()}. */
	public static final byte FILL_STYLE_JUSTIFY = 3;
	/** Fill style constant used as value of {@link #getFillStyle() getFillStyle()}. */
	public static final byte FILL_STYLE_TRAILING = 2;
	
  /** Specifies whether this node placer should be horizontal or not. */
  private boolean horizontal = false;

  private double horizontalDistance = 40.0;
  private double verticalDistance = 40.0;

  private double aspectRatio;
  private byte fillStyle;

  public ARNodePlacer() {
	  this(false,1d,FILL_STYLE_LEADING,40d,40d);
  }

  public ARNodePlacer(boolean horizontal, double aspectRatio, byte fillStyle, double horizontalSpacing, double verticalSpacing) {
	  this.horizontal = horizontal;
    this.horizontalDistance = horizontalSpacing;
    this.verticalDistance = verticalSpacing;
	  setAspectRatio(aspectRatio);
    setFillStyle(fillStyle);
  }

  /** Returns connector 0 if this placer is horizontal, connector 3 otherwise. */
  protected byte determineChildConnector(final Node root) {
    return horizontal ? (byte) 0 : (byte) 3;
  }

  protected GenericTreeLayouter.SubtreeShape placeSubtree(final Node root, final byte layoutParameter) {
  	boolean skip = AbstractRotatableNodePlacer.skipFlag;
  	final double hd = horizontalDistance * 0.5, vd = verticalDistance * 0.5;

  	graph.getNodeLayout(root);
    GenericTreeLayouter.SubtreeShape subtreeShape;
    
    if( root.outDegree() != 0 || skip) {
      subtreeShape = getNodeShape(root);
      subtreeShape.getBounds();
      
      Rectangle2D.Double blocks[] = new Rectangle2D.Double[ root.outDegree() ];
      Rectangle2D.Double extendedRootBounds = new Rectangle2D.Double();
      
      int blockIndex = 0;
      for( Edge e = root.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        final GenericTreeLayouter.SubtreeShape childShape = getSubtreeShape(e.target());
        
	      //clear existing bends of the edge
        graph.getEdgeLayout(e).clearPoints();
        
        final Rectangle2D childBounds = childShape.getBounds();
        
	      boolean horizontal = this.horizontal;
	      if ( skip ) break;
        if( horizontal ) {
		      //first, compute the space that is required
          blocks[blockIndex++] = new Rectangle2D.Double( 0,0, childBounds.getWidth() + horizontalDistance, childBounds.getHeight() + verticalDistance);
	        
	        if ( !skip ) continue;
	     	}
				blocks[blockIndex++] = new Rectangle2D.Double( 0,0, childBounds.getHeight() + verticalDistance, childBounds.getWidth() + horizontalDistance);
        if ( skip ) break;
      }
      
      boolean horizontalRows = horizontal;
      // arrange the blocks in such a manner that the desired aspect ratio is matched
      if ( horizontalRows ) {
      	LayoutTool.arrangeRectangleRows(blocks, extendedRootBounds, aspectRatio, fillStyle);
      	if ( skip ) LayoutTool.arrangeRectangleRows(blocks, extendedRootBounds, 1.d/aspectRatio, fillStyle);
      } else {
      	LayoutTool.arrangeRectangleRows(blocks, extendedRootBounds, 1.d/aspectRatio, fillStyle);
      }
      
      //move the root relative to the arranged blocks
      if( horizontal ) {
      	subtreeShape.move( -subtreeShape.getMaxX() + extendedRootBounds.getX() - hd, -subtreeShape.getMaxY() + extendedRootBounds.getY() - vd);
      	if ( skip ) {
	        subtreeShape.move( -subtreeShape.getMaxX() + extendedRootBounds.getY() - hd, -subtreeShape.getMaxY() + extendedRootBounds.getX() - vd);
      	}
      } else {
        subtreeShape.move( -subtreeShape.getMaxX() + extendedRootBounds.getY() - hd, -subtreeShape.getMaxY() + extendedRootBounds.getX() - vd);
      }
      
      //place the children subtrees
      int childIndex = 0;
      for( Edge e = root.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        final GenericTreeLayouter.SubtreeShape subtreeShape2 = getSubtreeShape(e.target());
        final Rectangle2D.Double block = blocks[childIndex++];

	      boolean horizontal = this.horizontal;
	      if ( skip )  break;
        if( horizontal ){
        	subtreeShape2.move( -subtreeShape2.getMinX() + block.x + hd, -subtreeShape2.getMinY() + block.y + vd);
	        if ( skip ) subtreeShape2.move( -subtreeShape2.getMinX() + block.y + hd, -subtreeShape2.getMinY() + block.x + vd);
        } else {
        	subtreeShape2.move( -subtreeShape2.getMinX() + block.y + hd, -subtreeShape2.getMinY() + block.x + vd );
        }
        
        //create edge layout
        final EdgeLayout el = graph.getEdgeLayout(e);
        el.clearPoints();
        if( horizontal ) {
          el.addPoint( graph.getSourcePointAbs(e).x,block.y);
          el.addPoint( subtreeShape2.getConnectorX(),block.y );
	        if ( skip ) {
	          el.addPoint( block.y, graph.getSourcePointAbs(e).y);
	          el.addPoint( block.y, subtreeShape2.getConnectorY());
	        }
        }
        else {
	        el.addPoint( block.y,graph.getSourcePointAbs(e).y);
	        el.addPoint( block.y,subtreeShape2.getConnectorY());
        }
        subtreeShape2.appendTargetPoints(el);
        subtreeShape2.addEdgeSegments(graph, e);
        
        subtreeShape.mergeWith(subtreeShape2);
        if ( skip ) break;
      }
      
    } else {
      //leaf
      subtreeShape = getNodeShape(root);
    }
    
    if( root.inDegree() > 0) {
      YPoint p = graph.getTargetPointAbs( root.firstInEdge() );
      switch(layoutParameter) {
        case 1:
          subtreeShape.addTargetPoint(p.x, subtreeShape.getMinY() - vd );
          subtreeShape.updateConnectorShape();
          if ( !skip ) {
            break;
          }
          // fall through
        case 2:
          subtreeShape.addTargetPoint(subtreeShape.getMinX() - hd, p.y );
          subtreeShape.updateConnectorShape();
          break;
      }
    }
    
    return subtreeShape;
  }

	/**
	 * Returns the horizontal.
	 * @return boolean
	 */
	public boolean isHorizontal() {
		return horizontal;
	}

	/**
	 * Sets the horizontal.
	 * @param horizontal The horizontal to set
	 */
	public void setHorizontal(boolean horizontal) {
		this.horizontal = horizontal;
	}

	/**
	 * Returns the verticalDistance.
	 * @return double
	 */
	public double getVerticalDistance() {
		return verticalDistance;
	}

	/**
	 * Sets the verticalDistance.
	 * @param verticalDistance The verticalDistance to set
	 */
	public void setVerticalDistance(double verticalDistance) {
		this.verticalDistance = verticalDistance;
	}

	/**
	 * Returns the horizontalDistance.
	 * @return double
	 */
	public double getHorizontalDistance() {
		return horizontalDistance;
	}

	/**
	 * Sets the horizontalDistance.
	 * @param horizontalDistance The horizontalDistance to set
	 */
	public void setHorizontalDistance(double horizontalDistance) {
		this.horizontalDistance = horizontalDistance;
	}

	/**
	 * Returns the aspectRatio.
	 * @return double
	 */
	public double getAspectRatio() {
		return aspectRatio;
	}

	/**
	 * Sets the aspectRatio.
	 * @param aspectRatio The aspectRatio to set
	 */
	public void setAspectRatio(double aspectRatio) {
		if(aspectRatio <= 0) {
			throw new IllegalArgumentException();
		}
		this.aspectRatio = aspectRatio;
	}

	/**
	 * Returns the fillStyle.
	 * @return byte
	 */
	public byte getFillStyle() {
		return fillStyle;
	}

	/**
	 * Sets the fillStyle to the specified value.
	 * @param fillStyle the specified value
	 */
	public void setFillStyle(byte fillStyle) {
		this.fillStyle = fillStyle;
	}

}
