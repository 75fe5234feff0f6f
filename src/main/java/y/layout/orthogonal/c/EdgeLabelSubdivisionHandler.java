/*
 * Keeps the labels of each edge attached to the right pieces while a planar representation splits
 * and rejoins edges, and turns them into sized label vertices on request. initialize copies each
 * edge's label data into a per-edge list sorted first-placement, other, last-placement. It also
 * publishes the node-to-label map under EDGE_LABEL_REF_KEY and registers the handler with the
 * PlanarInformation, whose subdivide and unsubdivide callbacks then move these lists between an
 * edge and its parts. While prepareLabels runs, subdivisions create label vertices instead of
 * redistributing lists; placeNodeLabels later slides those vertices along one axis away from
 * overlapping boxes and writes their positions back into the label data. Call initialize first,
 * setPlacer before prepareLabels or placeNodeLabels, and dispose last.
 */
package y.layout.orthogonal.c;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelModel;
import y.layout.LabelLayoutData;
import y.layout.LayoutGraph;
import y.layout.orthogonal.kandinsky.o;
import y.layout.planar.Face;
import y.layout.planar.PlanarInformation;
import y.layout.planar.SubdivisionHandler;
import y.util.Maps;

/**
 * Label lists are keyed by edge, so only the edge callbacks subdivide and unsubdivide do any work;
 * the face callbacks are empty.
 */
public class EdgeLabelSubdivisionHandler implements SubdivisionHandler {
   /**
    * Key under which initialize registers nodeLabels on the graph, so other code can look up the
    * label data of a label vertex; dispose removes it again.
    */
   public static final Object EDGE_LABEL_REF_KEY = "EDGE_LABEL_REF";
   private static final double margin = 5.0D;
   protected g placer;
   protected PlanarInformation planarInfo;
   protected LayoutGraph graph;
   /**
    * Edge to ArrayList of LabelLayoutData, kept in PlacementComparator rank order; after a
    * subdivision the parts receive lists of their own.
    */
   protected EdgeMap edgeLabels;
   /**
    * Label vertex to the LabelLayoutData it stands for, filled by createLabelVertices and read by
    * placeNodeLabels; nodes without labels map to null.
    */
   protected NodeMap nodeLabels;
   /**
    * Model of the first label layout found on a labeled edge during initialize, or null if no
    * labeled edge has label layouts.
    */
   protected EdgeLabelModel labelModel;
   /**
    * True only inside prepareLabels; subdivide checks it to choose between creating label vertices
    * and redistributing label lists.
    */
   protected boolean placing = false;
   // true if initialize made the label map, which dispose then frees
   private boolean ownsLabels = false;

   /**
    * Must run before any other method, since it sets graph and planarInfo. Each edge's array from
    * labelData is copied into a fresh list, so sorting does not reorder the caller's array; edges
    * with a null array get no entry. Collections.sort is stable, so labels of equal rank keep
    * their input order: ranks other, first, last, first become first, first, other, last.
    */
   public void initialize(PlanarInformation planarInfo, DataProvider labelData) {
      int flag = g.h;
      this.planarInfo = planarInfo;
      this.graph = (LayoutGraph)planarInfo.getGraph();
      this.edgeLabels = this.graph.createEdgeMap();
      this.ownsLabels = true;
      this.nodeLabels = this.graph.createNodeMap();
      this.labelModel = null;
      // Registered while the map is still empty, so lookups through the key find no data until
      // createLabelVertices fills it.
      this.graph.addDataProvider(EDGE_LABEL_REF_KEY, this.nodeLabels);
      EdgeCursor edgeCursor = this.graph.edges();

      while(edgeCursor.ok()) {
         Edge edge = edgeCursor.edge();
         LabelLayoutData[] labels = (LabelLayoutData[])labelData.get(edge);
         if (flag != 0) {
            return;
         }

         if (labels != null) {
            ArrayList sorted = new ArrayList(labels.length);
            int i = 0;

            while(true) {
               if (i < labels.length) {
                  sorted.add(labels[i]);
                  ++i;
                  if (flag != 0) {
                     break;
                  }

                  if (flag == 0) {
                     continue;
                  }
               }

               Collections.sort(sorted, new EdgeLabelSubdivisionHandler.PlacementComparator());
               this.edgeLabels.set(edge, sorted);
               break;
            }

            // Only the first edge that has label data and a non-empty label layout array sets the
            // model; later edges are not consulted.
            if (this.labelModel == null) {
               EdgeLabelLayout[] labelLayouts = this.graph.getEdgeLabelLayout(edge);
               if (labelLayouts != null && labelLayouts.length > 0) {
                  this.labelModel = labelLayouts[0].getLabelModel();
               }
            }
         }

         edgeCursor.next();
         if (flag != 0) {
            break;
         }
      }

      // Registered last, so subdivide callbacks arrive only once every edge list is in place.
      planarInfo.addSubdivisionHandler(this);
   }

   /**
    * Must be set before prepareLabels or placeNodeLabels, which call into it without a null check.
    */
   public void setPlacer(g placer) {
      this.placer = placer;
   }

   /**
    * Undoes initialize: the data provider is removed before the node map it points to is disposed,
    * and the handler is unregistered so later subdivisions no longer reach disposed maps.
    */
   public void dispose() {
      this.graph.removeDataProvider(EDGE_LABEL_REF_KEY);
      if (this.ownsLabels) {
         this.graph.disposeEdgeMap(this.edgeLabels);
      }
      this.graph.disposeNodeMap(this.nodeLabels);
      this.planarInfo.removeSubdivisionHandler(this);
   }

   /**
    * For each original edge with at least one label, hands the edge and its label count to the
    * placer. Edges inserted by the planar information are skipped, as are edges whose list is null
    * or empty.
    */
   public void prepareLabels() {
      int flag = g.h;
      // While this is true, subdivide routes callbacks to createLabelVertices; it is reset at the
      // end so later subdivisions redistribute lists again.
      this.placing = true;
      Edge[] edges = this.graph.getEdgeArray();
      int i = 0;

      while(i < edges.length) {
         Edge edge = edges[i];
         if (flag != 0) {
            break;
         }

         if (!this.planarInfo.isInsertedEdge(edge)) {
            ArrayList labels = (ArrayList)this.edgeLabels.get(edge);
            if (labels != null) {
               int size = labels.size();
               if (size != 0) {
                  this.placer.e(edge, size);
               }
            }
         }

         ++i;
         if (flag != 0) {
            break;
         }
      }

      this.placing = false;
   }

   // Grows the box by the margin on every side and extends it to contain the point.
   private static YRectangle unionWithPoint(YRectangle box, YPoint point) {
      // Example: box (10, 20, 30, 40) grows to (5, 15, 40, 50); with point (0, 100) the result
      // spans x 0 to 45 and y 15 to 100, that is (0, 15, 45, 85).
      YRectangle grown = new YRectangle(box.getX() - 5.0D, box.getY() - 5.0D, box.getWidth() + 10.0D, box.getHeight() + 10.0D);
      double minX = Math.min(grown.getX(), point.getX());
      double minY = Math.min(grown.getY(), point.getY());
      double maxX = Math.max(grown.getX() + grown.getWidth(), point.getX());
      double maxY = Math.max(grown.getY() + grown.getHeight(), point.getY());
      return new YRectangle(minX, minY, maxX - minX, maxY - minY);
   }

   /**
    * Moves each label vertex along a single axis to clear other boxes, in four passes: x-sorted
    * nodes by ascending X, y-sorted nodes by ascending Y, then both again by descending key.
    * Ascending passes only decrease a coordinate and descending passes only increase it, and each
    * move replaces the node's box in the shared list, so later nodes see the updated position.
    * Finally every node with label data copies its graph location into that data.
    */
   public void placeNodeLabels(o boxProvider) {
      int flag = g.h;
      NodeList yNodes = new NodeList();
      NodeList xNodes = new NodeList();
      YList boxes = new YList();
      // Node to the list cell holding its box, so the box can be removed directly when the node
      // moves; a node whose provider yields several boxes keeps only the cell of the last one.
      NodeMap boxCells = Maps.createHashedNodeMap();
      // Sort key per label node: its X for xNodes, its Y for yNodes.
      NodeMap sortKeys = Maps.createHashedNodeMap();
      NodeCursor nodeCursor = this.graph.nodes();

      // Collect the boxes of all nodes and split the label nodes by the coordinate they are sorted on.
      nodes:
      while(nodeCursor.ok()) {
         Node node = nodeCursor.node();
         // Every box of every node, label vertex or not, is appended to the shared list and later
         // serves as an obstacle.
         YCursor boxCursor = boxProvider.b(this.graph, node).cursor();

         while(boxCursor.ok()) {
            boxCells.set(node, boxes.addLast((YRectangle)boxCursor.current()));
            boxCursor.next();
            if (flag != 0) {
               continue nodes;
            }

            if (flag != 0) {
               break;
            }
         }

         // Only nodes that createLabelVertices gave label data are queued for moving.
         LabelLayoutData data = (LabelLayoutData)this.nodeLabels.get(node);
         if (data != null) {
            // The placer's result for the node's first outgoing edge picks the axis: true queues
            // the node for horizontal moves keyed by X, false for vertical moves keyed by Y.
            if (this.placer.g(node.firstOutEdge()).g()) {
               xNodes.add(node);
               sortKeys.setDouble(node, this.graph.getX(node));
               if (flag != 0) {
                  yNodes.add(node);
                  sortKeys.setDouble(node, this.graph.getY(node));
               }
            } else {
               yNodes.add(node);
               sortKeys.setDouble(node, this.graph.getY(node));
            }
         }

         nodeCursor.next();
         if (flag != 0) {
            break;
         }
      }

      // First pass in ascending order: move labels towards smaller coordinates.
      EdgeLabelSubdivisionHandler.CoordinateComparator ascending = new EdgeLabelSubdivisionHandler.CoordinateComparator(sortKeys, false);
      xNodes.sort(ascending);
      NodeCursor cursor = xNodes.nodes();
      // After the first loop, state and proceed step the cursor: state 0 means the cursor still
      // has to be tested, state 1 means proceed holds cursor.ok() for the current node.
      boolean proceed = false;
      int state;

      while(true) {
         if (cursor.ok()) {
            Node node = cursor.node();
            // Only the low three bits of the preferred placement are compared, against 1 and 2,
            // the same values PlacementComparator ranks first and last.
            int placement = ((LabelLayoutData)this.nodeLabels.get(node)).getPreferredPlacement() & 7;
            proceed = this.placer.q(node.firstOutEdge());
            if (flag != 0) {
               state = 1;
               break;
            }

            // edge is the outgoing edge picked by the placer's test on the first outgoing edge and
            // otherEdge the remaining one; with a single outgoing edge both are the same edge.
            Edge edge = proceed ? node.lastOutEdge() : node.firstOutEdge();
            Edge otherEdge = this.placer.q(node.firstOutEdge()) ? node.firstOutEdge() : node.lastOutEdge();
            nodeDone: {
               placementDone: {
                  if (placement == 1) {
                     if (!this.placer.e(edge).equals(">")) {
                        break placementDone;
                     }

                     // The node's own box is taken out of the shared list first, so the removed
                     // box is not among the obstacles found next.
                     YRectangle box = (YRectangle)boxes.removeCell((ListCell)boxCells.get(node));
                     // bound is the right side of otherEdge's target; the search strip runs from
                     // there to the right side of the label box grown by the margin and widened to
                     // the edge's source point.
                     double bound = this.graph.getX(otherEdge.target()) + this.graph.getWidth(otherEdge.target());
                     YRectangle area = unionWithPoint(box, this.graph.getSourcePointAbs(edge));
                     YList obstacles = this.collectIntersecting(new YRectangle(bound, area.getY(),
                           area.getX() + area.getWidth() - bound, area.getHeight()), boxes);
                     // limit starts at bound and grows to the right side of the rightmost obstacle
                     // in the strip.
                     double limit = bound;
                     YCursor obstacleCursor = obstacles.cursor();

                     while(obstacleCursor.ok()) {
                        YRectangle obstacle = (YRectangle)obstacleCursor.current();
                        limit = Math.max(limit, obstacle.getX() + obstacle.getWidth());
                        obstacleCursor.next();
                        if (flag != 0) {
                           break nodeDone;
                        }

                        if (flag != 0) {
                           break;
                        }
                     }

                     // Example: box at x 100, bound 40 and one obstacle ending at 70 give limit 70
                     // and newX min(75, 100) = 75; if the obstacles ended at 95 or beyond, the box
                     // would stay at 100.
                     double newX = Math.min(limit + 5.0D, box.getX());
                     YRectangle moved = new YRectangle(newX, box.getY(), box.getWidth(), box.getHeight());
                     // The moved box is appended and its new cell recorded, keeping boxCells valid
                     // for the next removal of this node's box.
                     boxCells.set(node, boxes.addLast(moved));
                     this.graph.setLocation(node, moved.getLocation());
                     if (flag == 0) {
                        break placementDone;
                     }
                  }

                  // Same move as above for placement 2, but the bound comes from the target of
                  // edge itself rather than otherEdge.
                  if (placement == 2 && this.placer.e(edge).equals("<")) {
                     YRectangle box = (YRectangle)boxes.removeCell((ListCell)boxCells.get(node));
                     double bound = this.graph.getX(edge.target()) + this.graph.getWidth(edge.target());
                     YRectangle area = unionWithPoint(box, this.graph.getSourcePointAbs(edge));
                     YList obstacles = this.collectIntersecting(new YRectangle(bound, area.getY(),
                           area.getX() + area.getWidth() - bound, area.getHeight()), boxes);
                     double limit = bound;
                     YCursor obstacleCursor = obstacles.cursor();

                     while(obstacleCursor.ok()) {
                        YRectangle obstacle = (YRectangle)obstacleCursor.current();
                        limit = Math.max(limit, obstacle.getX() + obstacle.getWidth());
                        obstacleCursor.next();
                        if (flag != 0) {
                           break nodeDone;
                        }

                        if (flag != 0) {
                           break;
                        }
                     }

                     double newX = Math.min(limit + 5.0D, box.getX());
                     YRectangle moved = new YRectangle(newX, box.getY(), box.getWidth(), box.getHeight());
                     boxCells.set(node, boxes.addLast(moved));
                     this.graph.setLocation(node, moved.getLocation());
                  }
               }

               cursor.next();
            }

            if (flag == 0) {
               continue;
            }
         }

         // Reached once the x cursor is exhausted; the same ascending comparator orders the y
         // nodes, whose keys are Y values.
         yNodes.sort(ascending);
         cursor = yNodes.nodes();
         state = 0;
         break;
      }

      // Vertical counterpart of the first pass, using Y coordinates and heights and its own pair
      // of strings compared against placer.e.
      while(true) {
         if (state != 0) {
            if (proceed) {
               Node node = cursor.node();
               int placement = ((LabelLayoutData)this.nodeLabels.get(node)).getPreferredPlacement() & 7;
               Edge edge = this.placer.q(node.firstOutEdge()) ? node.lastOutEdge() : node.firstOutEdge();
               Edge otherEdge = this.placer.q(node.firstOutEdge()) ? node.firstOutEdge() : node.lastOutEdge();
               nodeDone: {
                  placementDone: {
                     if (placement == 1) {
                        if (!this.placer.e(edge).equals("_")) {
                           break placementDone;
                        }

                        YRectangle box = (YRectangle)boxes.removeCell((ListCell)boxCells.get(node));
                        // bound is the bottom of otherEdge's target; obstacles in the strip from
                        // there to the grown box's bottom raise limit to the lowest obstacle
                        // bottom, and newY = min(limit + 5, box Y) never increases Y.
                        double bound = this.graph.getY(otherEdge.target()) + this.graph.getHeight(otherEdge.target());
                        YRectangle area = unionWithPoint(box, this.graph.getSourcePointAbs(edge));
                        YList obstacles = this.collectIntersecting(new YRectangle(area.getX(), bound,
                              area.getWidth(), area.getY() + area.getHeight() - bound), boxes);
                        double limit = bound;
                        YCursor obstacleCursor = obstacles.cursor();

                        while(obstacleCursor.ok()) {
                           YRectangle obstacle = (YRectangle)obstacleCursor.current();
                           limit = Math.max(limit, obstacle.getY() + obstacle.getHeight());
                           obstacleCursor.next();
                           if (flag != 0) {
                              break nodeDone;
                           }

                           if (flag != 0) {
                              break;
                           }
                        }

                        double newY = Math.min(limit + 5.0D, box.getY());
                        YRectangle moved = new YRectangle(box.getX(), newY, box.getWidth(), box.getHeight());
                        boxCells.set(node, boxes.addLast(moved));
                        this.graph.setLocation(node, moved.getLocation());
                        if (flag == 0) {
                           break placementDone;
                        }
                     }

                     if (placement == 2 && this.placer.e(edge).equals("^")) {
                        YRectangle box = (YRectangle)boxes.removeCell((ListCell)boxCells.get(node));
                        // As above, with the bound taken from the target of edge itself.
                        double bound = this.graph.getY(edge.target()) + this.graph.getHeight(edge.target());
                        YRectangle area = unionWithPoint(box, this.graph.getSourcePointAbs(edge));
                        YList obstacles = this.collectIntersecting(new YRectangle(area.getX(), bound,
                              area.getWidth(), area.getY() + area.getHeight() - bound), boxes);
                        double limit = bound;
                        YCursor obstacleCursor = obstacles.cursor();

                        while(obstacleCursor.ok()) {
                           YRectangle obstacle = (YRectangle)obstacleCursor.current();
                           limit = Math.max(limit, obstacle.getY() + obstacle.getHeight());
                           obstacleCursor.next();
                           if (flag != 0) {
                              break nodeDone;
                           }

                           if (flag != 0) {
                              break;
                           }
                        }

                        double newY = Math.min(limit + 5.0D, box.getY());
                        YRectangle moved = new YRectangle(box.getX(), newY, box.getWidth(), box.getHeight());
                        boxCells.set(node, boxes.addLast(moved));
                        this.graph.setLocation(node, moved.getLocation());
                     }
                  }

                  cursor.next();
               }

               // Resetting state to 0 makes the next iteration test the cursor again before using
               // it.
               if (flag == 0) {
                  state = 0;
                  continue;
               }
            }

            // Second pass in descending order: move labels towards larger coordinates.
            EdgeLabelSubdivisionHandler.CoordinateComparator descending = new EdgeLabelSubdivisionHandler.CoordinateComparator(sortKeys, true);
            // Sorting in place reuses the lists built for the ascending passes; nodes now come
            // largest key first.
            xNodes.sort(descending);
            NodeCursor reverseCursor = xNodes.nodes();
            boolean reverseProceed = false;
            int reverseState;

            while(true) {
               if (reverseCursor.ok()) {
                  Node node = reverseCursor.node();
                  int placement = ((LabelLayoutData)this.nodeLabels.get(node)).getPreferredPlacement() & 7;
                  reverseProceed = this.placer.q(node.firstOutEdge());
                  if (flag != 0) {
                     reverseState = 1;
                     break;
                  }

                  Edge edge = reverseProceed ? node.lastOutEdge() : node.firstOutEdge();
                  Edge otherEdge = this.placer.q(node.firstOutEdge()) ? node.firstOutEdge() : node.lastOutEdge();
                  nodeDone: {
                     placementDone: {
                        if (placement == 2) {
                           if (!this.placer.e(edge).equals(">")) {
                              break placementDone;
                           }

                           YRectangle box = (YRectangle)boxes.removeCell((ListCell)boxCells.get(node));
                           // bound is the left side of edge's target; the strip runs from the
                           // grown box's left side to it, and limit shrinks to the leftmost
                           // obstacle left side.
                           double bound = this.graph.getX(edge.target());
                           YRectangle area = unionWithPoint(box, this.graph.getSourcePointAbs(edge));
                           YList obstacles = this.collectIntersecting(new YRectangle(area.getX(), area.getY(),
                                 bound - area.getX(), area.getHeight()), boxes);
                           double limit = bound;
                           YCursor obstacleCursor = obstacles.cursor();

                           while(obstacleCursor.ok()) {
                              limit = Math.min(limit, ((YRectangle)obstacleCursor.current()).getX());
                              obstacleCursor.next();
                              if (flag != 0) {
                                 break nodeDone;
                              }

                              if (flag != 0) {
                                 break;
                              }
                           }

                           // Example: box at x 10 with width 20, bound 100 and an obstacle
                           // starting at 80 give limit 80 and newX max(80 - 5 - 20, 10) = 55; the
                           // box only moves toward larger X.
                           double newX = Math.max(limit - 5.0D - box.getWidth(), box.getX());
                           YRectangle moved = new YRectangle(newX, box.getY(), box.getWidth(), box.getHeight());
                           boxCells.set(node, boxes.addLast(moved));
                           this.graph.setLocation(node, moved.getLocation());
                           if (flag == 0) {
                              break placementDone;
                           }
                        }

                        if (placement == 1 && this.placer.e(edge).equals("<")) {
                           YRectangle box = (YRectangle)boxes.removeCell((ListCell)boxCells.get(node));
                           // Same as above for placement 1, with the bound taken from otherEdge's
                           // target.
                           double bound = this.graph.getX(otherEdge.target());
                           YRectangle area = unionWithPoint(box, this.graph.getSourcePointAbs(edge));
                           YList obstacles = this.collectIntersecting(new YRectangle(area.getX(), area.getY(),
                                 bound - area.getX(), area.getHeight()), boxes);
                           double limit = bound;
                           YCursor obstacleCursor = obstacles.cursor();

                           while(obstacleCursor.ok()) {
                              limit = Math.min(limit, ((YRectangle)obstacleCursor.current()).getX());
                              obstacleCursor.next();
                              if (flag != 0) {
                                 break nodeDone;
                              }

                              if (flag != 0) {
                                 break;
                              }
                           }

                           double newX = Math.max(limit - 5.0D - box.getWidth(), box.getX());
                           YRectangle moved = new YRectangle(newX, box.getY(), box.getWidth(), box.getHeight());
                           boxCells.set(node, boxes.addLast(moved));
                           this.graph.setLocation(node, moved.getLocation());
                        }
                     }

                     reverseCursor.next();
                  }

                  if (flag == 0) {
                     continue;
                  }
               }

               // Once the x nodes are done, the y nodes are visited in descending Y order.
               yNodes.sort(descending);
               reverseCursor = yNodes.nodes();
               reverseState = 0;
               break;
            }

            while(true) {
               if (reverseState != 0) {
                  // hasNode first holds the placer's test for the current node; in the write-back
                  // loop it holds whether the cursor still has a node.
                  boolean hasNode = false;
                  int finalState;
                  if (reverseProceed) {
                     Node node = reverseCursor.node();
                     int placement = ((LabelLayoutData)this.nodeLabels.get(node)).getPreferredPlacement() & 7;
                     hasNode = this.placer.q(node.firstOutEdge());
                     if (flag != 0) {
                        finalState = 1;
                     } else {
                        Edge edge = hasNode ? node.lastOutEdge() : node.firstOutEdge();
                        Edge otherEdge = this.placer.q(node.firstOutEdge()) ? node.firstOutEdge() : node.lastOutEdge();
                        nodeDone: {
                           placementDone: {
                              if (placement == 1) {
                                 if (!this.placer.e(edge).equals("^")) {
                                    break placementDone;
                                 }

                                 YRectangle box = (YRectangle)boxes.removeCell((ListCell)boxCells.get(node));
                                 // Vertical descending move: bound is the top of otherEdge's
                                 // target, limit shrinks to the topmost obstacle top in the strip,
                                 // and newY = max(limit - 5 - height, box Y) only increases Y.
                                 double bound = this.graph.getY(otherEdge.target());
                                 YRectangle area = unionWithPoint(box, this.graph.getSourcePointAbs(edge));
                                 YList obstacles = this.collectIntersecting(new YRectangle(area.getX(), area.getY(),
                                       area.getWidth(), bound - area.getY()), boxes);
                                 double limit = bound;
                                 YCursor obstacleCursor = obstacles.cursor();

                                 while(obstacleCursor.ok()) {
                                    limit = Math.min(limit, ((YRectangle)obstacleCursor.current()).getY());
                                    obstacleCursor.next();
                                    if (flag != 0) {
                                       break nodeDone;
                                    }

                                    if (flag != 0) {
                                       break;
                                    }
                                 }

                                 double newY = Math.max(limit - 5.0D - box.getHeight(), box.getY());
                                 YRectangle moved = new YRectangle(box.getX(), newY, box.getWidth(), box.getHeight());
                                 boxCells.set(node, boxes.addLast(moved));
                                 this.graph.setLocation(node, moved.getLocation());
                                 if (flag == 0) {
                                    break placementDone;
                                 }
                              }

                              if (placement == 2 && this.placer.e(edge).equals("_")) {
                                 YRectangle box = (YRectangle)boxes.removeCell((ListCell)boxCells.get(node));
                                 // As above, with the bound taken from the target of edge itself.
                                 double bound = this.graph.getY(edge.target());
                                 YRectangle area = unionWithPoint(box, this.graph.getSourcePointAbs(edge));
                                 YList obstacles = this.collectIntersecting(new YRectangle(area.getX(), area.getY(),
                                       area.getWidth(), bound - area.getY()), boxes);
                                 double limit = bound;
                                 YCursor obstacleCursor = obstacles.cursor();

                                 while(obstacleCursor.ok()) {
                                    limit = Math.min(limit, ((YRectangle)obstacleCursor.current()).getY());
                                    obstacleCursor.next();
                                    if (flag != 0) {
                                       break nodeDone;
                                    }

                                    if (flag != 0) {
                                       break;
                                    }
                                 }

                                 double newY = Math.max(limit - 5.0D - box.getHeight(), box.getY());
                                 YRectangle moved = new YRectangle(box.getX(), newY, box.getWidth(), box.getHeight());
                                 boxCells.set(node, boxes.addLast(moved));
                                 this.graph.setLocation(node, moved.getLocation());
                              }
                           }

                           reverseCursor.next();
                        }

                        if (flag == 0) {
                           reverseState = 0;
                           continue;
                        }

                        reverseCursor = this.graph.nodes();
                        finalState = 0;
                     }
                  } else {
                     // With every pass finished, the cursor restarts over all graph nodes for the
                     // write-back.
                     reverseCursor = this.graph.nodes();
                     finalState = 0;
                  }

                  // Write the final node positions back to the label data.
                  while(true) {
                     if (finalState != 0) {
                        if (hasNode) {
                           Node node = reverseCursor.node();
                           LabelLayoutData data = (LabelLayoutData)this.nodeLabels.get(node);
                           if (data != null) {
                              // Label data receives the node's location as left by the passes;
                              // nodes without data are skipped.
                              data.setLocation(this.graph.getX(node), this.graph.getY(node));
                              this.placer.f(node);
                           }

                           reverseCursor.next();
                           if (flag == 0) {
                              finalState = 0;
                              continue;
                           }
                        }

                        return;
                     }

                     // Tests whether a node remains for the write-back; state 1 then handles it or
                     // ends the method.
                     hasNode = reverseCursor.ok();
                     finalState = 1;
                  }
               }

               // Tests the descending y cursor; state 1 makes the next iteration handle that node
               // or, once it is exhausted, start the write-back.
               reverseProceed = reverseCursor.ok();
               reverseState = 1;
            }
         }

         // Tests the ascending y cursor; state 1 makes the next iteration handle that node or,
         // once it is exhausted, start the descending passes.
         proceed = cursor.ok();
         state = 1;
      }
   }

   /**
    * Linear scan returning, in list order, every box that intersects area, contains it or lies
    * inside it; boxes itself is not modified.
    */
   private YList collectIntersecting(YRectangle area, YList boxes) {
      int flag = g.h;
      YList result = new YList();
      YCursor boxCursor = boxes.cursor();

      while(boxCursor.ok()) {
         YRectangle box = (YRectangle)boxCursor.current();
         if (YRectangle.intersects(box, area) || box.contains(area) || area.contains(box)) {
            result.add(box);
         }

         boxCursor.next();
         if (flag != 0) {
            break;
         }
      }

      return result;
   }

   /**
    * Routes a split of edge into the parts edges: during prepareLabels label vertices are created,
    * otherwise the label list is shared out among the parts.
    */
   public void subdivide(Edge edge, Edge[] edges) {
      if (this.placing) {
         this.createLabelVertices(edge, edges);
         if (g.h == 0) {
            return;
         }
      }

      this.distributeLabels(edge, edges);
   }

   /**
    * Splits edge's label list into placement-1, placement-2 and other labels, keeping the sorted
    * order within each group. With exactly two parts the first gets the placement-1 labels and the
    * second the rest; with more parts the first, last and middle parts each get one group. Nothing
    * happens for a null or empty list or fewer than two parts, and the remaining parts get no new
    * list.
    */
   public void distributeLabels(Edge edge, Edge[] edges) {
      int flag = g.h;
      ArrayList labels = (ArrayList)this.edgeLabels.get(edge);
      if (labels != null && !labels.isEmpty() && edges.length >= 2) {
         ArrayList firstLabels = new ArrayList();
         ArrayList centerLabels = new ArrayList();
         ArrayList lastLabels = new ArrayList();
         Iterator iterator = labels.iterator();
         int lhs;
         int rhs;

         while(true) {
            if (iterator.hasNext()) {
               LabelLayoutData data = (LabelLayoutData)iterator.next();
               int placement = data.getPreferredPlacement() & 7;
               // lhs and rhs are reused: inside the loop they compare the placement with 1, after
               // it they compare the part count with 2.
               lhs = placement;
               rhs = 1;
               if (flag != 0) {
                  break;
               }

               if (lhs == rhs) {
                  firstLabels.add(data);
                  if (flag == 0) {
                     continue;
                  }
               }

               if (placement == 2) {
                  lastLabels.add(data);
                  if (flag == 0) {
                     continue;
                  }
               }

               centerLabels.add(data);
               if (flag == 0) {
                  continue;
               }
            }

            lhs = edges.length;
            rhs = 2;
            break;
         }

         if (lhs == rhs) {
            this.edgeLabels.set(edges[0], firstLabels);
            // Other labels go before placement-2 labels, matching the rank order.
            centerLabels.addAll(lastLabels);
            this.edgeLabels.set(edges[1], centerLabels);
            if (flag == 0) {
               return;
            }
         }

         Edge firstEdge = edges[0];
         Edge lastEdge = edges[edges.length - 1];
         // Middle index (n + 1) / 2 - 1: 3 parts give 1, 4 give 1, 5 give 2, so for three or more
         // parts it differs from both the first and the last index.
         Edge centerEdge = edges[(edges.length + 1) / 2 - 1];
         this.edgeLabels.set(firstEdge, firstLabels);
         this.edgeLabels.set(lastEdge, lastLabels);
         this.edgeLabels.set(centerEdge, centerLabels);
      }
   }

   /**
    * Turns part targets into label vertices, one per label: the i-th label in rank order goes to
    * the target of edges[i], which is marked as a vertex, mapped to the label data and sized to
    * the label. Requires a non-null list for edge and at least as many parts as labels.
    */
   public void createLabelVertices(Edge edge, Edge[] edges) {
      int flag = g.h;
      ArrayList labels = (ArrayList)this.edgeLabels.get(edge);
      int i = 0;

      while(i < labels.size()) {
         Node node = edges[i].target();
         this.planarInfo.markAsVertex(node);
         LabelLayoutData data = (LabelLayoutData)labels.get(i);
         this.nodeLabels.set(node, data);
         this.graph.setSize(node, data.getWidth(), data.getHeight());
         ++i;
         if (flag != 0) {
            break;
         }
      }
   }

   /**
    * Rejoins the parts' lists in part order under edge. The first non-null list is reused as the
    * result and extended in place with the later ones; if every part maps to null, edge gets null.
    */
   public void unsubdivide(Edge[] edges, Edge edge) {
      int flag = g.h;
      ArrayList merged = null;
      int i = 0;

      while(i < edges.length) {
         ArrayList part = (ArrayList)this.edgeLabels.get(edges[i]);
         if (flag != 0) {
            return;
         }

         if (part != null) {
            if (merged == null) {
               merged = part;
               if (flag != 0) {
                  merged.addAll(part);
               }
            } else {
               merged.addAll(part);
            }
         }

         ++i;
         if (flag != 0) {
            break;
         }
      }

      this.edgeLabels.set(edge, merged);
   }

   /**
    * No label bookkeeping depends on faces, so both face callbacks do nothing.
    */
   public void splitFace(Edge edge, Face[] oldFaces, Face[] newFaces) {
   }

   public void unsplitFace(Edge edge, Face[] oldFaces, Face[] newFaces) {
   }

   /**
    * Orders nodes by the double stored for them in the given map, ascending or, when descending is
    * set, reversed; equal values, and any comparison involving NaN, return 0.
    */
   static class CoordinateComparator implements Comparator {
      private NodeMap coordinates;
      private boolean descending;

      CoordinateComparator(NodeMap coordinates, boolean descending) {
         this.coordinates = coordinates;
         this.descending = descending;
      }

      public int compare(Object first, Object second) {
         double firstValue = this.coordinates.getDouble(first);
         double secondValue = this.coordinates.getDouble(second);
         if (firstValue < secondValue) {
            return this.descending ? 1 : -1;
         } else {
            return firstValue > secondValue ? (this.descending ? -1 : 1) : 0;
         }
      }
   }

   /**
    * Orders label data by the rank of the low three placement bits: 1 ranks first, 2 last and
    * every other value in between, so distributeLabels and createLabelVertices see placement-1
    * labels at the front.
    */
   static class PlacementComparator implements Comparator {
      private static final int RANK_FIRST = 0;
      private static final int RANK_OTHER = 1;
      private static final int RANK_LAST = 2;

      public int compare(Object first, Object second) {
         LabelLayoutData firstData = (LabelLayoutData)first;
         LabelLayoutData secondData = (LabelLayoutData)second;
         int firstRank = this.rank(firstData.getPreferredPlacement() & 7);
         int secondRank = this.rank(secondData.getPreferredPlacement() & 7);
         if (firstRank < secondRank) {
            return -1;
         } else {
            return firstRank > secondRank ? 1 : 0;
         }
      }

      /**
       * Example: placements 2, 0 and 1 map to ranks 2, 1 and 0.
       */
      private int rank(int placement) {
         if (placement == 1) {
            return 0;
         } else {
            return placement == 2 ? 2 : 1;
         }
      }
   }
}
