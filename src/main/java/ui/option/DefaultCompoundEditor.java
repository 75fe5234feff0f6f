/*
 * Groups child editors in an ordered list and treats them as one editor: commitValue,
 * adoptItemValue and resetValue run on every child in the order the children were added.
 * Subclasses add children through addEditor, which also hooks a single shared forwarder onto each
 * child, and detach them all with clearEditors. Listeners registered through the addChild methods
 * are kept by that forwarder, so they hear change events from every child and, through nested
 * ChildChangeReporter children, from the whole subtree. The static helpers walk the same tree to
 * push auto-commit and auto-adopt flags down to the leaf item editors.
 */
package ui.option;

import java.beans.PropertyChangeListener;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base implementation for the {@link ui.option.CompoundEditor} interface.
 */
public abstract class DefaultCompoundEditor implements CompoundEditor, ChildChangeReporter {

	/**
	 * Child editors kept in insertion order; every element is an Editor, which getEditor and the
	 * loops below rely on when casting.
	 */
	private final List editors;
	/**
	 * One forwarder shared by all children; it is created with this editor and holds the listeners
	 * added through the addChild methods.
	 */
	private final ChildChangeForwarder childForwarder;

	/**
	 * Creates a new editor instance.
	 */
	protected DefaultCompoundEditor() {
		// Starts with room for ten children; the list still grows past that.
		this(10);
	}

	/**
	 * Creates a new editor instance.
	 * @param initialEditorCount the estimated number of editors.
	 */
	protected DefaultCompoundEditor(int initialEditorCount) {
		editors = new ArrayList(initialEditorCount);
		childForwarder = new ChildChangeForwarder(this);
	}

	public int editorCount() {
		return editors.size();
	}
	
	/**
	 * Returns the same count as editorCount, for callers inside this package.
	 */
	int size() {
		return editors.size();
	}

	/**
	 * Adds the specified editor and forwards its change events to the
	 * child listeners registered with this editor.
	 * @param e the editor to add.
	 */
	protected void addEditor(Editor e) {
		// Each listener hook is optional and depends only on which reporter interfaces the child
		// implements; a plain Editor is stored without any hook.
		if (e instanceof PropertyChangeReporter) {
			((PropertyChangeReporter) e).addPropertyChangeListener(childForwarder);
		}
		if (e instanceof VetoableChangeReporter) {
			((VetoableChangeReporter) e).addVetoableChangeListener(childForwarder);
		}
		// A compound child forwards its own children's events as well, so events from any depth
		// reach this editor's child listeners.
		if (e instanceof ChildChangeReporter) {
			ChildChangeReporter reporter = (ChildChangeReporter) e;
			reporter.addChildPropertyChangeListener(childForwarder);
			reporter.addChildVetoableChangeListener(childForwarder);
		}
		editors.add(e);
	}

	/**
	 * Removes every forwarder hook that addEditor installed before dropping the child, so cleared
	 * editors no longer feed events to this editor's listeners; the list is empty afterwards.
	 */
	protected void clearEditors() {
		for (Iterator it = editors.iterator(); it.hasNext();) {
			Object editor = it.next();
			if (editor instanceof PropertyChangeReporter) {
				((PropertyChangeReporter) editor).removePropertyChangeListener(childForwarder);
			}
			if (editor instanceof VetoableChangeReporter) {
				((VetoableChangeReporter) editor).removeVetoableChangeListener(childForwarder);
			}
			if (editor instanceof ChildChangeReporter) {
				ChildChangeReporter reporter = (ChildChangeReporter) editor;
				reporter.removeChildPropertyChangeListener(childForwarder);
				reporter.removeChildVetoableChangeListener(childForwarder);
			}
			// Removes through the iterator, which keeps the ongoing iteration valid while the list
			// shrinks.
			it.remove();
		}
	}

	public Editor getEditor(int i) {
		return((Editor) editors.get(i));
	}

	/**
	 * Returns a read-only iterator over the children: remove throws, so callers can't change the
	 * list behind addEditor and clearEditors.
	 */
	public Iterator editors() {
		final Iterator delegate = editors.iterator();
		return new Iterator() {
			public void remove() {
				throw new UnsupportedOperationException();
			}

			public boolean hasNext() {
				return delegate.hasNext();
			}

			public Object next() {
				return delegate.next();
			}
		};
	}

	public void commitValue() {
		for (Iterator it = editors.iterator(); it.hasNext();) {
			((Editor) it.next()).commitValue();
		}
	}

	public void adoptItemValue() {
		for (Iterator it = editors.iterator(); it.hasNext();) {
			((Editor) it.next()).adoptItemValue();
		}
	}

	public void resetValue() {
		for (Iterator it = editors.iterator(); it.hasNext();) {
			((Editor) it.next()).resetValue();
		}
	}

	public void addChildPropertyChangeListener(PropertyChangeListener l) {
		childForwarder.addPropertyChangeListener(l);
	}

	public void removeChildPropertyChangeListener(PropertyChangeListener l) {
		childForwarder.removePropertyChangeListener(l);
	}

	public void addChildPropertyChangeListener(String property, PropertyChangeListener l) {
		childForwarder.addPropertyChangeListener(property, l);
	}

	public void removeChildPropertyChangeListener(String property, PropertyChangeListener l) {
		childForwarder.removePropertyChangeListener(property, l);
	}

	public void addChildVetoableChangeListener(VetoableChangeListener l) {
		childForwarder.addVetoableChangeListener(l);
	}

	public void removeChildVetoableChangeListener(VetoableChangeListener l) {
		childForwarder.removeVetoableChangeListener(l);
	}

	public void addChildVetoableChangeListener(String property, VetoableChangeListener l) {
		childForwarder.addVetoableChangeListener(property, l);
	}

	public void removeChildVetoableChangeListener(String property, VetoableChangeListener l) {
		childForwarder.removeVetoableChangeListener(property, l);
	}
	
	/**
	 * Sets the flag on every AbstractItemEditor in the tree rooted at c; compound editors are only
	 * descended into, and editors that are neither type are passed over.
	 */
	static void setAutoCommitRecursive(boolean autoCommit, Editor c) {
		if (c instanceof AbstractItemEditor) {
			AbstractItemEditor itemEditor = (AbstractItemEditor) c;
			itemEditor.setAutoCommit(autoCommit);
		} else if (c instanceof  CompoundEditor) {
			for (Iterator it = ((CompoundEditor) c).editors(); it.hasNext();) {
				setAutoCommitRecursive(autoCommit, (Editor) it.next());
			}
		}
	}

	/**
	 * Enables or disables every item editor in the tree rooted at c.
	 */
	static void applyEnabled(boolean enabled, Editor c) {
		if (c instanceof ItemEditor) {
			((ItemEditor) c).setEnabled(enabled);
		} else if (c instanceof CompoundEditor) {
			for (Iterator it = ((CompoundEditor) c).editors(); it.hasNext();) {
				applyEnabled(enabled, (Editor) it.next());
			}
		}
	}

	/**
	 * Shows or hides the components of the leaf editors in the tree rooted at c; table rows
	 * have no component and are passed over.
	 */
	static void applyVisible(boolean visible, Editor c) {
		if (c instanceof CompoundEditor) {
			for (Iterator it = ((CompoundEditor) c).editors(); it.hasNext();) {
				applyVisible(visible, (Editor) it.next());
			}
		} else if (c.getComponent() != null) {
			c.getComponent().setVisible(visible);
		}
	}

	/**
	 * Expands or collapses every table section in the tree rooted at c.
	 */
	static void expandAll(boolean expanded, Editor c) {
		if (c instanceof SectionEditor) {
			((SectionEditor) c).setExpanded2(expanded);
		}
		if (c instanceof CompoundEditor) {
			for (Iterator it = ((CompoundEditor) c).editors(); it.hasNext();) {
				expandAll(expanded, (Editor) it.next());
			}
		}
	}

	static void setAutoAdoptRecursive(boolean autoAdopt, Editor c) {
		if (c instanceof AbstractItemEditor) {
			AbstractItemEditor itemEditor = (AbstractItemEditor) c;
			itemEditor.setAutoAdopt(autoAdopt);
		} else if (c instanceof  CompoundEditor) {
			for (Iterator it = ((CompoundEditor) c).editors(); it.hasNext();) {
				setAutoAdoptRecursive(autoAdopt, (Editor) it.next());
			}
		}
	}
}
