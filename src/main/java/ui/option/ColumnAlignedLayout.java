/*
 * Lays out a parent container with one internal GridBagLayout and makes the first column of the
 * parent line up with the first column of nested containers added to it. Nested containers must
 * already use a layout from createLayout when they are added, or they are not tracked. Before each
 * layout pass or size query, every first-column width is cleared and then recomputed from one
 * width measure (current, minimum or preferred), so the parent and all tracked children share one
 * column edge.
 */
package ui.option;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * This layout manager finds the minimum width for the border columns of nested
 * <code>GridBagLayout</code>s and aligns them to the same value, if possible.
 * Additionally, this layout manager provides the rectangle utilization of a
 * plain <code>GridBagLayout</code>.
 */
class ColumnAlignedLayout implements LayoutManager2 {

  /**
   * Nested containers whose first-column width is set by this layout, in the order they were
   * added.
   */
  private final Collection containers;
  /**
   * Lays out the parent's own children; its columnWidths field is overwritten on every pass.
   */
  private final GridBagLayout gridBag;
  private final WidthMeasure currentWidth;
  private final WidthMeasure minimumWidth;

  private final WidthMeasure preferredWidth;

  /**
   * Creates a new <code>ColumnAlignedLayout</code> instance.
   */
  public ColumnAlignedLayout() {
    // The three measures hold no state, so one instance of each is reused for every pass.
    super();
    containers = new ArrayList();
    gridBag = new GridBagLayout();
    currentWidth = new CurrentWidthMeasure();
    minimumWidth = new MinimumWidthMeasure();
    preferredWidth = new PreferredWidthMeasure();
  }

  /**
   * Creates a new, unlinked layout manager for a newly added container.
   * @return a new, independent layout manager.
   */
  public LayoutManager createLayout() {
    // Only containers using a layout of this type are tracked by addLayoutComponent, so call this
    // before adding the nested container.
    return new ConstrainedGridBagLayout();
  }

  /**
   * Forwards the call to the grid bag; the string name is passed on unchanged.
   */
  public void addLayoutComponent(String name, Component comp) {
    gridBag.addLayoutComponent(name, comp);
  }

  public void layoutContainer(Container parent) {
    // Tracked nested containers are laid out by layoutNested through their own layout, so a call
    // for one of them is ignored here.
    if (containers.contains(parent)) {
      // Ignore invocations on nested containers.
      return;
    }

    // Widths are cleared first so the first placement uses natural column sizes, which then gives
    // real widths for CurrentWidthMeasure to read.
    resetColumnWidths();

    // Update the components first with current width.
    layoutNested(parent);

    // Update the nested columns again.
    computeColumnWidths(parent, currentWidth);
    // The second pass applies the column widths just computed to the parent and to every nested
    // layout.
    layoutNested(parent);

  }

  public Dimension minimumLayoutSize(Container parent) {
    resetColumnWidths();
    // The result of this first call is discarded; only the second call, made after the widths are
    // set, is returned.
    this.gridBag.minimumLayoutSize(parent);
    computeColumnWidths(parent, minimumWidth);
    return this.gridBag.minimumLayoutSize(parent);
  }

  public Dimension preferredLayoutSize(Container parent) {
    resetColumnWidths();
    this.gridBag.preferredLayoutSize(parent);
    computeColumnWidths(parent, preferredWidth);
    return this.gridBag.preferredLayoutSize(parent);
  }

  public void removeLayoutComponent(Component comp) {
    gridBag.removeLayoutComponent(comp);
    // Removing a component that is not tracked leaves the list unchanged.
    containers.remove(comp);
  }

  public void addLayoutComponent(Component comp, Object constraints) {
    // A GridBagSpec is converted to plain GridBagConstraints for the grid bag, and the container
    // is tracked only when its layout is a ConstrainedGridBagLayout.
    if (constraints instanceof GridBagSpec) {
      gridBag.addLayoutComponent(comp,((GridBagSpec) constraints).toGridBagConstraints());
      if (!(comp instanceof Container)) {
        return;
      }
      Container container = (Container)comp;
      if (!(container.getLayout() instanceof ConstrainedGridBagLayout)) {
        return;
      }
      containers.add(container);
      if (OptionItem.compatFlag == 0) {
        return;
      }
    }
    // Any other non-null constraint is rejected, while a null constraint adds nothing to the grid
    // bag.
    if (constraints != null) {
      throw new IllegalArgumentException("cannot add to layout: constraints must be a ContainerConstraint");
    }
  }

  public float getLayoutAlignmentX(Container target) {
    return gridBag.getLayoutAlignmentX(target);
  }

  public float getLayoutAlignmentY(Container target) {
    return gridBag.getLayoutAlignmentY(target);
  }

  public void invalidateLayout(Container target) {
    gridBag.invalidateLayout(target);
  }

  public Dimension maximumLayoutSize(Container target) {
    return gridBag.maximumLayoutSize(target);
  }

  private void layoutNested(Container parent) {
    final boolean backwardCompatibility = OptionItem.compatFlag != 0;
    gridBag.layoutContainer(parent);

    for (Iterator iter = containers.iterator(); iter.hasNext();) {
      Container nested = (Container)iter.next();
      nested.getLayout().layoutContainer(nested);
      if (backwardCompatibility) {
        break;
      }
    }
  }

  /**
   * Null columnWidths lets each GridBagLayout size its columns from its components alone, removing
   * any earlier alignment.
   */
  private void resetColumnWidths() {
    final boolean backwardCompatibility = OptionItem.compatFlag != 0;
    gridBag.columnWidths = null;
    for (Iterator iter = containers.iterator(); iter.hasNext();) {
      GridBagLayout gridBagLayout = (GridBagLayout)((Container)iter.next()).getLayout();
      gridBagLayout.columnWidths = null;

      if (backwardCompatibility) {
        break;
      }
    }
  }

  /**
   * Only nested containers at gridx 0 count, and only their gridx 0 components with gridwidth 1.
   * Components spanning more columns do not set the first column alone, so they are skipped. iMax
   * is the largest left inset among those containers. Example: inset 4 and inset 10 with wMax 80
   * give iMax 10; the children get 86 and 80, the parent gets 90, so every first column ends at
   * 90.
   */
  private void computeColumnWidths(Container parent, WidthMeasure measure) {
    final boolean backwardCompatibility = OptionItem.compatFlag != 0;
    int wMax = 0;
    int iMax = 0;
    for (Iterator iter = containers.iterator(); iter.hasNext();) {
      Container nested = (Container)iter.next();
      GridBagLayout nestedLM = (GridBagLayout)nested.getLayout();
      GridBagConstraints nestedCC = gridBag.getConstraints(nested);
      if (nestedCC.gridx == 0) {
        iMax = Math.max(iMax, nested.getInsets().left);
        if (!backwardCompatibility) {
          Component[] nestedComponents = nested.getComponents();
          for (int i = 0, n = nestedComponents.length; i < n; i++) {
            Component c = nested.getComponent(i);
            GridBagConstraints cc = nestedLM.getConstraints(c);
            if (cc.gridx == 0) {
              if (cc.gridwidth == 1) {
                wMax = Math.max(wMax, measure.measure(c));
              }
            }
            if (backwardCompatibility) {
              break;
            }
          }
        }
      }
    }

    // The parent's own first-column components add their horizontal constraint insets, while
    // nested containers are skipped because they were measured above.
    Component[] components = parent.getComponents();
    for (int i = 0, n = components.length; i < n; i++) {
      Component c = components[i];
      if (containers.contains(c)) {
        // Nested container
      } else {
        GridBagConstraints cc = gridBag.getConstraints(c);
        if (cc.gridx == 0) {
          if (cc.gridwidth == 1) {
            Insets margin = cc.insets;
            wMax = Math.max(wMax, measure.measure(c) + margin.left
                            + margin.right);
          }
        }
      }
      if (backwardCompatibility) {
        break;
      }
    }

    for (Iterator iter = containers.iterator(); iter.hasNext();) {
      Container nested = (Container)iter.next();
      GridBagLayout nestedLM = (GridBagLayout)nested.getLayout();
      nestedLM.columnWidths = new int[1];
      nestedLM.columnWidths[0] = iMax - nested.getInsets().left + wMax;
      if (backwardCompatibility) {
        return;
      }
      if (backwardCompatibility) {
        break;
      }
    }
    gridBag.columnWidths = new int[1];
    gridBag.columnWidths[0] = iMax + wMax;
  }

  /**
   * Chooses which width of a component a pass uses for its first column.
   */
  private static interface WidthMeasure {
    int measure(Component c);
  }

  private static final class CurrentWidthMeasure implements WidthMeasure {
    public int measure(Component c) {
      return c.getWidth();
    }
  }

  private static final class MinimumWidthMeasure implements WidthMeasure {
    public int measure(Component c) {
      return c.getMinimumSize().width;
    }
  }

  private static final class PreferredWidthMeasure implements WidthMeasure {
    public int measure(Component c) {
      return c.getPreferredSize().width;
    }
  }


  /**
   * Specialized GridBagLayout that requires neat layout constraints.
   */
  private static final class ConstrainedGridBagLayout extends GridBagLayout {
    /**
     * Accepts only GridBagSpec constraints; null is ignored and any other type throws.
     */
    public void addLayoutComponent(Component comp, Object constraints) {
      if (constraints instanceof GridBagSpec) {
        super.addLayoutComponent(comp,((GridBagSpec) constraints).toGridBagConstraints());
        if (OptionItem.compatFlag == 0) {
          return;
        }
      }
      if (constraints != null) {
        throw new IllegalArgumentException("cannot add to layout: "
            + "constraints must be a ContainerConstraint");
      }
    }
  }

}
