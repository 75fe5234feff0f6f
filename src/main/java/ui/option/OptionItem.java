package ui.option;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import y.util.D;
import y.util.ObjectStringConversion;

/**
 * Abstract base class of all user interface items used by the OptionHandler, such as checkboxes, text fields,
 * and more.
 */
public abstract class OptionItem
        implements PropertyChangeReporter, VetoableChangeReporter {

    /**
     * A color indicating that the value of this OptionItem is {@link #isValueUndefined() undefined}.
     */
    public static final Color COLOR_UNDEFINED = Color.lightGray;

    /**
     * A tag indicating that this OptionItem's value is not defined. This property might be set
     * to an appropriate value when e.g. a check box is in the indeterminate state.
     */
    public static final Object UNDEFINED =
            "y.option.OptionItem.UNDEFINED";

    /**
     * This attribute's value contains the context information of this item.
     */
    public static final String ATTRIBUTE_CONTEXT = "OptionItem.context";

    /**
     * This attribute's value describes the groups that this item belongs to.
     * @see #getAttribute(String)
     */
    public static final String ATTRIBUTE_GROUPS = "OptionItem.groups";

    /**
     * This attribute's value can be used to provide a long description
     * for an OptionItem.
     *
     * @see #getAttribute(String)
     */
    public static final String ATTRIBUTE_LONG_DESCRIPTION = "OptionItem.longDescription";

    /**
     * A property identifier for the enabled state of this OptionItem.
     *
     * @see #isEnabled()
     * @see #setEnabled(boolean)
     */
    public static final String PROPERTY_ENABLED = "enabled";

    /**
     * A property identifier used if the value semantic of this item refers to
     * an object.
     */
    public static final String PROPERTY_VALUE = "value";

    /**
     * A property identifier indicating that the value of this item is
     * undefined. Some editors can be put to an undefined state.
     */
    public static final String PROPERTY_VALUE_UNDEFINED = "valueUndefined";

    /**
     * A property identifier indicating the class type of this {@link OptionItem}.
     * @see #getClassType()
     */
    public static final String PROPERTY_CLASS_TYPE = "classType";

    /**
     * A property identifier indicating tip text has changed.
     */
    public static final String PROPERTY_TIP_TEXT = "tipText";

    private final static DefaultEditorFactory editorFactory = new DefaultEditorFactory();

    /**
     * Identifier and user interface label for this item.
     *
     * @see #getName()
     */
    protected String name;

    /**
     * Internal state for undefined values.
     *
     * @see #isValueUndefined()
     * @see #setValueUndefined(boolean)
     */
    boolean valueUndefined;
    boolean enabled;

    private EditorRegistry editorList;
    private final ChangeNotifier attributeSupport;
    private String tipText;
    private Class classType;

    /**
     * The default constructor
     */
    protected OptionItem() {
        this((Class) null);
    }

    protected OptionItem(Class type) {
        this(type, "");
    }

    /**
     * Constructor with the given name.
     */
    protected OptionItem(String name) {
        this(null, name);
    }

    /**
     * The constructor with the given class type and name.
     * @see #getClassType()
     */
    protected OptionItem(Class classType, String name) {
        this.classType = classType;
        this.name = name;
        this.enabled = true;
        this.editorList = null;
        this.attributeSupport = new ChangeNotifier(this);
        this.setAttribute("ItemEditor.autoAdopt", Boolean.TRUE);
    }

    protected void setClassType(Class classType) {
        Class oldClassType = this.classType;
        if (EditorUtils.differs(oldClassType, classType)) {
            this.classType = classType;
            firePropertyChange(PROPERTY_CLASS_TYPE, oldClassType, this.classType);
        }
    }

    /**
     * Gets this {@link OptionItem}'s class type, which is used to convert
     * the value of this item to and from strings.
     *
     * @return the class type of this option item.
     */
    public Class getClassType() {
        return classType;
    }

    /**
     * Gets the label for this instance.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets a tip text for this option item.
     * @see #getTipText()
     */
    public void setTipText(String tipText) {
        String oldTipText = this.tipText;
        if (EditorUtils.differs(oldTipText, tipText)) {
            this.tipText = tipText;
            firePropertyChange(PROPERTY_TIP_TEXT, oldTipText, this.tipText);
        }
    }

    /**
     * Returns a tip text for this option item.
     * @see #setTipText(String)
     */
    public String getTipText() {
        return tipText;
    }

    /**
     * Returns whether or not this OptionItem is enabled.
     *
     * @see #setEnabled(boolean)
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets whether this OptionItem is enabled and passes the new state on
     * to the editors of this item.
     *
     * @see #isEnabled()
     */
    public void setEnabled(boolean enable) {
        boolean oldEnabled = this.enabled;
        if (oldEnabled != enable) {
            this.enabled = enable;
            firePropertyChange(PROPERTY_ENABLED, EditorUtils.toBoolean(oldEnabled), EditorUtils.toBoolean(enable));
            publishEnabled(enable);
        }
    }

    /**
     * Controls whether or not a visual label should be shown for this item.
     *
     * @return true if a visual label should be used. The default implementation returns true.
     */
    public boolean wantsVisibleName() {
        return true;
    }

    /**
     * Converts the value of this instance to a string value, according to
     * the specification in {@link y.util.ObjectStringConversion}.
     *
     * @see #getValue()
     * @see #getClassType()
     */
    public String getStringValue() {
        if (null == getValue()) {
            return "<null/>";
        }

        if (classType != null) {
            try {
                return ObjectStringConversion.getInstance().convertToString(getValue(), classType);
            } catch (IllegalArgumentException e) {
            }
        }
        return null;
    }

    /**
     * Converts the given String to an object and then calls {@linkplain #setValue(Object)}.
     *
     * @see #setValue(java.lang.Object)
     * @see #getClassType()
     */
    public void setStringValue(String sValue) {
        if ("<null/>".equals(sValue)) {
            setValue(null);
            if (OptionItem.compatFlag == 0) {
                return;
            }
        }

        if (classType != null) {
            try {
                setValue(ObjectStringConversion.getInstance().convertToObject(sValue, classType));
            } catch (IllegalArgumentException ex) {
                D.bug(ex);
            }
        }
    }

    //
    // methods dealing with the swing component hierarchy
    //
    /**
     * Returns the Component instance for representing this item. This
     * implementation creates a new default Editor for this instance.
     *
     * @return the Component instance for representing this item.
     */
    public JComponent getEditor() {
        return editorFactory.createEditor(this).getComponent();
    }

    public JComponent getEditor(GuiFactory factory, String prefix) {
        return getEditor();
    }

    /**
     * Controls the way automatic adoption of GUI editors of this item is made.
     *
     * @return <code>true</code>; the default implementation always returns <code>true</code>.
     */
    public boolean adoptEditorValue() {
        return true;
    }

    /**
     * Sets the value of this instance to an appropriate value. This is kind
     * of a reset method.
     */
    public abstract void resetValue();

    /**
     * Called by the Option instance which contains this item. The default
     * returns <code>true</code>.
     */
    public boolean checkEditorValue() {
        return true;
    }

    /**
     * Controls the <code>valueUndefined</code> property of this instance.
     *
     * @return whether or not the value of this item is currently
     * undefined, i.e. should be concerned as invalid.
     */
    public boolean isValueUndefined() {
        return valueUndefined;
    }

    /**
     * Sets the state of the value undefined property and updates any dependent item editors.
     * If the <code>valueUndefined</code> property of this instance has changed due to a call of
     * this method, {@code PROPERTY_VALUE_UNDEFINED} is reported and the editors of this item
     * are notified.
     *
     * @see #isValueUndefined()
     */
    public void setValueUndefined(boolean valueUndefined) {
        boolean oldValueUndefined = this.valueUndefined;
        if (oldValueUndefined != valueUndefined) {
            this.valueUndefined = valueUndefined;
            firePropertyChange(PROPERTY_VALUE_UNDEFINED, EditorUtils.toBoolean(oldValueUndefined), EditorUtils.toBoolean(valueUndefined));
            publishValueUndefined(valueUndefined);
        }
    }

    //
    // other access methods
    //
    /**
     * Returns the named attribute or null if no such attribute exists.
     */
    public Object getAttribute(String key) {
        return this.attributeSupport.getProperty(key);
    }

    public void removeAttribute(String key) {
        this.attributeSupport.removeProperty(key);
    }

    /**
     * Associates a named attribute with this {@link OptionItem}.
     */
    public void setAttribute(String key, Object value) {
        this.attributeSupport.setProperty(key, value);
    }

    /**
     * Returns a String identifying the type.
     */
    public abstract String getType();

    /**
     * Retrieves the value of this instance.
     *
     * @return the value of this instance. may be UNDEFINED
     */
    public abstract Object getValue();

    /**
     * Sets the value of this instance.
     */
    public abstract void setValue(Object value);

    /**
     * Flushes the given value out to the observing ItemEditors. Subclasses should
     * invoke this method when the value of this instance has changed e.g. because of
     * a user interaction.
     */
    protected void publishValue(Object value) {
        this.notifyEditors(new ValueNotice(value));
    }

    /**
     * Flushes the given flag for undefined values out to the ItemEditors that are observing this
     * item.
     */
    protected void publishValueUndefined(boolean valueUndefined) {
        this.notifyEditors(new ValueUndefinedNotice(valueUndefined));
    }

    /**
     * Flushes the enabled state of this item to the ItemEditors that are observing this
     * item.
     */
    protected void publishEnabled(boolean enabled) {
        this.notifyEditors(new EnabledNotice(enabled));
    }

    //
    // methods dealing with the observers of this instance
    //
    /**
     * Registers the given ItemEditor instance as a component of this instance.
     * @return the <code>editor</code> parameter.
     * @see #removeEditor(ItemEditor)
     * @see #getEditors()
     */
    public ItemEditor addEditor(ItemEditor editor) {
        if (editorList == null) {
            editorList = new EditorRegistry(this, 1);
        }
        editorList.addEditor(editor);
        return editor;
    }

    /**
     * Unregisters the given ItemEditor instance from the list of components
     * of this instance.
     */
    public void removeEditor(ItemEditor editor) {
        if (editorList == null) {
            return;
        }
        editorList.removeEditor(editor);
    }

    /**
     * Gets a {@code List} of all ItemEditors that observe this instance.
     */
    public List getEditors() {
        if (null == editorList) {
            return Collections.EMPTY_LIST;
        }
        return editorList.getEditors();
    }

    /**
     * Adds a listener to the editors of this instance.
     *
     * @see #removeEditorListener(Editor.Listener)
     */
    public void addEditorListener(final Editor.Listener l) {
        if (editorList == null) {
            editorList = new EditorRegistry(this, 1);
        }
        editorList.addListener(l);
    }

    public void removeEditorListener(final Editor.Listener l) {
        if (editorList == null) {
            return;
        }
        editorList.removeListener(l);
    }

    /**
     * Propagates the given EditorNotice to all registered components
     * of this instance.
     */
    void notifyEditors(EditorNotice notice) {
        if (null == this.editorList) {
            return;
        }
        this.editorList.forEachEditor(notice);
    }

    //
    // beans property support
    //

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        this.attributeSupport.addPropertyChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        this.attributeSupport.removePropertyChangeListener(l);
    }

    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener l) {
        this.attributeSupport.addPropertyChangeListener(propertyName, l);
    }

    @Override
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener l) {
        this.attributeSupport.removePropertyChangeListener(propertyName, l);
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        this.attributeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    protected void firePropertyChange(PropertyChangeEvent evt) {
        this.attributeSupport.firePropertyChange(evt);
    }

    @Override
    public void addVetoableChangeListener(VetoableChangeListener l) {
        this.attributeSupport.addVetoableChangeListener(l);
    }

    @Override
    public void removeVetoableChangeListener(VetoableChangeListener l) {
        this.attributeSupport.removeVetoableChangeListener(l);
    }

    @Override
    public void addVetoableChangeListener(String propertyName, VetoableChangeListener l) {
        this.attributeSupport.addVetoableChangeListener(propertyName, l);
    }

    @Override
    public void removeVetoableChangeListener(String propertyName, VetoableChangeListener l) {
        this.attributeSupport.removeVetoableChangeListener(propertyName, l);
    }

    protected void fireVetoableChange(String propertyName, Object oldValue, Object newValue)
            throws PropertyVetoException {
        this.attributeSupport.fireVetoableChange(propertyName, oldValue, newValue);
    }

    protected void fireVetoableChange(PropertyChangeEvent evt)
            throws PropertyVetoException {
        this.attributeSupport.fireVetoableChange(evt);
    }

    /**
     * A visitor that informs registered ItemEditors about changes in this instance.
     */
    static abstract class EditorNotice implements EditorRegistry.EditorVisitor {

        @Override
        public void accept(Editor editor) {
            this.applyTo((ItemEditor) editor);
        }

        public abstract void applyTo(ItemEditor editor);
    }

    private final static class ValueNotice extends EditorNotice {

        private Object value;

        public ValueNotice(Object value) {
            this.value = value;
        }

        @Override
        public void applyTo(ItemEditor editor) {
            if (editor.isAutoAdopt()) {
                editor.setValue(value);
            }
        }
    }

    private final static class EnabledNotice extends EditorNotice {

        private boolean enabled;

        public EnabledNotice(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void applyTo(ItemEditor editor) {
            if (editor.isAutoAdopt()) {
                editor.setEnabled(enabled);
            }
        }
    }

    private final static class ValueUndefinedNotice extends EditorNotice {

        private boolean valueUndefined;

        public ValueUndefinedNotice(boolean valueUndefined) {
            this.valueUndefined = valueUndefined;
        }

        @Override
        public void applyTo(ItemEditor editor) {
            if (editor.isAutoAdopt()) {
                editor.setValueUndefined(valueUndefined);
            }
        }
    }

    public static int compatFlag;
}
