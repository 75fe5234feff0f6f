/*
 * Gives selected non-type-0 nodes a provisional center taken from existing edge geometry, then
 * orders each layer by center x. First it computes a vertical band per layer from its type-0
 * nodes, fills bands of layers without such nodes from their neighbours, and picks a y for each
 * layer inside or between bands. Nodes of the handled types are centered where a related edge path
 * crosses that y, or at a group border for types 12 and 13; other types keep their center. A
 * GivenSequenceSequencer with an x comparator then produces the order, and the grouping support is
 * called on the layers last.
 */
package y.layout.hierarchic.incremental;

import java.util.Arrays;
import java.util.Comparator;

import y.base.Edge;
import y.base.ListCell;
import y.base.Node;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;

/**
 * Universal sequencing algorithm that keeps the relative ordering of the nodes
 * in a layer intact
 */
public class AsIsSequencer implements Sequencer {
  /**
   * Reassigned at the start of each sequenceNodeLayers call from a graph data provider; read by
   * the type 12 and 13 branches and by the final call after sorting.
   */
  private GroupingSupport groupingSupport;

  public void sequenceNodeLayers(LayoutGraph graph,
                                       Layers layers,
                                       LayoutDataProvider ldp,
                                       ItemFactory im) {
    boolean z = HierarchicLayouter.z;
    groupingSupport = (GroupingSupport)graph.getDataProvider(HierarchicLayouter.oy).get(graph);

    int count = layers.size();

    // Per-layer band of type-0 nodes; the extreme start values let any real node replace them and
    // mark layers that have no type-0 node.
    double minYs[] = new double[count];
    double maxYs[] = new double[count];
    Arrays.fill(minYs, Double.MAX_VALUE);
    Arrays.fill(maxYs, -Double.MAX_VALUE);

    int dt;
    NodeData nd;
    for(int i = 0; i < count; i++) {
      final Layer layer = layers.getLayer(i);
      for(ListCell lc2 = layer.getList().firstCell(); lc2 != null; lc2 = lc2.succ()) {
        final Node node = (Node)lc2.getInfo();
        nd = ldp.getNodeData(node);
        dt = nd.getType();
        if(z)break;
        // Only type-0 nodes shape the band: its top is the smallest y and its bottom the largest y
        // plus height, e.g. nodes at y=10 h=30 and y=20 h=40 give the band [10, 60].
        if(dt == 0) {
          double ch = graph.getHeight(node);
          double cy = graph.getY(node);
          double ty = cy + ch;
          if(maxYs[i] < ty) {
            maxYs[i] = ty;
          }
          if(minYs[i] > cy) {
            minYs[i] = cy;
          }
        }
        if(z)break;
      }
      if(z)break;
    }
    // Missing tops are filled from top to bottom, so layer i-1 is already complete when layer i
    // reads it: the previous bottom plus 1, or the previous top plus 1 if that bottom is missing
    // too.
    for(int i = 0; i < count; i++) {
      if(minYs[i] == Double.MAX_VALUE) {
        if(i < 1) {
          minYs[i] = maxYs[i] - 1;
        } else if(maxYs[i - 1] != -Double.MAX_VALUE) {
          minYs[i] = maxYs[i - 1] + 1;
        } else {
          minYs[i] = minYs[i - 1] + 1;
        }
        if(z)break;
      }
      if(z)break;
    }
    // Missing bottoms are filled from bottom to top and take the top of the layer below, all of
    // which the previous pass has set; the last layer gets its own top plus 1, e.g. top 50 gives
    // bottom 51.
    for(int i = count - 1; i >= 0; i--) {
      if(maxYs[i] == -Double.MAX_VALUE) {
        if(i < count - 1) {
          maxYs[i] = minYs[i+1];
        } else {
          maxYs[i] = minYs[i] + 1;
        }
        if(z)break;
      }
      if(z)break;
    }
    double layerYs[] = new double[count];
    for(int i = 0; i < count; i++) {
      final Layer layer = layers.getLayer(i);

      // Type 2 and 3 layers get a y between their neighbours' bands. A type 2 layer followed by a
      // type 3 layer splits the gap at the quarter points: with maxYs[i-1]=100 and minYs[i+2]=200
      // they get 125 and 175, while a lone type 2 or 3 layer gets the midpoint 150. The indexing
      // needs type 2 layers to have a layer after them and type 3 layers a layer before them.
      if(layer.getType() == 2 &&
          layers.getLayer(i+1).getType() == 3) {
        layerYs[i] =
            (maxYs[i-1] * 3 + minYs[i+2]) * 0.25;
      } else
      if(layer.getType() == 3 &&
          layers.getLayer(i-1).getType() == 2) {
        layerYs[i] =
            (maxYs[i-2] + minYs[i+1] * 3) * 0.25;
      } else
      if(layer.getType() == 2 || layer.getType() == 3) {
        layerYs[i] =
            (maxYs[i-1] + minYs[i+1]) * 0.5;
      } else {
        layerYs[i] =
            (minYs[i] + maxYs[i]) * 0.5;
      }
      // When HierarchicLayouter.z is set, type 3 layers use the midpoint of their own band
      // instead.
      if (z) {
        if(layer.getType() == 3) {
          layerYs[i] = (minYs[i] + maxYs[i]) * 0.5;
        }
      }
    }

    int upCount = 0;
    int layerCount = 0;
    for(int i = 0; i < count; i++) {
      final Layer layer = layers.getLayer(i);
      // indices of the neighbouring layers above and below
      if(layer.getType() == 2 && layers.getLayer(i+1).getType() == 3) {
        upCount = i - 1;
        layerCount = i + 2;
      } else if(layer.getType() == 2) {
        upCount = i - 1;
        layerCount = i + 1;
      } else if(layer.getType() == 3 &&
          layers.getLayer(i-1).getType() == 2) {
        upCount = i - 2;
        layerCount = i + 1;
      } else if (layer.getType() == 3) {
        upCount = i - 1;
        layerCount = i + 1;
      } else {
        upCount = i - 1;
        layerCount = i + 1;
      }

      double ly = layerYs[i];

      for (ListCell lc3 = layer.getList().firstCell(); lc3 != null; lc3 = lc3.succ()) {
        final Node n = (Node) lc3.getInfo();
        nd = ldp.getNodeData(n);
        graph.getCenterX(n);
        byte t = nd.getType();
        if (z) {
          break;
        }
        if (t != 0) {
          // Averages over all in-edges the x at which the associated edge's path crosses the layer
          // y, searching from the path's first point down to the top of the layer below; an
          // association stored on the associated edge's own data replaces it one step further.
          if (t == 6) {
            double sum = 0;
            for (Edge oe = n.firstInEdge(); oe != null; oe = oe.nextInEdge()) {
              EdgeData ed = ldp.getEdgeData(oe);
              Edge e = ed.getAssociatedEdge();

              EdgeData ed2 = ldp.getEdgeData(e);

              if (ed2 != null && ed2.getAssociatedEdge() != null) {
                e = ed2.getAssociatedEdge();
              }
              YList ep = graph.getPathList(e);
              sum += pathXAtY(ep, ((YPoint) ep.first()).y, minYs[layerCount], ly);
              if (z) {
                break;
              }
            }
            graph.setCenter(n, sum / n.inDegree(), ly);
          } else if (t == 7) {
            double sum = 0;
            for (Edge oe = n.firstOutEdge(); oe != null; oe = oe.nextOutEdge()) {
              EdgeData ed = ldp.getEdgeData(oe);
              Edge e = ed.getAssociatedEdge();

              EdgeData ed2 = ldp.getEdgeData(e);

              if (ed2 != null && ed2.getAssociatedEdge() != null) {
                e = ed2.getAssociatedEdge();
              }
              YList ep = graph.getPathList(e);
              sum += pathXAtY(ep, maxYs[upCount], ((YPoint) ep.last()).y, ly);
              if (z) {
                break;
              }
            }
            graph.setCenter(n, sum / n.outDegree(), ly);
          } else if (t == 8) {
            Edge lesl = nd.getAssociatedEdge();
            EdgeData eld = ldp.getEdgeData(lesl);
            if (eld.getAssociatedEdge() != null) {
              lesl = eld.getAssociatedEdge();
            }
            // The bend list is extended by the source point of the first same-layer edge and the
            // target point of the associated edge, so the scan covers the whole route.
            YList orEdgeBends = graph.getPointList(lesl);

            orEdgeBends.addFirst(graph.getSourcePointAbs((Edge) nd.getFirstSameLayerEdgeCell().getInfo()));
            orEdgeBends.addLast(graph.getTargetPointAbs(lesl));
            YPoint lt = (YPoint) orEdgeBends.last();
            YPoint rt = (YPoint) orEdgeBends.first();

            // Walks backward from the second-last point to the first point lying above both the
            // route's start and the layer y, and interpolates on the segment to its successor; if
            // none matches, the start and end points are used, e.g. (10,0) and (30,40) at ly=10
            // give x=15.
            for (ListCell bc = orEdgeBends.lastCell().pred(); bc != null; bc = bc.pred()) {
              YPoint yp = (YPoint) bc.getInfo();
              if (yp.y < rt.y && yp.y < ly) {
                rt = yp;
                lt = (YPoint) bc.succ().getInfo();
                break;
              }
            }
            graph.setCenter(n, rt.x + (lt.x - rt.x) * ((ly - rt.y) / (lt.y - rt.y)), ly);

          } else if (t == 9) {
            Edge lesl = nd.getAssociatedEdge();
            EdgeData eld = ldp.getEdgeData(lesl);

            if (eld.getAssociatedEdge() != null) {
              lesl = eld.getAssociatedEdge();
            }
            YList orEdgeBends = graph.getPointList(lesl);

            orEdgeBends.addLast(graph.getTargetPointAbs((Edge) nd.getFirstSameLayerEdgeCell().getInfo()));
            orEdgeBends.addFirst(graph.getSourcePointAbs(lesl));
            YPoint rt = (YPoint) orEdgeBends.last();
            YPoint lt = (YPoint) orEdgeBends.first();

            // Mirror of type 8: walks forward from the second point to the first point below both
            // the route's end and the layer y, and interpolates with its predecessor.
            for (ListCell bc = orEdgeBends.firstCell().succ(); bc != null; bc = bc.succ()) {
              YPoint yp = (YPoint) bc.getInfo();
              if (yp.y > rt.y && yp.y > ly) {
                lt = (YPoint) bc.pred().getInfo();
                rt = yp;
                break;
              }
            }
            graph.setCenter(n, lt.x + (rt.x - lt.x) * ((ly - lt.y) / (rt.y - lt.y)), ly);

          } else if (t == 10) {
            Edge lesl = nd.getAssociatedEdge();
            PortConstraint spc = ldp.getEdgeData(lesl).getSPC();
            PortConstraint tpc = ldp.getEdgeData(lesl).getTPC();
            // The scan direction is set when the source port is at north or the target port at
            // south; only segments whose y increases exactly when this flag is set are considered.
            boolean anorth = spc != null && spc.isAtNorth();
            if (!anorth) {
              anorth = tpc != null && tpc.isAtSouth();
            }

            YList orEdgeBends = graph.getPointList(lesl);

            // The node needs at least two same-layer edge cells; which one supplies the route's
            // start depends on whether the first connects it to the source of the associated edge.
            Edge leftEdge = (Edge) nd.getFirstSameLayerEdgeCell().getInfo();
            Edge rightEdge = (Edge) nd.getFirstSameLayerEdgeCell().succ().getInfo();

            if (leftEdge.opposite(n) == lesl.source()) {
              orEdgeBends.addFirst(graph.getSourcePointAbs(leftEdge));
              orEdgeBends.addLast(graph.getTargetPointAbs(rightEdge));
              if (z) {
                orEdgeBends.addFirst(graph.getSourcePointAbs(rightEdge));
                orEdgeBends.addLast(graph.getTargetPointAbs(leftEdge));
              }
            } else {
              orEdgeBends.addFirst(graph.getSourcePointAbs(rightEdge));
              orEdgeBends.addLast(graph.getTargetPointAbs(leftEdge));
            }
            YPoint lt = (YPoint) orEdgeBends.first();
            YPoint rt = (YPoint) orEdgeBends.last();
            // The first considered segment that straddles the midpoint between the route's end y
            // values is used; otherwise the last considered segment, or the route's two ends if
            // none was considered.
            double mid = (lt.y + rt.y) * 0.5;

            for (ListCell bc = orEdgeBends.firstCell().succ(); bc != null; bc = bc.succ()) {
              YPoint lp = (YPoint) bc.pred().getInfo();
              YPoint rp = (YPoint) bc.getInfo();
              if (anorth == rp.y > lp.y) {
                lt = rp.y < lp.y ? rp : lp;
                rt = rp.y > lp.y ? rp : lp;
                if (lt.y < mid && rt.y >= mid) {
                  break;
                }
              }
            }
            // A segment with equal end y values cannot be interpolated, so the midpoint of the
            // route's end x values is used instead.
            double cx = rt.y - lt.y == 0 ? (((YPoint) orEdgeBends.first()).x + ((YPoint) orEdgeBends.last()).x) * 0.5 :
                lt.x + (rt.x - lt.x) * ((ly - lt.y) / (rt.y - lt.y));
            if (z) {
              cx = (((YPoint) orEdgeBends.first()).x + ((YPoint) orEdgeBends.last()).x) * 0.5;
            }
            graph.setCenter(n, cx, ly);
          } else if (t == 1) {
            //center node
            Edge mainEdge = nd.getAssociatedEdge();
            EdgeData eDat = ldp.getEdgeData(mainEdge);
            NodeData nDat1 = ldp.getNodeData(mainEdge.source());
            NodeData nDat2 = ldp.getNodeData(mainEdge.target());
            YPoint realStart = null;
            YPoint realEnd = null;
            Node u = mainEdge.source();
            Node v = mainEdge.target();

            int etyp = eDat.getType();
            // Edges of type 3 are replaced by their associated edge, or, without one, by a search
            // through in-edges of the source and then out-edges of the target for an edge whose
            // associated edge joins the same source and target groups as the endpoints.
            if (etyp == 3) {
              Edge cm = eDat.getAssociatedEdge();

              if (cm == null) {
                // search the edge connecting the same groups
                Edge ine = mainEdge.source().firstInEdge();
                while (ine != null) {
                  cm = ldp.getEdgeData(ine).getAssociatedEdge();
                  EdgeData sed = ldp.getEdgeData(cm);
                  if (nDat1.getGroupId().equals(sed.getSourceGroup())) {
                    if (nDat2.getGroupId().equals(sed.getTargetGroup())) {
                      break;
                    }
                  }
                  ine = ine.nextInEdge();
                }
                if (ine == null) {
                  Edge oute = mainEdge.target().firstOutEdge();
                  while (oute != null) {
                    cm = ldp.getEdgeData(oute).getAssociatedEdge();
                    EdgeData sed = ldp.getEdgeData(cm);
                    if (nDat1.getGroupId().equals(sed.getSourceGroup())) {
                      if (nDat2.getGroupId().equals(sed.getTargetGroup())) {
                        break;
                      }
                    }
                    oute = oute.nextOutEdge();
                  }
                }
              }

              u = mainEdge.source();
              v = mainEdge.target();
              mainEdge = cm;
              realStart = graph.getSourcePointAbs(mainEdge);
              realEnd = graph.getTargetPointAbs(mainEdge);
            } else {
              // A type 6 or 7 endpoint means the edge is replaced by its associated edge, whose
              // port at that end becomes the real start or end of the path.
              if (nDat1.getType() == 6 || nDat1.getType() == 7) {
                u = mainEdge.source();
                mainEdge = ldp.getEdgeData(mainEdge).getAssociatedEdge();
                v = mainEdge.target();
                realStart = graph.getSourcePointAbs(mainEdge);
              }
              if (nDat2.getType() == 6 || nDat2.getType() == 7) {
                v = mainEdge.target();
                mainEdge = ldp.getEdgeData(mainEdge).getAssociatedEdge();
                u = mainEdge.source();
                realEnd = graph.getTargetPointAbs(mainEdge);
              }
            }
            YList ep = graph.getPointList(mainEdge);
            Edge f = null;

            if (realStart != null) {
              ep.addFirst(realStart);
            } else {
              // follow the incoming chain back to the start node
              f = n.firstInEdge();
              // Follows first in-edges backwards until an edge whose source is u; its source point
              // then starts the path.
              while (f != null && f.source() != u) {
                f = f.source().firstInEdge();
              }
              if (f != null) {
                ep.addFirst(graph.getSourcePointAbs(f));
              }
            }
            if (realEnd != null) {
              ep.addLast(realEnd);
            } else {
              // follow the outgoing chain forward to the end node
              f = n.firstOutEdge();
              // Follows first out-edges forward until an edge whose target is v; its target point
              // then ends the path.
              while (f != null && f.target() != v) {
                f = f.target().firstOutEdge();
              }
              if (f != null) {
                ep.addLast(graph.getTargetPointAbs(f));
              }
            }
            // The search range is the current layer's own band.
            double nx2 = pathXAtY(ep, minYs[i], maxYs[i], ly);
            graph.setCenter(n, nx2, ly);

          } else if (t == 12) {
            //place node at the left border of its group
            s gb = groupingSupport.g(nd.getGroupNode());

            double cx = gb.o.x;

            graph.setCenter(n, cx, ly);
          } else if (t == 13) {
            //place node at the right border of its group
            s gb = groupingSupport.g(nd.getGroupNode());
            double cx = gb.o.x + gb.o.width;
            graph.setCenter(n, cx, ly);
          }
        }
        if (z) {
          break;
        }
      }
    }

    GivenSequenceSequencer sort = new GivenSequenceSequencer();
    sort.setSequenceComparator(new Comparator() {
      // Orders nodes by the sign of their center x difference; equal x values compare as 0.
      public int compare(final Object o1, final Object o2) {
        final double xx1 = graph.getCenterX((Node) o1);
        final double xx2 = graph.getCenterX((Node) o2);
        final double cmp = xx1 - xx2;
        return (cmp > 0) ? 1 : (cmp < 0) ? -1 : 0;
      }
    });

    sort.sequenceNodeLayers(graph, layers, ldp, im);

    // Runs after the layers have been resequenced, so it sees the final order.
    groupingSupport.e(layers);
  }

  /**
   * Returns the x at which a polyline reaches y, with minY and maxY limiting which inner points
   * count as within range.
   */
  private static final double pathXAtY(final YList points,
                                  final double minY, final double maxY, final double y) {
    final boolean z = HierarchicLayouter.z;
    // With two points or fewer the first and last points are interpolated directly, and equal y
    // values give the midpoint of their x values.
    if (points.size() < 3) {
      final YPoint p1 = (YPoint) points.first();
      final YPoint p2 = (YPoint) points.last();
      final double x = p2.y != p1.y ? p1.x + (p2.x - p1.x) * ((y - p1.y) / (p2.y - p1.y))
                               : (p1.x + p2.x) * 0.5;
      return x;
    }
    // The first inner point at or below minY, scanning forward from the second point; it stops at
    // the last cell if none qualifies.
    ListCell downCell1 = points.firstCell().succ();
    while (downCell1.succ() != null) {
      if (((YPoint) downCell1.getInfo()).y >= minY || z) {
        break;
      }
      downCell1 = downCell1.succ();
    }
    // The last inner point at or above maxY, scanning backward from the second-last point; it
    // stops at the first cell if none qualifies.
    ListCell downCell2 = points.lastCell().pred();
    while (downCell2.pred() != null) {
      if (((YPoint) downCell2.getInfo()).y <= maxY || z) {
        break;
      }
      downCell2 = downCell2.pred();
    }
    if (downCell2 != downCell1) {
      // normal case, we are within the original range of the path
      ListCell upCell = downCell1.pred();
      while (upCell.succ() != null) {
        double ny = ((YPoint) upCell.getInfo()).y;
        if (ny >= y || z) {
          break;
        }
        upCell = upCell.succ();
      }
      if (upCell.pred() != null) {
        YPoint upP = (YPoint) upCell.pred().getInfo();
        YPoint downP = (YPoint) upCell.getInfo();
        double x = downP.y != upP.y ? upP.x + (downP.x - upP.x) * ((y - upP.y) / (downP.y - upP.y))
                : (upP.x + downP.x) * 0.5;
        return x;
      } else {
        // The target y lies at or before the first point, so that point's x is returned.
        return ((YPoint) upCell.getInfo()).x;
      }
    } else {
      // no distinct range of bends, take the x of the first candidate bend
      return ((YPoint) downCell1.getInfo()).x;
    }
  }
}
