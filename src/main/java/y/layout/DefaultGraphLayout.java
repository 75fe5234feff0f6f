/*
 * Keeps node, edge and label layouts in hash maps keyed by arbitrary element ids, filled through
 * the setters and read back unchanged by the getters. getBoundingBox derives the enclosing integer
 * rectangle from every stored node box and edge point.
 */
package y.layout;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import y.geom.YPoint;

public class DefaultGraphLayout implements GraphLayout {

    Map nodeLayouts;
    Map edgeLayouts;
    /**
     * Node label arrays and edge label arrays share this one map, keyed by element id, so setting
     * either kind for an id replaces whatever label array was stored for that id.
     */
    Map labelLayouts;

    public DefaultGraphLayout() {
        this.nodeLayouts = new HashMap();
        this.edgeLayouts = new HashMap();
        this.labelLayouts = new HashMap();
    }

    public void setNodeLayout(Object elementId, NodeLayout nodeLayout){
        nodeLayouts.put(elementId, nodeLayout);
    }

    public void setEdgeLayout(Object elementId, EdgeLayout edgeLayout){
        edgeLayouts.put(elementId, edgeLayout);
    }

    public EdgeLayout getEdgeLayout(Object elementId){
        return (EdgeLayout) edgeLayouts.get(elementId);
    }

    public NodeLayout getNodeLayout(Object elementId){
        return (NodeLayout) nodeLayouts.get(elementId);
    }

    public void setNodeLabelLayout(Object elementId, NodeLabelLayout[] labelLayout){
        labelLayouts.put(elementId, labelLayout);
    }

    public NodeLabelLayout[] getNodeLabelLayout(Object elementId){
        return (NodeLabelLayout[]) labelLayouts.get(elementId);
    }

    public void setEdgeLabelLayout(Object elementId, EdgeLabelLayout[] labelLayout){
        labelLayouts.put(elementId, labelLayout);
    }

    public EdgeLabelLayout[] getEdgeLabelLayout(Object elementId){
        return (EdgeLabelLayout[]) labelLayouts.get(elementId);
    }

    /**
     * Returns the bounding box of all nodes and edges within this layout.
     *
     * @return the bounding box of all nodes and edges within this layout.
     */
    public Rectangle getBoundingBox(){
        YPoint point;
        // Start from opposite extremes so that the first node box or edge point seen sets all four
        // bounds.
        double x1 = Double.MAX_VALUE;
        double y1 = Double.MAX_VALUE;
        double x2 = -Double.MAX_VALUE;
        double y2 = -Double.MAX_VALUE;

        for(Iterator it = nodeLayouts.values().iterator(); it.hasNext(); ){
            NodeLayout l = (NodeLayout) it.next();
            double x = l.getX();
            double y = l.getY();
            double w = l.getWidth();
            double h = l.getHeight();
            x1 = Math.min(x, x1);
            y1 = Math.min(y, y1);
            x2 = Math.max(x + w, x2);
            y2 = Math.max(y + h, y2);
        }
        for(Iterator it = edgeLayouts.values().iterator(); it.hasNext(); ){
            EdgeLayout l = (EdgeLayout) it.next();
            // Only the points returned by getPoint are measured for edges; node boxes are measured
            // by their full width and height.
            for (int i = 0; i < l.pointCount(); i++){
                point = l.getPoint(i);
                x1 = Math.min(point.getX(), x1);
                y1 = Math.min(point.getY(), y1);
                x2 = Math.max(point.getX(), x2);
                y2 = Math.max(point.getY(), y2);
            }
        }
        // The minimum stays at MAX_VALUE only when no node layout and no edge point was seen,
        // which yields the empty rectangle (0, 0, -1, -1).
        if(x1 == Double.MAX_VALUE && y1 == Double.MAX_VALUE){
            return new Rectangle(0, 0, -1, -1);
        }
        // Round outward so the integer rectangle still covers fractional bounds: a node at (1.5,
        // 2.2) sized 10 by 3 gives bounds 1.5 to 11.5 and 2.2 to 5.2, which become Rectangle(1, 2,
        // 11, 4).
        x1 = Math.floor(x1);
        y1 = Math.floor(y1);
        x2 = Math.ceil(x2);
        y2 = Math.ceil(y2);
        return new Rectangle((int)x1,(int)y1,(int)(x2-x1),(int)(y2-y1));

    }

}
