package y.view.tabular;

import java.awt.Point;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

import y.base.Node;
import y.base.NodeList;
import y.geom.YInsets;
import y.view.Drawable;
import y.view.Graph2D;
import y.view.Graph2DView;
import y.view.HitInfo;
import y.view.NodeRealizer;

/**
 * This DropTargetListener can be used to add column drop support to a
 * Graph2DView.
 */
public class ColumnDropTargetListener implements DropTargetListener {
  private Graph2DView view;
  private InsertionMarkers.InsertionMarkerHolder feedback;
  private InsertionMarkers.InsertionMarkerDrawable drawable;
  private double drawableHeight;
  private double defaultMinimumWidth;
  private double defaultWidth;
  private YInsets defaultInsets;
  private int maxLevel;
  private TableSupport tableSupport;

  private TableGroupNodeRealizer targetRealizer = null;
  private TableGroupNodeRealizer.ColumnContainer targetContainer = null;
  private int insertIndex;
  private boolean usingTableDefaults = false;

  /**
   * Creates a listener for creating new columns for tables via DnD operations.
   * @param view the view for which to provide the dnd support
   */
  public ColumnDropTargetListener(Graph2DView view) {
    this.view = view;
    defaultMinimumWidth = 10;
    defaultWidth = defaultMinimumWidth;
    drawableHeight = 100;
    defaultInsets = new YInsets(10, 0, 0, 0);
    maxLevel = Integer.MAX_VALUE;
    tableSupport = new TableSupport();
    feedback = new InsertionMarkers.InsertionMarkerHolder();
  }

  /**
   * Returns the helper that manages column operations.
   */
  public TableSupport getTableSupport() {
    return tableSupport;
  }

  /**
   * Sets the helper that is used to manage column operations.
   */
  public void setTableSupport(TableSupport tableSupport) {
    this.tableSupport = tableSupport;
  }

  protected Drawable createDrawable(Rectangle2D bounds, YInsets insets) {
    if (drawable == null) {
      drawable = new InsertionMarkers.InsertionMarkerDrawable();
    }
    drawable.setFrame(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
    drawable.setInsets(insets);
    return drawable;
  }

  public void dragEnter(DropTargetDragEvent event) {
    // create feedback for new column
    final Point where = event.getLocation();
    final double xCT = view.toWorldCoordX(where.x);
    final double yCT = view.toWorldCoordY(where.y);
    Drawable drawable = createDrawable(new Rectangle2D.Double(xCT, yCT, defaultWidth, drawableHeight), defaultInsets);
    feedback.setDrawable(drawable);
    // make feedback visible
    view.addDrawable(feedback);
    view.updateView();
  }

  public void dragOver(DropTargetDragEvent event) {
    if (feedback.getDrawable() != null) {
      final Point where = event.getLocation();
      final double xCT = view.toWorldCoordX(where.x);
      final double yCT = view.toWorldCoordY(where.y);

      HitInfo hi = new HitInfo(view, xCT, yCT, true);
      double drawableX = xCT;
      double drawableY = yCT;
      double drawableWidth = defaultWidth;
      double drawableHeight = this.drawableHeight;
      YInsets drawableInsets = this.defaultInsets;

      Node node = findHitNode(hi);
      if (node != null) {
        NodeRealizer nr = getRealizer(view.getGraph2D(), node);
        if (nr instanceof TableGroupNodeRealizer) {
          targetRealizer = (TableGroupNodeRealizer) nr;
          locateInsertion(targetRealizer, xCT, yCT);
          if (usingTableDefaults) {
            drawableWidth = targetRealizer.getDefaultColumnWidth();
            drawableInsets = targetRealizer.getDefaultColumnInsets();
          }
          if (targetContainer instanceof TableGroupNodeRealizer.Table) {
            List columns = targetContainer.getColumns();
            int columnsSize = columns.size();
            if (columnsSize == 0) {
              // special case -> the table has no columns -> put the marker at the start of the table
              drawableX = targetRealizer.getX() + targetRealizer.getTableLeftOffset();
              drawableY = targetRealizer.getY();
              drawableHeight = targetRealizer.getHeight();
            } else {
              TableGroupNodeRealizer.Column c;
              if (columnsSize > insertIndex) {
                c = (TableGroupNodeRealizer.Column) columns.get(insertIndex);
              } else {
                c = (TableGroupNodeRealizer.Column) columns.get(insertIndex - 1);
              }
              final Rectangle2D cBox = c.calculateBounds();
              double offset = (columnsSize > insertIndex) ? 0
                  : cBox.getWidth();
              drawableX = cBox.getX() + offset;
              drawableY = cBox.getY();
              drawableHeight = cBox.getHeight();
            }
          } else {
            final TableGroupNodeRealizer.Column tc = (TableGroupNodeRealizer.Column) targetContainer;
            List columns = tc.getColumns();
            int columnsSize = columns.size();
            if (columnsSize == 0) {
              // special case -> target container has no columns -> adjust marker to look like inner insets of target container
              final Rectangle2D rect = tc.calculateBounds();
              YInsets insets = tc.getInsets();
              if (insets != null) {
                double width = rect.getWidth() - insets.left - insets.right;
                drawableX = rect.getX() + insets.left;
                drawableY = rect.getY() + insets.top;
                drawableHeight = rect.getHeight() - insets.top - insets.bottom;
                if (width > drawableWidth) {
                  drawableWidth = width;
                }
              } else {
                drawableX = rect.getX();
                drawableY = rect.getY();
                drawableHeight = rect.getHeight();
                if (rect.getWidth() > drawableWidth) {
                  drawableWidth = rect.getWidth();
                }
              }
            } else if (columnsSize > insertIndex) {
              final TableGroupNodeRealizer.Column tgc = (TableGroupNodeRealizer.Column) columns.get(insertIndex);
              final Rectangle2D cBox = tgc.calculateBounds();
              double offset = (columnsSize > insertIndex) ? 0
                  : cBox.getWidth();
              drawableX = cBox.getX() + offset;
              drawableY = cBox.getY();
              drawableHeight = cBox.getHeight();
            } else {
              final TableGroupNodeRealizer.Column tgc = (TableGroupNodeRealizer.Column) columns.get(insertIndex - 1);
              final Rectangle2D cBox = tgc.calculateBounds();
              double offset = (columnsSize > insertIndex) ? 0
                  : cBox.getWidth();
              drawableX = cBox.getX() + offset;
              drawableY = cBox.getY();
              drawableHeight = cBox.getHeight();
            }
          }
        } else {
          targetRealizer = null;
        }
      }
      // update feedback
      Drawable drawable = createDrawable(new Rectangle2D.Double(drawableX, drawableY, drawableWidth, drawableHeight),
          drawableInsets);
      feedback.setDrawable(drawable);
      view.updateView();
    }
  }

  private Node findHitNode(final HitInfo hi) {
    if (hi.hasHitNodes()) {
      return hi.getHitNode();
    } else if (hi.hasHitNodeLabels()) {
      return hi.getHitNodeLabel().getNode();
    } else {
      return null;
    }
  }

  public void dropActionChanged(DropTargetDragEvent event) {
    // ignored
  }

  public void dragExit(DropTargetEvent event) {
    reset();
  }

  public void drop(DropTargetDropEvent event) {
    if (feedback.getDrawable() != null) {
      final Point where = event.getLocation();
      final double xCT = view.toWorldCoordX(where.x);
      final double yCT = view.toWorldCoordY(where.y);

      HitInfo hi = new HitInfo(view, xCT, yCT, true);
      Node node = findHitNode(hi);
      if (node != null) {
        Graph2D g2d = view.getGraph2D();
        NodeRealizer nr = getRealizer(g2d, node);
        if (nr instanceof TableGroupNodeRealizer) {
          // locate insertion point
          targetRealizer = (TableGroupNodeRealizer) nr;
          locateInsertion(targetRealizer, xCT, yCT);

          if (targetContainer != null) {
            // insert the new column
            g2d.firePreEvent();
            try {
              g2d.backupRealizers((new NodeList(node)).nodes());
              NodeRealizer snr = getRealizer(g2d, node);
              if (snr == targetRealizer) {
                insertColumn(targetContainer);
              } else if (snr instanceof TableGroupNodeRealizer) {
                insertColumn(TableSupport.findCorrespondingContainer(targetContainer, (TableGroupNodeRealizer) snr));
              }
            } finally {
              g2d.firePostEvent();
            }
          }
        }
      }
    }
    reset();
  }

  private void insertColumn(TableGroupNodeRealizer.ColumnContainer target) {
    double preferredWidth = -1;
    if (target instanceof TableGroupNodeRealizer.Column) {
      preferredWidth = ((TableGroupNodeRealizer.Column) target).getWidth();
    }
    TableGroupNodeRealizer.Column c = tableSupport.addColumn(target, insertIndex);
    if (!usingTableDefaults) {
      c.setMinimumWidth(getDefaultMinimumWidth());
      YInsets insets = getDefaultInsets();
      if (insets != null) {
        c.setInsets(new YInsets(insets.top, insets.left, insets.bottom, insets.right));
      }
      if (target instanceof TableGroupNodeRealizer.Column && target.columnCount() == 1) {
        double width = preferredWidth;
        YInsets ins = ((TableGroupNodeRealizer.Column) target).getInsets();
        double dim = 0;
        if (ins != null) {
          dim = ins.left + ins.right;
        }
        if (defaultWidth + dim < preferredWidth) {
          width = preferredWidth - dim;
        } else {
          width = defaultWidth;
        }
        tableSupport.setWidth(c, width, false);
      } else {
        tableSupport.setWidth(c, defaultWidth, false);
      }
    }
  }

  private void reset() {
    // remove feedback
    if (feedback.getDrawable() != null) {
      feedback.setDrawable(null);
      view.removeDrawable(feedback);
      view.updateView();
    }

    // reset member variables
    targetRealizer = null;
    targetContainer = null;
    insertIndex = 0;
  }

  private static NodeRealizer getRealizer(final Graph2D g2d, final Node node) {
    return TableSupport.getUnproxiedRealizer(g2d, node);
  }

  private void locateInsertion(TableGroupNodeRealizer tgr, double xC, double yC) {
    TableGroupNodeRealizer.Table table = tgr.getTable();
    boolean aligned = false;
    TableGroupNodeRealizer.Column c = table.columnAt(xC, yC);
    if (c != null) {
      // find correct insert index
      int level = 1;
      TableGroupNodeRealizer.ColumnContainer container = c.getParent();
      while (container instanceof TableGroupNodeRealizer.Column) {
        level++;
        container = ((TableGroupNodeRealizer.Column) container).getParent();
      }

      // is there a limit on nesting depth
      if (level > maxLevel) {
        for (int i = level - maxLevel; i > 0; i--) {
          c = (TableGroupNodeRealizer.Column) c.getParent();
        }
        level = maxLevel;
      }

      Rectangle2D rect = c.calculateBounds();
      YInsets insets = c.getInsets();

      // is insertion allowed at this nesting level
      if (level == maxLevel || insets != null && yC < rect.getY() + insets.top) {
        // the drop target column is at appropriate depth
        // (or the location is in its header)
        targetContainer = c.getParent();
        if (xC < rect.getX() + rect.getWidth() / 2) {
          // insert before
          insertIndex = c.getIndex();
        } else {
          // insert after
          insertIndex = c.getIndex() + 1;
        }
        aligned = true;
      } else {
        // New Column should be inserted inside c
        targetContainer = c;
        if (insets != null && xC < rect.getX() + insets.left) {
          // insert at the beginning
          insertIndex = 0;
        } else {
          // insert at the end
          insertIndex = c.columnCount();
        }
        aligned = true;
      }
    }
    if (!aligned) {
      // insert free floating in table
      targetContainer = table;
      insertIndex = 0;
      final double left = tgr.getX() + tgr.getTableLeftOffset();
      double actualOffset = left;
      for (Iterator it = table.getColumns().iterator(); it.hasNext(); ) {
        c = (TableGroupNodeRealizer.Column) it.next();
        double refX = actualOffset + (c.getWidth() / 2);
        if (xC < refX) {
          break;
        }
        ++insertIndex;
        actualOffset += c.getWidth();
      }
    }
  }

  /**
   * Returns the default width of the marker.
   */
  public double getDefaultWidth() {
    return defaultWidth;
  }

  /**
   * Sets the default width of the marker to be displayed and the default
   * width of newly created columns.
   */
  public void setDefaultWidth(double width) {
    this.defaultWidth = Math.max(width, getDefaultMinimumWidth());
  }

  /**
   * Returns the default minimum width of newly created columns.
   */
  public double getDefaultMinimumWidth() {
    return defaultMinimumWidth;
  }

  /**
   * Sets the default minimum width of newly created columns.
   */
  public void setDefaultMinimumWidth(double minimumWidth) {
    this.defaultMinimumWidth = minimumWidth;
    if (minimumWidth > getDefaultWidth()) {
      setDefaultWidth(minimumWidth);
    }
  }

  /**
   * Returns the default insets of newly created columns.
   */
  public YInsets getDefaultInsets() {
    return defaultInsets;
  }

  /**
   * Sets the default insets of newly created columns.
   */
  public void setDefaultInsets(YInsets defaultInsets) {
    this.defaultInsets = defaultInsets;
  }

  /**
   * Returns the maximum nesting level for which drop support is enabled.
   */
  public int getMaxLevel() {
    return maxLevel;
  }

  /**
   * Sets the maximum nesting level for which drop support is enabled.
   * Values less than 1 are ignored.
   */
  public void setMaxLevel(int maxLevel) {
    if (maxLevel > 0) {
      this.maxLevel = maxLevel;
    }
  }

  /**
   * Returns true if newly created columns should inherit width, minimum width
   * and insets from the table they are added to.
   */
  public boolean isUsingTableDefaults() {
    return usingTableDefaults;
  }

  /**
   * Specifies whether newly created columns inherits width, minimum width
   * and insets from the table they are added to.
   */
  public void setUsingTableDefaults(boolean usingTableDefaults) {
    this.usingTableDefaults = usingTableDefaults;
  }

  /**
   * Returns the height of the marker to be displayed.
   */
  public double getDrawableHeight() {
    return drawableHeight;
  }

  /**
   * Sets the height of the marker to be displayed.
   */
  public void setDrawableHeight(double drawableHeight) {
    this.drawableHeight = drawableHeight;
  }
}
