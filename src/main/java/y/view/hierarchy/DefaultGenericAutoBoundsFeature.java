package y.view.hierarchy;

import java.awt.Dimension;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;

import y.base.Node;
import y.base.NodeCursor;
import y.geom.YDimension;
import y.geom.YInsets;
import y.view.GenericNodeRealizer;
import y.view.Graph2D;
import y.view.NodeLabel;
import y.view.NodeRealizer;

/**
 * Default implementation of the interfaces
 * {@link GenericGroupNodeRealizer.GenericAutoBoundsFeature GenericAutoBoundsFeature},
 * {@link y.view.GenericNodeRealizer.GenericSizeConstraintProvider GenericSizeConstraintProvider}
 * and {@link y.view.GenericNodeRealizer.LabelBoundsChangedHandler LabelBoundsChangedHandler}.
 * This class serves as a default feature for {@link GenericGroupNodeRealizer}.
 * @see GenericGroupNodeRealizer.GenericAutoBoundsFeature
 */
public class DefaultGenericAutoBoundsFeature implements GenericGroupNodeRealizer.GenericAutoBoundsFeature, GenericNodeRealizer.LabelBoundsChangedHandler, GenericNodeRealizer.GenericSizeConstraintProvider {

  private boolean considerNodeLabelSize;
  
  /**
   * Creates an instance of <code>DefaultGenericAutoBoundsFeature</code> with
   * the property {@link #considerNodeLabelSize} set to <code>false</code>.
   */
  public DefaultGenericAutoBoundsFeature() {
    this(false);
  } 

  /**
   * Creates an instance <code>DefaultGenericAutoBoundsFeature</code> with
   * the property {@link #considerNodeLabelSize} set to <code>considerNodeLabelSize</code>.
   * @param considerNodeLabelSize a flag that indicates whether the size of
   * the label node should be taken into account while calculating the bounds of a group node
   */
  public DefaultGenericAutoBoundsFeature(boolean considerNodeLabelSize) {
    this.considerNodeLabelSize = considerNodeLabelSize;
  }

  /**
   * Returns whether the size of the label node should be taken into account 
   * while calculating the bounds of a group node.
   * @return <code>true</code> if the size of the label node should be taken into 
   * account while calculating the bounds of a group node, <code>false</code> otherwise. 
   * @see #setConsiderNodeLabelSize(boolean)
   */
  public boolean isConsiderNodeLabelSize() {
    return considerNodeLabelSize;
  }

  /**
   * Sets whether the size of the label node should be taken into account while 
   * calculating the bounds of a group node.
   * @param considerNodeLabelSize a flag that indicates whether the size of the 
   * label node should be taken into account while calculating the bounds of a group node
   * @see #isConsiderNodeLabelSize()
   */
  public void setConsiderNodeLabelSize(boolean considerNodeLabelSize) {
    this.considerNodeLabelSize = considerNodeLabelSize;
  }

  /** 
   * Determines whether the given node <i>does not</i> have child nodes.
   */
  private boolean hasNoChildren(NodeRealizer r) {
    HierarchyManager hm = getHierarchyManager(r);
    return hm == null || !hm.getChildren(r.getNode()).ok();
  }

  /**
   * Recalculates the bounds of the given node realizer and sets the new bounds. 
   * @param r the realizer which bounds need to be recalculated
   */
  public void recalculateBounds(NodeRealizer r) {
    if (r instanceof GenericGroupNodeRealizer) {
      GenericGroupNodeRealizer ggnr = (GenericGroupNodeRealizer)r;
      if (!ggnr.isAutoResize()) {
        return;
      }
      ggnr.setBoundsDirty(false);
      
      if (ggnr.isGroupClosed() || hasNoChildren(ggnr)) { // group is closed or is not yet filled with child nodes
        YDimension min = getMinimumSize(r);
        if (min == null) {
          if (isConsiderNodeLabelSize()) {
            Dimension2D d2d = calculateMinimalLabelSize(ggnr);
            min = new YDimension(d2d.getWidth(), d2d.getHeight()); 
          }
          else {
            min = new YDimension(1d, 1d);
          }
        }
        double w = ggnr.getWidth();
        double h = ggnr.getHeight();
        boolean resize = false;
        if (w < min.getWidth()) {
          resize = true;
          w = min.getWidth();
        }
        if (h < min.getHeight()) {
          resize = true;
          h = min.getHeight();
        }
        if (resize) {
          ggnr.setFrame(ggnr.getX(), ggnr.getY(), w, h);
        }
        return;
      }
      Rectangle2D r2d = calcMinimumBounds(r);
      r.setFrame(r2d.getX(), r2d.getY(), r2d.getWidth(), r2d.getHeight());
    }
  }

  /**
   * Calculates the minimum bounds of the given node realizer.
   * @param r the realizer which bounds need to be calculated
   * @return The minimum bounds of the given node realizer.
   */
  protected Rectangle2D calcMinimumBounds(NodeRealizer r) {
    double x = r.getX();
    double y = r.getY();
    double w = r.getWidth();
    double h = r.getHeight();
    Rectangle2D bounds = new Rectangle2D.Double(x,y,w,h);
    if (r instanceof GenericGroupNodeRealizer) {
      GenericGroupNodeRealizer ggnr = (GenericGroupNodeRealizer) r;
      YInsets in = ggnr.getBorderInsets();
      bounds = calcMinimumInsetBounds(r);
      double bx = bounds.getX() - in.left;
      double by = bounds.getY() - in.top;
      double bw = 0d;
      double bh = 0d;

      if (isConsiderNodeLabelSize()) {
        Dimension2D d2d = calculateMinimalLabelSize(ggnr);
        bw = Math.max(bounds.getWidth() + in.left + in.right, d2d.getWidth());
        bh = Math.max(bounds.getHeight() + in.top + in.bottom, d2d.getHeight());
      }
      else {
        bw = bounds.getWidth() + in.left + in.right;
        bh = bounds.getHeight() + in.top + in.bottom;
      }
      bounds.setFrame(bx, by, bw, bh);
    }
    return bounds;
  }

  /**
   * Calculates the minimum size of the label of the node realizer and its state label. 
   */
  protected Dimension2D calculateMinimalLabelSize(NodeRealizer ggnr) {
    double bw = 0d;
    double bh = 0d;
    Dimension size = new Dimension();
    if (ggnr.labelCount() > 0) {
      NodeLabel label = ggnr.getLabel();
      byte autoSizePolicy = label.getAutoSizePolicy();
      if (autoSizePolicy == 4) {
        bw = label.getContentWidth();
        bh = label.getContentHeight();
      } else if (autoSizePolicy != 0) {
        boolean offsetDirty = label.isOffsetDirty();
        boolean sizeDirty = label.isSizeDirty();
        double cWidth = label.getContentWidth();
        double cHeight = label.getContentHeight();
        // temporarily switch off auto sizing to measure the label's natural size
        label.internalSetAutoSizePolicy((byte) 0);
        label.calculateSize();
        bw = label.getContentWidth();
        bh = label.getContentHeight();
        label.internalSetAutoSizePolicy(autoSizePolicy);

        // restore the original content width/height
        label.setContentSize(cWidth, cHeight);
        label.internalSetSizeDirty(sizeDirty);
        label.internalSetOffsetDirty(offsetDirty);
      } else {
        bw = label.getContentWidth();
        bh = label.getContentHeight();
      }

      double sw = 0d;
      double sh = 0d;
      if (ggnr instanceof GenericGroupNodeRealizer) {
        GenericGroupNodeRealizer ggnr1 = (GenericGroupNodeRealizer)ggnr;
        String configuration = ggnr1.getConfiguration();
        GenericNodeRealizer.Painter painter = (GenericNodeRealizer.Painter)
            GenericNodeRealizer.getFactory().getImplementation(configuration, (painterClass == null ? (painterClass = classForName("y.view.GenericNodeRealizer$Painter")) : painterClass));
        if (painter instanceof GroupNodePainter) {
          NodeLabel sl = ((GroupNodePainter) painter).getStateLabel(ggnr);
          if (sl != null) {
            sw = sl.getWidth();
            sh = sl.getHeight();
          }
        }
      }

      bw = bw + sw;
      bh = Math.max(bh, sh);
      size.setSize(bw, bh); 
    }
    return size;
  }
  
  /**
   * Calculates the minimum inset bounds of the given node realizer
   * {@link #calcMinimumBounds(y.view.NodeRealizer) calcMinimumBounds()}.
   * The {@link #getAutoBoundsInsets(y.view.NodeRealizer) automaticly calculated Insets}
   * will be added to the calculation minimum group bounds of this group realizer.
   * @param r the realizer which bounds need to be calculated 
   * @return the minimum inset bounds of the given realizer. 
   */
  public Rectangle2D calcMinimumInsetBounds(NodeRealizer r) {
    Rectangle2D bounds = calcMinimumGroupBounds(r);  
    YInsets in = getAutoBoundsInsets(r);

    if (bounds != null) {
      bounds.setFrame(bounds.getX() - in.left, 
                      bounds.getY() - in.top,
                      bounds.getWidth() + in.left + in.right,
                      bounds.getHeight() + in.top + in.bottom);
    }
    return bounds;
  }
  
  /**
   * Calculates the bounds occupied by the children of the node 
   * associated with the given node realizer.
   * @param nr the realizer which bounds need to be calculated 
   * @return the bounds occupied by the children of the node associated 
   * with the given node realizer. 
   */
  public Rectangle2D calcMinimumGroupBounds(NodeRealizer nr) {
    if (nr instanceof GenericGroupNodeRealizer) {
      GenericGroupNodeRealizer ggnr = (GenericGroupNodeRealizer) nr;
      YInsets in = getAutoBoundsInsets(ggnr);
      if (ggnr.isGroupClosed() || hasNoChildren(ggnr)) {
        Rectangle2D bbox = new Rectangle2D.Double(nr.getX(), nr.getY(), 
            in.left + in.right, in.top + in.bottom);
        return bbox;
      }
      Rectangle2D.Double r2dbounds = new Rectangle2D.Double(-1, -1, -1, -1);
      
      HierarchyManager hm = getHierarchyManager(nr);
      if (hm != null) {
        Node node = ggnr.getNode();
        Graph2D graph = (Graph2D)node.getGraph();
      
        if (hm.isGroupNode(node) && hm.getChildren(node).size() > 0) {
          for (NodeCursor nc = hm.getChildren(node); nc.ok(); nc.next()) {
            Node n = nc.node();
            graph.getRealizer(n).calcUnionRect(r2dbounds);
          }
          return r2dbounds;
        }
      }
      // return the size of the group node without children
      in = getAutoBoundsInsets(ggnr);
      r2dbounds = new Rectangle2D.Double(nr.getX() + in.left, nr.getY() + in.top,
          nr.getWidth() - in.left - in.right, nr.getHeight() - in.top - in.bottom);
      return r2dbounds;
    } else {
      return new Rectangle2D.Double(nr.getX(), nr.getY(), nr.getWidth(), nr.getHeight());
    } 
  }

  /**
   * Calculates the Insets a node realizer's bounds must hold so that the
   * visible label of a group node is not cropped when the node is resized.
   * The Insets are computed from the position, size and autoSizePolicy
   * of the realizer's first label.
   * The <code>minimalInsets</code> of the given realizer will be added to the calculated Insets.
   * @param nr the GenericGroupNodeRealizer for which the auto bounds Insets shall be computed
   * @return a YInsets object which specifies the insets (amount to be added to the
   * top/bottom/left/right) of the given node realizer's bounds.
   */
  public YInsets getAutoBoundsInsets(NodeRealizer nr) {
    if (nr instanceof GenericGroupNodeRealizer) {
      GenericGroupNodeRealizer r = (GenericGroupNodeRealizer) nr;
      
      double top = 0.0d;
      double bottom = 0.0d;
      double left = 0.0d;
      double right = 0.0d;
      
      // get group node label position and height
      if (r.labelCount() > 0) {
        NodeLabel l = r.getLabel();
        if (l.isVisible()) {
          switch (l.getPosition()) {
            case 102:
            case 117:
            case 118:
              if (l.getAutoSizePolicy() != 2 &&
                  l.getAutoSizePolicy() != 3) {
                top = l.getHeight();
              }
              break;
            case 101:
            case 119:
            case 120:
              if (l.getAutoSizePolicy() != 2 &&
                  l.getAutoSizePolicy() != 3) {
                bottom = l.getHeight();
              }
              break;
            case 115:
              if (l.getAutoSizePolicy() != 1 &&
                  l.getAutoSizePolicy() != 3) {
                left = l.getWidth();
              }
              break;
            case 116:
              if (l.getAutoSizePolicy() != 1 &&
                  l.getAutoSizePolicy() != 3) {
                right = l.getWidth();
              }
              break;
          }
        }
      }
            
      YInsets minInsets = r.getMinimalInsets();
      return new YInsets(minInsets.top + top, minInsets.left + left,
                         minInsets.bottom + bottom, minInsets.right + right);
    }

    // in case <nr> is not a GenericGroupNodeRealizer
    return new YInsets(0,0,0,0);
  }

  /**
   * In this implementation, this method has the same funtionality as {@link #getAutoBoundsInsets(y.view.NodeRealizer)}.
   * @param r the realizer which Insets need to be calculated
   * @return the insets of the given node realizer.
   */
  public YInsets getInsets(NodeRealizer r) {
    if (r instanceof GenericGroupNodeRealizer) {
      GenericGroupNodeRealizer ggnr = (GenericGroupNodeRealizer) r;

      double top = 0.0d;
      double bottom = 0.0d;
      double left = 0.0d;
      double right = 0.0d;

      // get group node label position and height
      if (ggnr.labelCount() > 0) {
        NodeLabel l = ggnr.getLabel();
        if (l.isVisible()) {
          switch (l.getPosition()) {
            case 102:
            case 117:
            case 118:
              if (l.getAutoSizePolicy() != 2 &&
                  l.getAutoSizePolicy() != 3) {
                top = l.getHeight();
              }
              break;
            case 101:
            case 119:
            case 120:
              if (l.getAutoSizePolicy() != 2 &&
                  l.getAutoSizePolicy() != 3) {
                bottom = l.getHeight();
              }
              break;
            case 115:
              if (l.getAutoSizePolicy() != 1 &&
                  l.getAutoSizePolicy() != 3) {
                left = l.getWidth();
              }
              break;
            case 116:
              if (l.getAutoSizePolicy() != 1 &&
                  l.getAutoSizePolicy() != 3) {
                right = l.getWidth();
              }
              break;
          }
        }
      }

      YInsets minMargin = ggnr.getMinimalInsets();
      return new YInsets(minMargin.top + top, minMargin.left + left,
                         minMargin.bottom + bottom, minMargin.right + right);
    } else {
      return new YInsets(0,0,0,0);
    }
  }
  
  protected HierarchyManager getHierarchyManager(NodeRealizer r) {
    Node node = r.getNode();
    if (node == null) { return null; }
    return HierarchyManager.getInstance(node.getGraph());
  }

  //
  // consider label sizes in auto bounds calculation
  //

  /**
   * If {@link #isConsiderNodeLabelSize()}, the bounds of the specified node
   * realizer are updated. For a {@link GenericGroupNodeRealizer} this only
   * happens if the changed label is its first label or its state label.
   * @see #calculateMinimalLabelSize(y.view.NodeRealizer) 
   */
  public void labelBoundsChanged(NodeRealizer r, NodeLabel label) {
    if (isConsiderNodeLabelSize()) {
      if (r instanceof GenericGroupNodeRealizer) {
        GenericGroupNodeRealizer ggnr = (GenericGroupNodeRealizer) r;
        String configuration = ggnr.getConfiguration();
        GenericNodeRealizer.Painter painter = (GenericNodeRealizer.Painter)
            GenericNodeRealizer.getFactory().getImplementation(configuration, (painterClass == null ? (painterClass = classForName("y.view.GenericNodeRealizer$Painter")) : painterClass));
        NodeLabel sl = null;
        if (painter instanceof GroupNodePainter) {
          GroupNodePainter cnp = (GroupNodePainter) painter;
          sl = cnp.getStateLabel(ggnr);
        }
        if (label == r.getLabel() || (sl != null && label == sl)) {
          r.calcUnionRect(new Rectangle2D.Double());
        }
      } else {
        r.calcUnionRect(new Rectangle2D.Double());
      }
    }
  }

  /**
   * Determines the minimum size of the given realizer.
   */
  public YDimension getMinimumSize(NodeRealizer r) {
    // calculate minimum size without labels
    YInsets in = getAutoBoundsInsets(r);
    // consider label sizes (optional)
    YDimension min;
    double width = (in.left + in.right);
    double height = (in.top + in.bottom);

    if (isConsiderNodeLabelSize()) {
      Dimension2D d2d = calculateMinimalLabelSize(r);
      min = new YDimension(Math.max(width, d2d.getWidth()),
          Math.max(height, d2d.getHeight()));
      return min;
    }
    if (r instanceof GenericGroupNodeRealizer &&
        ((GenericGroupNodeRealizer)r).isGroupClosed()) {
      min = new YDimension(1d, 1d);
    } else {
      min = new YDimension(width, height);
    }

    return min;
  }

  /**
   * {@inheritDoc} 
   * @see y.view.GenericNodeRealizer.GenericSizeConstraintProvider#getMaximumSize(y.view.NodeRealizer) 
   */
  public YDimension getMaximumSize(NodeRealizer r) {
    return new YDimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }
  
  static Class painterClass;
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
