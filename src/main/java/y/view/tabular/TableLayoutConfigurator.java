/*
 * Turns the table group nodes of a Graph2D into a PartitionGrid for a hierarchic layout, and
 * afterwards writes the computed grid sizes back into the tables' rows and columns. prepareAll (or
 * prepareAutoResizeTables, then prepareTables) must run before the layout, and restoreAll
 * (restoreTables, then restoreAutoResizeTables) after it. The instance fields filled during
 * preparation are read and cleared during restoration: the grid, the per-table extents, the leaf
 * offsets and the node-to-cell map. Preparation measures the nested rows and columns into
 * TableExtent objects, reserves grid spans per table, and registers the grid and the cell map as
 * graph data providers in place of any earlier ones, which are put back on restore. The
 * RowAccessor/ColumnAccessor and RowGridAccessor/ColumnGridAccessor pairs let one code path handle
 * both directions.
 */
package y.view.tabular;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import y.base.DataProvider;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YInsets;
import y.layout.hierarchic.incremental.ColumnDescriptor;
import y.layout.hierarchic.incremental.PartitionCellId;
import y.layout.hierarchic.incremental.PartitionGrid;
import y.layout.hierarchic.incremental.RowDescriptor;
import y.util.DataProviders;
import y.view.Graph2D;
import y.view.NodeRealizer;
import y.view.hierarchy.HierarchyManager;

/*
 * The <code>TableLayoutConfigurator</code> prepares tables for layout.
 * This configurator will apply the final table sizes after layout has been
 * calculated.
 */
public class TableLayoutConfigurator {
  /**
   * Set by prepareTables and cleared by restoreTables. It stays null when the graph has no
   * hierarchy manager or no top-level table, and in that case restoreTables does nothing.
   */
  private TableLayoutInfo tableInfo;

  /**
   * Maps laid-out nodes to their PartitionCellId. It is registered as the partition cell data
   * provider for the layout and disposed in applyTableSizes.
   */
  private NodeMap cellIds;

  /**
   * Providers that were registered under the grid and cell keys before preparation;
   * applyTableSizes registers them again after the layout.
   */
  private DataProvider savedGridProvider;
  private DataProvider savedCellProvider;

  /**
   * Maps leaf rows and columns to a CellOffsets holding their grid descriptor and the extra space
   * of enclosing parents' insets inside that descriptor; applyRowSize and applyColumnSize subtract
   * this space again.
   */
  private Map offsets;
  /**
   * When true, grid minimums come from the rows' and columns' minimum sizes; otherwise they come
   * from their current sizes, so cells cannot become smaller than the items are now.
   */
  private boolean compactionEnabled;

  /**
   * Built by layoutTables. In the vertical configuration its rows are shared by the tables and its
   * columns are split per table; in the horizontal configuration it is the other way round.
   */
  private PartitionGrid partitionGrid;
  /**
   * Per-table TableExtent of the leaf rows (columnExtents holds the column one), kept from
   * preparation so applyTableSizes can find a table's first and last leaf.
   */
  private Map rowExtents;
  private Map columnExtents;
  /**
   * The default false means the vertical configuration, where tables sit side by side.
   */
  private boolean horizontalLayout;
  private boolean fromSketchMode = false;
  /**
   * Minimum width or height of the gap span placed between neighbouring tables and before the span
   * for non-table nodes.
   */
  private double tableToTableDistance;
  /**
   * Realizers whose auto-resize flag prepareAutoResizeTables switched off, so
   * restoreAutoResizeTables can switch exactly those back on.
   */
  private HashSet autoResizeTables;

  public TableLayoutConfigurator() {
    compactionEnabled = true;
    tableToTableDistance = 30d;
  }

  /*
   * Returns <code>true</code> if this configurator orders the tables
   * by their positions in the existing diagram.
   * Default is set to <code>false</code>
   * @see #setFromSketchModeEnabled(boolean)
   */
  public boolean isFromSketchModeEnabled() {
    return fromSketchMode;
  }
  
  /**
   * Sets an indicator whether this configurator orders the tables
   * by their positions in the existing diagram or not.
   * @param sketchy  Specifies whether this configurator should configure a
   * diagram sketchy layout or not.
   *
   * @see #isFromSketchModeEnabled()
   */
  public void setFromSketchModeEnabled(boolean sketchy) {
    fromSketchMode = sketchy;
  }
  
  /**
   * Returns the distance between tables placed next to each other.
   * Default value is 30.
   * @return the distance between tables placed next to each other
   */
  public double getTableToTableDistance() {
    return tableToTableDistance;
  }

  /**
   * Sets the distance between tables placed next to each other.
   * @param t2t the distance between tables placed next to each other
   */
  public void setTableToTableDistance(double t2t) {
    tableToTableDistance = t2t;
  }


  /**
   * Returns true when tables are stacked on top of each other sharing grid columns, and false (the
   * default) when they sit side by side sharing grid rows.
   */
  public boolean isHorizontalLayoutConfiguration() {
    return horizontalLayout;
  }

  /**
   * Must be set before prepareTables. applyTableSizes reads it again and expects the value the
   * grid was built with.
   */
  public void setHorizontalLayoutConfiguration(boolean horizontal) {
    horizontalLayout = horizontal;
  }

  /**
   * Returns whether the rows and columns of the table can be smaller
   * than their initial sizes during the layout process.
   */
  public boolean isCompactionEnabled() {
    return compactionEnabled;
  }

  /**
   * Sets whether the rows and columns of the table can be smaller
   * than their initial sizes during the layout process.
   * @param enabled <code>true</code> to enable compaction during the layout
   * process, <code>false</code> otherwise.
   *
   * Note that with compaction the <em>minimum</em> sizes of the table's
   * rows and columns are used.
   */
  public void setCompactionEnabled(boolean enabled) {
    compactionEnabled = enabled;
  }

  /**
   * Convenience method for preparing a graph for automatic layout.
   *
   * @see #prepareAutoResizeTables
   * @see #prepareTables
   */
  public void prepareAll(Graph2D graph) {
    // restoreAll undoes these two steps in reverse order.
    this.prepareAutoResizeTables(graph);
    this.prepareTables(graph);
  }

  /**
   * This method temporarily <em>disables</em> all top-level auto-resize
   * tables in the graph.
   */
  public void prepareAutoResizeTables(Graph2D graph) {
    boolean flowFlag = TableGroupNodeRealizer.flowFlag;
    // The set is created before the hierarchy check, so a graph without hierarchy leaves an empty
    // set instead of realizers from an earlier run.
    autoResizeTables = new HashSet();
    HierarchyManager hierarchyManager = graph.getHierarchyManager();
    if (hierarchyManager == null) {
      return;
    }
    // Only children of the root, that is top-level nodes, are inspected; nested tables keep their
    // auto-resize setting.
    for (NodeCursor nc = hierarchyManager.getChildren(null); nc.ok(); nc.next()) {
      Node node = nc.node();
      if (hierarchyManager.isGroupNode(node)) {
        NodeRealizer nr = getNodeRealizer(graph, node);
        if (nr instanceof TableGroupNodeRealizer) {
          TableGroupNodeRealizer tgnr = (TableGroupNodeRealizer) nr;
          if (tgnr.isAutoResizeTable()) {
            tgnr.setAutoResizeTable(false);

            autoResizeTables.add(tgnr);
          }
        }
      }
      if (flowFlag) break;
    }
  }

  /**
   * This method sets up a partition grid for all tables.
   * This method should be called before starting the layout.
   */
  public void prepareTables(Graph2D graph) {
    // create returns null when the graph has no hierarchy manager or no top-level table. Then no
    // grid or data provider is installed, and restoreTables returns without changes.
    tableInfo = TableLayoutInfo.create(graph);
    if (tableInfo != null) {
      layoutTables(graph);
    }
  }

  /**
   * Builds the grid in two passes. The first pass measures the tables and fixes the grid
   * dimensions and outside spans. The second assigns grid spans, minimum sizes and original
   * positions per table and maps nodes to cells. Example for the vertical configuration with two
   * tables of 2 and 3 leaf columns: the offsets x are 0 and 5, and the grid gets 2+3+3*2-1 = 10
   * columns. Table one uses cap column 0, item columns 1-2, exit cap 3 and gap 4; table two uses
   * cap 5, items 6-8 and exit cap 9.
   */
  private void layoutTables(Graph2D graph) {
    boolean flowFlag = TableGroupNodeRealizer.flowFlag;
    // A fresh node map for each preparation; it is registered as the cell provider at the end of
    // this method.
    cellIds = graph.createNodeMap();
    offsets = new HashMap();
    rowExtents = new HashMap();
    columnExtents = new HashMap();

    // Maps a table to the Integer index of its leading cap span along the direction in which
    // tables are placed next to each other.
    Map offsetMap = new HashMap();
    int tableCount = 0;
    // c and r count leaf columns and rows. Along the placement direction the counts add up; across
    // it only the maximum is kept, because the tables share those spans. outsideMinY and
    // outsideMinX collect the largest leading and trailing header needs for the two shared outside
    // spans.
    int c = 0;
    int r = 0;
    int x = 0;
    double outsideMinY = 0;
    double outsideMinX = 0;

    final boolean isVertical = !isHorizontalLayoutConfiguration();
    ArrayList tables = new ArrayList(tableInfo.getTables());
    // In from-sketch mode, tables get grid offsets in the order of their node centers; otherwise
    // they follow the order in which TableLayoutInfo collected them.
    if (fromSketchMode) {
      Collections.sort(tables, new CenterComparator(isVertical, tableInfo, graph));
    }

    for (Iterator pi = tables.iterator(); pi.hasNext(); ) {
      TableGroupNodeRealizer.Table table = (TableGroupNodeRealizer.Table) pi.next();

      // The extents record the leaf items in order and the header bands before and after them
      // across the item direction.
      TableExtent rowExtent = new TableExtent();
      RowAccessor rowAccessor = new RowAccessor(null, rowExtent);
      layoutChildren(table.getRows(), rowAccessor, rowExtent);

      rowExtents.put(table, rowExtent);

      TableExtent columnExtent = new TableExtent();
      ColumnAccessor columnAccessor = new ColumnAccessor(null, columnExtent);
      layoutChildren(table.getColumns(), columnAccessor, columnExtent);

      columnExtents.put(table, columnExtent);

      TableExtent spanExtent;
      LayoutAccessor spanAccessor;
      ++tableCount;

      // spanExtent is the direction the tables are placed along. Its header bands, plus the table
      // insets read through spanAccessor, must fit into the shared outside spans.
      if (isVertical) {
        if (r < rowExtent.items.size()) {
          r = rowExtent.items.size();
        }
        c += columnExtent.items.size();

        spanExtent = columnExtent;
        spanAccessor = rowAccessor;
        if (flowFlag) {
          if (c < columnExtent.items.size()) {
            c = columnExtent.items.size();
          }
          r += rowExtent.items.size();

          spanExtent = rowExtent;
          spanAccessor = columnAccessor;
        }
      } else {
        if (c < columnExtent.items.size()) {
          c = columnExtent.items.size();
        }
        r += rowExtent.items.size();

        spanExtent = rowExtent;
        spanAccessor = columnAccessor;
      }

      // determine global layout constraints and mapping
      offsetMap.put(table, new Integer(x));
      // A table reserves its leaf spans plus three more: a leading cap, an exit cap and a gap
      // before the next table.
      x += spanExtent.items.size() + 3;

      YInsets insets = table.getInsets();

      // Example: a table with top inset 5 and a column header band of 25 needs 30 above its rows;
      // the leading outside span takes the largest such need among the tables.
      if (outsideMinY < spanExtent.crossExtent + spanAccessor.getTopInset2(insets)) {
        outsideMinY = spanExtent.crossExtent + spanAccessor.getTopInset2(insets);
      }
      if (outsideMinX < spanExtent.extent + spanAccessor.getBottomInset2(insets)) {
        outsideMinX = spanExtent.extent + spanAccessor.getBottomInset2(insets);
        if (flowFlag) break;
      }

    }

    // r + 2 rows: row 0 and row r+1 are outside spans for the headers and insets above and below
    // the shared rows 1..r. The last table's trailing gap is not created, hence the -1.
    if (isVertical) {
      partitionGrid = new PartitionGrid(r + 2, c + 3 * tableCount - 1);

      RowDescriptor topRow = partitionGrid.getRow(0);
      topRow.setMinimumHeight(outsideMinY);
      topRow.setIndexFixed(true);

      RowDescriptor bottomRow = partitionGrid.getRow(r + 1);
      bottomRow.setMinimumHeight(outsideMinX);
      bottomRow.setIndexFixed(true);
    } else {
      // Mirror image of the vertical case: tables are stacked in rows, and columns 0 and c+1 take
      // the row header bands plus the left and right table insets.
      partitionGrid = new PartitionGrid(r + 3 * tableCount - 1, c + 2);

      ColumnDescriptor leftColumn = partitionGrid.getColumn(0);
      leftColumn.setMinimumWidth(outsideMinY);
      leftColumn.setIndexFixed(true);

      ColumnDescriptor rightColumn = partitionGrid.getColumn(c + 1);
      rightColumn.setMinimumWidth(outsideMinX);
      rightColumn.setIndexFixed(true);
    }

    // Tables with the most leaf spans in the shared direction come first. When a shorter table
    // folds the shared spans past its last item into that item (see layoutSpans), those spans
    // already carry the minimum sizes set by the larger tables.
    ArrayList tList = new ArrayList(tableInfo.getTables());
    Collections.sort(tList, new Comparator() {
      public int compare(Object o1, Object o2) {
        TableGroupNodeRealizer.Table table1 = (TableGroupNodeRealizer.Table) o1;
        TableGroupNodeRealizer.Table table2 = (TableGroupNodeRealizer.Table) o2;

        int h1;
        int h2;
        if (isVertical) {
          h1 = ((TableExtent) rowExtents.get(table1)).items.size();
          h2 = ((TableExtent) rowExtents.get(table2)).items.size();

          if (flowFlag) {
            h1 = ((TableExtent) columnExtents.get(table1)).items.size();
            h2 = ((TableExtent) columnExtents.get(table2)).items.size();
          }
        } else {
          h1 = ((TableExtent) columnExtents.get(table1)).items.size();
          h2 = ((TableExtent) columnExtents.get(table2)).items.size();
        }
        return h2 - h1;
      }
    });

    for (Iterator pi = tList.iterator(); pi.hasNext(); ) {
      TableGroupNodeRealizer.Table table = (TableGroupNodeRealizer.Table) pi.next();

      int sp = ((Integer) offsetMap.get(table)).intValue();

      // The span just before a table's cap is the gap left by the previous table; the table at sp
      // 0 has none.
      if (sp > 0) {
        if (isVertical) {
          ColumnDescriptor cd = partitionGrid.getColumn(sp - 1);
          cd.setMinimumWidth(getTableToTableDistance());

          if (flowFlag) {
			partitionGrid.getRow(sp - 1).setMinimumHeight(getTableToTableDistance());
		}
        } else {
          partitionGrid.getRow(sp - 1).setMinimumHeight(getTableToTableDistance());
        }
      }

      Node node = tableInfo.getNode(table);

      // Nodes without children at any depth inside the table; these are the nodes that get row and
      // column cells.
      List groupedNodes = new ArrayList();
      collectLeafNodes(HierarchyManager.getInstance(graph), node, groupedNodes);

      NodeRealizer rn = graph.getRealizer(node);
      // The table node's current bounds give the start and end coordinates for the original
      // positions of its spans.
      Rectangle2D.Double bounds = new Rectangle2D.Double(rn.getX(), rn.getY(), rn.getWidth(), rn.getHeight());

      RowAccessor rowAccessor;
      ColumnAccessor columnAccessor;

      Map rowMap;
      Map columnMap;
      TableExtent rowExtent = (TableExtent) rowExtents.get(table);
      TableExtent columnExtent = (TableExtent) columnExtents.get(table);

      // Sorting by center y, then x, lets the row sweep hand out nodes in one forward pass, moving
      // to the next row once a center lies past the current row's end.
      Collections.sort(groupedNodes, new Comparator() {
        public int compare(Object o1, Object o2) {
          double y1 = graph.getCenterY((Node) o1);
          double y2 = graph.getCenterY((Node) o2);
          if (y1 > y2) {
            return 1;
          } else if (y1 < y2) {
            return -1;
          } else {
            double x1 = graph.getCenterX((Node) o1);
            double x2 = graph.getCenterX((Node) o2);
            if (x1 > x2) {
              return 1;
            } else if (x1 < x2) {
              return -1;
            } else {
              return 0;
            }
          }
        }
      });

      rowMap = new HashMap();
      rowAccessor = new RowAccessor(bounds, rowExtent);

      // In the vertical configuration rows are shared and go through layoutSpans. The table's top
      // inset plus column header band is the lead before the first row. Columns belong to this
      // table alone and go through layoutNestedSpans.
      if (isVertical) {
        layoutSpans(rowAccessor, new RowGridAccessor(partitionGrid), table.getInsets().top + columnExtent.crossExtent, groupedNodes, rowMap, graph);
        if (flowFlag) {
          layoutNestedSpans(rowAccessor, new RowGridAccessor(partitionGrid), table, sp, groupedNodes, columnExtent, rowMap, graph);
        }
      } else {
        layoutNestedSpans(rowAccessor, new RowGridAccessor(partitionGrid), table, sp, groupedNodes, columnExtent, rowMap, graph);
      }

      // Re-sorted by center x so the column sweep sees the nodes in order along that axis.
      Collections.sort(groupedNodes, new Comparator() {
        public int compare(Object o1, Object o2) {
          double x1 = graph.getCenterX((Node) o1);
          double x2 = graph.getCenterX((Node) o2);
          if (x1 > x2) {
            return 1;
          } else if (x1 < x2) {
            return -1;
          } else {
            double y1 = graph.getCenterY((Node) o1);
            double y2 = graph.getCenterY((Node) o2);
            if (y1 > y2) {
              return 1;
            } else if (y1 < y2) {
              return -1;
            } else {
              return 0;
            }
          }
        }
      });

      columnMap = new HashMap();
      columnAccessor = new ColumnAccessor(bounds, columnExtent);

      if (isVertical) {
        layoutNestedSpans(columnAccessor, new ColumnGridAccessor(partitionGrid), table, sp, groupedNodes, rowExtent, columnMap, graph);
        if (flowFlag) {
          layoutSpans(columnAccessor, new ColumnGridAccessor(partitionGrid), table.getInsets().left + rowExtent.crossExtent, groupedNodes, columnMap, graph);
        }
      } else {
        layoutSpans(columnAccessor, new ColumnGridAccessor(partitionGrid), table.getInsets().left + rowExtent.crossExtent, groupedNodes, columnMap, graph);
      }

      // The table node spans every row including both outside rows, and its own columns from the
      // leading cap to the exit cap; for example sp 5 with 3 columns gives columns 5..9.
      if (isVertical) {
        cellIds.set(node, partitionGrid.createCellSpanId(0, sp, r + 1, sp + columnExtent.items.size() + 1));
        if (flowFlag)
        	cellIds.set(node, partitionGrid.createCellSpanId(sp, 0, sp + rowExtent.items.size() + 1, c + 1));
      } else {
        cellIds.set(node, partitionGrid.createCellSpanId(sp, 0, sp + rowExtent.items.size() + 1, c + 1));
      }

      // A leaf node gets the single cell where its row and column assignments meet.
      for (Iterator ni = groupedNodes.iterator(); ni.hasNext(); ) {
        node = (Node) ni.next();
        cellIds.set(node, partitionGrid.createCellId((RowDescriptor) rowMap.get(node), (ColumnDescriptor) columnMap.get(node)));

		if (flowFlag) {
			break;
		}
      }
      
      if(flowFlag) {
    	  break;
      }
    }
    // Nodes outside any table are placed below (vertical) or to the right (horizontal) of the
    // tables. A gap span of tableToTableDistance comes first, then one more span whose cell at
    // index 1 of the other direction is shared by those nodes.
    if (!tableInfo.getNodes().isEmpty()) {
      if (isVertical) {
        partitionGrid.addRow().setMinimumHeight(getTableToTableDistance());
        PartitionCellId rem = partitionGrid.createCellId(partitionGrid.addRow(), partitionGrid.getColumn(1));
        for (Iterator ni = tableInfo.getNodes().iterator(); ni.hasNext(); ) {
          cellIds.set(ni.next(), rem);
          
          if (flowFlag) {
        	  return;
          }
        }
      } else {
        partitionGrid.addColumn().setMinimumWidth(getTableToTableDistance());
        PartitionCellId rem = partitionGrid.createCellId(partitionGrid.getRow(1), partitionGrid.addColumn());
        for (Iterator ni = tableInfo.getNodes().iterator(); ni.hasNext(); ) {
          cellIds.set(ni.next(), rem);

          if (flowFlag) {
            return;
          }
        }
      }
    }

    // The previous providers are kept before being replaced so applyTableSizes can put them back.
    savedGridProvider = graph.getDataProvider(PartitionGrid.PARTITION_GRID_DPKEY);
    graph.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, DataProviders.createConstantDataProvider(partitionGrid));
    // register cell map
    savedCellProvider = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
    graph.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, cellIds);
  }

  /**
   * Lays out the shared direction for one table. Descriptors 1..n take this table's leaf items in
   * order; minimums and insets are raised only when larger than what other tables already
   * required. Nodes from the sorted list are assigned to the descriptor whose original interval
   * contains their center. offs is the table's own header band before the first item; it pushes
   * the first position and shrinks the first item's minimum.
   */
  private void layoutSpans(LayoutAccessor accessor, GridAccessor gridAccessor, double offs, List groupedNodes, Map cellIds, Graph2D graph) {
    boolean flowFlag = TableGroupNodeRealizer.flowFlag;
    double dpos;
    // pos tracks the original coordinate of the next boundary, starting at the table's top or left
    // edge.
    double pos = accessor.getStart();

    // Descriptor 0 is the leading outside span; its original size is its current minimum, and it
    // starts at the table edge.
    Object cell = gridAccessor.getDescriptor(0);

    if (cell instanceof ColumnDescriptor) {
      ((ColumnDescriptor) cell).setOriginalWidth(((ColumnDescriptor) cell).getMinimumWidth());
      ((ColumnDescriptor) cell).setOriginalPosition(pos);

      if (flowFlag) {
      	((RowDescriptor) cell).setOriginalHeight(((RowDescriptor) cell).getMinimumHeight());
      	((RowDescriptor) cell).setOriginalPosition(pos);
      }
    } else {
      ((RowDescriptor) cell).setOriginalHeight(((RowDescriptor) cell).getMinimumHeight());
      ((RowDescriptor) cell).setOriginalPosition(pos);
    }

    int nodeIndex = 0;
    dpos = offs;

    int cellIndex = 1;

    for (Iterator items = accessor.getItems().iterator(); items.hasNext(); ) {
      Object item = items.next();

      cell = gridAccessor.getDescriptor(cellIndex);
      gridAccessor.setFixed(cell, true);

      YInsets insets = accessor.getInsets2(item);
      // Negative insets count as zero, so they cannot lower the minimum.
      double startInset = Math.max(accessor.getTopInset2(insets), 0);
      double endInset = Math.max(accessor.getBottomInset2(insets), 0);

      double minSize = isCompactionEnabled() ?
              accessor.getMinimumSize(item) :
              accessor.getSize(item);
      // The item must at least hold its own start and end insets.
      minSize = Math.max(minSize, startInset + endInset);

      // the remaining cells of the grid also lie within the last item
      if (!items.hasNext()) {
        // Example: with 4 shared rows and a table of 2, the second item also covers rows 3 and 4,
        // so their minimum heights come off its minimum. restEnd keeps the bottom outside row out,
        // and the count is read before spans for non-table nodes are appended.
        int rest = cellIndex + 1;
        int restEnd = gridAccessor.getCount() - 1;
        for (int k = rest; k < restEnd; k++) {
          minSize -= gridAccessor.getMinimumSize(gridAccessor.getDescriptor(k));
          
          if(flowFlag) {
        	  break;
          }
        }
      }

      // the leading cell's space beyond the table's own header belongs to the first item
      if (cellIndex == 1) {
        // Example: a shared top row minimum of 50 and a header band offs of 20 reduce the first
        // item's minimum by 30.
        minSize -= gridAccessor.getMinimumSize(gridAccessor.getDescriptor(0)) - offs;
      }

      // Extra insets come from enclosing parent rows or columns whose edge this leaf touches. That
      // space is added to the descriptor insets and minimum and remembered in offsets so the size
      // is corrected after layout.
      double cellStartInset = startInset;
      double cellEndInset = endInset;
      YInsets eInsets = accessor.getExtraInsets(item);
      if (eInsets != null) {
        double offsetBefore = accessor.getTopInset2(eInsets);
        double offsetAfter = accessor.getBottomInset2(eInsets);

        cellStartInset += offsetBefore;
        cellEndInset += offsetAfter;
        minSize += offsetBefore + offsetAfter;

        offsets.put(item, new CellOffsets(cell, offsetBefore, offsetAfter));
      } else {
        offsets.put(item, new CellOffsets(cell, 0, 0));
      }

      // Shared descriptors keep the largest requirement among the tables processed so far, so
      // these updates only raise values.
      if (gridAccessor.getStartInset(cell) < cellStartInset) {
        gridAccessor.setStartInset(cell, cellStartInset);
      }

      if (gridAccessor.getEndInset(cell) < cellEndInset) {
        gridAccessor.setEndInset(cell, cellEndInset);
      }

      if (gridAccessor.getMinimumSize(cell) < minSize) {
        gridAccessor.setMinimumSize(cell, minSize);
      }

      // oldPos is the start of this item's interval, used for node assignment below.
      double oldPos = pos;

      // pos advances by the header lead, the extra parent space and the item's size; the lead is
      // used only once because dpos is then reset. The last item ends at the table's far edge, so
      // any remainder belongs to it.
      if (items.hasNext()) {
        pos += dpos + cellStartInset - startInset
                + accessor.getSize(item) + cellEndInset - endInset;
        dpos = 0;
      } else {
        pos = accessor.getEnd();
      }

      // The original position is the start of the item itself: pos minus its size and the extra
      // space after it. Example: start 100, lead 20, size 50 and no extras give pos 170 and
      // position 120.
      if (cell instanceof ColumnDescriptor) {
        double itemSize = accessor.getSize(item);
        ((ColumnDescriptor) cell).setOriginalWidth(itemSize);
        ((ColumnDescriptor) cell).setOriginalPosition(pos
                                                      - itemSize
                                                      - cellEndInset
                                                      + endInset);
      } else {
        double itemSize = accessor.getSize(item);
        ((RowDescriptor) cell).setOriginalHeight(itemSize);
        ((RowDescriptor) cell).setOriginalPosition(pos
                                                   - itemSize
                                                   - cellEndInset
                                                   + endInset);
      }
      int nodeCount = groupedNodes.size();
      // Nodes are consumed in sorted order. The first item also takes nodes before its start, and
      // the last item takes the remaining ones. The loop stops at the first node beyond this
      // item's end and continues there with the next item.
      while (nodeIndex < nodeCount) {
        Node n = (Node) groupedNodes.get(nodeIndex);

        double center = accessor.getCenter(graph, n);
        if ((cellIndex == 1 || oldPos <= center) &&
            (!items.hasNext() || (center < pos))) {
          cellIds.put(n, cell);
          nodeIndex++;
        } else {
          break;
        }

        if (flowFlag) {
          break;
        }
      }
      cellIndex++;

      if (flowFlag) {
        break;
      }
    }

    // The span after the last item gets its current minimum as original size and starts at the
    // table's far edge.
    cell = gridAccessor.getDescriptor(cellIndex);

    if (cell instanceof ColumnDescriptor) {
      ((ColumnDescriptor) cell).setOriginalWidth(((ColumnDescriptor) cell).getMinimumWidth());
      ((ColumnDescriptor) cell).setOriginalPosition(pos);
    } else {
      ((RowDescriptor) cell).setOriginalHeight(((RowDescriptor) cell).getMinimumHeight());
      ((RowDescriptor) cell).setOriginalPosition(pos);
    }

  }

  /**
   * Lays out the direction the tables are placed along, where spans belong to this table alone. A
   * leading cap at sp holds the table's start inset plus the cross header band, the leaf items
   * follow from sp+1, and an exit cap holds the end inset plus the trailing band. Minimums and
   * insets are set outright rather than raised, because no other table uses these spans.
   */
  private void layoutNestedSpans(LayoutAccessor accessor, GridAccessor gridAccessor, TableGroupNodeRealizer.Table table, int sp, List groupedNodes, TableExtent crossExtent, Map cellIds, Graph2D graph) {
    boolean flowFlag = TableGroupNodeRealizer.flowFlag;
    // Example: for columns in the vertical configuration, a left inset of 10 and a row header band
    // of 40 give a cap width of 50, which also leads the first column's original position.
    double dpos = accessor.getTopInset2(table.getInsets()) + crossExtent.crossExtent;

    double pos = accessor.getStart();
    Object cell = gridAccessor.getDescriptor(sp);
    gridAccessor.setMinimumSize(cell, dpos);
    gridAccessor.setFixed(cell, true);

    if (cell instanceof ColumnDescriptor) {
      ((ColumnDescriptor) cell).setOriginalWidth(dpos);
      ((ColumnDescriptor) cell).setOriginalPosition(pos);

      if (flowFlag) {
        ((RowDescriptor) cell).setOriginalHeight(dpos);
        ((RowDescriptor) cell).setOriginalPosition(pos);
      }
    } else {
      ((RowDescriptor) cell).setOriginalHeight(dpos);
      ((RowDescriptor) cell).setOriginalPosition(pos);
    }

    int nodeIndex = 0;
    int cellIndex = sp + 1;
    for (Iterator items = accessor.getItems().iterator(); items.hasNext(); ) {
      Object item = items.next();

      cell = gridAccessor.getDescriptor(cellIndex);
      gridAccessor.setFixed(cell, true);

      YInsets insets = accessor.getInsets2(item);
      double startInset = Math.max(accessor.getTopInset2(insets), 0);
      double endInset = Math.max(accessor.getBottomInset2(insets), 0);

      double minSize = isCompactionEnabled() ?
              accessor.getMinimumSize(item) :
              accessor.getSize(item);
      minSize = Math.max(minSize, startInset + endInset);

      double cellStartInset = startInset;
      double cellEndInset = endInset;
      YInsets eInsets = accessor.getExtraInsets(item);
      if (eInsets != null) {
        double offsetBefore = accessor.getTopInset2(eInsets);
        double offsetAfter = accessor.getBottomInset2(eInsets);

        cellStartInset += offsetBefore;
        cellEndInset += offsetAfter;
        minSize += offsetBefore + offsetAfter;

        offsets.put(item, new CellOffsets(cell, offsetBefore, offsetAfter));
      } else {
        offsets.put(item, new CellOffsets(cell, 0, 0));
      }


      gridAccessor.setStartInset(cell, cellStartInset);
      gridAccessor.setEndInset(cell, cellEndInset);
      gridAccessor.setMinimumSize(cell, minSize);

      double oldPos = pos;
      if (items.hasNext()) {
        pos += dpos + cellStartInset - startInset
                + accessor.getSize(item) + cellEndInset - endInset;
        dpos = 0;
      } else {
        pos = accessor.getEnd();
      }

      if (cell instanceof ColumnDescriptor) {
        double itemSize = accessor.getSize(item);
        ((ColumnDescriptor) cell).setOriginalWidth(itemSize);
        ((ColumnDescriptor) cell).setOriginalPosition(pos
                                                      - itemSize
                                                      - cellEndInset
                                                      + endInset);
      } else {
        double itemSize = accessor.getSize(item);
        ((RowDescriptor) cell).setOriginalHeight(itemSize);
        ((RowDescriptor) cell).setOriginalPosition(pos
                                                   - itemSize
                                                   - cellEndInset
                                                   + endInset);
      }
      int nodeCount = groupedNodes.size();
      // The first item is recognised by index sp+1, because this table's items start right after
      // its cap.
      while (nodeIndex < nodeCount) {
        Node n = (Node) groupedNodes.get(nodeIndex);

        double center = accessor.getCenter(graph, n);
        if ((cellIndex == sp + 1 || oldPos <= center) &&
            (!items.hasNext() || (center < pos))) {
          cellIds.put(n, cell);
          nodeIndex++;
        } else {
          break;
        }
      }
      ++cellIndex;
    }

    // exit-cap cells
    cell = gridAccessor.getDescriptor(cellIndex);
    // For columns in the vertical configuration this is the table's right inset plus the row
    // header band on the right side.
    dpos = accessor.getBottomInset2(table.getInsets()) + (crossExtent.extent);
    gridAccessor.setMinimumSize(cell, dpos);
    gridAccessor.setFixed(cell, true);

    if (cell instanceof ColumnDescriptor) {
      ((ColumnDescriptor) cell).setOriginalWidth(dpos);
      ((ColumnDescriptor) cell).setOriginalPosition(pos);
    } else {
      ((RowDescriptor) cell).setOriginalHeight(dpos);
      ((RowDescriptor) cell).setOriginalPosition(pos);
    }
  }

  /**
   * Recursively gathers the nodes below parent that have no children. Group nodes with children
   * are descended into but not added; empty group nodes are added like ordinary nodes.
   */
  private static void collectLeafNodes(HierarchyManager hm, Node parent,
                                       Collection collection) {
    boolean flowFlag = TableGroupNodeRealizer.flowFlag;
    for (NodeCursor nc = hm.getChildren(parent); nc.ok(); nc.next()) {
      Node node = nc.node();
      if (hm.isGroupNode(node) && hm.getChildren(node).ok()) {
        collectLeafNodes(hm, node, collection);

        if (flowFlag)
        	collection.add(node);
      } else {
      collection.add(node);
      }

      if (flowFlag) {
        break;
      }
    }
  }

  /**
   * Measures the top-level rows or columns of a table into extent. measureExtent overwrites
   * crossExtent and extent for each child, so the maxima are tracked here and written back at the
   * end.
   */
  private void layoutChildren(Collection children, LayoutAccessor accessor,
                              TableExtent extent) {
    boolean flowFlag = TableGroupNodeRealizer.flowFlag;
    double maxCross = 0;
    double maxExtent = 0;
    for (Iterator rows = children.iterator(); rows.hasNext(); ) {
      measureExtent(rows.next(), accessor, extent);
      if (maxCross < extent.crossExtent) {
        maxCross = extent.crossExtent;
      }
      if (maxExtent < extent.extent) {
        maxExtent = extent.extent;

        if (flowFlag) {
          break;
        }
      }
    }
    extent.crossExtent = maxCross;
    extent.extent = maxExtent;
  }

  /**
   * Recursive measurement of one row or column. A leaf is appended to output.items with extra
   * insets built from the inherited startOffset and crossOffset, the parent insets at the edges
   * the leaf touches. A parent passes its start inset only to its first child and its end inset
   * only to its last child, then reports its deepest child band plus its own band-side insets.
   */
  private void measureExtent(Object item, LayoutAccessor accessor,
                             TableExtent output) {
    boolean flowFlag = TableGroupNodeRealizer.flowFlag;
    YInsets insets = accessor.getInsets2(item);

    if (accessor.getCount(item) == 0) {
      output.items.add(item);
      output.insetsMap.put(item, accessor.makeInsets(output.startOffset, output.crossOffset));
      output.crossExtent = accessor.getLeftInset2(insets);
      output.extent = accessor.getRightInset2(insets);
    } else {
      double maxCross = 0;
      double maxExtent = 0;
      double startOffset = output.startOffset;
      double crossOffset = output.crossOffset;

      boolean first = true;
      for (Iterator rows = accessor.getChildren(item).iterator(); rows.hasNext(); ) {
        Object row = rows.next();
        // Example: a row with top inset 10 and bottom inset 6 holding two leaf rows gives the
        // first leaf extra space 10 before and 0 after, and the second 0 before and 6 after.
        if (first) {
          output.startOffset = accessor.getTopInset2(insets) + startOffset;
          first = false;

          if (flowFlag) {
			output.startOffset = 0;
		}
        } else {
          output.startOffset = 0;
        }
        if (rows.hasNext()) {
          output.crossOffset = 0;

          if (flowFlag)
          	output.crossOffset = accessor.getBottomInset2(insets) + crossOffset;
        } else {
          output.crossOffset = accessor.getBottomInset2(insets) + crossOffset;
        }
        measureExtent(row, accessor, output);
        if (maxCross < output.crossExtent) {
          maxCross = output.crossExtent;
        }
        if (maxExtent < output.extent) {
          maxExtent = output.extent;

          if (flowFlag) {
            break;
          }
        }
      }
      // The inherited offsets are restored because output is shared with the caller's remaining
      // siblings.
      output.startOffset = startOffset;
      output.crossOffset = crossOffset;
      // Example: child bands of 30 and 45 with an own leading inset of 20 give a crossExtent of
      // 65.
      output.crossExtent = maxCross + accessor.getLeftInset2(insets);
      output.extent = maxExtent + accessor.getRightInset2(insets);
    }
  }

  /**
   * Sizes are applied while the grid is still available; then auto-resize is switched back on.
   */
  public void restoreAll(Graph2D graph) {
    restoreTables(graph);
    restoreAutoResizeTables(graph);
  }

  /**
   * This method re-enables all auto-resize tables that were disabled by
   * {@link #prepareAutoResizeTables}.
   */
  public void restoreAutoResizeTables(Graph2D graph) {
    boolean flowFlag = TableGroupNodeRealizer.flowFlag;
    // Null when prepareAutoResizeTables was not called or the set was already restored; clearing
    // it afterwards makes a second call change nothing.
    if (autoResizeTables != null) {
      for (Iterator it = autoResizeTables.iterator(); it.hasNext();) {
        ((TableGroupNodeRealizer) it.next()).setAutoResizeTable(true);

        if (flowFlag) {
          return;
        }
      }
    }
    autoResizeTables = null;
  }

  /**
   * This method applies the computed row and column sizes to the tables and
   * removes any helper constructions that might have been created for the
   * purpose of a table layout. This method should be called after
   * finishing the layout.
   */
  public void restoreTables(Graph2D graph) {
    // tableInfo marks that a grid was installed; clearing it makes repeated calls return without
    // changes.
    if (tableInfo != null) {
      applyTableSizes(graph);
      tableInfo = null;
    }
  }

  /**
   * Applies the computed grid. The outside spans' surplus over the table's own offsets is folded
   * into the CellOffsets of the first and last leaf. Leaves get their descriptor's computed size
   * minus the offsets, and parents get the sum of their children plus insets. Finally the
   * temporary node map and providers are removed and the earlier providers restored.
   */
  private void applyTableSizes(Graph2D graph) {
    boolean flowFlag = TableGroupNodeRealizer.flowFlag;
    double topLeft = 0;
    YList gridSpans;
    final boolean isVertical = !isHorizontalLayoutConfiguration();

    // computed size of the leading outside span of the grid
    if (isVertical) {
      topLeft = partitionGrid.getRow(0).getComputedHeight();
    } else {
      topLeft = partitionGrid.getColumn(0).getComputedWidth();
    }

    if (isVertical) {
      gridSpans = partitionGrid.getRows();
    } else {
      gridSpans = partitionGrid.getColumns();
    }

    // The gap span and the span for non-table nodes were appended last, so dropping the two
    // trailing entries leaves only the spans that belong to the tables.
    if (!tableInfo.getNodes().isEmpty()) {
      gridSpans.remove(gridSpans.size() - 1);
      gridSpans.remove(gridSpans.size() - 1);
    }

    // apply row and column sizes to the tables
    for (Iterator ti = tableInfo.getTables().iterator(); ti.hasNext(); ) {
      TableGroupNodeRealizer.Table table = (TableGroupNodeRealizer.Table) ti.next();
      Node tableNode = tableInfo.getNode(table);

      if (isVertical) {
        List rows = ((TableExtent) rowExtents.get(table)).items;
        int l = rows.size();

        TableGroupNodeRealizer tnr = getTableRealizer(graph, tableNode);

        // Example: a top outside row computed at 50 and a table top offset of 20 lower the first
        // row's start offset by 30, so that row grows by 30.
        double st = tnr.getTopOffset();
        if (st < topLeft) {
          TableGroupNodeRealizer.Row r = (TableGroupNodeRealizer.Row) rows.get(0);
          CellOffsets cd = (CellOffsets) offsets.get(r);

          offsets.put(r, new CellOffsets(cd.descriptor, cd.startOffset - topLeft + st, cd.endOffset));
        }

        // end sums the computed heights of the spans after the table's last row, from index l+1
        // onward; with 4 shared rows and a 2-row table that is rows 3, 4 and the bottom outside
        // row 5.
        double end = 0;
        ListCell cell = gridSpans.firstCell();
        for (int i = 0, m = l + 1; i < m; ++i) {
          cell = cell.succ();
          
          if (flowFlag) {
            break;
          }
        }
        for (; cell != null; cell = cell.succ()) {
          end += ((RowDescriptor) cell.getInfo()).getComputedHeight();
        }

        // If the table's bottom offset is smaller than that sum, the last row's end offset shrinks
        // by the difference, which enlarges the row.
        st = tnr.getBottomOffset();
        if (st < end) {
          TableGroupNodeRealizer.Row r = (TableGroupNodeRealizer.Row) rows.get(l - 1);
          CellOffsets cd = (CellOffsets) offsets.get(r);

          offsets.put(r, new CellOffsets(cd.descriptor, cd.startOffset, cd.endOffset - end + st));
        }
      } else {
        // Same as the vertical branch, using columns, left and right offsets, and widths.
        List cols = ((TableExtent) columnExtents.get(table)).items;
        int m = cols.size();

        TableGroupNodeRealizer tnr = getTableRealizer(graph, tableNode);

        double st = tnr.getLeftOffset();
        if (st < topLeft) {
          TableGroupNodeRealizer.Column column = (TableGroupNodeRealizer.Column) cols.get(0);
          CellOffsets cd = (CellOffsets) offsets.get(column);

          offsets.put(column, new CellOffsets(cd.descriptor, cd.startOffset - topLeft + st, cd.endOffset));
        }

        double end = 0;
        ListCell cell = gridSpans.firstCell();
        for (int i = 0, n = m + 1; i < n; ++i) {
          cell = cell.succ();

          if (flowFlag) {
            break;
          }
        }

        for (; cell != null; cell = cell.succ()) {
          end += ((ColumnDescriptor) cell.getInfo()).getComputedWidth();
        }

        st = tnr.getRightOffset();
        if (st < end) {
          TableGroupNodeRealizer.Column column = (TableGroupNodeRealizer.Column) cols.get(m - 1);
          CellOffsets cd = (CellOffsets) offsets.get(column);

          offsets.put(column, new CellOffsets(cd.descriptor, cd.startOffset, cd.endOffset - end + st));
        }
      }

      // Sizes are pushed down the row and column trees starting from their top-level entries.
      for (Iterator rows = table.getRows().iterator(); rows.hasNext(); ) {
        applyRowSize((TableGroupNodeRealizer.Row) rows.next());
        if (flowFlag) {
          break;
        }

      }
      for (Iterator columns = table.getColumns().iterator(); columns.hasNext(); ) {
        applyColumnSize((TableGroupNodeRealizer.Column) columns.next());
        if (flowFlag) {
          break;
        }
      }
    }

    // The per-table extents are not needed once the sizes are applied.
    rowExtents = null;
    columnExtents = null;

    // The grid provider is removed even when none was saved, in which case the graph is left
    // without one.
    graph.removeDataProvider(PartitionGrid.PARTITION_GRID_DPKEY);

    // restore previous grid provider
    if (savedGridProvider != null) {
      graph.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, savedGridProvider);
      savedGridProvider = null;
    }

    graph.removeDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);

    // The node map was created through graph.createNodeMap in layoutTables, so it is disposed
    // through the graph.
    graph.disposeNodeMap(cellIds);
    cellIds = null;

    // restore previous cell provider
    if (savedCellProvider != null) {
      graph.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, savedCellProvider);
      savedCellProvider = null;
    }
  }

  /**
   * A leaf takes its descriptor's computed height minus the stored extra space; a parent becomes
   * the sum of its children plus its own top and bottom insets. Example: two leaves in descriptors
   * computed at 80 each, the first with start offset 10, get 70 and 80. Their parent with top
   * inset 10 gets 10 + 150 = 160, the two descriptors' total.
   */
  private void applyRowSize(TableGroupNodeRealizer.Row row) {
    boolean flowFlag = TableGroupNodeRealizer.flowFlag;
    if (row.rowCount() == 0) {
      CellOffsets offsets = (CellOffsets) this.offsets.get(row);
      row.setHeight(((RowDescriptor) offsets.descriptor).getComputedHeight()
              - offsets.startOffset - offsets.endOffset);
    } else {
      double maxHeight = 0;
      for (Iterator rows = row.getRows().iterator(); rows.hasNext(); ) {
        TableGroupNodeRealizer.Row subRow = (TableGroupNodeRealizer.Row) rows.next();
        applyRowSize(subRow);
        maxHeight += subRow.getHeight();

        if (flowFlag) {
          break;
        }
      }
      row.setHeight(row.getInsets().top + maxHeight + row.getInsets().bottom);
    }
  }

  /**
   * Column counterpart of applyRowSize, using widths and left and right insets.
   */
  private void applyColumnSize(TableGroupNodeRealizer.Column column) {
    boolean flowFlag = TableGroupNodeRealizer.flowFlag;
    if (column.columnCount() == 0) {
      CellOffsets offsets = (CellOffsets) this.offsets.get(column);
      column.setWidth(((ColumnDescriptor) offsets.descriptor).getComputedWidth() -
                      offsets.startOffset - offsets.endOffset);
    } else {
      double maxWidth = 0;
      for (Iterator columns = column.getColumns().iterator(); columns.hasNext(); ) {
        TableGroupNodeRealizer.Column subColumn = (TableGroupNodeRealizer.Column) columns.next();
        applyColumnSize(subColumn);
        maxWidth += subColumn.getWidth();

        if (flowFlag) {
          break;
        }
      }
      column.setWidth(column.getInsets().left + maxWidth + column.getInsets().right);
    }
  }

  /**
   * Casts without a check; it is called only for nodes that TableLayoutInfo recorded as tables.
   */
  private static TableGroupNodeRealizer getTableRealizer(Graph2D graph, Node tableNode) {
    return (TableGroupNodeRealizer) getNodeRealizer(graph, tableNode);
  }

  private static NodeRealizer getNodeRealizer(Graph2D graph, Node node) {
    return TableSupport.getUnproxiedRealizer(graph, node);
  }

  /**
   * Direction-neutral view of rows or columns. getTopInset2 and getBottomInset2 give the sides
   * before and after an item along its direction, and getLeftInset2 and getRightInset2 the sides
   * across it, where header bands lie. getStart, getEnd and getCenter read the table bounds and
   * node centers on the matching axis.
   */
  private interface LayoutAccessor {
    double getSize(Object item);

    void setSize(Object item, double size);

    double getMinimumSize(Object item);

    YInsets getInsets2(Object item);

    YInsets getExtraInsets(Object item);

    int getCount(Object item);

    Collection getChildren(Object item);

    /**
     * Builds extra insets with orthogonal on the before side and parallel on the after side, as
     * read back by getTopInset2 and getBottomInset2.
     */
    YInsets makeInsets(double orthogonal, double parallel);

    double getLeftInset2(YInsets insets);
    double getRightInset2(YInsets insets);
    double getTopInset2(YInsets insets);
    double getBottomInset2(YInsets insets);

    double getStart();
    double getEnd();

    Collection getItems();

    double getCenter(Graph2D graph, Node item);
  }

  /**
   * Rows run along y: sizes are heights, the before and after sides are top and bottom, and the
   * band sides are left and right. bounds is null during measurement, when only the item and inset
   * methods are used.
   */
  private static final class RowAccessor implements LayoutAccessor {
    private final Rectangle2D bounds;
    private final TableExtent extent;

    RowAccessor(Rectangle2D bounds, TableExtent extent) {
      this.bounds = bounds;
      this.extent = extent;
    }

    public double getSize(Object item) {
      return ((TableGroupNodeRealizer.Row) item).getHeight();
    }

    public void setSize(Object item, double size) {
      ((TableGroupNodeRealizer.Row) item).setHeight(size);
    }

    public double getMinimumSize(Object item) {
      return ((TableGroupNodeRealizer.Row) item).getMinimumHeight();
    }

    public YInsets getInsets2(Object item) {
      return ((TableGroupNodeRealizer.Row) item).getInsets();
    }

    public int getCount(Object item) {
      return ((TableGroupNodeRealizer.Row) item).rowCount();
    }

    public Collection getChildren(Object item) {
      return ((TableGroupNodeRealizer.Row) item).getRows();
    }

    public YInsets makeInsets(double orthogonal, double parallel) {
      return new YInsets(orthogonal, 0.0, parallel, 0.0);
    }

    public double getLeftInset2(YInsets insets) {
      return insets.left;
    }

    public double getRightInset2(YInsets insets) {
      return insets.right;
    }

    public double getTopInset2(YInsets insets) {
      return insets.top;
    }

    public double getBottomInset2(YInsets insets) {
      return insets.bottom;
    }

    public double getStart() {
      return bounds.getY();
    }

    public double getEnd() {
      return bounds.getMaxY();
    }

    public double getCenter(Graph2D graph, Node item) {
      return graph.getCenterY(item);
    }

    public Collection getItems() {
      return extent.items;
    }

    public YInsets getExtraInsets(Object item) {
      return (YInsets) extent.insetsMap.get(item);
    }
  }

  /**
   * Columns run along x: the inset mapping is turned by a quarter, so the before and after sides
   * are left and right and the band sides are top and bottom.
   */
  private static final class ColumnAccessor implements LayoutAccessor {
    private final Rectangle2D bounds;
    private final TableExtent extent;

    ColumnAccessor(Rectangle2D bounds, TableExtent extent) {
      this.bounds = bounds;
      this.extent = extent;
    }

    public double getSize(Object item) {
      return ((TableGroupNodeRealizer.Column) item).getWidth();
    }

    public void setSize(Object item, double size) {
      ((TableGroupNodeRealizer.Column) item).setWidth(size);
    }

    public double getMinimumSize(Object item) {
      return ((TableGroupNodeRealizer.Column) item).getMinimumWidth();
    }

    public YInsets getInsets2(Object item) {
      return ((TableGroupNodeRealizer.Column) item).getInsets();
    }

    public int getCount(Object item) {
      return ((TableGroupNodeRealizer.Column) item).columnCount();
    }

    public Collection getChildren(Object item) {
      return ((TableGroupNodeRealizer.Column) item).getColumns();
    }

    /**
     * Puts orthogonal into left and parallel into right, the slots that getTopInset2 and
     * getBottomInset2 read for columns.
     */
    public YInsets makeInsets(double orthogonal, double parallel) {
      return new YInsets(0.0, orthogonal, 0.0, parallel);
    }

    public double getLeftInset2(YInsets insets) {
      return insets.top;
    }

    public double getRightInset2(YInsets insets) {
      return insets.bottom;
    }

    public double getTopInset2(YInsets insets) {
      return insets.left;
    }

    public double getBottomInset2(YInsets insets) {
      return insets.right;
    }

    public double getStart() {
      return bounds.getX();
    }

    public double getEnd() {
      return bounds.getMaxX();
    }

    public double getCenter(Graph2D graph, Node item) {
      return graph.getCenterX(item);
    }

    public Collection getItems() {
      return extent.items;
    }

    public YInsets getExtraInsets(Object item) {
      return (YInsets) extent.insetsMap.get(item);
    }
  }

  /**
   * Snapshot of the graph's top level: the table objects with their nodes, and the other nodes
   * that later share the cell after the tables.
   */
  private static final class TableLayoutInfo {
    private final Collection nodes;
    private final Collection tables;
    private final Map tableNodes;

    /**
     * The node and table collections are wrapped read-only; tableNodes is kept as given.
     */
    TableLayoutInfo(Collection nodes, Collection tables, Map tableNodes) {
      this.nodes = Collections.unmodifiableCollection(nodes);
      this.tables = Collections.unmodifiableCollection(tables);
      this.tableNodes = tableNodes;
    }

    public Collection getNodes() {
      return nodes;
    }

    Collection getTables() {
      return tables;
    }

    Node getNode(TableGroupNodeRealizer.Table table) {
      return (Node) tableNodes.get(table);
    }

    /**
     * Scans nodes whose parent is null. Table group nodes are recorded and skipped; other group
     * nodes are added together with their descendants through a stack, and plain nodes are added
     * alone. Returns null without a hierarchy manager or when no table was found, which makes
     * prepareTables do nothing.
     */
    static TableLayoutInfo create(Graph2D graph) {
      boolean flowFlag = TableGroupNodeRealizer.flowFlag;
      HierarchyManager hm = HierarchyManager.getInstance(graph);
      if (hm == null) {
        return null;
      }

      ArrayList nodes = new ArrayList();
      ArrayList tables = new ArrayList();
      HashMap tableNodes = new HashMap();

      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
      if (flowFlag)
    	  break;

        // Only top-level nodes are examined here; descendants of non-table groups are reached
        // through the stack below.
        if (!(hm.getParentNode(n) != null)) {
          if (hm.isGroupNode(n)) {
            NodeRealizer nr = getNodeRealizer(graph, n);
            if (nr instanceof TableGroupNodeRealizer) {
              TableGroupNodeRealizer.Table table = ((TableGroupNodeRealizer) nr).getTable();
              tables.add(table);
              tableNodes.put(table, n);

              if (!flowFlag)
            	  continue;
            }
            nodes.add(n);

            ArrayList queue = new ArrayList();
            queue.add(n);
            while (!queue.isEmpty()) {
              NodeCursor cursor = hm.getChildren((Node) queue.remove(queue.size() - 1));
              while (cursor.ok()) {
                nodes.add(cursor.node());
                if (hm.isGroupNode(cursor.node())) {
					queue.add(cursor.node());
				}
                cursor.next();
                if (flowFlag)
 					    break;
              }
              if (flowFlag)
            	  break;
            }
          } else {
            nodes.add(n);
          }
        }
      }


      // With no table, null is returned even if other nodes exist, so no grid is built.
      if (tables.isEmpty()) {
        return null;
      }
      return new TableLayoutInfo(nodes, tables, tableNodes);
    }
  }

  /**
   * Exposes the grid's rows to the direction-neutral code: sizes are heights, and the start and
   * end insets are top and bottom.
   */
  private static final class RowGridAccessor implements GridAccessor {
    private final PartitionGrid grid;

    RowGridAccessor(PartitionGrid grid) {
      this.grid = grid;
    }

    public void setFixed(Object descriptor, boolean b) {
      ((RowDescriptor) descriptor).setIndexFixed(b);
    }

    public double getMinimumSize(Object descriptor) {
      return ((RowDescriptor) descriptor).getMinimumHeight();
    }

    public void setMinimumSize(Object descriptor, double size) {
      ((RowDescriptor) descriptor).setMinimumHeight(size);
    }

    public double getStartInset(Object descriptor) {
      return ((RowDescriptor) descriptor).getTopInset();
    }

    public void setStartInset(Object descriptor, double inset) {
      ((RowDescriptor) descriptor).setTopInset(inset);
    }

    public double getEndInset(Object descriptor) {
      return ((RowDescriptor) descriptor).getBottomInset();
    }

    public void setEndInset(Object descriptor, double inset) {
      ((RowDescriptor) descriptor).setBottomInset(inset);
    }

    public Object getDescriptor(int index) {
      return grid.getRow(index);
    }

    /**
     * layoutSpans reads this before the spans for non-table nodes are appended, so they are not
     * counted.
     */
    public int getCount() {
      return grid.getRows().size();
    }
  }

  /**
   * Exposes the grid's columns to the direction-neutral code: sizes are widths, and the start and
   * end insets are left and right.
   */
  private static final class ColumnGridAccessor implements GridAccessor {
    private final PartitionGrid grid;

    ColumnGridAccessor(PartitionGrid grid) {
      this.grid = grid;
    }

    public void setFixed(Object descriptor, boolean b) {
      ((ColumnDescriptor) descriptor).setIndexFixed(b);
    }

    public double getMinimumSize(Object descriptor) {
      return ((ColumnDescriptor) descriptor).getMinimumWidth();
    }

    public void setMinimumSize(Object descriptor, double size) {
      ((ColumnDescriptor) descriptor).setMinimumWidth(size);
    }

    public double getStartInset(Object descriptor) {
      return ((ColumnDescriptor) descriptor).getLeftInset();
    }

    public void setStartInset(Object descriptor, double inset) {
      ((ColumnDescriptor) descriptor).setLeftInset(inset);
    }

    public double getEndInset(Object descriptor) {
      return ((ColumnDescriptor) descriptor).getRightInset();
    }

    public void setEndInset(Object descriptor, double inset) {
      ((ColumnDescriptor) descriptor).setRightInset(inset);
    }

    public Object getDescriptor(int index) {
      return grid.getColumn(index);
    }

    public int getCount() {
      return grid.getColumns().size();
    }
  }

  /**
   * Accessor interface for the rows or columns of the partition grid.
   */
  private interface GridAccessor {
    void setFixed(Object descriptor, boolean b);

    double getMinimumSize(Object descriptor);

    void setMinimumSize(Object descriptor, double size);

    double getStartInset(Object descriptor);

    void setStartInset(Object descriptor, double inset);

    double getEndInset(Object descriptor);

    void setEndInset(Object descriptor, double inset);

    Object getDescriptor(int index);

    int getCount();
  }

  /**
   * Measurement result for one direction of a table. items lists the leaf rows or columns in
   * order, and insetsMap holds their extra parent insets. crossExtent and extent are the header
   * bands before and after across the items. startOffset and crossOffset are scratch values passed
   * down during recursion.
   */
  private static final class TableExtent {
    double startOffset;
    double crossExtent;
    double crossOffset;
    double extent;
    final List items = new ArrayList();
    final Map insetsMap = new HashMap();
  }

  /**
   * The descriptor assigned to a leaf plus the extra space inside it before and after the leaf.
   * applyTableSizes may replace it with adjusted offsets for the first and last leaf.
   */
  private static final class CellOffsets {
    final Object descriptor;
    final double endOffset;
    final double startOffset;

    CellOffsets(Object descriptor, double startOffset, double endOffset) {
      this.descriptor = descriptor;
      this.startOffset = startOffset;
      this.endOffset = endOffset;
    }
  }

  /**
   * Compares table based on the center of the referenced node.
   * For vertically oriented layouts, the x coordinate, for horizontal layouts
   * the y coordinate is used.
   */
  static class CenterComparator implements Comparator {
    private boolean vertical;
    private TableLayoutInfo info;
    private Graph2D graph;

    CenterComparator(boolean vertical, TableLayoutInfo info, Graph2D graph) {
      this.vertical = vertical;
      this.info = info;
      this.graph = graph;
    }

    /**
     * Compares the positions of two tables.
     */
    public int compare(Object o1, Object o2) {
      Node t1 = this.info.getNode((TableGroupNodeRealizer.Table)o1);
      Node t2 = this.info.getNode((TableGroupNodeRealizer.Table)o2);
      // Only the sign of the center difference matters, so equal centers compare as 0 and keep
      // their order under the stable Collections.sort.
      double coord = this.vertical ?
        this.graph.getCenterX(t1) - this.graph.getCenterX(t2)
        : this.graph.getCenterY(t1) - this.graph.getCenterY(t2);
      if (coord < 0) {
        return -1;
      } else if (coord > 0) {
        return 1;
      } else {
        return 0;
      }
    }
  }
}
