/*
 * Keeps the nodes and bends inside a table group node in line with its columns and rows when those
 * are reparented, reordered, inserted or resized. Each public operation wraps its work in the
 * graph's pre and post events and backs up the group node's realizer. When the node's realizer is
 * a proxy, the operation maps the column or row onto the delegate's table by its index path. The
 * private workers switch auto bounds off, record the geometry, change the table, then gather
 * content inside rectangles with collectMovable and shift it with moveContentsAlong. The
 * moveSingleBends setting decides which bends move along with the nodes.
 */
package y.view.tabular;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YInsets;
import y.view.Bend;
import y.view.BendCursor;
import y.view.BendList;
import y.view.EdgeRealizer;
import y.view.Graph2D;
import y.view.NodeRealizer;
import y.view.ProxyShapeNodeRealizer;
import y.view.hierarchy.AutoBoundsFeature;
import y.view.hierarchy.HierarchyManager;

/**
 * Provides operations that change the columns and rows of a {@link y.view.tabular.TableGroupNodeRealizer}
 * and move the contents of its node accordingly.
 */
public class TableSupport
  {
  /**
   * When true, collectMovable takes every bend inside a region. When false, it takes only bends of
   * edges whose source and target were both collected. The field is read on each collection, so a
   * change applies from the next operation on.
   */
  private boolean moveSingleBends = true;


  /**
   * Returns null when the realizer is not attached to a node. The public operations then change
   * only the table structure and move no content.
   */
  private Graph2D getGraph( TableGroupNodeRealizer tableGroupNodeRealizer )
    {
    Node node = tableGroupNodeRealizer.getNode();
    return node == null ? null : (Graph2D)node.getGraph();
    }

  /**
   * Reports false when the realizer has no auto bounds feature, so the workers switch the feature
   * back on only when it was on before.
   */
  private boolean hasAutoBounds( TableGroupNodeRealizer tableGroupNodeRealizer )
    {
    AutoBoundsFeature feature = tableGroupNodeRealizer.getAutoBoundsFeature();
    return feature != null && feature.isAutoBoundsEnabled();
    }

  /**
   * Does nothing without a feature. The workers call this with false before moving children and
   * with true in a finally block, so auto bounds stays off while content is shifted and is
   * restored even if the change throws.
   */
  private void setAutoBounds( TableGroupNodeRealizer tableGroupNodeRealizer, boolean enable )
    {
    AutoBoundsFeature feature = tableGroupNodeRealizer.getAutoBoundsFeature();
    if (feature != null) {
      feature.setAutoBoundsEnabled(enable);
    }
    }

  /**
   * Translates all nodes in the given {@link NodeList} and all bends in the given {@link BendList}
   * by the given offset.
   * @param graph the graph that the nodes and bends belong to
   * @param nodes the list of nodes that should be moved
   * @param bends the list of bends that should be moved
   * @param dx the x-offset
   * @param dy the y-offset
   */
  public void moveContents( Graph2D graph, NodeList nodes, BendList bends,
                            double dx, double dy )
    {
    // Shifts each listed node through its realizer's moveBy and each listed bend by setting its
    // location to the old one plus the offset. Empty lists leave the graph untouched.
    boolean z = TableGroupNodeRealizer.z;
    for ( NodeCursor nc = nodes.nodes(); nc.ok(); nc.next() ) {
      graph.getRealizer(nc.node()).moveBy(dx, dy);
      if (z) {
        return;
      }
    }
    for ( BendCursor bc = bends.bends(); bc.ok(); bc.next() ) {
      Bend bend = bc.bend();
      bend.setLocation(bend.getX() + dx, bend.getY() + dy);
      if (z) {
        return;
      }
    }
    }

  /**
   * Fills a collection with the children of the given group node whose center is contained
   * in the given rectangle.
   * @param groupNode the group node of the nodes to be collected
   * @param r the bounds of the rectangle
   * @param out the collection
   */
  public void collectContents( Node groupNode, Rectangle2D r, Collection out )
    {
    // Collects nothing when the group node is null, when its graph yields no hierarchy manager, or
    // when the rectangle or the output collection is null.
    Graph2D graph = groupNode == null ? null : (Graph2D)groupNode.getGraph();
    HierarchyManager manager = graph == null ? null : HierarchyManager.getInstance(graph);
    if (manager != null && r != null && out != null) {
      collectGroupChildren(manager, groupNode, r, out);
    }
    }

  /**
   * Fills a collection with all bends of the graph that are contained in the given rectangle.
   * @param graph the graph containing the bends
   * @param r the bounds of the rectangle
   * @param out the collection to fill
   */
  public void collectBends( Graph2D graph, Rectangle2D r, Collection out )
    {
    // Scans the bends of every edge in the graph, not only edges of the table's children.
    // Rectangle2D.contains counts the right and bottom sides as outside. For a rectangle from x
    // 100 with width 50, a bend at x 100 is collected and one at x 150 is not, so two adjacent
    // columns never both take a bend on their shared border.
    boolean z = TableGroupNodeRealizer.z;
    if (graph != null && r != null && out != null) {
      for ( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() ) {
        for ( BendCursor bc = graph.getRealizer(ec.edge()).bends(); bc.ok(); bc.next() ) {
          Bend bend = bc.bend();
          if (r.contains(bend.getX(), bend.getY())) {
            out.add(bend);
          }
          if (z) {
            return;
          }
        }
        if (z) {
          return;
        }
      }
    }
    }

  /**
   * Fills the collections with the nodes and bends that are contained in the given rectangle.
   * If single bends are moved, all bends in the rectangle are collected. Otherwise only the bends
   * of edges that connect collected nodes with other collected nodes ("inner edges") are collected.
   * @param groupNode the group node of the nodes to be collected
   * @param r the bounds of the rectangle
   * @param nodeOut the collection to fill with nodes
   * @param bendOut the collection to fill with bends
   */
  private void collectMovable( Node groupNode, Rectangle2D r, Collection nodeOut,
                               Collection bendOut )
    {
    // Nodes are gathered first because the inner-edge filter below tests edges against them. In
    // single-bend mode, collectBends supplies the bends and the method returns here unless z is
    // set.
    boolean z = TableGroupNodeRealizer.z;
    collectContents(groupNode, r, nodeOut);
    Graph2D graph = groupNode == null ? null : (Graph2D)groupNode.getGraph();
    if (isMoveSingleBends()) {
      collectBends(graph, r, bendOut);
      if (!z) {
        return;
      }
    }
    if (graph != null && r != null && nodeOut != null && bendOut != null) {
      // The whole of nodeOut is copied, so nodes the caller put into the same list earlier also
      // count as endpoints. The hash set makes each endpoint test constant time.
      Set nodes = new HashSet(nodeOut);
      for ( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() ) {
        Edge edge = ec.edge();
        // An edge qualifies only if both its ends were collected, and its bends must still lie
        // inside the rectangle. Example: an edge from a node inside the column to a node outside
        // it keeps all of its bends in place.
        if (nodes.contains(edge.source()) && nodes.contains(edge.target())) {
          for ( BendCursor bc = graph.getRealizer(edge).bends(); bc.ok(); bc.next() ) {
            Bend bend = bc.bend();
            if (r.contains(bend.getX(), bend.getY())) {
              bendOut.add(bend);
            }
            if (z) {
              return;
            }
          }
        }
        if (z) {
          return;
        }
      }
    }
    }

  /**
   * Fills a collection with all children nodes of a group node whose center is contained
   * in the given rectangle.
   * If children group nodes are encountered and their children are all contained in the rectangle
   * then the group node itself is collected as well.
   * @param manager the hierarchy manager to use for query operations
   * @param groupNode the group node
   * @param rectangle the Rectangle2D
   * @param outputCollection the collection to fill
   */
  private void collectGroupChildren( HierarchyManager manager,
                                     Node groupNode, Rectangle2D rectangle, Collection outputCollection )
    {
    // Examines only the direct children of groupNode and recurses into nested group nodes. Each
    // leaf is placed by the center of its realizer, so a node that sticks out of the rectangle is
    // still collected if its center is inside.
    boolean z = TableGroupNodeRealizer.z;
    Graph2D graph = (Graph2D)groupNode.getGraph();
    for ( NodeCursor nc = manager.getChildren(groupNode); nc.ok(); nc.next() ) {
      Node child = nc.node();
      boolean added = false;
      // A group node that has children is judged by its contents. Its descendants are gathered
      // into a separate LinkedHashSet first, so they can be checked before anything reaches the
      // output.
      if (manager.isGroupNode(child)) {
        NodeCursor cc = manager.getChildren(child);
        if (cc.ok()) {
          Set childList = new LinkedHashSet();
          collectGroupChildren(manager, child, rectangle, childList);
          boolean b = true;
          // Walks the inner group's direct children and stops at the first one missing from
          // childList; b then tells whether all of them were found. Example: children A inside and
          // B outside give childList {A} and b false, so A is added but the inner group is not.
          while ( cc.ok() && (b = childList.contains(cc.node())) || z ) {
            if (!b && !z) {
              break;
            }
            cc.next();
            if (z) {
              break;
            }
          }
          // The group goes in before its descendants, so a fully contained group comes ahead of
          // its children in the output order.
          if (b) {
            outputCollection.add(child);
          }
          outputCollection.addAll(childList);
        } else {
          // A group node without children is placed by its center, like an ordinary node.
          NodeRealizer realizer = graph.getRealizer(child);
          if (rectangle.contains(realizer.getCenterX(),
                                                             realizer.getCenterY())) {
            outputCollection.add(child);
          }
        }
        added = true;
      }
      // Nodes that are not group nodes are placed by the center of their realizer.
      if (!added) {
        NodeRealizer realizer = graph.getRealizer(child);
        if (rectangle.contains(realizer.getCenterX(),
                                                           realizer.getCenterY())) {
          outputCollection.add(child);
        }
      }
      if (z) {
        return;
      }
    }
    }


  /**
   * Sets the parent of the given column element and moves the contents of the
   * table group node accordingly.
   * @param column the column
   * @param parent the new parent container
   */
  public void setParent( TableGroupNodeRealizer.Column column, TableGroupNodeRealizer.ColumnContainer parent )
    {
    // Without a graph, only the column tree changes. Auto bounds is off during setParent and is
    // restored in the finally block even if setParent throws.
    TableGroupNodeRealizer tableGroupNodeRealizer = TableGroupNodeRealizer.b(column);
    Graph2D graph = getGraph(tableGroupNodeRealizer);
    if (graph == null) {
      boolean autobound = hasAutoBounds(tableGroupNodeRealizer);
      if (autobound) {
        setAutoBounds(tableGroupNodeRealizer, false);
      }
      try {
        column.setParent(parent);
      } finally {
        if (autobound) {
          setAutoBounds(tableGroupNodeRealizer, true);
        }
      }
    } else {
      // With a graph, every change, including the content moves in reparentColumn, happens between
      // firePreEvent and firePostEvent. The group node's realizer is backed up before anything is
      // altered.
      graph.firePreEvent();
      try {
        Node groupNode = tableGroupNodeRealizer.getNode();
        graph.backupRealizers(new NodeList(groupNode).nodes());
        // The node's realizer may differ from the one that owns this column, for example a
        // ProxyShapeNodeRealizer whose delegate is another table realizer. In that case the column
        // and the new parent are mapped by their index paths onto the delegate's table. If the
        // resolved realizer is no table realizer, nothing is changed.
        NodeRealizer nr = getUnproxiedRealizer(graph, groupNode);
        if (nr == tableGroupNodeRealizer) {
          reparentColumn(tableGroupNodeRealizer, column, parent);
        } else if (nr instanceof TableGroupNodeRealizer) {
          TableGroupNodeRealizer tgnr = (TableGroupNodeRealizer)nr;
          // One scratch list serves both lookups. Each find call clears it first, so the second
          // lookup does not see the path from the first.
          List tmpList = new ArrayList();
          reparentColumn(tgnr, findCorrespondingColumn(column, tgnr, tmpList), findCorrespondingContainer(parent, tgnr, tmpList));
        }
      } finally {
        graph.firePostEvent();
      }
    }
    }

  /**
   * Moves a column under a new parent and shifts content so that each column keeps its own nodes.
   * The column and both parents are measured before column.setParent and again after it, and the
   * differences drive shiftSiblings.
   */
  private void reparentColumn( TableGroupNodeRealizer groupNode, TableGroupNodeRealizer.Column column, TableGroupNodeRealizer.ColumnContainer newParent )
    {
    boolean z = TableGroupNodeRealizer.z;
    boolean autobound = hasAutoBounds(groupNode);
    if (autobound) {
      setAutoBounds(groupNode, false);
    }
    try {
      NodeList columnNodes = new NodeList();
      BendList columnBends = new BendList();
      // Bounds and contents are taken before the move, because afterwards the column's rectangle
      // no longer covers its old contents.
      Rectangle2D columnBounds = column.calculateBounds();
      collectMovable(groupNode.getNode(), columnBounds, columnNodes, columnBends);
      // Keeps the value of bb() from before the change and all content lying more than that many
      // units below the node's top. If bb() differs after reparenting, that content can then be
      // shifted vertically.
      double headerLabelBounds = groupNode.bb();
      NodeList remaining = new NodeList();
      BendList remainingBends = new BendList();
      collectMovable(
          groupNode.getNode(), new Rectangle2D.Double(groupNode.getX(), groupNode.getY() + headerLabelBounds, groupNode.getWidth(),
                                                      groupNode.getHeight() - headerLabelBounds), remaining, remainingBends);
      TableGroupNodeRealizer.ColumnContainer oldParent = column.getParent();
      double oldParentWidth = 0.0;
      boolean parentWillBeEmpty = false;
      double oldParentWidthChange = 0.0;
      // deltaX is the column's width before the move. When the old parent is the table, the old
      // parent loses exactly this width.
      double deltaX = column.getWidth();
      if (oldParent instanceof TableGroupNodeRealizer.Column) {
        TableGroupNodeRealizer.Column parentColumn = (TableGroupNodeRealizer.Column)oldParent;
        oldParentWidth = parentColumn.getWidth();
        // This is tested before setParent, so a count of one means the moved column is the old
        // parent's only child, and the old parent is left without columns afterwards.
        parentWillBeEmpty = parentColumn.columnCount() == 1;
      }
      double oldNewParentWidth = 0.0;
      if (newParent instanceof TableGroupNodeRealizer.Column) {
        oldNewParentWidth = ((TableGroupNodeRealizer.Column)newParent).getWidth();
      }
      boolean newParentWillBeEmpty = false;
      double newParentWidthChange = 0.0;
      // reparent column
      column.setParent(newParent);
      // parent checks
      double newParentWidth = column.getWidth();
      // oldParentWidthChange is how much the old parent shrank: the column's former width for the
      // table, or the measured difference for a parent column. Example: a parent column of 200
      // that reports 150 after the move gives 50.
      if (oldParent instanceof TableGroupNodeRealizer.Table) {
        oldParentWidthChange = deltaX;
      }
      if (oldParent instanceof TableGroupNodeRealizer.Column) {
        TableGroupNodeRealizer.Column parentColumn = (TableGroupNodeRealizer.Column)oldParent;
        oldParentWidthChange = oldParentWidth - parentColumn.getWidth();
      }
      // new parent checks
      if (newParent instanceof TableGroupNodeRealizer.Table) {
        newParentWidthChange = newParentWidth;
      }
      // newParentWidthChange is how much the new parent grew: the column's new width for the
      // table, or the measured growth of a parent column. A count of one after setParent means the
      // column is now the new parent's only child.
      if (newParent instanceof TableGroupNodeRealizer.Column) {
        TableGroupNodeRealizer.Column parentColumn = (TableGroupNodeRealizer.Column)newParent;
        newParentWidthChange = parentColumn.getWidth() - oldNewParentWidth;
        newParentWillBeEmpty = parentColumn.columnCount() == 1;
      }
      // The bounds after reparenting are passed first and the bounds captured before are passed
      // second. shiftSiblings builds startOld and endOld from the first and startNew and endNew
      // from the second, so startOld - startNew is the distance the column travelled.
      shiftSiblings(groupNode, columnNodes, columnBends, newParent, newParentWidth, parentWillBeEmpty, newParentWillBeEmpty,
                                                                                                 oldParentWidthChange, newParentWidthChange, column.calculateBounds(), columnBounds, true);
      // shift the remaining contents if the offset changed
      double headerLabelBounds2 = groupNode.bb();
      // Example: if bb() grew from 20 to 30, the content recorded before the change moves down by
      // 10.
      if (headerLabelBounds2 != headerLabelBounds) {
        moveContentsAlong(groupNode, remaining, remainingBends, headerLabelBounds2 - headerLabelBounds, false);
      }
    } finally {
      if (autobound) {
        setAutoBounds(groupNode, true);
      }
    }
    }

  /**
   * Sets the parent of the given row element and moves the contents of the
   * table group node accordingly.
   * @param row the row to move
   * @param parent the new parent
   */
  public void setParent( TableGroupNodeRealizer.Row row, TableGroupNodeRealizer.RowContainer parent )
    {
    // Mirrors the column variant for rows. Without a graph, only the row tree changes, with auto
    // bounds off during setParent.
    TableGroupNodeRealizer tgnr = TableGroupNodeRealizer.c(row);
    Graph2D graph = getGraph(tgnr);
    if (graph == null) {
      boolean autoBounds = hasAutoBounds(tgnr);
      if (autoBounds) {
        setAutoBounds(tgnr, false);
      }
      try {
        row.setParent(parent);
      } finally {
        if (autoBounds) {
          setAutoBounds(tgnr, true);
        }
      }
    } else {
      graph.firePreEvent();
      try {
        Node groupNode = tgnr.getNode();
        graph.backupRealizers(new NodeList(groupNode).nodes());
        // The proxy is resolved as for columns, and rows are mapped onto the delegate's table by
        // their index paths.
        NodeRealizer nr = getUnproxiedRealizer(graph, groupNode);
        if (nr == tgnr) {
          reparentRow(tgnr, row, parent);
        } else if (nr instanceof TableGroupNodeRealizer) {
          TableGroupNodeRealizer tgnr2 = (TableGroupNodeRealizer)nr;
          List tmpList = new ArrayList();
          reparentRow(tgnr2, findCorrespondingRow(row, tgnr2, tmpList), findCorrespondingContainer(parent, tgnr2, tmpList));
        }
      } finally {
        graph.firePostEvent();
      }
    }
    }

  /**
   * Row counterpart of reparentColumn. Heights replace widths, and the content recorded to the
   * right of the first db() units is shifted horizontally when db() changes.
   */
  private void reparentRow( TableGroupNodeRealizer groupNode, TableGroupNodeRealizer.Row row, TableGroupNodeRealizer.RowContainer newParent )
    {
    boolean z = TableGroupNodeRealizer.z;
    boolean autobound = hasAutoBounds(groupNode);
    if (autobound) {
      setAutoBounds(groupNode, false);
    }
    try {
      NodeList rowNodes = new NodeList();
      BendList rowBends = new BendList();
      // Row bounds and contents are taken before row.setParent, while they still cover the row's
      // old place.
      Rectangle2D rowBounds = row.calculateBounds();
      collectMovable(groupNode.getNode(), rowBounds, rowNodes, rowBends);
      double bL = groupNode.db();
      NodeList remaining = new NodeList();
      BendList remainingBends = new BendList();
      collectMovable(groupNode.getNode(), new Rectangle2D.Double(groupNode.getX() + bL, groupNode.getY(), groupNode.getWidth() - bL,
                                                                 groupNode.getHeight()), remaining, remainingBends);
      TableGroupNodeRealizer.RowContainer oldParent = row.getParent();
      double oldParentHeight = 0.0;
      boolean parentWillBeEmpty = false;
      double oldParentHeightChange = 0.0;
      // rowHeight is the row's height before reparenting. The old parent's shrink equals this
      // height when the old parent is the table; otherwise it is the measured difference of the
      // parent row.
      double rowHeight = row.getHeight();
      if (oldParent instanceof TableGroupNodeRealizer.Row) {
        TableGroupNodeRealizer.Row r = (TableGroupNodeRealizer.Row)oldParent;
        oldParentHeight = r.getHeight();
        parentWillBeEmpty = r.rowCount() == 1;
      }
      double oldNewParentHeight = 0;
      if (newParent instanceof TableGroupNodeRealizer.Row) {
        oldNewParentHeight = ((TableGroupNodeRealizer.Row)newParent).getHeight();
      }
      boolean newParentWillBeEmpty = false;
      double newParentHeightChange = 0.0;
      // reparent row
      row.setParent(newParent);
      // parent checks
      double newHeight = row.getHeight();
      if (oldParent instanceof TableGroupNodeRealizer.Table) {
        oldParentHeightChange = rowHeight;
      }
      if (oldParent instanceof TableGroupNodeRealizer.Row) {
        TableGroupNodeRealizer.Row r = (TableGroupNodeRealizer.Row)oldParent;
        oldParentHeightChange = oldParentHeight - r.getHeight();
      }
      // new parent checks
      if (newParent instanceof TableGroupNodeRealizer.Table) {
        newParentHeightChange = newHeight;
      }
      // A parent row with one child after setParent has just received its only row, which selects
      // the empty-parent cases in shiftSiblings.
      if (newParent instanceof TableGroupNodeRealizer.Row) {
        TableGroupNodeRealizer.Row r = (TableGroupNodeRealizer.Row)newParent;
        newParentHeightChange = r.getHeight() - oldNewParentHeight;
        newParentWillBeEmpty = r.rowCount() == 1;
      }
      // Passes vertical mode, the row's new height as the shift size, and the bounds after the
      // move ahead of the bounds captured earlier.
      shiftSiblings(groupNode, rowNodes, rowBends, newParent, newHeight, parentWillBeEmpty, newParentWillBeEmpty, oldParentHeightChange, newParentHeightChange, row.calculateBounds(), rowBounds, false);
      // shift the remaining contents if the offset changed
      double bL2 = groupNode.db();
      // Example: if db() went from 30 to 45, the content recorded right of the old offset moves 15
      // to the right.
      if (bL2 != bL) {
        moveContentsAlong(groupNode, remaining, remainingBends, bL2 - bL, true);
      }
    } finally {
      if (autobound) {
        setAutoBounds(groupNode, true);
      }
    }
    }

  /**
   * Moves the reparented element's contents to their new place and shifts neighbouring content
   * band by band. The case depends on whether the old parent is left childless, whether the new
   * parent gained its only child, and the direction of travel: forward means startOld > startNew,
   * toward larger coordinates. rowBounds holds the bounds after the change and tBounds the bounds
   * before. column is the new parent and is read only when newParentWillBeEmpty, which callers set
   * only for a Column or Row parent.
   */
  private void shiftSiblings( TableGroupNodeRealizer groupNode, NodeList rowNodes, BendList rowBends, Object column, double shiftWidth,
                              boolean parentWillBeEmpty, boolean newParentWillBeEmpty, double deltaX, double deltaX2, Rectangle2D rowBounds,
                              Rectangle2D tBounds, boolean horizontal )
    {
    boolean z = TableGroupNodeRealizer.z;
    double startOld = getStartCoordinate(rowBounds, horizontal);
    double startNew = getStartCoordinate(tBounds, horizontal);
    double endOld = getEndCoordinate(rowBounds, horizontal);
    double endNew = getEndCoordinate(tBounds, horizontal);
    // endMain is the node's right or bottom edge, so a band that reaches it covers everything
    // after a given coordinate.
    double endMain = getNodeEndCoordinate(groupNode, horizontal);
    if (parentWillBeEmpty) {
      if (newParentWillBeEmpty) {
        // endShift is where the new parent ended before it grew. Example: a new parent spanning
        // 300 to 400 that grew by 60 gives 340, and content from there to the node's end moves on
        // by 60.
        double endShift = getEndCoordinate(getBounds(column, horizontal), horizontal) - deltaX2;
        // Moving forward, the band is gathered before the element's contents are moved in, so
        // those contents are not collected and moved a second time.
        if (startOld > startNew) {
          NodeList tmpNodes = new NodeList();
          BendList tmpBends = new BendList();
          placeContents(groupNode, endShift, endMain - endShift, tmpNodes, tmpBends, horizontal);
          moveContentsAlong(groupNode, tmpNodes, tmpBends, deltaX2, horizontal);
          moveContentsAlong(groupNode, rowNodes, rowBends, startOld - startNew, horizontal);
          if (!z) {
            return;
          }
        }
        // Moving backward, the element's contents leave the band first, so the collection that
        // follows does not include them.
        moveContentsAlong(groupNode, rowNodes, rowBends, startOld - startNew, horizontal);
        NodeList tmpNodes = new NodeList();
        BendList tmpBends = new BendList();
        placeContents(groupNode, endShift, endMain - endShift, tmpNodes, tmpBends, horizontal);
        moveContentsAlong(groupNode, tmpNodes, tmpBends, deltaX2, horizontal);
        if (!z) {
          return;
        }
      }
      // Old parent left empty, element moved forward: everything from the element's new start to
      // the node's end moves on by its width to make room, then the element's contents move in.
      if (startOld > startNew) {
        NodeList tmpNodes = new NodeList();
        BendList tmpBends = new BendList();
        placeContents(groupNode, startOld, endMain - startOld, tmpNodes, tmpBends, horizontal);
        moveContentsAlong(groupNode, tmpNodes, tmpBends, shiftWidth, horizontal);
        moveContentsAlong(groupNode, rowNodes, rowBends, startOld - startNew, horizontal);
        if (!z) {
          return;
        }
      }
      // Old parent left empty, element moved backward: content from the new start up to the old
      // start is gathered and the element moves. Then content after its new end is added to the
      // same lists, and both groups shift forward by its width.
      NodeList tmpNodes = new NodeList();
      BendList tmpBends = new BendList();
      placeContents(groupNode, startOld, startNew - startOld, tmpNodes, tmpBends, horizontal);
      moveContentsAlong(groupNode, rowNodes, rowBends, startOld - startNew, horizontal);
      placeContents(groupNode, endOld, endMain - endOld, tmpNodes, tmpBends, horizontal);
      moveContentsAlong(groupNode, tmpNodes, tmpBends, shiftWidth, horizontal);
      if (!z) {
        return;
      }
    }
    // New parent gained its only child while the old parent kept others. Here deltaX is the old
    // parent's shrink and deltaX2 the new parent's growth.
    if (newParentWillBeEmpty) {
      double endShift = getEndCoordinate(getBounds(column, horizontal), horizontal) - deltaX2;
      if (startOld > startNew) {
        NodeList tmpNodes = new NodeList();
        BendList tmpBends = new BendList();
        // Moving forward: content from the element's old end up to endShift + deltaX moves back by
        // the old parent's shrink. Content beyond that moves by the net change deltaX2 - deltaX.
        // Example: a shrink of 50 and a growth of 60 move the far content by 10.
        placeContents(groupNode, endNew, endShift - endNew + deltaX, tmpNodes, tmpBends, horizontal);
        moveContentsAlong(groupNode, tmpNodes, tmpBends, -deltaX, horizontal);
        tmpNodes.clear();
        placeContents(groupNode, endShift + deltaX, endMain - endShift, tmpNodes, tmpBends, horizontal);
        moveContentsAlong(groupNode, tmpNodes, tmpBends, deltaX2 - deltaX, horizontal);
        moveContentsAlong(groupNode, rowNodes, rowBends, startOld - startNew, horizontal);
        if (!z) {
          return;
        }
      }
      NodeList tmpNodes = new NodeList();
      BendList tmpBends = new BendList();
      // Moving backward: content from endShift up to the element's old start moves on by the new
      // parent's growth, and then the element moves. Content after its old end moves by the net
      // change deltaX2 - deltaX.
      placeContents(groupNode, endShift, startNew - endShift, tmpNodes, tmpBends, horizontal);
      moveContentsAlong(groupNode, tmpNodes, tmpBends, deltaX2, horizontal);
      moveContentsAlong(groupNode, rowNodes, rowBends, startOld - startNew, horizontal);
      tmpNodes.clear();
      placeContents(groupNode, endNew, endMain + deltaX - deltaX2 - endNew, tmpNodes, tmpBends, horizontal);
      moveContentsAlong(groupNode, tmpNodes, tmpBends, deltaX2 - deltaX, horizontal);
      if (!z) {
        return;
      }
    }
    // Plain move, with both parents keeping other children. Forward: content passed over, from the
    // old end to the new end, slides back by the element's size. Example: a 50-wide column moved
    // from 100 to 150 over to 200 to 250 sends the band 150 to 250 back by 50 and its own contents
    // forward by 100.
    if (startOld > startNew) {
      NodeList tmpNodes = new NodeList();
      BendList tmpBends = new BendList();
      // Collected before the element's contents move, since those contents land inside this band.
      placeContents(groupNode, endNew, endOld - endNew, tmpNodes, tmpBends, horizontal);
      moveContentsAlong(groupNode, rowNodes, rowBends, startOld - startNew, horizontal);
      moveContentsAlong(groupNode, tmpNodes, tmpBends, -shiftWidth, horizontal);
      if (!z) {
        return;
      }
    }
    // Backward: content from the new start to the old start moves forward by the element's size,
    // then the element's contents move back. Example: a 50-wide column moved from 200 to 100
    // shifts the band 100 to 200 by +50 and its contents by -100.
    NodeList tmpNodes = new NodeList();
    BendList tmpBends = new BendList();
    placeContents(groupNode, startOld, startNew - startOld, tmpNodes, tmpBends, horizontal);
    moveContentsAlong(groupNode, tmpNodes, tmpBends, shiftWidth, horizontal);
    moveContentsAlong(groupNode, rowNodes, rowBends, startOld - startNew, horizontal);
    }

  /**
   * Picks x for columns and y for rows. Each layout helper below reads the same horizontal flag.
   */
  private static double getStartCoordinate( Rectangle2D r, boolean horizontal )
    {
    if (horizontal) {
      return r.getX();
    } else {
      return r.getY();
    }
    }

  /**
   * Returns the right edge for columns and the bottom edge for rows.
   */
  private static double getEndCoordinate( Rectangle2D r, boolean horizontal )
    {
    if (horizontal) {
      return r.getMaxX();
    } else {
      return r.getMaxY();
    }
    }

  /**
   * Computes the node's right or bottom edge from its realizer's position and size.
   */
  private static double getNodeEndCoordinate( NodeRealizer nr, boolean horizontal )
    {
    if (horizontal) {
      return nr.getX() + nr.getWidth();
    } else {
      return nr.getY() + nr.getHeight();
    }
    }

  /**
   * Casts to Column in horizontal mode and to Row otherwise, so the object must be of that kind or
   * the cast throws ClassCastException.
   */
  private static Rectangle2D getBounds( Object o, boolean horizontal )
    {
    if (horizontal) {
      return ((TableGroupNodeRealizer.Column)o).calculateBounds();
    } else {
      return ((TableGroupNodeRealizer.Row)o).calculateBounds();
    }
    }

  /**
   * Builds a band across the whole node: a full-height strip from start for columns, a full-width
   * strip for rows. Results are appended to the lists, which callers reuse to gather several
   * bands.
   */
  private void placeContents( TableGroupNodeRealizer groupNode, double start, double width, NodeList tmpNodes, BendList tmpBends, boolean horizontal )
    {
    boolean z = TableGroupNodeRealizer.z;
    if (horizontal) {
      collectMovable(groupNode.getNode(), new Rectangle2D.Double(start, groupNode.getY(), width, groupNode.getHeight()), tmpNodes, tmpBends);
      if (!z) {
        return;
      }
    }
    collectMovable(groupNode.getNode(), new Rectangle2D.Double(groupNode.getX(), start, groupNode.getWidth(), width), tmpNodes, tmpBends);
    }

  /**
   * Shifts the given nodes and bends along one axis, in x when horizontal and in y otherwise. It
   * first backs up the realizers of the nodes and of every edge that owns a listed bend, inside
   * its own pre and post events. The moves themselves happen after the post event.
   */
  private void moveContentsAlong( TableGroupNodeRealizer groupNode, NodeList rowNodes, BendList rowBends, double deltaY, boolean horizontal )
    {
    boolean z = TableGroupNodeRealizer.z;
    BendList connectedBends = new BendList();
    Graph2D graph = getGraph(groupNode);
    graph.firePreEvent();
    try {
      // backup realizers
      graph.backupRealizers(rowNodes.nodes());
      // bendset holds the listed bends for lookups, and connectedEdges keeps each edge's realizer
      // as it was before the backup.
      Set bendset = new HashSet();
      EdgeList edges = new EdgeList();
      Map connectedEdges = new HashMap();
      // The null key is registered in advance, so a bend whose getEdge() returns null counts as
      // already seen and no edge is looked up or backed up for it.
      connectedEdges.put(null, null);
      BendCursor bc2 = rowBends.bends();
      while ( bc2.ok() ) {
        Bend bend = bc2.bend();
        bendset.add(bend);
        Edge edge = bend.getEdge();
        if (!connectedEdges.containsKey(edge)) {
          // The realizer is recorded before backupRealizers runs, so the loop below can compare
          // the recorded bend list with the current one.
          connectedEdges.put(edge, graph.getRealizer(edge));
          edges.add(edge);
        }
        bc2.next();
        if (z) {
          graph.backupRealizers(edges.edges());
          break;
        }
      }
      graph.backupRealizers(edges.edges());
      // map the collected bends of the old edge realizers to the bends of the current ones
      l : for ( EdgeCursor ec = edges.edges(); ec.ok(); ec.next() ) {
        Edge edge = ec.edge();
        // The two bend lists are walked in step, so the i-th bend of the recorded realizer stands
        // for the i-th bend of the current one. Each listed bend is replaced by its current
        // counterpart, and the walk stops at the end of the shorter list.
        for ( BendCursor bc = graph.getRealizer(edge).bends(),
                  bc3 = ((EdgeRealizer)connectedEdges.get(edge)).bends(); bc3.ok() && bc.ok(); ) {
          if (bendset.contains(bc3.bend())) {
            connectedBends.add(bc.bend());
          }
          bc3.next();
          bc.next();
          if (z) {
            continue l;
          }
        }
        if (z) {
          break;
        }
      }
    } finally {
      graph.firePostEvent();
    }
    // The parameter named deltaY is the shift along the chosen axis. Only the mapped bends in
    // connectedBends are moved, not the list passed in.
    if (horizontal) {
      moveContents(graph, rowNodes, connectedBends, deltaY, 0);
      if (!z) {
        return;
      }
    }
    moveContents(graph, rowNodes, connectedBends, 0, deltaY);
    }

  /**
   * Sets the index of the given column element within its column container.
   * @param column the column to re-index
   * @param index the new index
   */
  public void setIndex( TableGroupNodeRealizer.Column column, int index )
    {
    // Does nothing when the index is unchanged. Without a graph, only the index is set; no content
    // moves and auto bounds is left as it is.
    boolean z = TableGroupNodeRealizer.z;
    TableGroupNodeRealizer tableGroupNodeRealizer = TableGroupNodeRealizer.b(column);
    Graph2D graph = getGraph(tableGroupNodeRealizer);
    int oldIndex = column.getIndex();
    if (oldIndex != index) {
      if (graph == null) {
        column.setIndex(index);
        if (!z) {
          return;
        }
      }
      graph.firePreEvent();
      try {
        Node groupNode = tableGroupNodeRealizer.getNode();
        graph.backupRealizers(new NodeList(groupNode).nodes());
        // As in setParent, a proxy's delegate receives the corresponding column. A realizer that
        // is not a table realizer leaves everything unchanged.
        NodeRealizer nr = getUnproxiedRealizer(graph, groupNode);
        if (nr == tableGroupNodeRealizer) {
          reindexColumn(tableGroupNodeRealizer, column, oldIndex, index);
        } else if (nr instanceof TableGroupNodeRealizer) {
          TableGroupNodeRealizer tgnr2 = (TableGroupNodeRealizer)nr;
          reindexColumn(
              tgnr2, findCorrespondingColumn(column, tgnr2), oldIndex, index);
        }
      } finally {
        graph.firePostEvent();
      }
    }
    }

  /**
   * Takes the column's bounds before and after setIndex. shiftAfterReindex then swaps the contents
   * of the column and of the siblings it passed, using the column's width as the shift.
   */
  private void reindexColumn( TableGroupNodeRealizer groupNode, TableGroupNodeRealizer.Column column, int oldIndex, int newIndex )
    {
    boolean autobound = hasAutoBounds(groupNode);
    if (autobound) {
      setAutoBounds(groupNode, false);
    }
    try {
      Rectangle2D oldBounds = column.calculateBounds();
      column.setIndex(newIndex);
      Rectangle2D bounds = column.calculateBounds();
      shiftAfterReindex(groupNode, column.getWidth(), oldIndex, newIndex, oldBounds, bounds, true);
    } finally {
      if (autobound) {
        setAutoBounds(groupNode, autobound);
      }
    }
    }

  /**
   * Sets the index of the given row element within its row container.
   */
  public void setIndex( TableGroupNodeRealizer.Row row, int index )
    {
    boolean z = TableGroupNodeRealizer.z;
    TableGroupNodeRealizer tableGroupNodeRealizer = TableGroupNodeRealizer.c(row);
    Graph2D graph = getGraph(tableGroupNodeRealizer);
    int oldIndex = row.getIndex();
    if (oldIndex != index) {
      if (graph == null) {
        row.setIndex(index);
        if (!z) {
          return;
        }
      }
      graph.firePreEvent();
      try {
        Node groupNode = tableGroupNodeRealizer.getNode();
        graph.backupRealizers(new NodeList(groupNode).nodes());
        NodeRealizer nr = getUnproxiedRealizer(graph, groupNode);
        if (nr == tableGroupNodeRealizer) {
          reindexRow(tableGroupNodeRealizer, row, oldIndex, index);
        } else if (nr instanceof TableGroupNodeRealizer) {
          TableGroupNodeRealizer tgnr2 = (TableGroupNodeRealizer)nr;
          reindexRow(
              tgnr2, findCorrespondingRow(row, tgnr2), oldIndex, index);
        }
      } finally {
        graph.firePostEvent();
      }
    }
    }

  /**
   * Row counterpart of reindexColumn, shifting by the row's height.
   */
  private void reindexRow( TableGroupNodeRealizer gnr, TableGroupNodeRealizer.Row row, int oldIndex, int newIndex )
    {
    boolean autobound = hasAutoBounds(gnr);
    if (autobound) {
      setAutoBounds(gnr, false);
    }
    try {
      Rectangle2D oldBounds = row.calculateBounds();
      row.setIndex(newIndex);
      Rectangle2D bounds = row.calculateBounds();
      shiftAfterReindex(gnr, row.getHeight(), oldIndex, newIndex, oldBounds, bounds, false);
    } finally {
      if (autobound) {
        setAutoBounds(gnr, autobound);
      }
    }
    }

  /**
   * The element's contents are collected inside its old bounds before anything moves. Bands keep
   * the old bounds' extent across the axis, so only content level with the element is shifted.
   */
  private void shiftAfterReindex( TableGroupNodeRealizer tableGroupNodeRealizer, double size, int oldIndex, int newIndex, Rectangle2D oldBounds, Rectangle2D newBounds,
                                  boolean horizontal )
    {
    double startNew = getStartCoordinate(newBounds, horizontal);
    double startOld = getStartCoordinate(oldBounds, horizontal);
    double endOld = getEndCoordinate(oldBounds, horizontal);
    double endNew = getEndCoordinate(newBounds, horizontal);
    NodeList changedLabels = new NodeList();
    BendList changedBends = new BendList();
    collectMovable(tableGroupNodeRealizer.getNode(), oldBounds, changedLabels, changedBends);
    // Higher index: content from the old end to the new end slides back by size. Example: a
    // 50-wide column at 100 to 150 moving to 200 to 250 shifts the band 150 to 250 by -50 and its
    // own contents by +100.
    if (newIndex > oldIndex) {
      NodeList tmpNodes = new NodeList();
      BendList tmpBends = new BendList();
      collectMovable(tableGroupNodeRealizer.getNode(), makeRectangle(oldBounds, endOld, endNew - endOld, horizontal), tmpNodes,
          tmpBends);
      moveContentsAlong(tableGroupNodeRealizer, tmpNodes, tmpBends, -size, horizontal);
      if (!TableGroupNodeRealizer.z) {
        moveContentsAlong(tableGroupNodeRealizer, changedLabels, changedBends, startNew - startOld, horizontal);
        return;
      }
    }
    // Lower index: content from the new start up to the old start slides forward by size. The
    // element's own contents then follow with the negative offset startNew - startOld.
    if (newIndex < oldIndex) {
      NodeList tmpNodes = new NodeList();
      BendList tmpBends = new BendList();
      collectMovable(tableGroupNodeRealizer.getNode(), makeRectangle(oldBounds, startNew, startOld - startNew, horizontal), tmpNodes,
          tmpBends);
      moveContentsAlong(tableGroupNodeRealizer, tmpNodes, tmpBends, size, horizontal);
    }
    moveContentsAlong(tableGroupNodeRealizer, changedLabels, changedBends, startNew - startOld, horizontal);
    }

  private static Rectangle2D makeRectangle( Rectangle2D r, double start, double width, boolean horizontal )
    {
    if (horizontal) {
      return new Rectangle2D.Double(start, r.getY(), width, r.getHeight());
    }
    return new Rectangle2D.Double(r.getX(), start, r.getWidth(), width);
    }

  /**
   * Inserts a new column at a given index and moves the contents of the
   * table group node accordingly.
   * @param column the parent of the new column
   * @param index the insertion index
   */
  public TableGroupNodeRealizer.Column addColumn( TableGroupNodeRealizer.ColumnContainer column, int index )
    {
    // With a graph, a resolved realizer that is not a table realizer raises IllegalStateException,
    // and the post event still fires through the finally block.
    TableGroupNodeRealizer gnr = TableGroupNodeRealizer.b(column);
    Graph2D graph = getGraph(gnr);
    if (graph == null) {
      return insertColumn(gnr, column, index);
    }
    graph.firePreEvent();
    try {
      Node groupNode = gnr.getNode();
      graph.backupRealizers(new NodeList(groupNode).nodes());
      NodeRealizer nr = getUnproxiedRealizer(graph, groupNode);
      if (nr == gnr) {
        return insertColumn(gnr, column, index);
      }
      if (!(nr instanceof TableGroupNodeRealizer)) {
        throw new IllegalStateException();
      }
      TableGroupNodeRealizer tgnr2 = (TableGroupNodeRealizer)nr;
      // The container is mapped, not a column: a table maps to the delegate's table, a column by
      // its index path.
      return insertColumn(tgnr2, findCorrespondingContainer(column, tgnr2), index);
    } finally {
      graph.firePostEvent();
    }
    }

  /**
   * Records the node's right edge (held in bottom), bb() and the container's width before
   * addColumn. The bands to shift are defined by where content was before the column appeared.
   */
  private TableGroupNodeRealizer.Column insertColumn( TableGroupNodeRealizer tableGroupNodeRealizer, TableGroupNodeRealizer.ColumnContainer column, int index )
    {
    boolean autoBounds = hasAutoBounds(tableGroupNodeRealizer);
    if (autoBounds) {
      setAutoBounds(tableGroupNodeRealizer, false);
    }
    try {
      double bottom = tableGroupNodeRealizer.getX() + tableGroupNodeRealizer.getWidth();
      double hl = tableGroupNodeRealizer.bb();
      double oldWidth = 0;
      if (column instanceof TableGroupNodeRealizer.Column) {
        oldWidth = ((TableGroupNodeRealizer.Column)column).getWidth();
      }
      TableGroupNodeRealizer.Column newColumn = column.addColumn(index);
      // oldWidth and newWidth stay 0 for a table container, so the only-column branch below then
      // moves nothing horizontally.
      double newWidth = 0;
      if (column instanceof TableGroupNodeRealizer.Column) {
        newWidth = ((TableGroupNodeRealizer.Column)column).getWidth();
      }
      double hl3 = tableGroupNodeRealizer.bb();
      // no graph means no moving of elements means we don't need to calculate anything
      if (getGraph(tableGroupNodeRealizer) != null) {
        boolean z = TableGroupNodeRealizer.z;
        if (column.columnCount() > 1) {
          // more than one column, so move the contents from the new column on by its width
          Rectangle2D newBounds = newColumn.calculateBounds();
          NodeList tmpNodes = new NodeList();
          BendList tmpBends = new BendList();
          // Example: a new 60-wide column starting at x 200 pushes everything from 200 to the old
          // right edge 60 to the right, making room inside the node.
          collectMovable(tableGroupNodeRealizer.getNode(), new Rectangle2D.Double(newBounds.getX(), tableGroupNodeRealizer.getY(),
              bottom - newBounds.getX(), tableGroupNodeRealizer.getHeight()), tmpNodes, tmpBends);
          moveContentsAlong(tableGroupNodeRealizer, tmpNodes, tmpBends, newColumn.getWidth(), true);
          if (!z) {
            // If bb() changed, content below the old offset moves down by the difference, as in
            // reparentColumn.
            if (hl3 != hl) {
              NodeList rL = new NodeList();
              BendList rB = new BendList();
              collectMovable(tableGroupNodeRealizer.getNode(), new Rectangle2D.Double(tableGroupNodeRealizer.getX(),
                  tableGroupNodeRealizer.getY() + hl, tableGroupNodeRealizer.getWidth(),
                  tableGroupNodeRealizer.getHeight() - hl), rL, rB);
              moveContentsAlong(tableGroupNodeRealizer, rL, rB, hl3 - hl, false);
            }
            return newColumn;
          }
        }
        // first column, so move the contents behind it by the growth of its container
        Rectangle2D newBounds = newColumn.calculateBounds();
        NodeList tmpNodes = new NodeList();
        BendList tmpBends = new BendList();
        // Example: a parent column that grew from 80 to 120 when it received its only child pushes
        // content after the new column's end 40 to the right.
        collectMovable(tableGroupNodeRealizer.getNode(), new Rectangle2D.Double(newBounds.getMaxX(), tableGroupNodeRealizer.getY(),
            bottom - newBounds.getMaxX(), tableGroupNodeRealizer.getHeight()), tmpNodes, tmpBends);
        moveContentsAlong(tableGroupNodeRealizer, tmpNodes, tmpBends, newWidth - oldWidth, true);
        if (hl3 != hl) {
          NodeList rL = new NodeList();
          BendList rB = new BendList();
          collectMovable(tableGroupNodeRealizer.getNode(), new Rectangle2D.Double(tableGroupNodeRealizer.getX(), tableGroupNodeRealizer.getY()
              + hl, tableGroupNodeRealizer.getWidth(), tableGroupNodeRealizer.getHeight() - hl), rL, rB);
          moveContentsAlong(tableGroupNodeRealizer, rL, rB, hl3 - hl, false);
        }
      }
      return newColumn;
    } finally {
      if (autoBounds) {
        setAutoBounds(tableGroupNodeRealizer, autoBounds);
      }
    }
    }

  public TableGroupNodeRealizer.Row addRow( TableGroupNodeRealizer.RowContainer row, int index )
    {
    // Follows the same flow as addColumn. When the resolved realizer is not a table realizer, the
    // try block falls through and IllegalStateException is thrown after the post event.
    TableGroupNodeRealizer gnr = TableGroupNodeRealizer.b(row);
    Graph2D graph = getGraph(gnr);
    if (graph == null) {
      return insertRow(gnr, row, index);
    }
    graph.firePreEvent();
    try {
      Node groupNode = gnr.getNode();
      graph.backupRealizers(new NodeList(groupNode).nodes());
      NodeRealizer nr = getUnproxiedRealizer(graph, groupNode);
      if (nr == gnr) {
        return insertRow(gnr, row, index);
      } else if (nr instanceof TableGroupNodeRealizer) {
        TableGroupNodeRealizer tgnr2 = (TableGroupNodeRealizer)nr;
        return insertRow(
            tgnr2, findCorrespondingContainer(row, tgnr2), index);
      }
    } finally {
      graph.firePostEvent();
    }
    throw new IllegalStateException();
    }

  private TableGroupNodeRealizer.Row insertRow( TableGroupNodeRealizer gnr, TableGroupNodeRealizer.RowContainer proxy, int index )
    {
    boolean autoBounds = hasAutoBounds(gnr);
    if (autoBounds) {
      setAutoBounds(gnr, false);
    }
    try {
      // bottom is the node's bottom edge before the row is added. bL and oldHeight keep db() and
      // the container's height for the same before-and-after comparison as in insertColumn.
      double bottom = gnr.getY() + gnr.getHeight();
      double bL = gnr.db();
      double oldHeight = 0;
      if (proxy instanceof TableGroupNodeRealizer.Row) {
        oldHeight = ((TableGroupNodeRealizer.Row)proxy).getHeight();
      }
      TableGroupNodeRealizer.Row newRow = proxy.addRow(index);
      double newHeight = 0;
      if (proxy instanceof TableGroupNodeRealizer.Row) {
        newHeight = ((TableGroupNodeRealizer.Row)proxy).getHeight();
      }
      double bL3 = gnr.db();
      // no graph means no moving of elements means we don't need to calculate anything
      if (getGraph(gnr) != null) {
        boolean z = TableGroupNodeRealizer.z;
        // With sibling rows, content from the new row's top to the old bottom edge moves down by
        // the new row's height. A change of db() moves the content right of the old offset
        // sideways.
        if (proxy.rowCount() > 1) {
          Rectangle2D newBounds = newRow.calculateBounds();
          NodeList tmpNodes = new NodeList();
          BendList tmpBends = new BendList();
          collectMovable(gnr.getNode(), new Rectangle2D.Double(gnr.getX(), newBounds.getY(), gnr.getWidth(), bottom - newBounds.getY()),
              tmpNodes, tmpBends);
          moveContentsAlong(gnr, tmpNodes, tmpBends, newRow.getHeight(), false);
          if (!z) {
            if (bL3 != bL) {
              NodeList rL = new NodeList();
              BendList rB = new BendList();
              collectMovable(gnr.getNode(), new Rectangle2D.Double(gnr.getX() + bL, gnr.getY(), gnr.getWidth() - bL, gnr.getHeight()),
                  rL, rB);
              moveContentsAlong(gnr, rL, rB, bL3 - bL, true);
            }
            return newRow;
          }
        }
        // Only row in its container: content below the new row's bottom moves down by the parent
        // row's growth, which is 0 when the container is the table.
        Rectangle2D newBounds = newRow.calculateBounds();
        NodeList tmpNodes = new NodeList();
        BendList tmpBends = new BendList();
        collectMovable(gnr.getNode(), new Rectangle2D.Double(gnr.getX(), newBounds.getMaxY(), gnr.getWidth(), bottom - newBounds.getMaxY()),
            tmpNodes, tmpBends);
        moveContentsAlong(gnr, tmpNodes, tmpBends, newHeight - oldHeight, false);
        if (bL3 != bL) {
          NodeList rL = new NodeList();
          BendList rB = new BendList();
          collectMovable(gnr.getNode(), new Rectangle2D.Double(gnr.getX() + bL, gnr.getY(), gnr.getWidth() - bL, gnr.getHeight()), rL, rB);
          moveContentsAlong(gnr, rL, rB, bL3 - bL, true);
        }
      }
      return newRow;
    } finally {
      if (autoBounds) {
        setAutoBounds(gnr, autoBounds);
      }
    }
    }

  /**
   * Sets the height of a given row element.
   * The height is not set if it is smaller than the height the row can shrink to, which
   * takes the heights of nested rows and the insets into account.
   * @return <code>true</code> iff the "set" succeeded
   */
  public boolean setHeight( TableGroupNodeRealizer.Row row, double height, boolean top )
    {
    // Heights below getShrinkableHeight are refused with false and nothing changes; a height equal
    // to it is accepted. A resolved realizer that is not a table realizer raises
    // IllegalStateException after the post event.
    boolean z = TableGroupNodeRealizer.z;
    TableGroupNodeRealizer gnr = TableGroupNodeRealizer.c(row);
    if (getShrinkableHeight(row) > height) {
      return false;
    }
    Graph2D g = getGraph(gnr);
    if (g == null) {
      resizeRow(gnr, row, height, top);
      if (!z) {
        return true;
      }
    }
    g.firePreEvent();
    try {
      Node groupNode = gnr.getNode();
      g.backupRealizers(new NodeList(groupNode).nodes());
      NodeRealizer nr = getUnproxiedRealizer(g, groupNode);
      if (nr == gnr) {
        resizeRow(gnr, row, height, top);
        if (!z) {
          return true;
        }
      }
      if (nr instanceof TableGroupNodeRealizer) {
        TableGroupNodeRealizer tgnr2 = (TableGroupNodeRealizer)nr;
        resizeRow(tgnr2, findCorrespondingRow(row, tgnr2), height, top);
        if (!z) {
          return true;
        }
      }
      throw new IllegalStateException();
    } finally {
      g.firePostEvent();
    }
    }

  /**
   * top selects the edge from which content moves. True moves content from the row's top downward,
   * including the row's own content. False moves only content below its bottom.
   */
  private void resizeRow( TableGroupNodeRealizer gnr, TableGroupNodeRealizer.Row row, double height, boolean top )
    {
    boolean z = TableGroupNodeRealizer.z;
    boolean autoBounds = hasAutoBounds(gnr);
    if (autoBounds) {
      setAutoBounds(gnr, false);
    }
    try {
      // change may be negative. The bounds are taken before any height changes, so startY refers
      // to the row's old edge.
      double change = height - row.getHeight();
      Rectangle2D bounds = row.calculateBounds();
      // Applies the same change to the row and to every enclosing row up to the table. Example:
      // setting a 40-high row inside a 100-high row to 70 gives heights of 70 and 130.
      for ( TableGroupNodeRealizer.RowContainer r3 = row; r3 instanceof TableGroupNodeRealizer.Row; ) {
        TableGroupNodeRealizer.Row r2 = (TableGroupNodeRealizer.Row)r3;
        r2.setHeight(r2.getHeight() + change);
        r3 = r2.getParent();
        if (z) {
          break;
        }
      }
      NodeList tmpNodes = new NodeList();
      double startY = top ? bounds.getY() : bounds.getY() + bounds.getHeight();
      BendList tmpBends = new BendList();
      // The band runs from startY to the node's bottom across the full width. With top false and
      // the row ending at y 300 in a node from 0 to 500, content from 300 to 500 moves by change.
      collectMovable(gnr.getNode(), new Rectangle2D.Double(gnr.getX(), startY, gnr.getWidth(), gnr.getHeight() - startY + gnr.getY()), tmpNodes,
          tmpBends);
      moveContentsAlong(gnr, tmpNodes, tmpBends, change, false);
      // The node grows by change while autoResizeTable is switched off, and the previous setting
      // is restored afterward; the rows already carry the change.
      boolean autoResizeTable = gnr.isAutoResizeTable();
      gnr.setAutoResizeTable(false);
      gnr.setFrame(gnr.getX(), gnr.getY(), gnr.getWidth(), gnr.getHeight() + change);
      gnr.setAutoResizeTable(autoResizeTable);
    } finally {
      if (autoBounds) {
        setAutoBounds(gnr, autoBounds);
      }
    }
    }

  /**
   * Returns the smallest height the row can take. delta starts as the row's slack over its minimum
   * and is clamped at the row and at each ancestor row, since shrinking the row shrinks each
   * ancestor by the same amount. At each level the floor is the larger of the minimum height and
   * the child rows plus insets. Ancestors count their children after the reduction.
   */
  double getShrinkableHeight( TableGroupNodeRealizer.Row row )
    {
    boolean z = TableGroupNodeRealizer.z;
    double delta = row.getHeight() - row.getMinimumHeight();
    for ( TableGroupNodeRealizer.RowContainer r = row; r instanceof TableGroupNodeRealizer.Row; ) {
      TableGroupNodeRealizer.Row row2 = (TableGroupNodeRealizer.Row)r;
      YInsets insets = row2.getInsets();
      double totalHeight = 0.0;
      for ( Iterator i = row2.getRows().iterator(); i.hasNext(); ) {
        totalHeight += ((TableGroupNodeRealizer.Row)i.next()).getHeight();
        if (z) {
          break;
        }
      }
      if (insets != null) {
        totalHeight += (insets.top + insets.bottom);
      }
      if (row2 != row) {
        totalHeight -= delta;
      }
      double minHeight = Math.max(row2.getMinimumHeight(), totalHeight);
      // Example: a row of 80 with minimum 20 and no children gives delta 60. A parent of 100 with
      // minimum 90 and children summing 100 sees 100 - 60 = 40, so its floor is 90, delta becomes
      // 10, and the result is 70.
      delta = Math.max(0, Math.min(delta, row2.getHeight() - minHeight));
      r = row2.getParent();
      if (z) {
        break;
      }
    }
    return row.getHeight() - delta;
    }

  /**
   * Sets the width of a given column element.
   * The width is not set if it is smaller than the width the column can shrink to, which
   * takes the widths of nested columns and the insets into account.
   * @return <code>true</code> iff the "set" succeeded
   */
  public boolean setWidth( TableGroupNodeRealizer.Column column, double width, boolean left )
    {
    // Column counterpart of setHeight: widths below getShrinkableWidth return false with nothing
    // changed. left chooses whether content moves from the column's left edge or from its right
    // edge.
    boolean z = TableGroupNodeRealizer.z;
    TableGroupNodeRealizer gnr = TableGroupNodeRealizer.b(column);
    if (getShrinkableWidth(column) > width) {
      return false;
    }
    Graph2D g = getGraph(gnr);
    if (g == null) {
      resizeColumn(gnr, column, width, left);
      if (!z) {
        return true;
      }
    }
    g.firePreEvent();
    try {
      Node groupNode = gnr.getNode();
      g.backupRealizers(new NodeList(groupNode).nodes());
      NodeRealizer nr = getUnproxiedRealizer(g, groupNode);
      if (nr == gnr) {
        resizeColumn(gnr, column, width, left);
        if (!z) {
          return true;
        }
      }
      if (nr instanceof TableGroupNodeRealizer) {
        TableGroupNodeRealizer tgnr2 = (TableGroupNodeRealizer)nr;
        resizeColumn(tgnr2, findCorrespondingColumn(column, tgnr2), width, left);
        if (!z) {
          return true;
        }
      }
      throw new IllegalStateException();
    } finally {
      g.firePostEvent();
    }
    }

  /**
   * Mirrors resizeRow horizontally. The parameter named top acts as the left flag, and each
   * enclosing column gains the same change.
   */
  private void resizeColumn( TableGroupNodeRealizer gnr, TableGroupNodeRealizer.Column column, double width, boolean top )
    {
    boolean z = TableGroupNodeRealizer.z;
    boolean autoBounds = hasAutoBounds(gnr);
    if (autoBounds) {
      setAutoBounds(gnr, false);
    }
    try {
      double change = width - column.getWidth();
      Rectangle2D bounds = column.calculateBounds();
      for ( TableGroupNodeRealizer.ColumnContainer c = column; c instanceof TableGroupNodeRealizer.Column; ) {
        TableGroupNodeRealizer.Column r2 = (TableGroupNodeRealizer.Column)c;
        r2.setWidth(r2.getWidth() + change);
        c = r2.getParent();
        if (z) {
          break;
        }
      }
      NodeList tmpNodes = new NodeList();
      // Example: with top false and a column from 100 to 160 in a node from 0 to 400, setting
      // width 100 moves content from 160 to 400 right by 40.
      double startX = top ? bounds.getX() : bounds.getX() + bounds.getWidth();
      BendList tmpBends = new BendList();
      collectMovable(gnr.getNode(), new Rectangle2D.Double(startX, gnr.getY(), gnr.getWidth() - startX + gnr.getX(), gnr.getHeight()), tmpNodes,
          tmpBends);
      moveContentsAlong(gnr, tmpNodes, tmpBends, change, true);
      boolean autoResizeTable = gnr.isAutoResizeTable();
      gnr.setAutoResizeTable(false);
      gnr.setFrame(gnr.getX(), gnr.getY(), gnr.getWidth() + change, gnr.getHeight());
      gnr.setAutoResizeTable(autoResizeTable);
    } finally {
      if (autoBounds) {
        setAutoBounds(gnr, autoBounds);
      }
    }
    }

  /**
   * Uses the same clamping as getShrinkableHeight, with widths, left and right insets, and child
   * columns. Example: a column of 80 with minimum 20, under a parent of 100 whose minimum is 90
   * and whose children sum to 100, can shrink only to 70.
   */
  double getShrinkableWidth( TableGroupNodeRealizer.Column column )
    {
    boolean z = TableGroupNodeRealizer.z;
    double delta = column.getWidth() - column.getMinimumWidth();
    for ( TableGroupNodeRealizer.ColumnContainer c = column; c instanceof TableGroupNodeRealizer.Column; ) {
      TableGroupNodeRealizer.Column column2 = (TableGroupNodeRealizer.Column)c;
      YInsets insets = column2.getInsets();
      double totalWidth = 0.0;
      for ( Iterator i = column2.getColumns().iterator(); i.hasNext(); ) {
        totalWidth += ((TableGroupNodeRealizer.Column)i.next()).getWidth();
        if (z) {
          break;
        }
      }
      if (insets != null) {
        totalWidth += (insets.left + insets.right);
      }
      if (column2 != column) {
        totalWidth -= delta;
      }
      double minWidth = Math.max(column2.getMinimumWidth(), totalWidth);
      delta = Math.max(0, Math.min(delta, column2.getWidth() - minWidth));
      c = column2.getParent();
      if (z) {
        break;
      }
    }
    return column.getWidth() - delta;
    }

  public boolean isMoveSingleBends()
    {
    return moveSingleBends;
    }

  public void setMoveSingleBends( boolean moveSingleBends )
    {
    this.moveSingleBends = moveSingleBends;
    }

  /**
   * Finds the column in the given {@link y.view.tabular.TableGroupNodeRealizer} that has the same
   * position as the given column, by following the indices along the chain of parent columns.
   */
  static TableGroupNodeRealizer.Column findCorrespondingColumn( TableGroupNodeRealizer.Column column, TableGroupNodeRealizer tableGroupNodeRealizer )
    {
    return findCorrespondingColumn(column, tableGroupNodeRealizer, new ArrayList());
    }

  static TableGroupNodeRealizer.Column findCorrespondingColumn( TableGroupNodeRealizer.Column column, TableGroupNodeRealizer tableGroupNodeRealizer, List reuseThisList )
    {
    boolean z = TableGroupNodeRealizer.z;
    // The list is cleared first, so any list passed in is overwritten. It ends up holding the
    // column followed by its ancestor columns, up to but not including the table.
    reuseThisList.clear();
    reuseThisList.add(column);
    TableGroupNodeRealizer.ColumnContainer c = column.getParent();
    while ( c instanceof TableGroupNodeRealizer.Column ) {
      reuseThisList.add(c);
      c = ((TableGroupNodeRealizer.Column)c).getParent();
      if (z) {
        break;
      }
    }
    c = tableGroupNodeRealizer.getTable();
    TableGroupNodeRealizer.Column resultColumn;
    // Replays the path from the top-level ancestor downward, each step taking the child at the
    // recorded index. Example: a column at index 1 inside a top-level column at index 2 resolves
    // to getTable().getColumn(2).getColumn(1). The target table must have a column at each index
    // on the path.
    for ( ListIterator iterator = reuseThisList.listIterator(reuseThisList.size()); iterator.hasPrevious(); c = resultColumn ) {
      resultColumn = c.getColumn(((TableGroupNodeRealizer.Column)iterator.previous()).getIndex());
      if (z) {
        break;
      }
    }
    return (TableGroupNodeRealizer.Column)c;
    }

  /**
   * Finds the corresponding column container in a given {@link TableGroupNodeRealizer}.
   * For a table the table of the given realizer is returned,
   * otherwise {@link #findCorrespondingColumn} is called.
   */
  static TableGroupNodeRealizer.ColumnContainer findCorrespondingContainer( TableGroupNodeRealizer.ColumnContainer column, TableGroupNodeRealizer tableGroupNodeRealizer )
    {
    return findCorrespondingContainer(column, tableGroupNodeRealizer, new ArrayList());
    }

  static TableGroupNodeRealizer.ColumnContainer findCorrespondingContainer( TableGroupNodeRealizer.ColumnContainer column, TableGroupNodeRealizer tableGroupNodeRealizer, List reuseThisList )
    {
    // Any container that is not a table is cast to Column, so another container kind would raise
    // ClassCastException.
    if (column instanceof TableGroupNodeRealizer.Table) {
      return tableGroupNodeRealizer.getTable();
    } else {
      return findCorrespondingColumn((TableGroupNodeRealizer.Column)column, tableGroupNodeRealizer, reuseThisList);
    }
    }

  /**
   * Finds the row in the given {@link TableGroupNodeRealizer} that has the same
   * position as the given row, by following the indices along the chain of parent rows.
   */
  static TableGroupNodeRealizer.Row findCorrespondingRow( TableGroupNodeRealizer.Row row, TableGroupNodeRealizer tableGroupNodeRealizer )
    {
    return findCorrespondingRow(row, tableGroupNodeRealizer, new ArrayList());
    }

  static TableGroupNodeRealizer.Row findCorrespondingRow( TableGroupNodeRealizer.Row row, TableGroupNodeRealizer tableGroupNodeRealizer, List reuseThisList )
    {
    boolean z = TableGroupNodeRealizer.z;
    // Builds the same index path for rows, from the row up to but not including the table, and
    // replays it with getRow on the target table.
    reuseThisList.clear();
    reuseThisList.add(row);
    TableGroupNodeRealizer.RowContainer c = row.getParent();
    while ( c instanceof TableGroupNodeRealizer.Row ) {
      reuseThisList.add(c);
      c = ((TableGroupNodeRealizer.Row)c).getParent();
      if (z) {
        break;
      }
    }
    c = tableGroupNodeRealizer.getTable();
    TableGroupNodeRealizer.Row resultRow;
    for ( ListIterator iterator = reuseThisList.listIterator(reuseThisList.size()); iterator.hasPrevious(); c = resultRow ) {
      resultRow = c.getRow(((TableGroupNodeRealizer.Row)iterator.previous()).getIndex());
      if (z) {
        break;
      }
    }
    return (TableGroupNodeRealizer.Row)c;
    }

  /**
   * Finds the corresponding row container in a given {@link TableGroupNodeRealizer}.
   * For a table the table of the given realizer is returned,
   * otherwise {@link #findCorrespondingRow} is called.
   */
  static TableGroupNodeRealizer.RowContainer findCorrespondingContainer( TableGroupNodeRealizer.RowContainer rowContainer, TableGroupNodeRealizer tableGroupNodeRealizer )
    {
    return findCorrespondingContainer(rowContainer, tableGroupNodeRealizer, new ArrayList());
    }

  static TableGroupNodeRealizer.RowContainer findCorrespondingContainer( TableGroupNodeRealizer.RowContainer rowContainer, TableGroupNodeRealizer tableGroupNodeRealizer, List reuseThisList )
    {
    if (rowContainer instanceof TableGroupNodeRealizer.Table) {
      return tableGroupNodeRealizer.getTable();
    } else {
      return findCorrespondingRow((TableGroupNodeRealizer.Row)rowContainer, tableGroupNodeRealizer, reuseThisList);
    }
    }

  /**
   * If the given realizer is a {@link ProxyShapeNodeRealizer} then the proxied realizer
   * will be returned, otherwise the realizer itself will be returned.
   */
  static NodeRealizer getUnproxiedRealizer( Graph2D graph, Node node )
    {
    // Callers compare the result with their own realizer by identity, to choose between working on
    // it directly and mapping onto the delegate.
    NodeRealizer nr = graph.getRealizer(node);
    return nr instanceof ProxyShapeNodeRealizer ? ((ProxyShapeNodeRealizer)nr).getRealizerDelegate() : nr;
    }
  }
