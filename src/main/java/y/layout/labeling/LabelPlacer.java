/*
 * Moves selected free node and edge labels away from overlaps by rasterizing nearby obstacles into
 * bit grids and searching outward from each label's current cell. placeLabels wraps every
 * non-group node, every edge path segment and every label in a LabelItem. IntersectionCounter
 * tallies their overlaps, and the movable labels are sorted by descending tally and handed to
 * placeItem one by one. placeItem builds a search area, an obstacle grid of nearby items and a
 * raster of the label, lets LabelGrid.tryPlace probe rings of cell offsets, and turns a found
 * shift back into a label model parameter. The graph, item list and grouping are held in fields
 * for the duration of one placeLabels call.
 */
package y.layout.labeling;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.base.YList;
import y.geom.AffineLine;
import y.geom.IntersectionAlgorithm;
import y.geom.LineSegment;
import y.geom.OrientedRectangle;
import y.geom.PlaneObject;
import y.geom.YDimension;
import y.geom.YLineSegmentCursor;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.geom.YVector;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelModel;
import y.layout.EdgeLayout;
import y.layout.FreeEdgeLabelModel;
import y.layout.FreeNodeLabelModel;
import y.layout.LabelLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelModel;
import y.layout.NodeLayout;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;

/**
 * Rearranges overlapping labels using a rasterized occupancy grid.
 */
class LabelPlacer {
    /**
     * Set at the start of each placeLabels call and read by every helper, including
     * LabelItem.getBoundingBox, so the helpers only work once placeLabels has started.
     */
    private LayoutGraph graph;
    /**
     * Every node, edge segment and label item of the current run, movable or not; collectItems
     * rebuilds it on each run, so overlap tallies start at zero every time.
     */
    private YList items;
    
    /**
     * Width of one grid cell in layout units; world coordinates are divided by it and floored to a
     * cell index, so with 15 a point at x 40 falls into cell 2.
     */
    private double cellSize = 15.0d;
    /**
     * Besides sizing the search area, floor(labelRadius / cellSize) is the ring limit passed to
     * tryPlace: with 60 and 15 that is 4, so rings 0 to 3 are tried.
     */
    private double labelRadius = 60.0d;
    /**
     * Converted to a ring step of ceil(gap / cellSize) cells, never below 1: with 5 and 15 the
     * step is 1, so every ring is tried.
     */
    private double gap = 5.0d;
    /**
     * Passed as the translate flag to LabelGrid.tryPlace, which switches it from plain collision
     * tests to counting overlapping cells and keeping the best offset.
     */
    private boolean exactOrientation = true;
    /**
     * When true, only labels with a positive overlap tally become candidates.
     */
    private boolean requireOverlap = true;
    /**
     * When true, createSearchArea yields no area for edge labels whose masked placement matches
     * isCenterPlacement, so those labels stay put, and it shortens the area for side placements.
     */
    private boolean avoidEdgeOverlap = true;
    
    /**
     * Non-null only while placeLabels runs on a graph with group data; collectItems uses it to
     * skip group nodes, and it is disposed at the end of the run.
     */
    private Grouping grouping;

    public boolean isAvoidEdgeOverlap() {
        return avoidEdgeOverlap;
    }

    public void setAvoidEdgeOverlap(boolean avoidEdgeOverlap) {
        this.avoidEdgeOverlap = avoidEdgeOverlap;
    }

    /**
     * The step between the search distances that are tried when moving a label.
     */
    public double getGap() {
        return gap;
    }

    /**
     * @see LabelPlacer#getGap()
     */
    public void setGap(double gap) {
        this.gap = gap;
    }

    /**
     * Only optimize labels that presently overlap with something else.
     */
    public boolean isRequireOverlap() {
        return requireOverlap;
    }

    /**
     * @see LabelPlacer#isRequireOverlap()
     */
    public void setRequireOverlap(boolean requireOverlap) {
        this.requireOverlap = requireOverlap;
    }

    /**
     * Whether a label may be moved to the position with the fewest overlaps when no free position is found.
     */
    public boolean isExactOrientation() {
        return exactOrientation;
    }

    /**
     * @see LabelPlacer#isExactOrientation()
     */
    public void setExactOrientation(boolean exactOrientation) {
        this.exactOrientation = exactOrientation;
    }

    /**
     * The maximum distance that a label can be moved.
     */
    public double getLabelRadius() {
        return labelRadius;
    }

    /**
     * @see LabelPlacer#getLabelRadius()
     */
    public void setLabelRadius(double labelRadius) {
        this.labelRadius = labelRadius;
    }

    /**
     * The size used in the rasterization process.
     */
    public double getCellSize() {
        return cellSize;
    }

    /**
     * @see LabelPlacer#getCellSize()
     */
    public void setCellSize(double cellSize) {
        this.cellSize = cellSize;
    }

    /**
     * Same as passing no selection, so every label with a free model that passes the other checks
     * in collectItems is considered.
     */
    public void placeLabels(LayoutGraph graph) {
        placeLabels(graph, null);
    }

    public void placeLabels(LayoutGraph graph, DataProvider labelSelection) {
        this.graph = graph;
        // Without group data on the graph, group nodes are treated like ordinary nodes.
        if (graph.getDataProvider(GroupingKeys.GROUP_DPKEY) != null) {
            grouping = new Grouping(graph);
        }

        // Must come before selectCandidates, which tallies overlaps over the items built here.
        collectItems(labelSelection);

        YList candidates = selectCandidates(requireOverlap);

        // Sorts by descending overlap tally so the most crowded labels choose their positions
        // first; equal tallies compare as 0.
        candidates.sort(new Comparator() {
            public int compare(Object o1, Object o2) {
                LabelItem i1 = (LabelItem)o1;
                LabelItem i2 = (LabelItem)o2;
                if (i1.overlaps> i2.overlaps) {
                    return -1;
                } else if (i1.overlaps < i2.overlaps) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        // Tallies are not recomputed between placements, but later candidates still see earlier
        // moves because LabelItem boxes are read from the current label layouts. A false result is
        // ignored, and that label keeps its position.
        for (YCursor c = candidates.cursor(); c.ok(); c.next()) {
            LabelItem i = (LabelItem)c.current();
            placeItem(i);
        }
        // Releases the grouping and clears the field so that a later run without group data does
        // not reuse it.
        if (grouping != null) {
            grouping.dispose();
            grouping = null;
        }
    }

    /**
     * Only labels with a free model can take an arbitrary position, which collectItems requires of
     * every movable label.
     */
    private boolean isFreeNodeLabel(NodeLabelLayout lbl) {
        return lbl.getLabelModel() instanceof FreeNodeLabelModel;
    }

    private boolean isFreeEdgeLabel(EdgeLabelLayout lbl) {
        return lbl.getLabelModel() instanceof FreeEdgeLabelModel;
    }

    /**
     * Builds the label's bounding box from its model placement and returns true only when the
     * node's rectangle contains it; collectItems keeps such labels fixed.
     */
    private boolean isLabelInsideNode(Node n, NodeLabelLayout lbl) {
        YRectangle lblBox = getLabelBox(lbl, n);
        YRectangle nodeBox = graph.getRectangle(n);
        return nodeBox.contains(lblBox) && !(lbl instanceof FreeNodeLabelModel);
    }

    /**
     * Node items come first, each followed by its labels, then per edge its path segments followed
     * by its labels. Node and segment items are never movable; they serve only as obstacles.
     */
    private void collectItems(DataProvider labelSelection) {
        items = new YList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            if (grouping != null && grouping.isGroupNode(n)) {
                continue;
            }
            items.add(new LabelItem(n, n, LabelItem.KIND_NODE, false));
            NodeLabelLayout[] labels = graph.getNodeLabelLayout(n);
            for (int j = 0; j < labels.length; j++) {
                NodeLabelLayout lbl = labels[j];
                // A node label moves only if it is selected (or no selection is given), has a free
                // model and does not lie inside its node.
                boolean isMovableLabel = (labelSelection == null || labelSelection.getBool(lbl))
                        && isFreeNodeLabel(lbl) && !isLabelInsideNode(n, lbl);
                items.add(new LabelItem(lbl, n, LabelItem.KIND_NODE_LABEL, isMovableLabel));
            }
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            // The first point is read before any ok() check, so the path must hold at least one
            // point; a path of n points yields n - 1 segment items, for example 4 points give 3
            // segments.
            YPointCursor pc = graph.getPath(e).points();
            YPoint p0 = pc.point();
            pc.next();
            while (pc.ok()) {
                YPoint p1 = pc.point();
                LineSegment ls = new LineSegment(p0, p1);
                items.add(new LabelItem(ls, e, LabelItem.KIND_SEGMENT, false));
                p0 = p1;
                pc.next();
            }
            EdgeLabelLayout[] labels = graph.getEdgeLabelLayout(e);
            for (int j = 0; j < labels.length; j++) {
                EdgeLabelLayout lbl = labels[j];
                // Edge labels need only the selection and a free model; no containment test
                // applies to them.
                boolean isMovableLabel = (labelSelection == null || labelSelection.getBool(lbl))
                        && isFreeEdgeLabel(lbl);
                items.add(new LabelItem(lbl, e, LabelItem.KIND_EDGE_LABEL, isMovableLabel));
            }
        }
    }

    /**
     * Half the bounding box diagonal plus one cell: a 40 by 30 label has a diagonal of 50, so with
     * cellSize 15 the radius is 15 + 25 = 40. findIntersecting uses it as a tolerance, so items
     * just outside the search area still count as obstacles.
     */
    private double getItemRadius(LabelItem item) {
        YDimension dim = item.getBoundingBox();
        double rad = Math.sqrt( dim.getWidth()*dim.getWidth() + dim.getHeight()*dim.getHeight());
        return cellSize + rad * 0.5;
    }

    /**
     * A linear scan over all items, so each placement costs time proportional to the item count.
     * Segments are tested as lines and everything else by its current bounding box. The item being
     * placed is skipped so that it never blocks itself.
     */
    private YList findIntersecting(OrientedRectangle rect, LabelItem discardThis) {
        YList results = new YList();
        double radius = getItemRadius(discardThis);
        for (YCursor c = items.cursor(); c.ok(); c.next()) {
            LabelItem item = (LabelItem)c.current();
            if (item == discardThis) {
                continue;
            }
            if (item.kind == LabelItem.KIND_SEGMENT) {
                if (OrientedRectangle.intersects(rect, (LineSegment)item.payload, radius)) {
                    results.add(item);
                }
                continue;
            }
            if (!OrientedRectangle.intersects(rect, item.getBoundingBox(), radius)) {
                continue;
            }
            results.add(item);
        }
        return results;
    }

    private YList selectCandidates(boolean mustOverlap) {
        // Feeds every item to the intersection algorithm, which reports pairs to
        // IntersectionCounter; the tallies left in LabelItem.overlaps drive both the filter below
        // and the sort in placeLabels.
        IntersectionAlgorithm.intersect(items, new IntersectionCounter());
        YList candidates = new YList();
        for (YCursor c = items.cursor(); c.ok(); c.next()) {
            LabelItem item = (LabelItem)c.current();
            if (!item.isLabel()) {
                continue;
            }
            if (!item.movable) {
                continue;
            }
            // With mustOverlap false, every movable label becomes a candidate even if nothing
            // touches it.
            if (mustOverlap && item.overlaps <= 0) {
                continue;
            }
            candidates.add(item);
        }
        return candidates;
    }

    /**
     * Returns the point a label is attached to: for an edge label the point on its edge path
     * nearest to the label's center, for a node label the node center, and for anything else the
     * box center itself.
     */
    private YPoint getAnchorPoint(LabelItem item) {
        YRectangle bb = item.getBoundingBox();
        YPoint p = new YPoint(bb.getX()+bb.getWidth()*0.5, bb.getY()+ bb.getHeight()*0.5);
        if (item.kind == LabelItem.KIND_EDGE_LABEL) {
            Edge e = (Edge)item.owner;
            // Only the first two entries of the projector result, the coordinates of the nearest
            // point, are used.
            double[] ca = PathProjector.nearestPointOnPath(graph.getPath(e), p);
            p = new YPoint(ca[0], ca[1]);
            return p;
        } else if (item.kind == LabelItem.KIND_NODE_LABEL) {
            Node n = (Node)item.owner;
            return graph.getCenter(n);
        }
        return p;
    }

    /**
     * Builds the region, in layout units, where a label's new center may lie. When the label
     * center coincides with its anchor, the region is a square of side 2 * labelRadius around that
     * point. Otherwise it is a rectangle whose up vector is the normalized vector between the two
     * points.
     */
    private OrientedRectangle createSearchArea(YPoint lblAnchor, YPoint ptAnchor, LabelLayout layout) {
        if (avoidEdgeOverlap && isCenterPlacement(layout)) {
            return null;
        }
        OrientedRectangle or;
        if (lblAnchor.equals(ptAnchor)) {
            // The corner passed is (x - r, y + r), the same lower-left anchor convention
            // applyPosition uses for node labels, so the square reaches r in every direction from
            // the point.
            or = new OrientedRectangle(lblAnchor.getX() - labelRadius, lblAnchor.getY() + labelRadius, 2.0 * labelRadius, 2.0 * labelRadius);
            return or;
        }
        YVector vec = new YVector(ptAnchor, lblAnchor);
        double dist = vec.length();
        // sideExt is how much closer the label center is to its anchor than labelRadius: with
        // radius 60 and distance 20 it is 40, and it is zero once the distance reaches the radius.
        double sideExt = Math.max(labelRadius - dist, 0.0d);
        vec.norm();
        YVector ovec = YVector.orthoNormal(vec);
        // The rectangle's corner starts labelRadius away from the label center along the
        // perpendicular of vec.
        YPoint lsp1 = YVector.add(lblAnchor, new YVector(-ovec.getX()*labelRadius, -ovec.getY()*labelRadius));
        if (sideExt > 0.0d) {
            // Moving the corner back along vec by sideExt, and widening the first dimension by the
            // same amount, makes up for a label closer than labelRadius: with radius 60 and
            // distance 20 the rectangle is 100 by 120.
            lsp1 = YVector.add(lsp1, new YVector(-vec.getX()*sideExt, -vec.getY()*sideExt));
        }
        or = new OrientedRectangle(lsp1, new YDimension(labelRadius+sideExt, 2.0 * labelRadius), vec);
        // For side placements closer than labelRadius, the first dimension becomes dist + sideExt,
        // which then always equals labelRadius: with distance 20 it is 20 + 40 = 60 instead of
        // 100.
        if (avoidEdgeOverlap && labelRadius > dist && isSidePlacement(layout)) {
            or = new OrientedRectangle(lsp1, new YDimension(dist + sideExt, 2.0 * labelRadius), vec);
        }
        return or;
    }

    /**
     * Masks the edge label's preferred placement with 0x38 and accepts two fixed values; node
     * labels never qualify.
     */
    private boolean isSidePlacement(LabelLayout layout) {
        if (layout instanceof EdgeLabelLayout) {
            EdgeLabelLayout el = (EdgeLabelLayout)layout;
            int placement = el.getPreferredPlacement() & 0x38;
            return (placement == 16 ||
                    placement == 32);
        } else {
            return false;
        }
    }

    /**
     * Uses the same mask with a single accepted value; when it matches and avoidEdgeOverlap is
     * set, createSearchArea returns null.
     */
    private boolean isCenterPlacement(LabelLayout layout) {
        if (layout instanceof EdgeLabelLayout) {
            EdgeLabelLayout el = (EdgeLabelLayout)layout;
            int placement = el.getPreferredPlacement() & 0x38;
            return (placement == 8);
        } else {
            return false;
        }
    }

    /**
     * Returns true only when a new position was applied. The label's own center gives the start
     * cell, the search area limits where the raster center may go, and the filtered list holds the
     * nearby obstacles without the label itself.
     */
    private boolean placeItem(LabelItem item) {
        LabelLayout lbl = (LabelLayout)item.payload;
        YRectangle bb = item.getBoundingBox();
        YPoint lblAnchor = new YPoint(bb.getX() + bb.getWidth()*0.5, bb.getY() + bb.getHeight()*0.5);
        YPoint ptAnchor = getAnchorPoint(item);
        OrientedRectangle std = createSearchArea(lblAnchor, ptAnchor, lbl);
        if (std == null) {
            return false;
        }
        YList filtered = findIntersecting(std, item);

        // The obstacle grid covers the cells of all filtered items plus a two-cell margin; mga is
        // the label's own raster, which tryPlace moves over that grid.
        LabelGrid grid = buildGrid(filtered);
        LabelGrid mga = rasterize(getPlacement(item), cellSize);

        // Scales the search area into cell units, keeping its orientation, so tryPlaceAt can test
        // raster centers measured in cells.
        OrientedRectangle std2 = new OrientedRectangle(
                std.getAnchorX() / cellSize,
                std.getAnchorY() / cellSize,
                std.getWidth() / cellSize,
                std.getHeight() / cellSize,
                std.getUpX(), std.getUpY());

        // The start cell is the floored label center; the step and ring limit come from gap and
        // labelRadius, so 5, 60 and 15 give step 1 and limit 4.
        boolean result = mga.tryPlace(grid,
                (int)Math.floor(lblAnchor.x / cellSize),
                (int)Math.floor(lblAnchor.y / cellSize),
                (int)Math.max(1, Math.ceil(gap / cellSize)),
                (int)Math.floor(labelRadius / cellSize), std2, exactOrientation);
        
        if (result) {
            // The new top-left corner is the old one plus the cell shift times cellSize: a shift
            // of 2 with cellSize 15 moves the label by 30 units.
            applyPosition(lbl,
                    lblAnchor.getX() - 0.5 * bb.getWidth() + (mga.getShiftX() * cellSize),
                    lblAnchor.getY() - 0.5 * bb.getHeight() + (mga.getShiftY() * cellSize),
                    item.owner);
        }
        return result;
    }

    /**
     * Turns a top-left position into a model parameter by asking the label's own model to encode
     * the new box, so the model decides which parameter results.
     */
    private void applyPosition(LabelLayout lbl, double x, double y, Object owner) {
        if (lbl instanceof EdgeLabelLayout) {
            EdgeLabelLayout el = (EdgeLabelLayout)lbl;
            YDimension ldim = el.getBox();
            YRectangle newBox = new YRectangle(x, y, ldim.getWidth(), ldim.getHeight());
            EdgeLabelModel model = el.getLabelModel();
            Edge ef = (Edge)owner;
            EdgeLayout edgeLayout = graph.getEdgeLayout(ef);
            NodeLayout sourceLayout = graph.getNodeLayout(ef.source());
            NodeLayout targetLayout = graph.getNodeLayout(ef.target());
            // Copies the label's current oriented box, keeping its size and rotation, and moves
            // only its center to the center of the new box.
            OrientedRectangle newOr = new OrientedRectangle(lbl.getOrientedBox());
            newOr.setCenter(newBox.getX() + newBox.getWidth()*0.5, newBox.getY() + newBox.getHeight()*0.5);
            el.setModelParameter(model.createModelParameter(newOr, edgeLayout, sourceLayout, targetLayout));
        }
        if (lbl instanceof NodeLabelLayout) {
            NodeLabelLayout nl = (NodeLabelLayout)lbl;
            YDimension ldim = nl.getBox();
            // Node labels get an unrotated box whose anchor is its lower-left corner, hence y plus
            // the label height.
            OrientedRectangle newBox = new OrientedRectangle(x, y+ldim.getHeight(), ldim.getWidth(), ldim.getHeight());
            NodeLabelModel model = nl.getLabelModel();
            NodeLayout nodeLayout = graph.getNodeLayout(owner);
            nl.setModelParameter(model.createModelParameter(newBox, nodeLayout));
        }
    }

    /**
     * Axis-aligned bounds of the label as its model currently places it against the owner's
     * current layout; returns null for layouts of any other type.
     */
    private YRectangle getLabelBox(LabelLayout layout, Object owner) {
        if (layout instanceof EdgeLabelLayout) {
            EdgeLabelLayout lbl = (EdgeLabelLayout)layout;
            Edge ef = (Edge)owner;
            EdgeLabelModel elm = lbl.getLabelModel();
            OrientedRectangle rect = elm.getLabelPlacement(
                    lbl.getBox(),
                    graph.getEdgeLayout(ef),
                    graph.getNodeLayout(ef.source()),
                    graph.getNodeLayout(ef.target()),
                    lbl.getModelParameter());
            return rect.getBoundingBox();
        } else if (layout instanceof NodeLabelLayout) {
            NodeLabelLayout lbl = (NodeLabelLayout)layout;
            Node n = (Node)owner;
            NodeLabelModel nlm = lbl.getLabelModel();
            OrientedRectangle rect = nlm.getLabelPlacement(
                    lbl.getBox(),
                    graph.getNodeLayout(n),
                    lbl.getModelParameter());
            return rect.getBoundingBox();
        }
        return null;
    }

    /**
     * Like getLabelBox but keeps the oriented rectangle, so rotated labels are rasterized by their
     * true outline; returns null for non-label items.
     */
    private OrientedRectangle getPlacement(LabelItem item) {
        if (!item.isLabel()) {
            return null;
        }
        if (item.payload instanceof EdgeLabelLayout) {
            EdgeLabelLayout lbl = (EdgeLabelLayout)item.payload;
            Edge ef = (Edge)item.owner;
            YRectangle lb = lbl.getBox();
            EdgeLabelModel elm = lbl.getLabelModel();
            OrientedRectangle rect = elm.getLabelPlacement(
                    lb,
                    graph.getEdgeLayout(ef),
                    graph.getNodeLayout(ef.source()),
                    graph.getNodeLayout(ef.target()),
                    lbl.getModelParameter());
            return rect;
        } else if (item.payload instanceof NodeLabelLayout) {
            NodeLabelLayout lbl = (NodeLabelLayout)item.payload;
            Node n = (Node)item.owner;
            YRectangle lb = lbl.getBox();
            NodeLabelModel nlm = lbl.getLabelModel();
            OrientedRectangle rect = nlm.getLabelPlacement(
                    lb,
                    graph.getNodeLayout(n),
                    lbl.getModelParameter());
            return rect;
        }
        return null;
    }

    private LabelGrid toGrid(YRectangle r) {
        double tlx = r.getX();
        double tly = r.getY();
        double w = r.getWidth();
        double h = r.getHeight();
        
        int startX = Integer.MAX_VALUE;
        int startY = Integer.MAX_VALUE;
        int endX = Integer.MIN_VALUE;
        int endY = Integer.MIN_VALUE;

        int sx = (int)Math.floor(tlx / cellSize);
        int sy = (int)Math.floor(tly / cellSize);
        sx = Math.min(sx, startX);
        sy = Math.min(sy, startY);

        int ex = (int)Math.floor((tlx + w) / cellSize);
        int ey = (int)Math.floor((tly + h) / cellSize);
        ex = Math.max(ex, endX);
        ey = Math.max(ey, endY);

        sx -= 2;
        sy -= 2;
        ex += 2;
        ey += 2;
        LabelGrid grid = new LabelGrid(sx, sy, ex - sx, ey - sy);

        int rx = (int)Math.floor(tlx / cellSize);
        int ry = (int)Math.floor(tly / cellSize);
        int rw = 1 + (int)Math.floor((tlx + w) / cellSize);
        int rh = 1 + (int)Math.floor((tly + h) / cellSize);
        grid.fillRect(rx, ry, rw, rh);
        return grid;
    }

    /**
     * Works in two passes: the first finds the cell range spanned by all items' bounding boxes,
     * and the second marks each item in a grid covering that range plus two cells on each side.
     * For a single box from x 20 to 50 with cellSize 15, the range is cells 1 to 3, padded to -1
     * to 5, a width of 6.
     */
    private LabelGrid buildGrid(YList filtered) {
        int startX = Integer.MAX_VALUE;
        int startY = Integer.MAX_VALUE;
        int endX = Integer.MIN_VALUE;
        int endY = Integer.MIN_VALUE;
        java.awt.geom.Rectangle2D.Double box = new Rectangle2D.Double();
        

        for (YCursor c = filtered.cursor(); c.ok(); c.next()) {
            LabelItem item = (LabelItem)c.current();
            YRectangle r = item.getBoundingBox();
            box.setFrame(r.getX(), r.getY(), r.getWidth(), r.getHeight());

            int sx = (int)Math.floor(box.x / cellSize);
            int sy = (int)Math.floor(box.y / cellSize);
            startX = Math.min(sx, startX);
            startY = Math.min(sy, startY);

            int ex = (int)Math.floor((box.x+box.width) / cellSize);
            int ey = (int)Math.floor((box.y+box.height) / cellSize);
            endX = Math.max(ex, endX);
            endY = Math.max(ey, endY);
        }

        // The margin gives headroom so the cells marked below fall inside the grid; setCell throws
        // for any cell outside it.
        startX -= 2;
        startY -= 2;
        endX+= 2;
        endY+= 2;
        
        LabelGrid grid = new LabelGrid(startX, startY, endX - startX, endY - startY);

        for (YCursor c = filtered.cursor(); c.ok(); c.next()) {
            LabelItem item = (LabelItem)c.current();
            // Segments mark only the cells their line crosses, nodes fill their whole box, and
            // labels are rasterized by their oriented outline and merged, which can enlarge the
            // grid.
            if (item.kind == LabelItem.KIND_SEGMENT) {
                markSegment(grid, (LineSegment)item.payload, cellSize);
            } else if (item.kind == LabelItem.KIND_NODE) {
                markBox(grid, item.getBoundingBox(), cellSize);
            } else {
                markRectangle(grid, getPlacement(item), cellSize);
            }
        }
        return grid;
    }

    /**
     * Rasterizes into a separate grid first because the label may reach past the target's bounds;
     * merge grows the target when needed.
     */
    static void markRectangle(LabelGrid grid, OrientedRectangle r, double cellSize) {
        LabelGrid placeGrid = rasterize(r, cellSize);
        grid.merge(placeGrid);
    }

    /**
     * Builds a grid over the rectangle's bounding cells with a two-cell margin, draws the four
     * edges between consecutive corners from calcPoints, then fills the interior. rw and rh are
     * end cell coordinates, not sizes: a box from x 0 to 30 with cellSize 15 gives rx -2 and rw 4,
     * so the grid is 6 cells wide.
     */
    static LabelGrid rasterize(OrientedRectangle rect, double cellSize) {
        YRectangle bbox = rect.getBoundingBox();
        int rx = (int)(Math.floor(bbox.x / cellSize) - 2);
        int ry = (int)(Math.floor(bbox.y / cellSize) - 2);
        int rw = (int)(Math.floor((bbox.x + bbox.width) / cellSize) + 2);
        int rh = (int)(Math.floor((bbox.y + bbox.height) / cellSize) + 2);
        LabelGrid grid = new LabelGrid(rx, ry, rw - rx, rh - ry);
        YPoint[] points = OrientedRectangle.calcPoints(rect);

        markLine(grid, points[0], points[1], cellSize);
        markLine(grid, points[1], points[2], cellSize);
        markLine(grid, points[2], points[3], cellSize);
        markLine(grid, points[3], points[0], cellSize);
        grid.fillEnclosed();
        return grid;
    }

    /**
     * Fills every cell the box touches. rw and rh are one past the last cell, the end convention
     * fillRect uses: x 10 and width 25 with cellSize 15 give rx 0 and rw 3, covering columns 0 to
     * 2.
     */
    static void markBox(LabelGrid grid, YRectangle r, double cellSize) {
        java.awt.geom.Rectangle2D.Double box = new Rectangle2D.Double();
        box.setFrame(r.getX(), r.getY(), r.getWidth(), r.getHeight());
        int rx = (int)Math.floor(box.x / cellSize);
        int ry = (int)Math.floor(box.y / cellSize);
        int rw = 1 + (int)Math.floor((box.x + box.width) / cellSize);
        int rh = 1 + (int)Math.floor((box.y + box.height) / cellSize);
        grid.fillRect(rx, ry, rw, rh);
    }

    static void markSegment(LabelGrid grid, LineSegment ls, double cellSize) {
        markLine(grid, ls.getFirstEndPoint(), ls.getSecondEndPoint(), cellSize);
    }

    /**
     * Marks every cell a straight line passes through. Near-vertical and near-horizontal lines
     * fill a single column or row. Otherwise it walks the major axis cell by cell, computes the
     * minor coordinate at each cell border, and marks the one or two cells that span covers.
     */
    static void markLine(LabelGrid grid, YPoint p0, YPoint p2, double cellSize) {
        double x1 = p0.x;
        double y1 = p0.y;
        double x2 = p2.x;
        double y2 = p2.y;

        double dx = x2 - x1;
        double dy = y2 - y1;

        // The tolerance shrinks tenfold per decimal digit of 1 + round(cellSize), so cellSize 15
        // gives 0.001, and it is then capped at 1e-5; for any cellSize the result is at most 1e-5.
        double horizontalEps = 0.1d;
        if (cellSize > 1.0d) {
            int space = 1+(int)Math.rint(cellSize);
            while (space > 0) {
                horizontalEps = horizontalEps / 10.0d;
                space = space / 10;
            }
        }
        horizontalEps = Math.min(horizontalEps, 1e-5);

        double verticalEps = 0.1d;
        if (cellSize > 1.0d) {
            int space = 1+(int)Math.rint(cellSize);
            while (space > 0) {
                verticalEps = verticalEps / 10.0d;
                space = space / 10;
            }
        }
        verticalEps = Math.min(verticalEps, 1e-5);

        int cellp1x = (int)Math.floor(x1 / cellSize);
        int cellp0y = (int)Math.floor(y1 / cellSize);
        int cellp2x = (int)Math.floor(x2 / cellSize);
        int cellp2y = (int)Math.floor(y2 / cellSize);

        int celldx = cellp2x - cellp1x;
        int celldy = cellp2y - cellp0y;


        // Either both ends lie in one column or the line is vertical within the tolerance, so the
        // whole row span of that column is filled.
        if (celldx == 0 || Math.abs(dx) < horizontalEps) {
            grid.fillRect(cellp1x, Math.min(cellp0y, cellp2y), cellp1x + 1,
                    Math.max(cellp0y, cellp2y) + 1);
            return;
        }
        
        // Likewise for a line within a single row or one that is horizontal within the tolerance.
        if (celldy == 0 || Math.abs(dy) < verticalEps) {
            grid.fillRect(Math.min(cellp1x, cellp2x), cellp0y, Math.max(cellp1x, cellp2x) + 1,
                    cellp0y + 1);
            return;
        }

        // With |dx| greater than |dy|, the line changes y by less than one cell height within one
        // cell column, so each column holds at most two of its cells, which is why only two rows
        // are marked per step.
        if (Math.abs(dx) > Math.abs(dy)) {
            // first x
            if (cellp1x > cellp2x) {
                // right to left
                double a = dy / dx;
                // The walk starts from the left end, which here is p2; cellEnd is the distance
                // from x2 to the right border of its cell, so x2 20 with cellSize 15 gives 10, and
                // yMax is the line's y at that border.
                double cellEnd = (cellp2x + 1.0d) * cellSize - x2;
                double yBuf = y2;
                double yMax = yBuf + a * cellEnd;
                // From here on each step covers a whole cell width, so the slope is scaled by
                // cellSize.
                a *= cellSize;
                int x = cellp2x;
                int maxX = x;
                // Each column marks the row where the line enters it and, if different, the row
                // where it leaves; yBuf and yMax slide one border to the right per column.
                for (; x < cellp1x; ++x, yBuf = yMax, yMax += a) {
                    maxX = (int)Math.floor(yMax/cellSize);
                    int minX = (int)Math.floor(yBuf/cellSize);
                    grid.setCell(x, minX, true);
                    if (minX != maxX) {
                        if (x < cellp1x) {
                            grid.setCell(x, maxX, true);
                        }
                    }
                }
                // The last column is finished after the loop: the row at its left border and the
                // row of the end point's cell, which is p0 here.
                x = (int)Math.floor(yBuf/cellSize);
                grid.setCell(cellp1x, x, true);
                if (x != cellp0y) {
                    grid.setCell(cellp1x, cellp0y, true);
                }
                return;
            }
            //left to right
            double a = dy / dx;
            // Mirrors the right-to-left branch, starting from p1, which is already the left end.
            double cellStart = (cellp1x + 1.0d) * cellSize - x1;
            double yBuf = y1;
            double yMax = yBuf + a * cellStart;
            a *= cellSize;
            int x = cellp1x;
            int maxX = x;
            for (; x < cellp2x; ++x, yBuf = yMax, yMax += a) {
                maxX = (int)Math.floor(yMax/cellSize);
                int minX = (int)Math.floor(yBuf/cellSize);
                grid.setCell(x, minX, true);
                if (minX != maxX) {
                    grid.setCell(x, maxX, true);
                }
            }
            // Finishes p2's column with its entry row and the row of its own cell.
            x = (int)Math.floor(yBuf/cellSize);
            grid.setCell(cellp2x, x, true);
            if (x != cellp2y) {
                grid.setCell(cellp2x, cellp2y, true);
            }
            return;
        } else {
            // first y

            if (cellp0y > cellp2y) {
                // bottom to top
                double a = dx / dy;
                // Rows and columns swap roles here: the walk starts from p2, the end with the
                // smaller row index, and each row marks the column where the line enters it and,
                // if different, where it leaves.
                double cellEnd = (cellp2y + 1.0d) * cellSize - y2;
                double xBuf = x2;
                double xMax = xBuf + a * cellEnd;
                a *= cellSize;
                int y = cellp2y;
                int maxY = y;
                for (; y < cellp0y; ++y, xBuf = xMax, xMax += a) {
                    maxY = (int)Math.floor(xMax/cellSize);
                    int minY = (int)Math.floor(xBuf/cellSize);
                    grid.setCell(minY, y, true);
                    if (minY != maxY) {
                        grid.setCell(maxY, y, true);
                    }
                }

                // Finishes the start point's row: the column reached at its upper border and the
                // start point's own cell.
                y = (int)Math.floor(xBuf/cellSize);
                grid.setCell(y, cellp0y, true);
                if (y != cellp1x) {
                    grid.setCell(cellp1x, cellp0y, true);
                }
                return;
            }
            //top to bottom
            double a = dx / dy;
            // The same walk from p1 when p1 already has the smaller row index.
            double cellStart = (cellp0y + 1.0d) * cellSize - y1;
            double xBuf = x1;
            double xMax = xBuf + a * cellStart;
            a *= cellSize;
            int y = cellp0y;
            int maxY = y;
            for (; y < cellp2y; ++y, xBuf = xMax, xMax += a) {
                maxY = (int)Math.floor(xMax/cellSize);
                int minY = (int)Math.floor(xBuf/cellSize);
                grid.setCell(minY, y, true);
                if (minY != maxY) {
                    grid.setCell(maxY, y, true);
                }
            }
            // Finishes p2's row in the same way.
            y = (int)Math.floor(xBuf/cellSize);
            grid.setCell(y, cellp2y, true);
            if (y != cellp2x) {
                grid.setCell(cellp2x, cellp2y, true);
            }
            return;
        }
    }

    /**
     * Wraps one participant. payload is the Node, LineSegment, NodeLabelLayout or EdgeLabelLayout
     * according to kind, and owner is the node or edge it belongs to; for a node item this is the
     * node itself. It is an inner class because its bounding box is read from the outer graph.
     */
    class LabelItem implements PlaneObject {
        static final byte KIND_NODE = 0;
        static final byte KIND_SEGMENT = 1;
        static final byte KIND_NODE_LABEL = 2;
        static final byte KIND_EDGE_LABEL = 3;

        Object payload;
        Object owner;
        byte kind;

        /**
         * Written only by IntersectionCounter; selectCandidates and the sort in placeLabels read
         * it.
         */
        int overlaps = 0;
        /**
         * Fixed at construction by collectItems; only movable labels become candidates.
         */
        boolean movable = false;

        LabelItem(Object payload, Object owner, byte kind, boolean movable) {
            this.payload = payload;
            this.owner = owner;
            this.kind = kind;
            this.movable = movable;
        }

        public boolean isLabel() {
            return (kind == KIND_NODE_LABEL) || (kind == KIND_EDGE_LABEL);
        }

        /**
         * Computed fresh on every call from the current layouts, so once a label is moved every
         * later lookup sees its new box; node items use the node's layout rectangle.
         */
        public YRectangle getBoundingBox() {
            if (kind == KIND_SEGMENT) {
                LineSegment ls = (LineSegment)payload;
                return ls.getBoundingBox();
            } else {
                if (kind == KIND_EDGE_LABEL) {
                    return getLabelBox((EdgeLabelLayout)payload, owner);
                } else if (kind == KIND_NODE_LABEL) {
                    return getLabelBox((NodeLabelLayout)payload, owner);
                }
                NodeLayout nl = graph.getNodeLayout(payload);
                return new YRectangle(nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight());
            }
        }
    }

    /**
     * Adds one to both items of each reported pair that passes its test. Two segments count only
     * if they actually cross, and a segment paired with any other item counts only if it meets
     * that item's bounding box.
     */
    class IntersectionCounter implements IntersectionAlgorithm.IntersectionHandler {

        public void checkIntersection(Object o1, Object o2) {
            LabelItem i1 = (LabelItem)o1;
            LabelItem i2 = (LabelItem)o2;
            boolean isIntersection;
            if (i1.kind == LabelItem.KIND_SEGMENT && i2.kind == LabelItem.KIND_SEGMENT) {
                if (LineSegment.getIntersection((LineSegment)i1.payload, (LineSegment)i2.payload) == null) {
                    return;
                } else {
                    i1.overlaps++;
                    i2.overlaps++;
                    return;
                }
            }
            if (i1.kind == LabelItem.KIND_SEGMENT || i2.kind == LabelItem.KIND_SEGMENT) {
                LineSegment ls = i1.kind == LabelItem.KIND_SEGMENT ? (LineSegment)i1.payload : (LineSegment)i2.payload;
                YRectangle r = i1.kind != LabelItem.KIND_SEGMENT ? i1.getBoundingBox()
                                                                 : i2.getBoundingBox();
                if (!ls.intersects(r)) {
                    return;
                } else {
                    i1.overlaps++;
                    i2.overlaps++;
                    return;
                }
            }
            // Two non-segment items get no further geometric test here; only the owner relation
            // excludes a pair, so a node label against its own node is skipped, while two labels
            // of the same owner still count.
            if (i1.owner != i2.payload && i2.owner != i1.payload) {
                isIntersection = true;
            } else {
                isIntersection = false;
            }
            if (isIntersection) {
                i1.overlaps++;
                i2.overlaps++;
            }
        }
    }

    /**
     * Algorithm to find the nearest point on an edge path for the center of a label.
     */
    static class PathProjector {
        private PathProjector() {}

        /**
         * Calculates the nearest point on a path for a given label.
         * @param p A path.
         * @param center A label center point.
         * @return The coordinates of the nearest point q on the path, the distance between the center and q,
         * the index of the segment containing q, the ratio of q on that segment and the distance on the path of
         * q from the source divided by the complete path length; <code>null</code> if the path has no segments.
         */
        static double[] nearestPointOnPath(YPointPath p, YPoint center) {
            // The best point found so far is kept, starting from the path's first point, so a
            // center lying before the source end maps onto that point.
            double len = 0.0d;
            double[] result = new double[6];
            YLineSegmentCursor slc = p.lineSegments();
            if (!slc.ok()) {
                return null;
            }
            YPoint start = slc.lineSegment().getFirstEndPoint();
            // The starting candidate is the path's first point, at segment 0 with ratio 0.
            double minDist = YPoint.distance(center.getX(), center.getY(), start.getX(), start.getY());

            result[0] = start.getX();
            result[1] = start.getY();
            result[2] = minDist;
            result[3] = 0.0;
            result[4] = 0.0;
            result[5] = 0.0;

            int index = 0;
            double prevLen = 0.0d;
            for (; slc.ok(); slc.next()) {
                LineSegment curLine = slc.lineSegment();
                YPoint s = curLine.getFirstEndPoint();
                YPoint t = curLine.getSecondEndPoint();
                YVector pathVector = new YVector(t, s);
                double totalDist = pathVector.length();
                len += totalDist;
                pathVector.norm();

                // Projects the center onto the segment's line by crossing that line with the
                // perpendicular through the center.
                AffineLine pathLine = new AffineLine(s, pathVector);
                YVector orthoVector = YVector.orthoNormal(pathVector);
                AffineLine orthoLine = new AffineLine(center, orthoVector);
                // a segment of length zero (a duplicate bend) has no direction: its point is the nearest
                YPoint intersection = totalDist > 0 ? AffineLine.getCrossing(pathLine, orthoLine) : s;
                YVector isectToStart = new YVector(intersection, s);

                // segmentLength equals totalDist, because pathVector is the same vector
                // normalized; normalLength is the signed position of the projection measured from
                // s along the segment.
                double segmentLength = YVector.scalarProduct(new YVector(t, s), pathVector);
                double normalLength = YVector.scalarProduct(isectToStart, pathVector);
                double ratio;

                double maxDist;
                YPoint maxDistPt;
                int distifyStart = normalLength < 0.0 ? -1 : (normalLength == 0.0 ? 0 : 1);
                // A projection before s is clamped to s, one beyond t to t, and otherwise the
                // projection itself is used with ratio normalLength / segmentLength.
                if (distifyStart <= 0) {
                    maxDist = YPoint.distance(center, s);
                    maxDistPt = s;
                    ratio = 0;
                } else if (normalLength >= segmentLength) {
                    maxDist = YPoint.distance(center, t);
                    maxDistPt = t;
                    ratio = 1.0;
                } else {
                    maxDist = YPoint.distance(center, intersection);
                    maxDistPt = intersection;
                    ratio = normalLength / segmentLength;
                }

                // Only a strictly smaller distance replaces the best, so on ties the earliest
                // segment wins. result[5] is the distance along the path from its start: with
                // segments of length 10 and 20 and the best point halfway along the second, it is
                // 0.5 * 20 + 10 = 20.
                if (maxDist < minDist) {
                    minDist = maxDist;
                    result[0] = maxDistPt.getX();
                    result[1] = maxDistPt.getY();
                    result[2] = minDist;
                    result[3] = index;
                    result[4] = ratio;
                    result[5] = ratio*totalDist + prevLen;
                }
                ++index;
                prevLen = len;
            }
            // Divides by the whole path length, turning 20 of 30 into about 0.667; a path of zero
            // length reports 0.
            int distlengthSgn = len > 0.0d ? 1 : (len == 0.0d ? 0 : -1);
            if (distlengthSgn > 0) {
                result[5] /= len;
            } else {
                result[5] = 0.0;
            }
            return result;
        }
    }

    /**
     * A rasterized occupancy map.
     *
     * Uses a set of bits to keep track of what cells are used.
     */
    static final class LabelGrid {
        /**
         * One bit per cell in row-major order: world cell (x, y) is bit (y - originY) * width + (x
         * - originX).
         */
        private CandidateBitSet bits;
        int width, height;
        /**
         * Cell coordinates of the grid's top-left bit; moving a grid changes only these and leaves
         * its bits unchanged.
         */
        int originX, originY;
        /**
         * Running total of the moves made by translate, tryMove and successful tryPlaceAt calls,
         * plus an applied best offset; placeItem reads it to learn how far the label went. resize
         * changes the origin without touching these.
         */
        int shiftX, shiftY;
        /**
         * Best result of a translating tryPlace: minOverlapX holds the smallest overlap count
         * seen, and minOverlapY and minOverlapZ hold the offset that produced it.
         */
        private int minOverlapX;
        private int minOverlapY;
        private int minOverlapZ;

        LabelGrid(int originX, int originY, int width, int height) {
            this.width = width;
            this.height = height;
            this.originX = originX;
            this.shiftX = 0;
            this.originY = originY;
            this.shiftY = 0;
            bits = new CandidateBitSet(width * height);
        }

        int getShiftX() {
            return shiftX;
        }

        int getShiftY() {
            return shiftY;
        }

        /**
         * cellHeight is the exclusive end row, not a height, and cellWidth is passed to setCells
         * as the end column, so callers pass end coordinates such as cellX + 1.
         */
        void fillRect(int cellX, int cellY, int cellWidth, int cellHeight) {
            for (int y=cellY; y<cellHeight; ++y) {
                setCells(cellX, cellWidth, y, true);
            }
        }

        /**
         * Turns a drawn outline into a filled shape. It first records each row's and each column's
         * first and last set cell. A cell is then filled when it lies between its row's extremes
         * and its column's extent reaches the row. In a padded 3 by 3 outline, the middle cell is
         * filled because its column has set cells above and below it.
         */
        void fillEnclosed() {
            int[] firstUsedInRow = new int[height];
            int[] lastUsedInRow = new int[height];
            int[] firstUsedInCol = new int[width];
            int[] lastUsedInCol = new int[width];

            int x;
            for (x =0; x < firstUsedInRow.length; ++x) {
                firstUsedInRow[x] = width;
                lastUsedInRow[x] = -1;
            }
            for (x =0; x < firstUsedInCol.length; ++x) {
                firstUsedInCol[x] = height;
                lastUsedInCol[x] = -1;
            }

            for (x = bits.nextSetBit(0); x >= 0; x = bits.nextSetBit(x + 1)) {
                int cx = x % width;
                int cy = x / width;
                firstUsedInRow[cy] = Math.min(firstUsedInRow[cy], cx);
                firstUsedInCol[cx] = Math.min(firstUsedInCol[cx], cy);
                lastUsedInRow[cy] = Math.max(lastUsedInRow[cy], cx);
                lastUsedInCol[cx] = Math.max(lastUsedInCol[cx], cy);
            }

            x = 0;
            for (int y = 0; y < height; ++y) {
                for (int start = firstUsedInRow[y], end = lastUsedInRow[y]; start < end; ++start) {
                    int startp1y = firstUsedInCol[start];
                    int endp1y = lastUsedInCol[start];
                    if (startp1y <= y && endp1y >= y) {
                        // fill the run of columns that span this row
                        int i = start + 1;
                        // The run ends at the first column whose extent misses this row; in
                        // rasterized grids, the empty margin columns have a first used row of
                        // height, which stops the scan before it leaves the array.
                        while (firstUsedInCol[i] <= y) {
                            if (lastUsedInCol[i] < y) {
                                break;
                            }
                            ++i;
                        }
                        // x is the bit offset of the current row, so this sets the cells from
                        // start up to the end of the run.
                        bits.set(x + start, x + i);
                    }
                }
                x += width;
            }
        }

        /**
         * Centers this raster on cell (cx, cy) and looks for a collision-free offset. With
         * useSteps it tries rings of growing radius. Otherwise it grows the x or y distance,
         * whichever keeps x / y closer to aspectRatio, and probes the mirrored offsets at each
         * step. On success the raster is merged into grid, so later searches treat it as an
         * obstacle.
         */
        void searchPlacement(LabelGrid grid, int cx, int cy, double aspectRatio, boolean useSteps) {
            int nodeWidthHalf = width / 2;
            int nodeHeightHalf = height / 2;
            int offsetX = nodeWidthHalf + originX;
            int offsetY = nodeHeightHalf + originY;
            translate(cx - offsetX, cy - offsetY);
            if (useSteps) {
                for (int i = 0;; ++i) {
                    if (tryPlace(grid, 0, 0, i)) {
                        grid.merge(this);
                        return;
                    }
                }
            }
            int x = 0;
            int y = 0;
            if (tryMove(grid, 0, 0)) {
                grid.merge(this);
                return;
            }
            while (true) {
                double quotient1 = ((((double)(x + 1)) / y)) / aspectRatio;
                double quotient2 = ((((double)x) / (y + 1))) / aspectRatio;

                int quotient1Sgn = quotient1 < 1.0d ? -1 : (quotient1 == 1.0d ? 0 : 1);
                if (quotient1Sgn < 0) {
                    quotient1 = 1.0d / quotient1;
                }
                int quotient2Sgn = quotient2 < 1.0d ? -1 : (quotient2 == 1.0d ? 0 : 1);
                if (quotient2Sgn < 0) {
                    quotient2 = 1.0d / quotient2;
                }
                if (quotient1 < quotient2) {
                    ++x;
                    if (tryMove(grid, -x, 0) || tryMove(grid, x, 0)) {
                        grid.merge(this);
                        return;
                    }
                    for (int i = 1; i <= y; ++i) {
                        if (tryMove(grid, -x, -i)
                            || tryMove(grid, -x, i)
                            || tryMove(grid, x, -i)
                            || tryMove(grid, x, i))
                        {
                            grid.merge(this);
                            return;
                        }
                    }

                    continue;
                }
                ++y;
                if (tryMove(grid, 0, -y) || tryMove(grid, 0, y)) {
                    grid.merge(this);
                    return;
                }
                for (int i = 1; i <= x; ++i) {
                    if (tryMove(grid, i, -y)
                        || tryMove(grid, i, y)
                        || tryMove(grid, -i, -y)
                        || tryMove(grid, -i, y))
                    {
                        grid.merge(this);
                        return;
                    }
                }
            }
        }

        /**
         * Centers the raster on cell (cx, cy), then tries rings 0, cellRadius, 2 * cellRadius and
         * so on below maxRadius. A free spot on ring 0 means the label already fits, so false is
         * returned and nothing moves. If no ring is free and translate is set, the offset with the
         * fewest overlapping cells is applied instead and reported as success.
         */
        boolean tryPlace(LabelGrid grid, int cx, int cy, int cellRadius, int maxRadius, OrientedRectangle targetRange, boolean translate) {
            // For the raster from the rasterize example, with origin -1 and width 6, the middle
            // cell is 3 - 1 = 2, so a start cell of 2 needs no move; this centering move also
            // enters the shift.
            int nodeWidthHalf = width / 2;
            int nodeHeightHalf = height / 2;
            int offsetX = nodeWidthHalf + originX;
            int offsetY = nodeHeightHalf + originY;
            // Resets the best-so-far record, which is meaningful only within this call.
            minOverlapX = Integer.MAX_VALUE;
            minOverlapY = 0;
            minOverlapZ = 0;
            int offsetCX = cx - offsetX;
            int offsetCY = cy - offsetY;
            translate(offsetCX, offsetCY);
            boolean result = false;
            for (int i = 0; i < maxRadius; i += cellRadius) {
                result = tryPlace(grid, 0, 0, i, targetRange, translate);
                if (result) {
                    if (i != 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            // An offset of 0, 0 is the start position itself, so it does not count as a move.
            if (translate && (minOverlapY != 0 || minOverlapZ != 0)) {
                originX += minOverlapY;
                originY += minOverlapZ;
                shiftX += minOverlapY;
                shiftY += minOverlapZ;
                return true;
            }
            return false;
        }

        boolean tryPlace(LabelGrid grid, int cx, int cy, int cellRadius) {
            return tryPlace(grid, cx, cy, cellRadius, false);
        }

        boolean tryPlace(LabelGrid grid, int cx, int cy, int cellRadius, boolean translate) {
            return tryPlace(grid, cx, cy, cellRadius, null, translate);
        }

        /**
         * Walks the ring of the given radius with the midpoint circle scheme, testing eight
         * symmetric offsets per step and stopping at the first that fits. Radius 1 ends after one
         * step: err stays 1, which is not below 1, while dx drops to 0 and dy rises to 1, so only
         * the four direct neighbors are tried, each twice.
         */
        boolean tryPlace(LabelGrid grid, int cx, int cy, int cellRadius, OrientedRectangle targetRange, boolean translate) {
            if (cellRadius == 0) {
                return tryPlaceAt(grid, cx, cy, targetRange, translate);
            }

            int dx = cellRadius;
            int dy = 0;
            int sqrRadius = cellRadius * cellRadius;
            int err = sqrRadius;
            while (dx >= dy) {
                if (tryPlaceAt(grid, cx + dx, cy + dy, targetRange, translate))
                    return true;
                if (tryPlaceAt(grid, cx + dx, cy - dy, targetRange, translate))
                    return true;
                if (tryPlaceAt(grid, cx - dx, cy + dy, targetRange, translate))
                    return true;
                if (tryPlaceAt(grid, cx - dx, cy - dy, targetRange, translate))
                    return true;
                if (tryPlaceAt(grid, cx + dy, cy + dx, targetRange, translate))
                    return true;
                if (tryPlaceAt(grid, cx + dy, cy - dx, targetRange, translate))
                    return true;
                if (tryPlaceAt(grid, cx - dy, cy + dx, targetRange, translate))
                    return true;
                if (tryPlaceAt(grid, cx - dy, cy - dx, targetRange, translate))
                    return true;

                if (err < sqrRadius) {
                    err += 2 * dy + 1;
                    ++dy;
                } else {
                    err += 2 - 2 * dx + 2 * dy;
                    --dx;
                    ++dy;
                }
            }
            return false;
        }

        private final boolean tryPlaceAt(LabelGrid grid, int dx, int dy, boolean translate) {
            return tryPlaceAt(grid, dx, dy, null, translate);
        }

        /**
         * The candidate's center in cell units, the offset plus the raster's middle, must lie in
         * targetRange with a tolerance of one cell. Without translate, a plain collision test
         * decides. With it, the overlapping cells are counted, the smallest count and its offset
         * are remembered, and only a count of zero keeps the move.
         */
        private final boolean tryPlaceAt(LabelGrid grid, int dx, int dy, OrientedRectangle targetRange, boolean translate) {
            double cx = ((double)dx) + originX + 0.5d * width;
            double cy = ((double)dy) + originY + 0.5d * height;
            int overlap;
            if (targetRange != null && !OrientedRectangle.contains(targetRange, new YPoint(cx, cy), 1.0d)) {
                return false;
            }
            if (!translate) {
                return tryMove(grid, dx, dy);
            }
            originX += dx;
            originY += dy;
            overlap = countOverlap(grid);
            if (overlap < minOverlapX) {
                minOverlapX = overlap;
                minOverlapY = dx;
                minOverlapZ = dy;
            }
            if (overlap == 0) {
                shiftX += dx;
                shiftY += dy;
                return true;
            }
            // Undoes the tentative move so the next offset is measured from the same origin.
            originX -= dx;
            originY -= dy;
            return false;
        }

        /**
         * Moves tentatively and keeps the move, adding it to the shift, when no cell collides;
         * otherwise restores the origin.
         */
        private final boolean tryMove(LabelGrid grid, int dx, int dy) {
            originX += dx;
            originY += dy;
            if (!intersects2(grid)) {
                shiftX += dx;
                shiftY += dy;
                return true;
            }
            originX -= dx;
            originY -= dy;
            return false;
        }

        /**
         * Counts cells set in both grids over the shared world range; endX to startX and endY to
         * startY span the shared columns and rows.
         */
        private int countOverlap(LabelGrid grid) {
            int endX = Math.max(originX, grid.originX);
            int startX = Math.min(originX + width, grid.originX + grid.width);
            int endY = Math.max(originY, grid.originY);
            int startY = Math.min(originY + height, grid.originY + grid.height);
            int count = 0;
            for (int x = endX; x < startX; ++x) {
                for (int y = endY; y < startY; ++y) {
                    if (isSet(x, y) && grid.isSet(x, y)) {
                        ++count;
                    }
                }
            }
            return count;
        }

        /**
         * Cells outside the grid read as empty, so probing beyond a grid's edge is allowed, unlike
         * writing.
         */
        public boolean isSet(int x, int y) {
            if (x < originX || x >= originX + width || y < originY || y >= originY + height) {
                return false;
            }
            int idx = (y - originY) * width + x - originX;
            return bits.get(idx);
        }

        /**
         * Writes must lie inside the grid; anything outside throws IndexOutOfBoundsException.
         */
        public void setCell(int x, int y, boolean set) {
            if (x < originX || x >= originX + width || y < originY || y >= originY + height) {
                throw new IndexOutOfBoundsException();
            }
            int idx = (y - originY) * width + x - originX;
            if (set) {
                bits.set(idx);
            } else {
                bits.clear(idx);
            }
        }

        /**
         * Sets or clears the run of one row from x1 toward x2; both ends and the row are checked
         * against the grid bounds first.
         */
        public void setCells(int x1, int x2, int y, boolean set) {
            if (x1 < originX || x2 >= originX + width || y < originY || y >= originY + height) {
                throw new IndexOutOfBoundsException();
            }
            int idx1 = (y - originY) * width + x1 - originX;
            int idx2 = (y - originY) * width + x2 - originX;
            if (set) {
                bits.set(idx1, idx2);
            } else {
                bits.clear(idx1, idx2);
            }
        }

        /**
         * Moves the grid in cell units and records the move in the shift.
         */
        public void translate(int dx, int dy) {
            originX += dx;
            originY += dy;
            shiftX += dx;
            shiftY += dy;
        }

        /**
         * ORs another grid into this one by world cell coordinates; cells are only set, never
         * cleared. If the other grid does not fit inside the current bounds, this grid is first
         * resized to the union of both.
         */
        public void merge(LabelGrid grid) {
            if (grid.originX < originX || grid.originX >= originX + width
                    || grid.originY < originY || grid.originY >= originY + height
                    || grid.originX + grid.width > originX + width
                    || grid.originY + grid.height > originY + height)
            {
                int nminX = Math.min(grid.originX, originX);
                int nminY = Math.min(grid.originY, originY);
                int nmaxX = Math.max(grid.originX + grid.width, originX + width);
                int nmaxY = Math.max(grid.originY + grid.height, originY + height);
                resize(nminX, nminY, nmaxX, nmaxY);
            }


            for (int x = grid.bits.nextSetBit(0); x >= 0; x = grid.bits.nextSetBit(x+ 1)) {
                int cx = x % grid.width + grid.originX;
                int cy = x / grid.width + grid.originY;
                int newIdx = (cx - originX) + (cy - originY) * width;
                bits.set(newIdx);
            }
        }

        /**
         * Rebuilds the bit set for the new bounds and remaps each set cell by its world
         * coordinates; the new bounds must contain every set cell, as the union computed in merge
         * does.
         */
        void resize(int newOx, int newOy, int newMaxX, int newMaxY) {
            int newW = newMaxX - newOx;
            int newH = newMaxY - newOy;

            CandidateBitSet newUsed = new CandidateBitSet(newH * newW);
            int x = bits.nextSetBit(0);
            for (; x >= 0; x = bits.nextSetBit(x+1)) {
                int cx = x % width + originX;
                int cy = x / width + originY;
                int newIdx = (cx - newOx) + (cy - newOy) * newW;
                newUsed.set(newIdx);
            }

            bits = newUsed;
            originX = newOx;
            originY = newOy;
            width = newW;
            height = newH;
        }

        /**
         * Returns true when some cell is set in both grids. After a check that the bounds overlap,
         * it walks the set cells of each grid within the shared range in row-major order, always
         * advancing the grid whose current cell comes first, like merging two sorted lists.
         */
        public boolean intersects2(LabelGrid other) {
            if (other.originX >= originX + width || other.originY >= originY + height
                    || other.originX + other.width <= originX || other.originY + other.height <= originY) {
                return false;
            }

            LabelGrid g1 = this;
            LabelGrid g2 = other;
            final int ax = Math.max(g1.originX, g2.originX);
            final int bx = Math.min(g1.originX + g1.width, g2.originX + g2.width);

            final int ay = Math.max(g1.originY, g2.originY);
            final int by = Math.max(g1.originY + g1.height, g2.originY + g2.height);

            if (ax >= bx || ay >= by) return false;

            int next1 = g1.nextFreeCell(ax, ay, ax, ay, bx, by);
            int next2 = g2.nextFreeCell(ax, ay, ax, ay, bx, by);

            while (next1 >= 0) {
                if (next2 < 0) {
                    break;
                }

                int x1 = next1 % g1.width + g1.originX;
                int x2 = next2 % g2.width + g2.originX;
                int y1 = next1 / g1.width + g1.originY;
                int y2 = next2 / g2.width + g2.originY;

                // On the same row, equal columns mean a shared cell; otherwise the grid that is
                // behind skips ahead to the other's position.
                if (y1 == y2) {
                    if (x1 == x2) {
                        return true;
                    } else if (x1 < x2) {
                        next1 = g1.nextFreeCell(x2, y2, ax, ay, bx, by);
                    } else {
                        next2 = g2.nextFreeCell(x1, y1, ax, ay, bx, by);
                    }
                } else if (y1 < y2) {
                    next1 = g1.nextFreeCell(x2, y2, ax, ay, bx, by);
                } else {
                    next2 = g2.nextFreeCell(x1, y1, ax, ay, bx, by);
                }
            }

            return false;
        }

        static final int nextFreeCell(LabelGrid grid, int startX, int startY, int x1, int y1, int x2, int y2) {
            int idx = (startX - grid.originX) + (startY - grid.originY) * grid.width;
            int ax1 = x1 - grid.originX;
            int ax2 = x2 - grid.originX;
            int ay1 = y1 - grid.originY;
            int ay2 = y2 - grid.originY;
            boolean isInside = idx >= 0 && idx % grid.width >= ax1 && idx % grid.width < ax2
                    && idx / grid.width >= ay1 && idx / grid.width < ay2;
            while (true) {
                if (!isInside) {
                    // skip to the region's first column in this row or to the start of the next row
                    if (idx % grid.width < ax1) {
                        idx += ax1 - idx % grid.width;
                    } else {
                        idx += grid.width - idx % grid.width;
                    }
                }
                idx = grid.bits.nextSetBit(idx);
                if (idx < 0) {
                    return -1;
                }
                isInside = idx % grid.width >= ax1 && idx % grid.width < ax2 &&
                        idx / grid.width >= ay1 && idx / grid.width < ay2;
                if (isInside) {
                    return idx;
                }
            }
        }

        /**
         * Returns the bit index of the first set cell at or after (startX, startY), in row-major
         * order, that lies inside the region [x1, x2) by [y1, y2), or -1 when none remains.
         */
        public final int nextFreeCell(int startX, int startY, int x1, int y1, int x2, int y2) {
            int idx = (startX - originX) + (startY - originY) * width;
            int ax1 = x1 - originX;
            int ax2 = x2 - originX;
            int ay1 = y1 - originY;
            int ay2 = y2 - originY;
            boolean isInside = idx >= 0 && idx % width >= ax1 && idx % width < ax2
                    && idx / width >= ay1 && idx / width < ay2;
            while (true) {
                if (!isInside) {
                    // skip to the region's first column in this row or to the start of the next row
                    if (idx % width < ax1) {
                        idx += ax1 - idx % width;
                    } else {
                        idx += width - idx % width;
                    }
                }
                idx = bits.nextSetBit(idx);
                if (idx < 0) {
                    return -1;
                }
                isInside = idx % width >= ax1 && idx % width < ax2 &&
                        idx / width >= ay1 && idx / width < ay2;
                if (isInside) {
                    return idx;
                }
            }
        }

        /**
         * Draws the grid row by row, '#' for a set cell and '.' for a clear one, below a header
         * with the origin.
         */
        public String toString() {
            StringBuffer buf = new StringBuffer(width * height + height + 1);
            int idx = 0;
            for (int y = 0; y < height; ++y) {
                for (int x = 0; x < width; ++x) {
                    if (bits.get(idx++)) {
                        buf.append('#');
                    } else {
                        buf.append('.');
                    }
                }
                buf.append('\n');
            }
            return "x: " + originX + " y: " + originY + "\n" + buf.toString();
        }
    }
}
