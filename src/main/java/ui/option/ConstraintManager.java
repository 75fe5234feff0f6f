/*
 * Keeps a list of enable/disable and action rules for option items and attaches them to every
 * editor tree the OptionHandler reports, both trees that already exist and ones added later.
 * Conditions are predicates over an editor tree, and each one records the OptionItems it reads so
 * a rule can tell when all the editors it needs have been seen. Applying a rule to a tree runs in
 * a fixed order: setEditor with the tree root and an item-to-editor map, then onItemEditor for
 * each ItemEditor found depth-first, then reset. The constraint hooks PropertyChangeListeners onto
 * the "value" property of the relevant editors and gives the targets their starting state straight
 * away. Listeners hold editors through weak references and detach themselves from the source once
 * the editor they refer to is gone.
 */
package ui.option;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConstraintManager
{
    /**
     * Immutable wrapper around an EditorPredicate; the combinators build new Conditions and leave
     * both operands unchanged.
     */
    public static final class Condition
    {
        /**
         * Used both to evaluate the condition and, through collectItems, to list the OptionItems
         * whose editors must be present before a rule that uses this condition can be installed.
         */
        final EditorPredicate predicate;

        Condition(EditorPredicate predicate)
        {
            this.predicate = predicate;
        }

        public boolean isTrue(Editor v)
        {
            return predicate.isTrueFor(v);
        }

        /**
         * The combined condition reports the items of both operands, so a rule built on it waits
         * for editors of every item on either side, even though evaluation can short-circuit.
         */
        public Condition or(final Condition other)
        {
            return new Condition(new EditorPredicate()
            {
                public boolean isTrueFor(Editor v)
                {
                    return predicate.isTrueFor(v) || other.predicate.isTrueFor(v);
                }

                public void collectItems(Collection target)
                {
                    predicate.collectItems(target);
                    other.predicate.collectItems(target);
                }
            });
        }

        /**
         * Negation keeps exactly the same item set, because it still reads the same editors.
         */
        public Condition inverse()
        {
            return new Condition(new EditorPredicate()
            {
                public boolean isTrueFor(Editor v)
                {
                    return !predicate.isTrueFor(v);
                }

                public void collectItems(Collection target)
                {
                    predicate.collectItems(target);
                }
            });
        }

        /**
         * As with or, the items of both sides are reported; a rule's required item set
         * de-duplicates items that appear on both sides.
         */
        public Condition and(final Condition other)
        {
            return new Condition(new EditorPredicate()
            {
                public boolean isTrueFor(Editor v)
                {
                    return predicate.isTrueFor(v) && other.predicate.isTrueFor(v);
                }

                public void collectItems(Collection target)
                {
                    predicate.collectItems(target);
                    other.predicate.collectItems(target);
                }
            });
        }

        /**
         * True when exactly one side holds, e.g. true ^ false gives true and true ^ true gives
         * false; both sides are always evaluated.
         */
        public Condition xor(final Condition other)
        {
            return new Condition(new EditorPredicate()
            {
                public boolean isTrueFor(Editor v)
                {
                    return predicate.isTrueFor(v) ^ other.predicate.isTrueFor(v);
                }

                public void collectItems(Collection target)
                {
                    predicate.collectItems(target);
                    other.predicate.collectItems(target);
                }
            });
        }
    }

    /**
     * Hooking editorAdded means every constraint registered so far is applied to each new editor
     * tree; editorRemoved does nothing here because listeners only hold weak references to
     * editors.
     */
    public ConstraintManager(final OptionHandler handler)
    {
        this.handler = handler;
        this.handler.addEditorListener(new Editor.Listener()
        {
            public void editorAdded(Editor.Event event)
            {
                installConstraints(event.getEditor());
            }

            public void editorRemoved(Editor.Event event)
            {
            }
        });
        // Registered constraints are kept for later trees; nothing in this class removes them.
        constraints = new ArrayList();
    }

    public OptionHandler getHandler()
    {
        return handler;
    }

    public void setEnabledOnValueEquals(String sourceKey, Object expectedValue, String targetKey)
    {
        setEnabledOnValueEquals(sourceKey, expectedValue, targetKey, false);
    }

    /**
     * Keys are resolved through the handler; if either key has no item, the OptionItem overload
     * returns without registering anything.
     */
    public void setEnabledOnValueEquals(String sourceKey, Object expectedValue, String targetKey, boolean invert)
    {
        setEnabledOnValueEquals(handler.getItem(sourceKey), expectedValue, handler.getItem(targetKey), invert);
    }

    /**
     * Passes toggle=true, which ConditionEnabler receives as negate=false, so the target is
     * enabled exactly while the condition holds.
     */
    public void setEnabledOnCondition(Condition condition, OptionItem target)
    {
        addConditionConstraint(condition, true, target);
    }

    /**
     * Null arguments are ignored silently. The constraint is stored so that future trees get it,
     * and it is also applied at once to every existing tree, with reset after each tree so
     * listeners are attached and its per-tree state is cleared.
     */
    public void setEnabledOnCondition(Condition condition, OptionGroup targetGroup)
    {
        if(condition == null || targetGroup == null)
            return;
        // true here ends up as negate=false in each ConditionEnabler, so the group's editors are
        // enabled while the condition is true.
        Constraint c = new ConditionGroupConstraint(condition, true, targetGroup);
        constraints.add(c);
        List editors = handler.getEditors();
        if(!editors.isEmpty())
        {
            for(final Iterator it = editors.iterator(); it.hasNext();)
            {
                Editor editor = (Editor)it.next();
                applyConstraint(c, editor);
                // reset is what actually attaches the listeners for this tree and empties the
                // collected editor lists before the next tree.
                c.reset();
                if(OptionItem.compatFlag != 0)
                    break;
            }

        }
    }

    /**
     * Wraps the single target in a one-item group and then registers it in the same way as the
     * group variant.
     */
    private void addConditionConstraint(Condition condition, boolean toggle, OptionItem target)
    {
        if(condition == null || target == null)
            return;
        Constraint c = new ConditionGroupConstraint(condition, toggle, target);
        constraints.add(c);
        List editors = handler.getEditors();
        if(!editors.isEmpty())
        {
            for(final Iterator it = editors.iterator(); it.hasNext();)
            {
                Editor editor = (Editor)it.next();
                applyConstraint(c, editor);
                c.reset();
                if(OptionItem.compatFlag != 0)
                    break;
            }

        }
    }

    public Condition createConditionValueEquals(String item, Object expectedValue)
    {
        return createConditionValueEquals(getHandler().getItem(item), expectedValue, false);
    }

    public Condition createConditionValueEquals(OptionItem item, Object expectedValue)
    {
        return createConditionValueEquals(item, expectedValue, false);
    }

    /**
     * Matches the editor of item by identity (==), so it must be the same OptionItem instance the
     * editors were built with. With invert=false the result is true if any ItemEditor for item,
     * anywhere in the tree, holds a value equal to expectedValue.
     */
    public Condition createConditionValueEquals(final OptionItem item, final Object expectedValue, final boolean invert)
    {
        return new Condition(new EditorPredicate()
        {
            public boolean isTrueFor(Editor v)
            {
                // A compound editor is searched depth-first and the first true child ends the
                // search.
                if(v instanceof CompoundEditor)
                {
                    CompoundEditor compound = (CompoundEditor)v;
                    for(int i = 0; i < compound.editorCount(); i++)
                    {
                        boolean temp = isTrueFor(compound.getEditor(i));
                        if(OptionItem.compatFlag != 0)
                            return temp;
                        if(temp)
                            return !invert;
                    }

                    return invert;
                }
                if(v instanceof ItemEditor)
                {
                    ItemEditor editor = (ItemEditor)v;
                    if(editor.getItem() == item)
                    {
                        Object value = editor.getValue();
                        // Values match when they are the same reference or equal by equals, so a
                        // null value matches a null expectedValue. For example, an expected "A"
                        // and a value "A" give true, and with invert=false the result stays true.
                        return (value == expectedValue || value != null && value.equals(expectedValue)) ^ invert;
                    }
                }
                return invert;
            }

            public void collectItems(Collection target)
            {
                // Only the single tested item is reported, so a rule using this condition waits
                // for that item's editor.
                target.add(item);
            }

        });
    }

    public Condition createConditionValueIs(String item, Collection c)
    {
        return createConditionValueIs(getHandler().getItem(item), c, false);
    }

    public Condition createConditionValueIs(OptionItem item, Collection c)
    {
        return createConditionValueIs(item, c, false);
    }

    public Condition createConditionValueIs(String item, Object expectedValues[])
    {
        return createConditionValueIs(getHandler().getItem(item), expectedValues);
    }

    /**
     * The array is copied into a HashSet, so repeated values collapse and membership uses equals
     * and hashCode.
     */
    public Condition createConditionValueIs(OptionItem item, Object expectedValues[])
    {
        return createConditionValueIs(item, new HashSet(Arrays.asList(expectedValues)), false);
    }

    /**
     * Works like createConditionValueEquals but tests membership: with c = {1, 2}, an editor value
     * of 2 gives true and 3 gives false (before invert).
     */
    public Condition createConditionValueIs(final OptionItem item, final Collection c, final boolean invert)
    {
        return new Condition(new EditorPredicate()
        {
            public boolean isTrueFor(Editor v)
            {
                if(v instanceof CompoundEditor)
                {
                    CompoundEditor compound = (CompoundEditor)v;
                    for(int i = 0; i < compound.editorCount(); i++)
                    {
                        boolean temp = isTrueFor(compound.getEditor(i));
                        if(OptionItem.compatFlag != 0)
                            return temp;
                        if(temp)
                            return !invert;
                    }

                    return invert;
                }
                if(v instanceof ItemEditor)
                {
                    ItemEditor editor = (ItemEditor)v;
                    if(editor.getItem() == item)
                    {
                        Object value = editor.getValue();
                        // Membership follows the collection's own contains, so whether a null
                        // value matches depends on c.
                        return c.contains(value) ^ invert;
                    }
                }
                return invert;
            }

            public void collectItems(Collection target)
            {
                target.add(item);
            }

        });
    }

    /**
     * Calls check for each ItemEditor bound to item, passing both that editor and the top-level
     * editor being evaluated, so the check can read other parts of the tree.
     */
    public Condition createCondition(final OptionItem item, final ConditionCheck check)
    {
        return new Condition(new EditorPredicate()
        {
            public boolean isTrueFor(Editor v)
            {
                // remember the top-level editor so the check can see it
                editor = v;
                // The finally clears the stored root even when the check throws, so the predicate
                // keeps no reference to the editor between evaluations.
                try
                {
                    return evaluate(v);
                }
                finally
                {
                    editor = null;
                }
            }

            // Recursive part: the top-level editor stays in the field while this walks down
            // through compound editors.
            private final boolean evaluate(Editor v)
            {
                if(v instanceof CompoundEditor)
                {
                    CompoundEditor compound = (CompoundEditor)v;
                    for(int i = 0; i < compound.editorCount(); i++)
                    {
                        boolean temp = evaluate(compound.getEditor(i));
                        if(OptionItem.compatFlag != 0)
                            return temp;
                        if(temp)
                            return true;
                    }

                    return false;
                }
                if(v instanceof ItemEditor)
                {
                    ItemEditor editor = (ItemEditor)v;
                    // this.editor is the root captured in isTrueFor; the local variable editor
                    // shadows the field inside this block.
                    if(editor.getItem() == item)
                        return check.isTrue(this.editor, (ItemEditor)v);
                }
                return false;
            }

            public void collectItems(Collection target)
            {
                target.add(item);
            }

            // Holds the top-level editor only while isTrueFor is running and is null at all other
            // times.
            private Editor editor;

        });
    }

    public void setEnabledOnValueEquals(OptionItem source, Object expectedValue, OptionItem target)
    {
        setEnabledOnValueEquals(source, expectedValue, target, false);
    }

    /**
     * Source and target are matched by equals against each editor's item. The target is enabled
     * while the source value matches expectedValue, or while it does not match when invert is
     * true.
     */
    public void setEnabledOnValueEquals(OptionItem source, Object expectedValue, OptionItem target, boolean invert)
    {
        if(source == null || target == null)
            return;
        // This constraint attaches as soon as it has seen both editors within one tree, without
        // waiting for reset.
        Constraint c = new ValueEqualsPairConstraint(expectedValue, source, target, invert);
        constraints.add(c);
        List editors = handler.getEditors();
        if(!editors.isEmpty())
        {
            for(final Iterator it = editors.iterator(); it.hasNext();)
            {
                Editor editor = (Editor)it.next();
                applyConstraint(c, editor);
                c.reset();
                if(OptionItem.compatFlag != 0)
                    break;
            }

        }
    }

    public void setEnabledOnValueEquals(String source, Object expectedValue, OptionGroup targetGroup)
    {
        setEnabledOnValueEquals(source, expectedValue, targetGroup, false);
    }

    public void setEnabledOnValueEquals(String source, Object expectedValue, OptionGroup targetGroup, boolean invert)
    {
        setEnabledOnValueEquals(handler.getItem(source), expectedValue, targetGroup, invert);
    }

    public void setEnabledOnValueEquals(OptionItem source, Object expectedValue, OptionGroup targetGroup)
    {
        setEnabledOnValueEquals(source, expectedValue, targetGroup, false);
    }

    /**
     * The group variant collects every editor of the tree whose item is in targetGroup and wires
     * each one to the single source editor when reset is called.
     */
    public void setEnabledOnValueEquals(OptionItem source, Object expectedValue, OptionGroup targetGroup, boolean invert)
    {
        if(source == null || targetGroup == null)
            return;
        Constraint c = new GroupValueEqualsConstraint(expectedValue, source, targetGroup, invert);
        constraints.add(c);
        List editors = handler.getEditors();
        if(!editors.isEmpty())
        {
            for(final Iterator it = editors.iterator(); it.hasNext();)
            {
                Editor editor = (Editor)it.next();
                applyConstraint(c, editor);
                c.reset();
                if(OptionItem.compatFlag != 0)
                    break;
            }

        }
    }

    /**
     * Runs action on every "value" change of item's editors, with no condition; nulls are ignored.
     */
    public void performActionOnPropertyChange(EditorAction action, OptionItem item)
    {
        if(action == null || item == null)
            return;
        Constraint c = new PropertyChangeActionConstraint(getHandler(), action, item);
        constraints.add(c);
        List editors = handler.getEditors();
        if(!editors.isEmpty())
        {
            for(final Iterator it = editors.iterator(); it.hasNext();)
            {
                Editor editor = (Editor)it.next();
                applyConstraint(c, editor);
                // No reset is needed here: the next applyConstraint call overwrites the editor and
                // map that setEditor stored.
                if(OptionItem.compatFlag != 0)
                    break;
            }

        }
    }

    /**
     * The action fires when the condition changes from false to true, not when it is installed,
     * even if the condition is already true at that point.
     */
    public void performActionOnCondition(EditorAction action, Condition condition)
    {
        if(action == null || condition == null)
            return;
        Constraint c = new ConditionActionConstraint(getHandler(), action, condition);
        constraints.add(c);
        List editors = handler.getEditors();
        if(!editors.isEmpty())
        {
            for(final Iterator it = editors.iterator(); it.hasNext();)
            {
                Editor editor = (Editor)it.next();
                applyConstraint(c, editor);
                c.reset();
                if(OptionItem.compatFlag != 0)
                    break;
            }

        }
    }

    /**
     * Invoked for each newly added editor tree and applies every stored constraint in the order it
     * was registered, with reset after each one.
     */
    protected void installConstraints(Editor editor)
    {
        for(final Iterator it = constraints.iterator(); it.hasNext();)
        {
            Constraint c = (Constraint)it.next();
            applyConstraint(c, editor);
            c.reset();
            if(OptionItem.compatFlag != 0)
                break;
        }

    }

    /**
     * The order matters: constraints build their listeners from the root and the map given to
     * setEditor, so setEditor has to run before the onItemEditor calls.
     */
    private static void applyConstraint(Constraint c, Editor editor)
    {
        // Maps each OptionItem to its ItemEditor in this tree; if two editors share an item, the
        // one visited later replaces the earlier one.
        HashMap editors = new HashMap();
        collectItemEditors(editor, editors);
        // Constraints get a read-only view, so an EditorAction cannot change the map it is handed.
        c.setEditor(editor, Collections.unmodifiableMap(editors));
        applyToItemEditors(c, editor);
    }

    /**
     * Pre-order, depth-first walk. When OptionItem.compatFlag is zero, an ItemEditor is treated as
     * a leaf and its children are not visited.
     */
    private static void applyToItemEditors(Constraint c, Editor editor)
    {
        if(editor instanceof ItemEditor)
        {
            c.onItemEditor((ItemEditor)editor);
            if(OptionItem.compatFlag == 0)
                return;
        }
        if(editor instanceof CompoundEditor)
        {
            for(final Iterator it = ((CompoundEditor)editor).editors(); it.hasNext();)
            {
                Editor child = (Editor)it.next();
                applyToItemEditors(c, child);
                if(OptionItem.compatFlag != 0)
                    break;
            }

        }
    }

    /**
     * Follows the same traversal as applyToItemEditors, so the map and the onItemEditor calls
     * cover the same editors.
     */
    private static void collectItemEditors(Editor editor, Map target)
    {
        if(editor instanceof ItemEditor)
        {
            target.put(((ItemEditor)editor).getItem(), editor);
            if(OptionItem.compatFlag == 0)
                return;
        }
        if(editor instanceof CompoundEditor)
        {
            for(final Iterator it = ((CompoundEditor)editor).editors(); it.hasNext();)
            {
                Editor child = (Editor)it.next();
                collectItemEditors(child, target);
                if(OptionItem.compatFlag != 0)
                    break;
            }

        }
    }

    final OptionHandler handler;
    final List constraints;

    /**
     * Enables or disables each target editor according to a Condition. It first gathers, within
     * one tree, the editors of the condition's items and of the target group, then wires them
     * together in reset.
     */
    private static final class ConditionGroupConstraint
        implements Constraint
    {

        /**
         * Only the root is kept, as the editor that conditions are evaluated against; the item map
         * is not used.
         */
        public void setEditor(Editor editor, Map editors)
        {
            this.editor = editor;
        }

        /**
         * Creates a fresh group holding only item, so single-item and group targets share one code
         * path.
         */
        static OptionGroup groupOf(OptionItem item)
        {
            OptionGroup group = new OptionGroup();
            group.addItem(item);
            return group;
        }

        public ConditionGroupConstraint(Condition condition, boolean negate, OptionItem target)
        {
            this(condition, negate, groupOf(target));
        }

        public ConditionGroupConstraint(Condition condition, boolean negate, OptionGroup targetGroup)
        {
            conditionEditors = new ArrayList();
            this.negate = negate;
            requiredItems = new HashSet();
            this.condition = condition;
            // Fixed when the constraint is built; reset compares the number of collected condition
            // editors against this set's size.
            condition.predicate.collectItems(requiredItems);
            this.targetGroup = targetGroup;
            targetEditors = new ArrayList(5);
        }

        /**
         * One editor can land in both lists when its item is both read by the condition and part
         * of the target group.
         */
        public void onItemEditor(ItemEditor itemEditor)
        {
            if(requiredItems.contains(itemEditor.getItem()))
                conditionEditors.add(itemEditor);
            if(targetGroup.containsItem(itemEditor.getItem()))
                targetEditors.add(itemEditor);
        }

        /**
         * The counts must be equal: if the condition reads items A and B, then editors for both A
         * and B must have appeared in this tree. If an item has a second editor in the tree, the
         * list grows past the set and nothing is attached. Both lists are cleared afterwards
         * either way.
         */
        public void reset()
        {
            // listeners are attached only once every editor the condition depends on has been seen
            if(conditionEditors != null && conditionEditors.size() == requiredItems.size() && !targetEditors.isEmpty())
            {
                for(Iterator it = targetEditors.iterator(); it.hasNext();)
                {
                    ItemEditor target = (ItemEditor)it.next();
                    if(OptionItem.compatFlag != 0)
                        return;
                    // The same enabler listens to every condition editor, so a change in any of
                    // them re-evaluates the whole condition against the root.
                    ConditionEnabler enabler = new ConditionEnabler(editor, target, condition, !negate);
                    Iterator conditionIt = conditionEditors.iterator();
                    while(true)
                    {
                        if(conditionIt.hasNext())
                        {
                            Object next = conditionIt.next();
                            // Condition editors that cannot report changes are skipped; their
                            // values are still read each time the condition is evaluated.
                            if(!(next instanceof PropertyChangeReporter))
                                continue;
                            ((PropertyChangeReporter)next).addPropertyChangeListener("value", enabler);
                            if(OptionItem.compatFlag != 0)
                                break;
                            continue;
                        }
                        // Sets the target's starting state at once, instead of waiting for the
                        // first value change.
                        enabler.updateEnabled(editor, target);
                        break;
                    }
                    if(OptionItem.compatFlag != 0)
                        break;
                }
            }
            conditionEditors.clear();
            targetEditors.clear();
        }

        private final Condition condition;
        private final Set requiredItems;
        private final OptionGroup targetGroup;
        private final boolean negate;
        private List conditionEditors;
        private Collection targetEditors;
        private Editor editor;
    }

    /**
     * Listens to every property of the condition's editors and runs the action when the condition
     * turns from false to true.
     */
    private static final class ConditionActionListener
        implements PropertyChangeListener
    {
        public ConditionActionListener(OptionHandler handler, Editor editor, Condition condition, EditorAction action, Map editorMap)
        {
            this.handler = handler;
            this.editorMap = editorMap;
            // A weak reference, so the listener that sits on the source editors does not keep the
            // editor tree alive.
            editorRef = new WeakReference(editor);
            this.condition = condition;
            this.action = action;
            // Captured at construction, so the first transition is measured against the state the
            // condition had at install time.
            conditionState = condition.isTrue(editor);
        }

        /**
         * Once the tree has been collected, the next event removes this listener from its source
         * instead of running the action.
         */
        public void propertyChange(PropertyChangeEvent evt)
        {
            Editor editor = (Editor)editorRef.get();
            if(editor != null)
            {
                checkCondition(editor);
                if(OptionItem.compatFlag == 0)
                    return;
            }
            Object source = evt.getSource();
            if(source instanceof PropertyChangeReporter)
                ((PropertyChangeReporter)source).removePropertyChangeListener(this);
        }

        // runs the action only when the condition changes from false to true
        public void checkCondition(Editor editor)
        {
            // Example: states false then true run the action; true then true, or true then false,
            // only update the stored state.
            boolean newConditionState = condition.isTrue(editor);
            if(newConditionState != conditionState)
            {
                if(newConditionState)
                    action.performAction(handler, editor, editorMap);
                conditionState = newConditionState;
            }
        }

        private final WeakReference editorRef;
        private final Condition condition;
        private final EditorAction action;
        private final Map editorMap;
        private boolean conditionState;
        private OptionHandler handler;
    }

    /**
     * Runs the action on every "value" event for as long as the editor tree is still reachable.
     */
    private static final class EditorActionListener
        implements PropertyChangeListener
    {
        EditorActionListener(EditorAction action, Editor editor, OptionHandler handler, Map editorMap)
        {
            this.action = action;
            this.handler = handler;
            this.editorMap = editorMap;
            editorRef = new WeakReference(editor);
        }

        public void propertyChange(PropertyChangeEvent evt)
        {
            Editor editor = (Editor)editorRef.get();
            if(editor != null)
            {
                runAction(editor);
                if(OptionItem.compatFlag == 0)
                    return;
            }
            Object source = evt.getSource();
            if(source instanceof PropertyChangeReporter)
                ((PropertyChangeReporter)source).removePropertyChangeListener(this);
        }

        public void runAction(Editor editor)
        {
            action.performAction(handler, editor, editorMap);
        }

        private final Map editorMap;
        private final EditorAction action;
        private final OptionHandler handler;
        private final WeakReference editorRef;
    }

    /**
     * Builds one ConditionActionListener for each tree, as soon as the editors of all the
     * condition's items have been seen.
     */
    private static final class ConditionActionConstraint
        implements Constraint
    {

        /**
         * The map is handed to the action later, so it can look up other item editors of the same
         * tree.
         */
        public void setEditor(Editor editor, Map editors)
        {
            this.editor = editor;
            this.editors = editors;
        }

        public ConditionActionConstraint(OptionHandler handler, EditorAction action, Condition condition)
        {
            collectedEditors = new ArrayList();
            this.action = action;
            requiredItems = new HashSet();
            this.condition = condition;
            this.handler = handler;
            condition.predicate.collectItems(requiredItems);
        }

        /**
         * Unlike ConditionGroupConstraint, this constraint installs inside onItemEditor the moment
         * the count reaches the number of required items.
         */
        public void onItemEditor(final ItemEditor itemEditor)
        {
            if(requiredItems.contains(itemEditor.getItem()))
                collectedEditors.add(itemEditor);
            if(collectedEditors != null && collectedEditors.size() == requiredItems.size())
            {
                // Its constructor records the current condition state, so the checkCondition call
                // right after it does not fire the action.
                ConditionActionListener actionListener = new ConditionActionListener(handler, editor, condition, action, editors);
                Iterator it = collectedEditors.iterator();
                while(true)
                {
                    if(it.hasNext())
                    {
                        Object next = it.next();
                        if(!(next instanceof PropertyChangeReporter))
                            continue;
                        ((PropertyChangeReporter)next).addPropertyChangeListener(actionListener);
                        if(OptionItem.compatFlag != 0)
                            break;
                        continue;
                    }
                    actionListener.checkCondition(editor);
                    break;
                }
                // Clears the collected editors so that a later set of the same items in this tree
                // can install its own listener.
                reset();
            }
        }

        public void reset()
        {
            collectedEditors.clear();
        }

        private final Set requiredItems;
        private final Condition condition;
        private final OptionHandler handler;
        private List collectedEditors;
        private EditorAction action;
        private Editor editor;
        private Map editors;
    }

    /**
     * Sets one target editor's enabled flag from a Condition evaluated against a whole tree; both
     * editors are held weakly.
     */
    private static final class ConditionEnabler
        implements PropertyChangeListener
    {

        /**
         * When the target editor has been collected, this listener removes itself from the "value"
         * property of the editor that fired.
         */
        public void propertyChange(PropertyChangeEvent evt)
        {
            ItemEditor itemEditor = (ItemEditor)itemEditorRef.get();
            if(itemEditor == null)
            {
                Object source = evt.getSource();
                if(!(source instanceof PropertyChangeReporter))
                    return;
                ((PropertyChangeReporter)source).removePropertyChangeListener("value", this);
                if(OptionItem.compatFlag == 0)
                    return;
            }
            Editor testedEditor = (Editor)editorRef.get();
            if(testedEditor != null)
                updateEnabled(testedEditor, itemEditor);
        }

        public void updateEnabled(Editor testedEditor, ItemEditor itemEditor)
        {
            boolean conditionMet = condition.isTrue(testedEditor);
            // With negate=false the target is enabled exactly while the condition is true;
            // ConditionGroupConstraint passes the inverse of its own flag here.
            itemEditor.setEnabled(negate ? !conditionMet : conditionMet);
        }

        private final WeakReference editorRef;
        private final WeakReference itemEditorRef;
        private final Condition condition;
        private final boolean negate;

        public ConditionEnabler(Editor testedEditor, ItemEditor itemEditor, Condition condition, boolean negate)
        {
            editorRef = new WeakReference(testedEditor);
            itemEditorRef = new WeakReference(itemEditor);
            this.condition = condition;
            this.negate = negate;
        }
    }

    /**
     * Enables a target editor while the reported new value matches expectedValue, inverted when
     * negate is set.
     */
    private static final class ValueEqualsEnabler
        implements PropertyChangeListener
    {

        public void propertyChange(PropertyChangeEvent evt)
        {
            ItemEditor editor = (ItemEditor)editorRef.get();
            if(editor == null)
            {
                Object source = evt.getSource();
                if(!(source instanceof PropertyChangeReporter))
                    return;
                ((PropertyChangeReporter)source).removePropertyChangeListener("value", this);
                if(OptionItem.compatFlag == 0)
                    return;
            }
            // Uses the event's new value rather than reading the source editor. For example, with
            // expected TRUE, new value TRUE and negate=false, the target is enabled; a new value
            // FALSE disables it.
            boolean valuesAreEqual = valueMatches(evt.getNewValue(), expectedValue);
            editor.setEnabled(negate ? !valuesAreEqual : valuesAreEqual);
        }

        private boolean valueMatches(Object actualValue, Object expected)
        {
            // A match means EditorUtils.differs reports no difference between the two values.
            return !EditorUtils.differs(actualValue, expected);
        }

        private final Object expectedValue;
        private final boolean negate;
        private final WeakReference editorRef;

        public ValueEqualsEnabler(ItemEditor itemEditor, Object expectedValue, boolean negate)
        {
            editorRef = new WeakReference(itemEditor);
            this.expectedValue = expectedValue;
            this.negate = negate;
        }
    }

    /**
     * Attaches an EditorActionListener to each "value"-reporting editor of item; editors that
     * cannot report changes are ignored.
     */
    private static final class PropertyChangeActionConstraint
        implements Constraint
    {

        public void setEditor(Editor editor, Map editors)
        {
            this.editor = editor;
            this.editors = editors;
        }

        public PropertyChangeActionConstraint(OptionHandler handler, EditorAction action, OptionItem item)
        {
            this.handler = handler;
            this.item = item;
            this.action = action;
        }

        public void onItemEditor(ItemEditor itemEditor)
        {
            // The item is matched by equals. The listener gets the root and the map stored by
            // setEditor, which is why setEditor has to run first.
            if(item.equals(itemEditor.getItem()) && (itemEditor instanceof PropertyChangeReporter))
            {
                EditorActionListener listener = new EditorActionListener(action, editor, handler, editors);
                ((PropertyChangeReporter)itemEditor).addPropertyChangeListener("value", listener);
            }
        }

        /**
         * Drops the references to the tree so the constraint does not keep it alive between
         * applications.
         */
        public void reset()
        {
            editor = null;
            editors = null;
        }

        private final OptionHandler handler;
        private final OptionItem item;
        private EditorAction action;
        private Editor editor;
        private Map editors;
    }

    /**
     * Makes every editor of a group depend on one source item's value within a tree; the wiring
     * happens in reset.
     */
    private static final class GroupValueEqualsConstraint
        implements Constraint
    {

        /**
         * The root is not needed, because the listeners only involve item editors.
         */
        public void setEditor(Editor editor, Map editors)
        {
        }

        public GroupValueEqualsConstraint(Object expectedValue, OptionItem item, OptionGroup group, boolean negate)
        {
            valueEditor = null;
            groupEditors = new ArrayList();
            this.expectedValue = expectedValue;
            this.item = item;
            this.group = group;
            this.negate = negate;
        }

        public void onItemEditor(ItemEditor editor)
        {
            // If the source item has several editors in the tree, the last one visited is used.
            if(item.equals(editor.getItem()))
                valueEditor = editor;
            if(group.containsItem(editor.getItem()))
                groupEditors.add(editor);
        }

        public void reset()
        {
            // Nothing is wired when the source editor is missing, when no group editors were
            // found, or when the source cannot report changes; the state is cleared in every case.
            if(valueEditor != null && !groupEditors.isEmpty() && (valueEditor instanceof PropertyChangeReporter))
            {
                Iterator it = groupEditors.iterator();
                do
                {
                    if(!it.hasNext())
                        break;
                    ItemEditor ie = (ItemEditor)it.next();
                    ValueEqualsEnabler enabler = new ValueEqualsEnabler(ie, expectedValue, negate);
                    ((PropertyChangeReporter)valueEditor).addPropertyChangeListener("value", enabler);
                    // A synthetic event carrying the source's current value gives each group
                    // editor its starting enabled state.
                    enabler.propertyChange(new PropertyChangeEvent(valueEditor, "value", null, valueEditor.getValue()));
                    if(OptionItem.compatFlag != 0)
                        return;
                } while(true);
            }
            valueEditor = null;
            groupEditors.clear();
        }

        private final Object expectedValue;
        private final OptionItem item;
        private final OptionGroup group;
        private final boolean negate;
        private ItemEditor valueEditor;
        private Collection groupEditors;
    }

    /**
     * Links one source editor to one target editor inside a tree by enabling the target from the
     * source's value.
     */
    private static final class ValueEqualsPairConstraint
        implements Constraint
    {

        public void setEditor(Editor editor, Map editors)
        {
        }

        public ValueEqualsPairConstraint(Object expectedValue, OptionItem source, OptionItem target, boolean negate)
        {
            sourceEditor = null;
            targetEditor = null;
            this.expectedValue = expectedValue;
            sourceItem = source;
            targetItem = target;
            this.negate = negate;
        }

        public void onItemEditor(ItemEditor editor)
        {
            if(sourceItem.equals(editor.getItem()))
                sourceEditor = editor;
            if(targetItem.equals(editor.getItem()))
                targetEditor = editor;
            // Fires as soon as both editors are known, whichever of them came first; if the source
            // cannot report changes, both stay stored until the next reset.
            if(sourceEditor != null && targetEditor != null && (sourceEditor instanceof PropertyChangeReporter))
            {
                ValueEqualsEnabler enabler = new ValueEqualsEnabler(targetEditor, expectedValue, negate);
                ((PropertyChangeReporter)sourceEditor).addPropertyChangeListener("value", enabler);
                // Applies the starting state from the source's current value, then forgets both
                // editors so another pair in the same tree can be wired.
                enabler.propertyChange(new PropertyChangeEvent(sourceEditor, "value", null, sourceEditor.getValue()));
                sourceEditor = null;
                targetEditor = null;
            }
        }

        public void reset()
        {
            sourceEditor = null;
            targetEditor = null;
        }

        private final Object expectedValue;
        private final OptionItem targetItem;
        private final OptionItem sourceItem;
        private final boolean negate;
        private ItemEditor sourceEditor;
        private ItemEditor targetEditor;
    }

    /**
     * For each tree, applyConstraint calls setEditor once, then onItemEditor for each ItemEditor
     * in the tree; the add methods and installConstraints then call reset, which must leave the
     * constraint ready for the next tree.
     */
    private static interface Constraint
    {

        public abstract void setEditor(Editor editor, Map map);

        public abstract void onItemEditor(ItemEditor itemeditor);

        public abstract void reset();
    }

    /**
     * Receives the handler, the root of the tree that triggered it, and a read-only map from
     * OptionItem to that tree's ItemEditor.
     */
    public static interface EditorAction
    {

        public abstract void performAction(OptionHandler optionhandler, Editor editor, Map map);
    }

    /**
     * collectItems must add every OptionItem the predicate reads, because constraints wait until
     * editors for all of them have been seen.
     */
    static interface EditorPredicate
    {

        public abstract boolean isTrueFor(Editor editor);

        public abstract void collectItems(Collection collection);
    }

    /**
     * Called only for ItemEditors bound to the condition's item. The first argument is the
     * top-level editor the condition was evaluated against.
     */
    public static interface ConditionCheck
    {

        public abstract boolean isTrue(Editor editor, ItemEditor itemeditor);
    }

}
