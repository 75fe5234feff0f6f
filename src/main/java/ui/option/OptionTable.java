/*
 * A JTable that shows an OptionTableModel in three fixed columns: toggle, name and value. A custom
 * column model supplies the columns and ignores moves, margins and listeners. After normal
 * painting, each group row gets one renderer component drawn across the name and value columns.
 * Selection always lands in column 0 for group rows and column 2 for others. ColumnResizer drags
 * the boundary between the name and value columns, and ToggleClickListener expands or collapses a
 * section when column 0 is clicked. updateUI installs key bindings that use shared static actions
 * created on first use.
 */
package ui.option;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultListSelectionModel;
import javax.swing.InputMap;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A special table that displays a collapse/expand toggle to the left
 * of group editors. This table expects a
 * {@link ui.option.OptionTableModel} to
 * work properly.
 */
final class OptionTable extends JTable
{
	/**
	 * Constant key needed for registering an action to collapse the current row.
	 * In addition, this action is bound to left arrow key.
	 */
	protected static final String collapseKey = "collapse";
	/**
	 * Constant key needed for register an action to go to the next row.
	 * In addition, this action is bound to enter key.
	 */
	protected static final String cycleDownKey = "cycleDown";
	/**
	 * Constant key needed for register an action to go to the previous row.
	 * In addition, this action is bound to shift tab key.
	 */
	protected static final String cycleUpKey = "cycleUp";
	/**
	 * Constant key needed for registering an action to expand the current row.
	 * In addition, this action is bound to right arrow key.
	 */
	protected static final String expandKey = "expand";

	/**
	 * The action that collapses a selected group editor.
	 */
	protected static Action collapseAction;

	/**
	 * The action that moves the table cursor back.
	 */
	protected static Action cycleUpAction;

	/**
	 * The action that advances the table cursor.
	 */
	protected static Action cycleDownAction;

	/**
	 * The action that expands a selected group editor.
	 */
	protected static Action expandAction;

	/**
	 * Width in pixels of the zone just left of the name/value boundary where a press starts a
	 * resize.
	 */
	private static final int resizeTolerance = 6;

	/**
	 * Null until the constructor assigns it after super() returns, which is why the overridden
	 * methods check it for null.
	 */
	private final ColumnResizer columnResizer;

	/**
	 * Creates a new <code>OptionTable</code> with the given data model
	 * and the default column model.
	 */
	public OptionTable(final OptionTableModel model)
	{
		super(model, new OptionColumnModel());

		setColumnSelectionAllowed(false);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		setTableHeader(null);
		setShowGrid(true);
		setFocusCycleRoot(true);
		// Passes key strokes to the cell editor's component; the client property asks JTable to
		// stop editing when focus is lost.
		setSurrendersFocusOnKeystroke(true);
		putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		// Both the resizer and the toggle listener receive every mouse press on the table.
		columnResizer = new ColumnResizer(this);
		addMouseListener(columnResizer);
		addMouseMotionListener(columnResizer);
		addMouseListener(new ToggleClickListener(this));
	}

	public Component prepareEditor(final TableCellEditor editor, final int row, final int column)
	{
		final Component component = super.prepareEditor(editor, row, column);
		repaint(getCellRect(row, column, false));
		return component;
	}

	protected void paintComponent(final Graphics g)
	{
		super.paintComponent(g);
		// Toggles are drawn after the standard painting, so a group row's spanning renderer covers
		// the cells beneath it.
		paintToggles(g);
	}

	private void paintToggles(final Graphics g)
	{
		final OptionTableModel model = (OptionTableModel) getModel();
		for (int i = 0, length = getRowCount(); i < length; i++)
		{
			if (!model.isGroupRow(i))
			{
				continue;
			}

			// The group row's rectangle covers columns 1 and 2. hitClip skips rows that lie
			// outside the area being repainted.
			Rectangle toggleRect = getCellRect(i, 1, false);
			toggleRect.add(getCellRect(i, 2, false));

			if (!g.hitClip(toggleRect.x, toggleRect.y, toggleRect.width, toggleRect.height))
			{
				continue;
			}

			// The column 1 renderer is asked for a selected look only when this row is the
			// selected row, and it is never given focus.
			paintCellComponent(g, getCellRenderer(i, 1).getTableCellRendererComponent(this, getValueAt(i, 1), getSelectedRow() == i, false, i, 1), toggleRect);
		}
	}

	private void paintCellComponent(final Graphics g, final Component component, final Rectangle bounds)
	{
		// The renderer component is resized and painted at a translated origin, then its old
		// bounds are put back so other cells that use it keep their layout.
		final Rectangle oldBounds = component.getBounds();
		component.setBounds(bounds);
		g.translate(bounds.x, bounds.y);
		component.paint(g);
		g.translate(-bounds.x, -bounds.y);
		component.setBounds(oldBounds);
	}

	public void changeSelection(final int row, final int column, final boolean toggle, final boolean extend)
	{
		// Selection is left unchanged while the pointer is over the divider, so a resize press
		// does not move the selection, and also while another row is being edited. The requested
		// column is always replaced by 0 for group rows or 2 for others.
		if ((columnResizer == null || !columnResizer.isHovering()) && (!isEditing() || getEditingRow() == row))
		{
			super.changeSelection(row, ((OptionTableModel) getModel()).isGroupRow(row) ? 0 : 2, toggle, extend);
		}
	}

	protected void processKeyEvent(final KeyEvent ke)
	{
		// Any key press ends the hover state and restores the default cursor.
		if (columnResizer != null && columnResizer.isHovering())
		{
			columnResizer.setHovering(false);
		}
		super.processKeyEvent(ke);
	}

	/**
	 * Resets the UI property to a value from the current look and feel.
	 * This includes installing new keybindings.
	 */
	public void updateUI()
	{
		super.updateUI();
		// JTable calls updateUI during construction and on a look-and-feel change, so the bindings
		// are installed again each time.
		installKeys();
	}

	/**
	 * Installs the default keyboard actions.
	 * More keyboard actions can be bound via the input and action map.
	 */
	protected void installKeys()
	{
		// Enter and Tab both map to the same forward action, which wraps around at the end.
		final InputMap keysToActionKeys = getInputMap();
		keysToActionKeys.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), collapseKey);
		keysToActionKeys.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), expandKey);
		keysToActionKeys.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), cycleDownKey);
		keysToActionKeys.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), cycleDownKey);
		keysToActionKeys.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK), cycleUpKey);
		final ActionMap actionKeysToActions = getActionMap();
		actionKeysToActions.put(collapseKey, getCollapseAction());
		actionKeysToActions.put(expandKey, getExpandAction());
		actionKeysToActions.put(cycleDownKey, getCycleDownAction());
		actionKeysToActions.put(cycleUpKey, getCycleUpAction());
	}

	/**
	 * Created on first call and shared by all tables; the action acts on whichever table is the
	 * event source.
	 */
	private static Action getCollapseAction()
	{
		if (collapseAction == null)
		{
			collapseAction = new ToggleAction(false);
		}
		return collapseAction;
	}

	private static Action getCycleDownAction()
	{
		if (cycleDownAction == null)
		{
			cycleDownAction = new CycleAction(false, true);
		}
		return cycleDownAction;
	}

	private static Action getExpandAction()
	{
		if (expandAction == null)
		{
			expandAction = new ToggleAction(true);
		}
		return expandAction;
	}

	private static Action getCycleUpAction()
	{
		if (cycleUpAction == null)
		{
			cycleUpAction = new CycleAction(true, true);
		}
		return cycleUpAction;
	}

	/**
	 * Moves the selected row one step back or forward. The one-argument constructor turns wrapping
	 * off.
	 */
	static final class CycleAction extends AbstractAction
	{
		final boolean backward, wrap;

		public CycleAction(final boolean backward)
		{
			this(backward, false);
		}

		public CycleAction(final boolean backward, final boolean wrap)
		{
			this.backward = backward;
			this.wrap = wrap;
		}

		public void actionPerformed(final ActionEvent e)
		{
			final Object source = e.getSource();
			if (source instanceof OptionTable)
			{
				moveSelection((OptionTable) source);
			}
		}

		private void moveSelection(final OptionTable table)
		{
			final OptionTableModel model = (OptionTableModel) table.getModel();
			// getSelectedRow gives -1 when nothing is selected. Forward, that becomes row 0;
			// backward, it becomes -2 and wraps to the last row.
			int next = table.getSelectedRow();
			if (backward)
			{
				next--;
				if (next < 0)
				{
					if (wrap)
					{
						next = model.getRowCount() - 1;
					}
					else
					{
						return;
					}
				}
				table.changeSelection(next, model.isGroupRow(next) ? 0 : 2, false, false);
				return;
			}
			next++;
			// Example with 5 rows: forward from row 4 gives 5, which is past the last row, so the
			// selection wraps to 0.
			if (next > model.getRowCount() - 1)
			{
				if (wrap)
				{
					next = 0;
				}
				else
				{
					return;
				}
			}
			table.changeSelection(next, model.isGroupRow(next) ? 0 : 2, false, false);
		}
	}

	static final class ToggleAction extends AbstractAction
	{
		final boolean expand;

		public ToggleAction(final boolean expand)
		{
			this.expand = expand;
		}

		public void actionPerformed(final ActionEvent e)
		{
			final Object source = e.getSource();
			if (source instanceof OptionTable)
			{
				toggleRow((OptionTable) source);
			}
		}

		/**
		 * Expands or collapses the selected row only if it is a section whose state differs from
		 * expand; otherwise nothing happens.
		 */
		private void toggleRow(final OptionTable table)
		{
			final int row = table.getSelectedRow();
			if (row < 0)
			{
				return;
			}
			final EditorNode editor = (EditorNode) table.getValueAt(row, 0);
			if (editor.isSection())
			{
				final SectionEditor section = (SectionEditor) editor;
				if (section.isExpanded2() != expand)
				{
					section.setExpanded2(expand);
					final OptionTableModel model = (OptionTableModel) table.getModel();
					// A structure change makes JTable clear the selection, so the same row is
					// selected again afterwards.
					model.fireTableStructureChanged();
					table.getSelectionModel().setSelectionInterval(row, row);
				}
			}
		}
	}

	/**
	 * A fixed three-column model with no column selection. Its setters and listener methods do
	 * nothing, so width changes are not announced to the table, and ColumnResizer repaints
	 * explicitly instead.
	 */
	static final class OptionColumnModel implements TableColumnModel
	{
		static final Object toggleId, namesId, valuesId;

		static
		{
			toggleId = "toggle";
			namesId = "names";
			valuesId = "values";
		}

		final TableColumn toggleColumn;
		final TableColumn namesColumn;
		final TableColumn valuesColumn;
		ListSelectionModel selectionModel;

		public OptionColumnModel()
		{
			toggleColumn = new TableColumn(0);
			toggleColumn.setIdentifier(toggleId);
			namesColumn = new TableColumn(1);
			namesColumn.setIdentifier(namesId);
			valuesColumn = new TableColumn(2);
			valuesColumn.setIdentifier(valuesId);
			selectionModel = new DefaultListSelectionModel();
		}

		public int getColumnCount()
		{
			return 3;
		}

		public int getColumnMargin()
		{
			return 1;
		}

		public int getSelectedColumnCount()
		{
			return 0;
		}

		public int getTotalColumnWidth()
		{
			return toggleColumn.getWidth() + namesColumn.getWidth() + valuesColumn.getWidth();
		}

		public boolean getColumnSelectionAllowed()
		{
			return false;
		}

		public int[] getSelectedColumns()
		{
			return new int[] {};
		}

		/**
		 * Uses cumulative widths and ignores the margin. Example: widths 20, 100 and 200 give 0
		 * for x=10, 1 for x=50, 2 for x=130 and -1 for x=330.
		 */
		public int getColumnIndexAtX(int x)
		{
			if (x < 0)
			{
				return -1;
			}
			int w = toggleColumn.getWidth();
			if (x < w)
			{
				return 0;
			}
			int widthNames = namesColumn.getWidth();
			if (x < w + widthNames)
			{
				return 1;
			}
			if (x < w + widthNames + valuesColumn.getWidth())
			{
				return 2;
			}
			return -1;
		}

		public void setColumnMargin(final int columnMargin)
		{
		}

		public void moveColumn(final int columnIndex, final int newIndex)
		{
		}

		public void setColumnSelectionAllowed(final boolean columnSelectionAllowed)
		{
		}

		public int getColumnIndex(final Object identifier)
		{
			if (toggleId.equals(identifier))
			{
				return 0;
			}
			else if (namesId.equals(identifier))
			{
				return 1;
			}
			else if (valuesId.equals(identifier))
			{
				return 2;
			}
			throw new IllegalArgumentException("Invalid column identifier: " + identifier);
		}

		public Enumeration getColumns()
		{
			// Each call returns a new enumeration over the three columns; once they are used up,
			// nextElement returns null instead of throwing.
			return new Enumeration()
			{
				int index = 0;

				public boolean hasMoreElements()
				{
					return index < 3;
				}

				public Object nextElement()
				{
					switch (index)
					{
					case 0:
						index++;
						return toggleColumn;
					case 1:
						index++;
						return namesColumn;
					case 2:
						index++;
						return valuesColumn;
					default:
						return null;
					}
				}
			};
		}

		public ListSelectionModel getSelectionModel()
		{
			return selectionModel;
		}

		public void setSelectionModel(final ListSelectionModel newModel)
		{
		}

		public void addColumnModelListener(final TableColumnModelListener listener)
		{
		}

		public void removeColumnModelListener(final TableColumnModelListener listener)
		{
		}

		public TableColumn getColumn(final int columnIndex)
		{
			switch (columnIndex)
			{
			case 0:
				return toggleColumn;
			case 1:
				return namesColumn;
			case 2:
				return valuesColumn;
			}
			// Only indices 0 to 2 exist; any other index throws.
			throw new IllegalArgumentException("Invalid column index: " + columnIndex);
		}

		public void addColumn(final TableColumn aColumn)
		{
			throw new UnsupportedOperationException();
		}

		public void removeColumn(final TableColumn column)
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * hovering means the pointer is in the divider zone and the resize cursor is shown. dragging
	 * begins on a press there when no cell is being edited. dragX is the last x position that was
	 * accepted, and -1 before any drag.
	 */
	static final class ColumnResizer extends MouseAdapter implements MouseMotionListener
	{
		final TableColumn toggleColumn;
		final TableColumn namesColumn;
		final TableColumn valuesColumn;
		private final OptionTable table;
		private boolean hovering, dragging;
		private int dragX;
		private long pressTime;

		public ColumnResizer(final OptionTable table)
		{
			this.table = table;
			this.toggleColumn = table.getColumnModel().getColumn(0);
			this.namesColumn = table.getColumnModel().getColumn(1);
			this.valuesColumn = table.getColumnModel().getColumn(2);
			hovering = dragging = false;
			dragX = -1;
		}

		public void mouseExited(final MouseEvent e)
		{
			if (!isDragging())
			{
				setHovering(false);
			}
		}

		public void mousePressed(final MouseEvent e)
		{
			if (isHovering() && isOnDivider(e))
			{
				if (!table.isEditing())
				{
					startDrag();
				}
				else
				{
					// A press on the divider during editing drops the hover state instead of
					// starting a drag.
					setHovering(false);
				}
			}
		}

		public void mouseReleased(final MouseEvent e)
		{
			if (isDragging())
			{
				endDrag();
				setHovering(false);
			}
		}

		public void mouseDragged(final MouseEvent ev)
		{
			// Movement is followed while hovering, even if no press started a drag.
			if (!isHovering() && !isDragging())
			{
				return;
			}

			final int x = ev.getPoint().x;
			// The limits keep the name and value widths within their minimum and maximum, given a
			// fixed toggle width. Maximums are capped at 100000 so that a very large maximum
			// cannot overflow the subtraction. Example: table 400, toggle 20, minimums 15 give
			// leftLimit 35 and rightLimit 365.
			final int leftLimit = Math.max(toggleColumn.getWidth() + namesColumn.getMinWidth(), table.getWidth() - (Math.min(100000, valuesColumn.getMaxWidth()) + toggleColumn.getWidth()));
			final int rightLimit = Math.min(toggleColumn.getWidth() + Math.min(100000, namesColumn.getMaxWidth()), table.getWidth() - (valuesColumn.getMinWidth() + toggleColumn.getWidth()));

			// Positions outside the limits are ignored, so the divider stays at the last accepted
			// position.
			if (x < leftLimit || x > rightLimit)
			{
				return;
			}

			dragX = x;
			moveDivider();
		}

		public void mouseMoved(final MouseEvent e)
		{
			setHovering(!table.isEditing() && isOnDivider(e));
		}

		public boolean isHovering()
		{
			return hovering;
		}

		public void setHovering(final boolean value)
		{
			if (hovering != value)
			{
				hovering = value;
				if (hovering)
				{
					table.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
				}
				else
				{
					table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		}

		public boolean isDragging()
		{
			return dragging;
		}

		public void stopDrag()
		{
			dragging = false;
			setHovering(false);
			table.repaint();
		}

		private void startDrag()
		{
			dragging = true;
			pressTime = System.currentTimeMillis();
		}

		private void endDrag()
		{
			dragging = false;
			// A release within 400 ms applies the last accepted dragX again; a later release only
			// ends the drag and repaints.
			if (System.currentTimeMillis() - pressTime < 400)
			{
				moveDivider();
			}
			else
			{
				stopDrag();
			}
		}

		private boolean isOnDivider(final MouseEvent ev)
		{
			return isNearDivider(ev.getPoint().x);
		}

		private boolean isNearDivider(final int x)
		{
			final int pos = toggleColumn.getWidth() + namesColumn.getWidth();
			// The zone lies strictly left of the boundary. Example: toggle 20 and names 100 give
			// pos 120, so x from 115 to 119 counts.
			return x > (pos - resizeTolerance) && x < pos;
		}

		private void moveDivider()
		{
			// dragX is -1 before the first accepted drag, so early calls only repaint.
			if (dragX < 0 || dragX > table.getWidth())
			{
				table.repaint();
				return;
			}

			// The names column takes the space from the toggle edge to dragX, and the values
			// column takes the rest. Example: width 400, toggle 20, dragX 150 gives 130 and 250.
			final int left = dragX - toggleColumn.getWidth();
			final int right = table.getWidth() - dragX;

			synchronized (table.getTreeLock())
			{
				namesColumn.setWidth(left);
				// Preferred widths are set as well, since JTable's layout sizes columns from their
				// preferred widths.
				namesColumn.setPreferredWidth(left);
				valuesColumn.setWidth(right);
				valuesColumn.setPreferredWidth(right);
			}
			table.repaint();
		}
	}

	static final class ToggleClickListener extends MouseAdapter
	{
		final TableColumn toggleColumn;
		final OptionTableModel model;
		final ListSelectionModel selection;
		private final OptionTable table;

		public ToggleClickListener(final OptionTable table)
		{
			this.table = table;
			this.toggleColumn = table.getColumnModel().getColumn(0);
			this.model = (OptionTableModel) table.getModel();
			this.selection = table.getSelectionModel();
		}

		/**
		 * Only a press in column 0 on a section row flips that section's state. The row is then
		 * selected again, because the structure change clears the selection.
		 */
		public void mousePressed(final MouseEvent e)
		{
			if (0 == table.columnAtPoint(e.getPoint()))
			{
				final int row = table.rowAtPoint(e.getPoint());
				final EditorNode editor = (EditorNode) (model.getValueAt(row, 0));
				if (editor.isSection())
				{
					final SectionEditor section = (SectionEditor) editor;
					section.setExpanded2(!section.isExpanded2());
					model.fireTableStructureChanged();
					selection.setSelectionInterval(row, row);
				}
			}
		}
	}
}
