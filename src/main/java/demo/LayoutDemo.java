/*
 * Builds a five-node graph with a parallel edge, a self-loop and a separate two-node component,
 * then places the nodes with a seeded random layouter. It prints each node center and the points
 * of each edge path, and when a display is present it shows the same graph in a window.
 */
package demo;

import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.geom.YPoint;
import y.layout.random.RandomLayouter;
import y.view.Graph2D;
import y.view.Graph2DView;

/**
 * Builds a small graph, lays it out and prints the node positions and edge paths.
 * With a display, it also shows the graph in a window.
 */
public class LayoutDemo {
    public static void main(String[] args) {
        final Graph2D graph = new Graph2D();
        Node[] nodes = new Node[5];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = graph.createNode();
            graph.setSize(nodes[i], 30, 30);
        }
        graph.createEdge(nodes[0], nodes[1]);
        graph.createEdge(nodes[1], nodes[2]);
        graph.createEdge(nodes[2], nodes[0]);
        graph.createEdge(nodes[0], nodes[1]); // parallel to the first edge
        graph.createEdge(nodes[2], nodes[2]); // self-loop
        graph.createEdge(nodes[3], nodes[4]); // a second component

        RandomLayouter layouter = new RandomLayouter();
        // A fixed seed makes every run print the same positions for this graph.
        layouter.setSeed(1);
        layouter.doLayout(graph);

        // Centers print rounded to whole units through format; for example, a center at (12.6,
        // -3.4) prints as (13, -3).
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            System.out.println("node " + n.index() + " at " + format(graph.getCenter(n)));
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            StringBuffer path = new StringBuffer();
            // The cursor yields plain objects, so each path point is cast to YPoint, and each one
            // is preceded by a space so a line reads like "edge 2 -> 2: (a, b) (c, d)".
            for (YCursor c = graph.getPath(e).cursor(); c.ok(); c.next()) {
                path.append(' ').append(format((YPoint) c.current()));
            }
            System.out.println("edge " + e.source().index() + " -> " + e.target().index() + ":" + path);
        }

        // Skips the window when no display is present, so the printed output still works in a
        // headless run.
        if (!GraphicsEnvironment.isHeadless()) {
            // The window is built on the Swing event thread, and the graph is final so the
            // anonymous Runnable can read it.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JFrame frame = new JFrame("LayoutDemo");
                    Graph2DView view = new Graph2DView(graph);
                    frame.getContentPane().add(view);
                    frame.setSize(600, 400);
                    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                    frame.setVisible(true);
                    // Fitting is done after the frame is sized and shown, so the view has its size
                    // in the frame.
                    view.fitContent();
                }
            });
        }
    }

    /**
     * Math.round on a double returns a long, so coordinates print without a decimal point.
     */
    private static String format(YPoint p) {
        return "(" + Math.round(p.getX()) + ", " + Math.round(p.getY()) + ")";
    }
}
