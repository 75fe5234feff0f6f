package y.view.hierarchy;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import y.base.Node;
import y.geom.YInsets;
import y.io.BadVersionException;
import y.view.GenericNodeRealizer;
import y.view.NodeRealizer;
import y.view.ShapeNodePainter;
import y.view.SizeConstraintProvider;

public class GenericGroupNodeRealizer extends GenericNodeRealizer implements GroupFeature {
  
  ////////////////////////////////////////////////////////////////////////////////////////
  //	FIELDS 
  ////////////////////////////////////////////////////////////////////////////////////////
  private boolean autoResize = true;
  
  private boolean groupClosed;
  
  /**
   * A flag showing if the bounding box of the group node is outdated.
   * True, if outdated, false if not. 
   */
  private boolean boundsDirty;
  
  /**
   * The width this realizer should have, if it is collapsed.
   */
  private double closedWidth = 100.0;
  
  /**
   * The height this realizer should have, if it is collapsed.
   */
  private double closedHeight = 80.0;
  
  /**
   * Since the group bounds must be recalculated when the position or the size changes, the 
   * insets between border and contents must be kept somewhere in order to reconstruct the 
   * group bounds after a position or size change. That's why the border insets information 
   * is kept in the following border fields.
   */
  private double borderTop; //the distance between the top border of the group node bounds and its contents
  private double borderBottom; //the distance between the bottom border of the group node bounds and its contents
  private double borderLeft; //the distance between the left border of the group node bounds and its contents
  private double borderRight; //the distance between the right border of the group node bounds and its contents

  private double minimalTop = 15.0; 
  private double minimalBottom = 15.0; 
  private double minimalLeft = 15.0; 
  private double minimalRight = 15.0; 
	
  /**
   * This field indicates if this class is currently calculating the bounding box of this realizer
   * 
   */
  private boolean calculatingBounds;
  
  private GroupAutoBoundsFeature cachedAutoBoundsFeature;
  
  public GenericGroupNodeRealizer() {
    setAutoResize(true);
  }
  
  public GenericGroupNodeRealizer(NodeRealizer nr) {
    super(nr);
    
    if(nr instanceof GenericGroupNodeRealizer){
      adoptValues((GenericGroupNodeRealizer)nr);
    }
  }
  public static Map createDefaultConfigurationMap() {
    Map map = getFactory().createDefaultConfigurationMap();
    ShapeNodePainter snp = new ShapeNodePainter();
    GroupNodePainter gnp = new GroupNodePainter(snp);
    
    DefaultGenericAutoBoundsFeature af = new DefaultGenericAutoBoundsFeature(); 
    
    map.put(classGenericAutoBoundsFeature != null ? classGenericAutoBoundsFeature : (classGenericAutoBoundsFeature = loadClass("y.view.hierarchy.GenericGroupNodeRealizer$GenericAutoBoundsFeature")), af);
    map.put(classGenericSizeConstraintProvider != null ? classGenericSizeConstraintProvider : (classGenericSizeConstraintProvider = loadClass("y.view.GenericNodeRealizer$GenericSizeConstraintProvider")), af);
    map.put(classLabelBoundsChangedHandler != null ? classLabelBoundsChangedHandler : (classLabelBoundsChangedHandler = loadClass("y.view.GenericNodeRealizer$LabelBoundsChangedHandler")), af);
    map.put(classPainter != null ? classPainter : (classPainter = loadClass("y.view.GenericNodeRealizer$Painter")), gnp);
    map.put(classContainsTest != null ? classContainsTest : (classContainsTest = loadClass("y.view.GenericNodeRealizer$ContainsTest")), gnp);
    map.put(classGenericMouseInputEditorProvider != null ? classGenericMouseInputEditorProvider : (classGenericMouseInputEditorProvider = loadClass("y.view.GenericNodeRealizer$GenericMouseInputEditorProvider")), gnp);
    map.put(classInitializer != null ? classInitializer : (classInitializer = loadClass("y.view.GenericNodeRealizer$Initializer")), gnp);
    return map;
  }
  
  protected void adoptValues(GenericNodeRealizer nr) {
    setAutoResize(false); //disable autoResize because the bounds must not be recalculated during setting all needed values to the realizer
    
    super.adoptValues(nr);
    
    if(nr instanceof GenericGroupNodeRealizer){
      GenericGroupNodeRealizer group = (GenericGroupNodeRealizer)nr;
      this.setBorderInsets(group.getBorderInsets());
      this.setMinimalInsets(group.getMinimalInsets());
      this.setClosedWidth(group.getClosedWidth());
      this.setClosedHeight(group.getClosedHeight());
      this.setGroupClosed(group.isGroupClosed());
      this.setAutoResize(group.isAutoResize());
    }
  }
  
  /**
   * Calculates the union rectangle for this node realizer.
   * @param r a rectangle object that may be modified to represent the
   * calculated union rectangle.
   */
  public void calcUnionRect(Rectangle2D r) {
    if (calculatingBounds) {
      //return without changes to break the recursion
      return;
    }
    if (configuration.genericAutoBoundsFeature != null) {
      setBoundsDirty(true);
      try {
        calculatingBounds = true;
        configuration.genericAutoBoundsFeature.recalculateBounds(this);
      } finally {
        calculatingBounds = false;
      }
    }
    super.calcUnionRect(r);
  }
  
  /**
   * Realizer config property - if <code>true</code> this group node realizer 
   * automatically adjust its bounds to match its content ( group children ).
   * @return <code>true</code> if the bounds are calculated automatically, <code>false</code> otherwise.
   */
  public boolean isAutoResize() {
    return autoResize;
  }
  
  /**
   * sets the realizer config property autoResize.
   * <code>setAutoResize(true)</code>: this group node realizer automatically adjust its 
   *  bounds to match its content ( group children )
   * <code>setAutoResize(false)</code>: this group node realizer will calculate its bounds 
   * like a default NodeRealizer.  
   */
  public void setAutoResize(boolean autoResize) {
    this.autoResize = autoResize; 
  }
  
  /*if the group is closed this flag will return a true value*/
  public boolean isGroupClosed() {
    return groupClosed;
  }
  
  public boolean isBoundsDirty() {
    return boundsDirty;
  }
  
  public void setBoundsDirty(boolean boundsDirty) {
    this.boundsDirty = boundsDirty;
  }
  
  public double getClosedWidth() {
    return closedWidth;
  }
  
  public void setClosedWidth(double closedWidth) {
    this.closedWidth = closedWidth;
  }
  
  public double getClosedHeight() {
    return closedHeight;
  }
  
  public void setClosedHeight(double closedHeight) {
    this.closedHeight = closedHeight;
  }
  
  public NodeRealizer createCopy(NodeRealizer realizer) {
    return new GenericGroupNodeRealizer(realizer);
  }
  
  public void setGroupClosed(boolean closed) {
    if(this.groupClosed != closed ){
      this.groupClosed = closed;
      if(groupClosed){
        SizeConstraintProvider scp = getSizeConstraintProvider();
        if(scp != null) {
          double minimumWidth = scp.getMinimumSize().getWidth();
          double minimumHeight = scp.getMinimumSize().getHeight();
          
          if(closedWidth < minimumWidth)
            closedWidth = minimumWidth;
          
          if(closedHeight < minimumHeight)
            closedHeight = minimumHeight;
        }
        super.setFrame(x, y, closedWidth, closedHeight);
        
        if(HierarchyManager.z){
          closedWidth = width;
          closedHeight = height;
        }
      }else{
        closedWidth = width;
        closedHeight = height;
      }
      setBoundsDirty(true);
      boundsChanged();
    }
  }
  
  
  /* (non-Javadoc)
   * @see y.view.NodeRealizer#getBoundingBox()
   */
  public Rectangle2D.Double getBoundingBox() {
    if (isBoundsDirty()) {
      if (configuration.genericAutoBoundsFeature != null) {
        configuration.genericAutoBoundsFeature.recalculateBounds(this);
        boundsChanged();
      }
    }
    return super.getBoundingBox();
  }
  
  /**
   * Returns the insets between the group node bounds borders 
   * and the border of the node located inside of the group node.
   * @return the insets of this group node.
   */
  public YInsets getBorderInsets() {
    return new YInsets(borderTop, borderLeft, borderBottom, borderRight);
  }
  
  /**
   * Returns the minimal insets of this group node.
   * 
   * @return the minimal insets of this group node.
   */
  public YInsets getMinimalInsets() {
    return new YInsets(minimalTop, minimalLeft, minimalBottom, minimalRight);
  }
  
  /**
   *  Creates a StateChangeListener for group node realizers.
   */
  public static HierarchyListener getStateChangeListener(){
    return new GroupNodeRealizer.StateChangeListener();
  }
  
  /**
   * Returns a cached auto bounds feature that delegates to the configured
   * GenericAutoBoundsFeature, or the inherited one if none is configured.
   */
  public AutoBoundsFeature getAutoBoundsFeature() {
    if (configuration.genericAutoBoundsFeature != null) {
      if (cachedAutoBoundsFeature == null) {
        cachedAutoBoundsFeature = new GroupAutoBoundsFeature(this);
      }
      return cachedAutoBoundsFeature;
    }
    cachedAutoBoundsFeature = null;
    return super.getAutoBoundsFeature();
    
  }
  
  /**
   * Sets the minimal insets of this realizer to the given value.
   * 
   * @param r the new minimal insets
   */
  public void setMinimalInsets(Insets r) {
    setMinimalInsets(new YInsets(r));
  }
  
  public void setMinimalInsets(YInsets r) {
    minimalBottom = r.bottom;
    minimalTop = r.top;
    minimalLeft = r.left;
    minimalRight = r.right;
    if (configuration.genericAutoBoundsFeature != null) {
      configuration.genericAutoBoundsFeature.recalculateBounds(this);
    }
  }
  /**
   * Sets the border insets of this realizer to the given value.
   * The border insets define the offset of the GroupNode realizer 
   * bounds to the actual border of the children nodes contained in 
   * this group node.  
   * @param r the new border insets
   */
  public void setBorderInsets(Insets r) {
    setBorderInsets(new YInsets(r));
  }
  
  public void setBorderInsets(YInsets r) {
    borderTop = r.top;
    borderBottom = r.bottom;
    borderRight = r.right;
    borderLeft = r.left;
    if (configuration.genericAutoBoundsFeature != null) {
      configuration.genericAutoBoundsFeature.recalculateBounds(this);
    }
  }
  
  public void read(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    switch(stream.readByte()) {
    default: throw new BadVersionException();
    case 0:
      super.read(stream);
      autoResize = stream.readBoolean();
      closedHeight = stream.readDouble();
      closedWidth = stream.readDouble();
      borderBottom = stream.readDouble();
      borderLeft = stream.readDouble();
      borderTop = stream.readDouble();
      borderRight = stream.readDouble();
      minimalBottom = stream.readDouble();
      minimalLeft = stream.readDouble();
      minimalTop = stream.readDouble();
      minimalRight = stream.readDouble();
      groupClosed = stream.readBoolean();
      if (HierarchyManager.z) {
        throw new BadVersionException();
      }
    }
  }
  
  public void write(ObjectOutputStream stream) throws IOException {
    stream.writeByte(0); //version
    super.write(stream);
    stream.writeBoolean(autoResize);
    stream.writeDouble(closedHeight);
    stream.writeDouble(closedWidth);
    stream.writeDouble(borderBottom);
    stream.writeDouble(borderLeft);
    stream.writeDouble(borderTop);
    stream.writeDouble(borderRight);
    stream.writeDouble(minimalBottom);
    stream.writeDouble(minimalLeft);
    stream.writeDouble(minimalTop);
    stream.writeDouble(minimalRight);
    stream.writeBoolean(groupClosed);
  }
  
  /**
   * configuration feature interface: <br>
   * encapsulates the group node specific behavior when the bounds or label bounds
   * of a group node have to recalculated.<br>
   * <br>
   * The default configuration map created by <code>createDefaultConfigurationMap()</code>
   * registers a <code>DefaultGenericAutoBoundsFeature</code> for this key.
   * 
   * @see GenericNodeRealizer
   */
  public static interface GenericAutoBoundsFeature {
    
    /**
     * This method is called by <code>GenericNodeRealizer</code> instances when they
     * should update their bounds.
     * 
     * @param r the node realizer whose bounds are to be updated
     */
    void recalculateBounds(NodeRealizer r);
    
    /**
     * This method should calculate the minimal inset bounds of the given 
     * group node realizer. This means that the returned rectangle should
     * have at least the size of the insets dimensions set for the given
     * group node realizer as retrieved by {@link #getAutoBoundsInsets(NodeRealizer)}.
     * 
     * @param r the node realizer for which the minimal inset bounds are to 
     * 		 	be calculated
     * @return rectangle object that encapsulates the minimal insets bounds 
     * 			of the given group node realizer
     */
    Rectangle2D calcMinimumInsetBounds(NodeRealizer r);

    /**
     * Returns the insets of the given node realizer.
     * 
     * @param r the node realizer for which the border insets are to be returned
     * @return the insets of the given node realizer
     */
    YInsets getAutoBoundsInsets(NodeRealizer r);
  }

  static Class classGenericAutoBoundsFeature;
  static Class classGenericSizeConstraintProvider;
  static Class classLabelBoundsChangedHandler;
  static Class classPainter;
  static Class classContainsTest;
  static Class classGenericMouseInputEditorProvider;
  static Class classInitializer;
  
  static Class loadClass(String str) {
    try {
      return Class.forName(str);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////////////////
  //	RESTRICTED INNER CLASSES
  ////////////////////////////////////////////////////////////////////////////////////////////////////////
  final static class GroupAutoBoundsFeature implements AutoBoundsFeature {
   
    final GenericGroupNodeRealizer realizer;
    public GroupAutoBoundsFeature(GenericGroupNodeRealizer realizer) {
      this.realizer = realizer;
    }

    public void setAutoBoundsEnabled(boolean enabled) {
      boolean z = HierarchyManager.z;
      if (!realizer.autoResize && enabled) {
        if (realizer.isGroupClosed() || isEmptyGroup()) {
          realizer.autoResize = enabled;
          if(z) return;
        }else{
          GenericAutoBoundsFeature f = realizer.configuration.genericAutoBoundsFeature;
          Rectangle2D r = f.calcMinimumInsetBounds(realizer);
          
          double currentRightX = r.getX() + r.getWidth();
          double currentBottomY = r.getY() + r.getHeight();
          
          // keep the current frame by storing the distance to the minimal content bounds as border insets
          realizer.borderRight = realizer.x + realizer.width > currentRightX ? realizer.x + realizer.width - currentRightX : 0.0d;
          realizer.borderTop = realizer.y < r.getY() ? r.getY() - realizer.y : 0.0d;
          realizer.borderBottom = realizer.y + realizer.height > currentBottomY ? realizer.y + realizer.height - currentBottomY : 0.0d;
          realizer.borderLeft = realizer.x < r.getX() ? r.getX() - realizer.x : 0.0d;
          
          realizer.autoResize = enabled;
          f.recalculateBounds(realizer);
        }
      } else {
        realizer.autoResize = enabled;
      }
    }

    public boolean isAutoBoundsEnabled() {
      return realizer.isAutoResize() && !realizer.isGroupClosed();
    }

    public Rectangle2D getMinimalAutoBounds() {
      GenericAutoBoundsFeature f = realizer.configuration.genericAutoBoundsFeature;
      if (f != null) {
        return f.calcMinimumInsetBounds(realizer);
      }
      Rectangle2D.Double r = new Rectangle2D.Double(0, 0, -1, -1);
      realizer.calcUnionRect(r);
      return r;
    }

    public void setAutoBoundsInsets(YInsets insets) {
      realizer.setBorderInsets(insets);
    }

    public YInsets getAutoBoundsInsets() {
      GenericAutoBoundsFeature f = realizer.configuration.genericAutoBoundsFeature;
      if (f != null) {
        return f.getAutoBoundsInsets(realizer);
      }
      return new YInsets(0, 0, 0, 0);
    }

    private boolean isEmptyGroup() {
      Node node = realizer.getNode();
      if (node != null) {
        HierarchyManager hm = getHierarchyManager();
        return hm == null || !hm.getChildren(node).ok();
      }
      return true;
    }

    private HierarchyManager getHierarchyManager() {
      Node node = realizer.getNode();
      if (node != null) {
        return HierarchyManager.getInstance(node.getGraph());
      }
      return null;
    }
  }
}
