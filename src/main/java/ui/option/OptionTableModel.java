/*
 * Flattens the children of a root editor into table rows. Each top-level editor takes one row, and
 * the child editors of an expanded section follow directly below it. getRowCount, getValueAt and
 * rowIndexOf each repeat this same walk over root.editors(), so any change to the ordering must be
 * made in all three. A listener attached to the root turns a child's property change into a
 * single-row update, and setRoot moves that listener to the new root. Every column of a row yields
 * the same node: column 0 toggles expansion and column 2 stores a value.
 */
package ui.option;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.table.AbstractTableModel;

/**
 * Instances of this class describe the table structure and cell content
 * A {@link ui.option.OptionTableEditor} serves as the data model for this class.
 */
final class OptionTableModel extends AbstractTableModel
{
	/**
	 * A single shared instance, so the remove call in setRoot detaches exactly the listener that
	 * was added earlier.
	 */
	private final PropertyChangeListener childListener = new ChildChangeListener();
	private OptionTableEditor root;

	/**
	 * Creates an option table model.
	 * @param root The root editor to use.
	 */
	public OptionTableModel(final OptionTableEditor root)
	{
		super();
		if (root == null)
		{
			throw new IllegalArgumentException("Invalid root: " + root);
		}
		this.root = root;
		this.root.addChildPropertyChangeListener(childListener);
	}

	/**
	 * Sets a new root.
	 * @param root The new root editor.
	 */
	public void setRoot(final OptionTableEditor root)
	{
		if (root == null)
		{
			throw new IllegalArgumentException("Invalid root: " + root);
		}
		// The old root must be detached before the swap, or its children would keep firing row
		// updates into this model.
		this.root.removeChildPropertyChangeListener(childListener);
		this.root = root;
		this.root.addChildPropertyChangeListener(childListener);
		fireTableDataChanged();
	}

	/**
	 * Returns the column count.
	 * For the three-column table implementation this is of course three.
	 */
	public int getColumnCount()
	{
		return 3;
	}

	/**
	 * Returns the total count of editors excluding the root editor.
	 * This takes into account the expanded state of section editors.
	 */
	public int getRowCount()
	{
		int count = 0;
		// Example: item A, expanded section S holding 2 children, item B gives 1 + (1 + 2) + 1 = 5
		// rows; with S collapsed it gives 3.
		for (Iterator iterator = root.editors(); iterator.hasNext();)
		{
			final EditorNode node = (EditorNode) iterator.next();
			count++;
			if (node.isSection())
			{
				SectionEditor section = (SectionEditor) node;
				if (section.isExpanded2())
				{
					count += section.editorCount();
				}
			}
		}
		return count;
	}

	/**
	 * Returns the editor shown in the given row.
	 */
	public Object getValueAt(final int row, final int column)
	{
		// index is the row where the current node sits, and column is ignored, so every cell of a
		// row holds the same node. A row past the end returns null.
		int index = 0;
		for (Iterator iterator = root.editors(); iterator.hasNext();)
		{
			final EditorNode node = (EditorNode) iterator.next();
			if (index == row)
			{
				return node;
			}
			index++;
			if (node.isSection())
			{
				SectionEditor section = (SectionEditor) node;
				if (section.isExpanded2())
				{
					int childIndex = 0;
					for (Iterator childIterator = section.editors(); childIterator.hasNext(); childIndex++)
					{
						final ItemEditorNode childNode = (ItemEditorNode) childIterator.next();
						// The children sit on rows index to index + editorCount - 1. Example: A at
						// 0, S at 1, so index is 2 and row 3 gives S's second child.
						if (index + childIndex == row)
						{
							return childNode;
						}
					}
					// Moves index past the child rows, whether or not the wanted row was among
					// them.
					index += section.editorCount();
				}
			}
		}
		return null;
	}

	/**
	 * Set cell value
	 */
	public void setValueAt(final Object aValue, final int row, final int column)
	{
		final EditorNode editorNode = (EditorNode) getValueAt(row, column);
		// Column 0 assumes the row holds a section. A change event is fired only when the expanded
		// state really differs.
		if (column == 0)
		{
			final SectionEditor section = (SectionEditor) editorNode;
			if (section.isExpanded2() != ((Boolean) aValue).booleanValue())
			{
				section.setExpanded2(((Boolean) aValue).booleanValue());
				fireTableDataChanged();
			}
		}
		if (column == 2)
		{
			((ItemEditorNode) editorNode).setValue(aValue);
		}
	}

	/**
	 * Retrieves cell editable from the item held by the cell.
	 */
	public boolean isCellEditable(final int x, final int y)
	{
		// x is the row and y the column. Only column 2 can be edited, and only on an editable row
		// that is not a section.
		switch (y)
		{
		case 0:
			return false;
		case 1:
			return false;
		case 2:
			final EditorNode parentNode = (EditorNode) getValueAt(x, 0);
			return !parentNode.isSection() && parentNode.isEditable();
		}
		return false;
	}

	/**
	 * Cell holds an item.
	 */
	public Class getColumnClass(final int columnIndex)
	{
		// Every column reports EditorNode, so the table looks up one renderer and one editor for
		// all cells.
		return EditorNode.class;
	}

	/**
	 * Tests if the cell is a section editor
	 */
	boolean isGroupRow(final int index)
	{
		// The row must be in range, since getValueAt returns null for rows past the end.
		return ((EditorNode) getValueAt(index, 0)).isSection();
	}

	private final class ChildChangeListener implements PropertyChangeListener
	{
		public void propertyChange(final PropertyChangeEvent evt)
		{
			final Object source = evt.getSource();
			if (source instanceof EditorNode)
			{
				// rowIndexOf returns -1 for a node inside a collapsed section or one not found at
				// all, and no event is fired for it.
				final int row = rowIndexOf(source);
				if (row > -1)
				{
					root.cancelEditing();
					fireTableRowsUpdated(row, row);
				}
			}
		}

		/**
		 * Uses the same walk as getValueAt but matches nodes by identity rather than by position.
		 */
		private int rowIndexOf(final Object object)
		{
			int row = 0;
			for (Iterator iterator = root.editors(); iterator.hasNext();)
			{
				final EditorNode node = (EditorNode) iterator.next();
				if (node == object)
				{
					return row;
				}
				row++;
				if (node.isSection())
				{
					SectionEditor section = (SectionEditor) node;
					if (section.isExpanded2())
					{
						int childIndex = 0;
						for (Iterator childIterator = section.editors(); childIterator.hasNext(); childIndex++)
						{
							final ItemEditorNode childNode = (ItemEditorNode) childIterator.next();
							if (childNode == object)
							{
								return row + childIndex;
							}
						}
						row += section.editorCount();
					}
				}
			}
			return -1;
		}
	}
}
