package y.layout.grouping;

import java.awt.geom.Rectangle2D;

import y.base.DataProvider;
import y.base.Node;
import y.base.NodeList;
import y.geom.YDimension;
import y.layout.LayoutGraph;

/**
 * {@link y.layout.grouping.GroupBoundsCalculator} implementation that
 * calculates group bounds based on the child nodes of the given group node.
 * In addition, the bounds rectangle is enlarged to meet the specified minimum 
 * node size to accommodate the given group node. In order to control the 
 * alignment of the minimum node rectangle, an x- and y-alignment is specified.
 * The alignment values should be between 0 and 1 where 0 represent left- or 
 * top-alignment respectively and 1 right- or bottom-alignment respectively.
 */
public class MinimumSizeGroupBoundsCalculator extends InsetsGroupBoundsCalculator {
    private Object minimumNodeSizeKey;
    private double defaultMinWidth;
    private double defaultMinHeight;
    private double xAlignment = 0.5d;
    private double yAlignment = 0.5d;
    
    /**
     * Create a new instance using {@link GroupingKeys#MINIMUM_NODE_SIZE_DPKEY} 
     * as data provider key to obtain minimum size values from the underlying graph.
     */
    public MinimumSizeGroupBoundsCalculator() {
        this(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY);
    }
    
    /**
     * Create a new instance using the specified <code>minimumNodeSizeKey</code> 
     * to retrieve the minimum size values of the group nodes from a data provider.
     *
     * @param minimumNodeSizeKey key name used to retrieve the minimum node size 
     *                           data provider from the underlying graph. Could be 
     *                           <code>null</code>. In this case the minimum node
     *                           size is taken from {@link #getDefaultMinimumNodeSize()}.
     */
    public MinimumSizeGroupBoundsCalculator(Object minimumNodeSizeKey) {
        this.minimumNodeSizeKey = minimumNodeSizeKey;
    }

    /**
     * Determines the bounds of the current group node.
     * The bounds are calculated based on the child elements of <code>groupNode</code> and have
     * to meet the specified minimum size.
     * @param graph the graph
     * @param groupNode the group node
     * @param children the child nodes
     * @return the determined group bounds
     */
    public Rectangle2D calculateBounds(LayoutGraph graph, Node groupNode, NodeList children) {
        double minWidth = defaultMinWidth;
        double minHeight = defaultMinHeight;
        
        if (minimumNodeSizeKey != null) {
            DataProvider minimumNodeSizeDp = graph.getDataProvider(minimumNodeSizeKey);
            if (minimumNodeSizeDp != null) {
                YDimension dim = (YDimension) minimumNodeSizeDp.get(groupNode);
                if (dim != null) {
                    minWidth = dim.width;
                    minHeight = dim.height;
                }
            }
        }
        
        Rectangle2D rect = super.calculateBounds(graph, groupNode, children);
        double x = rect.getX();
        double y = rect.getY();
        double w = rect.getWidth();
        double h = rect.getHeight();
        
        if (w < minWidth) {
            x -= xAlignment * (minWidth - w);
            w = minWidth;
        }
        if (h < minHeight) {
            y -= yAlignment * (minHeight - h);
            h = minHeight;
        }
        
        rect.setFrame(x, y, w, h);
        
        return rect;
    }
    
    /**
     * Returns the x-axis alignment value.
     */
    public double getXAlignment() {
        return xAlignment;
    }
    /**
     * Sets the x-axis alignment.
     * This controls the left-to-right position of the resulting rectangle in 
     * case the original bounds are smaller than the specified minimum bounds.
     * @param xAlignment value between [0, 1] (left, right)
     */
    public void setXAlignment(double xAlignment) {
        if (xAlignment < 0.0d || xAlignment > 1.0d) {
            throw new IllegalArgumentException("xAlignment must be between 0 and 1. Given alignment is: " + xAlignment);
        }
        this.xAlignment = xAlignment;
    }
    /**
     * Returns the y-axis alignment value.
     */
    public double getYAlignment() {
        return yAlignment;
    }
    /**
     * Sets the y-axis alignment.
     * This controls the top-to-bottom position of the resulting rectangle in 
     * case the original bounds are smaller than the specified minimum bounds.
     * @param yAlignment value between [0, 1] (top, bottom)
     */
    public void setYAlignment(double yAlignment) {
        if (yAlignment < 0.0d || yAlignment > 1.0d) {
            throw new IllegalArgumentException("yAlignment must be between 0 and 1. Given alignment is: " + yAlignment);
        }
        this.yAlignment = yAlignment;
    }
    /**
     * Returns the key of the data provider that serves the minimum node size.
     */
    public Object getMinimumNodeSizeDPKey() {
        return minimumNodeSizeKey;
    }
    /**
     * Sets the key of the data provider that serves the minimum node sizes
     * to control the value of the bounds.
     * @param minimumNodeSizeKey key to identify the data provider
     */
    public void setMinimumNodeSizeDPKey(Object minimumNodeSizeKey) {
        this.minimumNodeSizeKey = minimumNodeSizeKey;
    }
    
    /**
     * Sets the default minimum node size if none is provided by a data provider.
     *
     * @param defaultMinimumNodeSize the {@link YDimension} to define the width and height
     */
    public void setDefaultMinimumNodeSize(YDimension defaultMinimumNodeSize) {
        defaultMinWidth = defaultMinimumNodeSize.width;
        defaultMinHeight = defaultMinimumNodeSize.height;
    }
    
    /**
     * Returns the default minimum node size if none is provided by a data provider.
     */
    public YDimension getDefaultMinimumNodeSize() {
        return new YDimension(defaultMinWidth, defaultMinHeight);
    }
}
