package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import y.geom.YPoint;
import y.io.BadVersionException;

/**
 * Edge ports specify the endpoint of a connection at a particular
 * NodeRealizer.
 */
public class Port {
    /* Distance of the port to the center of the node along the x-axis.
     */
    protected double xoff;

    /* Distance of the port to the center of the node along the y-axis.
     */
    protected double yoff;

    /* The realizer the port belongs to.
     */
    protected EdgeRealizer realizer;

    /**
     * Creates a port with zero distance to the center of the node.
     */
    public Port() {
        this(0, 0);
    }

    /**
     * Creates a port with the specified distances to the center of the node.
     */
    public Port(double xoff, double yoff) {
        this.xoff = xoff;
        this.yoff = yoff;
    }

    /**
     * Creates a port and initializes it with the specified port.
     */
    public Port(Port port) {
        this(port.xoff, port.yoff);
    }

    /**
     * Create a new, unlinked copy of this Port.
     */
    public Port createCopy() {
        return new Port(xoff, yoff);
    }

    /**
     * Returns a new Port instance that results from this port when the node
     * is rotated by 90 degrees clockwise.
     */
    public Port createRotatedPort() {
        return new Port(getOffsetY(), -getOffsetX());
    }

    /**
     * Sets the <code>EdgeRealizer</code> this port belongs to.
     */
    void setOwner(EdgeRealizer realizer) {
        this.realizer = realizer;
    }

    /**
     * Gets the <code>EdgeRealizer</code> encapsulating this port instance.
     */
    public EdgeRealizer getOwner() {
        return realizer;
    }
    
    /**
     * Calculates the intersection for this port within the specified node
     * instance.  
     * @param realizer the <code>NodeRealizer</code> instance that possibly has an edge
     * which is connected to this <code>Port</code> instance.
     * @param x1 the x-coordinate of a point on a hypothetical edge
     * line connecting this <code>Port</code>'s node with the specified
     * x,y coordinate.
     * @param y1 the y-coordinate of a point on a hypothetical edge 
     * line connecting this <code>Port</code>'s node with the specified
     * x,y coordinate.
     * @param x2 the x-coordinate of a point on a hypothetical edge
     * line connecting this <code>Port</code>'s node with the specified
     * x,y coordinate.
     * @param y2 the y-coordinate of a point on a hypothetical edge
     * line connecting this <code>Port</code>'s node with the specified
     * x,y coordinate.
     * @param p the <code>Point2D</code> instance the intersection
     * <code>x,y</code> coordinates are stored in.
     * @return the result of the node realizer's intersection test.
     */
    public boolean findIntersection(NodeRealizer realizer, double x1, double y1,
                                    double x2, double y2, Point2D p) {
        return realizer.findIntersection(x1, y1, x2, y2, p);
    }

    /**
     * Paints this port.
     * The default implementation draws a small black square at the port's
     * location when the owning EdgeRealizer allows ports to be painted.
     */
    public void paint(Graphics2D gfx, NodeRealizer nr) {
        if (EdgeRealizer.shouldPaintPorts(realizer, gfx)) {
            Rectangle2D.Double box = PaintCache.getInstance().tempRectangle;
            box.height = 6;
            box.width = 6;
            box.x = getX(nr) - 3;
            box.y = getY(nr) - 3;
            gfx.setColor(Color.black);
            gfx.fill(box);                    
        }
    }

    /**
     * This method should be called every time the port offset was changed.
     * The default implementation dirties the <code>EdgeRealizer</code> instance
     * which this port is attached to (if any).
     */
    protected void setDirty() {
        if (realizer != null) {
            realizer.setDirty();
        }
    }

    /**
     * Tests whether the given point lies in the range of this port when its
     * EdgeRealizer is selected.
     */
    public boolean contains(double cx, double cy) {
        if (realizer.isSelected()) {
            NodeRealizer nr =
                (realizer.getSourcePort() == this)
                ? (NodeRealizer.controlFlag)
                  ? realizer.getTargetRealizer()
                  : realizer.getSourceRealizer()
                : realizer.getTargetRealizer();
            double px = getX(nr);
            double py = getY(nr);

            return (px - 3 <= cx && px + 3 >= cx) &&
                   (py - 3 <= cy && py + 3 >= cy);
        }
        return false;
    }

    /* Absolute position of this port at the node it is attached to.
     */
    YPoint getPoint() {
        NodeRealizer nr = (realizer.getSourcePort() == this)
                         ? (NodeRealizer.controlFlag)
                           ? realizer.getTargetRealizer()
                           : realizer.getSourceRealizer()
                         : realizer.getTargetRealizer();
        return new YPoint(getX(nr), getY(nr));
    }

    /**
     * Updates the circumscribing rectangle.
     */
    public void calcUnionRect(Rectangle2D r, NodeRealizer nr) {
        r.add(getX(nr), getY(nr));
    }

    /**
     * Gets the relative position of this port concerning the x-axis.
     */
    public double getOffsetX() {
        return xoff;
    }

    /**
     * Gets the relative position of this port concerning the y-axis.
     */
    public double getOffsetY() {
        return yoff;
    }

    /**
     * Gets the absolute position of this port concerning the x-axis.
     * @param nr the <code>NodeRealizer</code> instance that possibly has an edge
     * which is connected to this <code>Port</code> instance.
     */
    public double getX(NodeRealizer nr) {
        return nr.getCenterX() + xoff;
    }

    /**
     * Gets the absolute position of this port concerning the y-axis.
     * @param nr the <code>NodeRealizer</code> instance that possibly has an edge
     * which is connected to this <code>Port</code> instance.
     */
    public double getY(NodeRealizer nr) {
        return nr.getCenterY() + yoff;
    }

    /**
     * Sets the relative position of this port concerning the x-axis.
     */
    public void setOffsetX(double xoff) {
        setDirty();
        this.xoff = xoff;
    }

    /**
     * Sets the relative position of this port concerning the y-axis.
     */
    public void setOffsetY(double yoff) {
        setDirty();
        this.yoff = yoff;
    }

    /**
     * Sets the relative position of this port concerning both axes.
     */
    public void setOffsets(double xoff, double yoff) {
        setDirty();
        this.xoff = xoff;
        this.yoff = yoff;
    }

    /**
     * Serialization method.
     */
    public void write(ObjectOutputStream out) throws IOException {
        out.writeByte(1);
        out.writeFloat((float) xoff);
        out.writeFloat((float) yoff);
    }

    /**
     * Deserialization method.
     */
    public void read(ObjectInputStream in) throws IOException, ClassNotFoundException {
        final boolean flag = NodeRealizer.controlFlag;
        switch (in.readByte()) {
            case 0:
                in.readByte();
                xoff = in.readFloat();
                yoff = in.readFloat();
                if (!flag)
                    return;
            case 1:
                xoff = in.readFloat();
                yoff = in.readFloat();
                if (!flag)
                    return;
            default:
                throw new BadVersionException();
        }
    }

    public String toString() {
        return "Port: (" + getOffsetX() + ',' + getOffsetY() + ')';
    }
}
