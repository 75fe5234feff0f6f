package ui.option;

import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

/**
 * Base of the item editors. It keeps the value unless a subclass does, reports
 * the "value", "enabled" and "valueUndefined" properties, commits its value to
 * the item right away if auto commit is on, and takes the item's changes if auto
 * adopt is on. Both start from the item attributes "ItemEditor.autoCommit" and
 * "ItemEditor.autoAdopt".
 */
public abstract class AbstractItemEditor
    implements ItemEditor, PropertyChangeReporter, VetoableChangeReporter {

  protected final OptionItem item;
  private final ChangeNotifier changeSupport;
  private boolean autoCommit;
  private boolean autoAdopt;
  private boolean valueUndefined;
  private Object value;

  protected AbstractItemEditor(OptionItem item) {
    this.item = item;
    this.changeSupport = new ChangeNotifier(this);
    this.autoCommit = Boolean.TRUE.equals(item.getAttribute("ItemEditor.autoCommit"));
    this.autoAdopt = Boolean.TRUE.equals(item.getAttribute("ItemEditor.autoAdopt"));
  }

  public OptionItem getItem() {
    return item;
  }

  public boolean isAutoCommit() {
    return autoCommit;
  }

  public void setAutoCommit(boolean autoCommit) {
    this.autoCommit = autoCommit;
  }

  public boolean isAutoAdopt() {
    return autoAdopt;
  }

  public void setAutoAdopt(boolean autoAdopt) {
    this.autoAdopt = autoAdopt;
  }

  public void commitValue() {
    if (!isValueUndefined()) {
      item.setValue(getValue());
    }
    item.setValueUndefined(isValueUndefined());
  }

  public void adoptItemValue() {
    boolean commit = autoCommit;
    autoCommit = false;
    try {
      if (!item.isValueUndefined()) {
        setValue(item.getValue());
      }
      setValueUndefined(item.isValueUndefined());
    } finally {
      autoCommit = commit;
    }
  }

  public void resetValue() {
    item.resetValue();
    adoptItemValue();
  }

  /**
   * Returns the value kept here; editors that keep it in their components override this.
   */
  public Object getValue() {
    return value;
  }

  /**
   * Keeps the value, lets the editor show it and reports the change.
   */
  public void setValue(Object newValue) {
    if (EditorUtils.differs(value, newValue)) {
      Object oldValue = value;
      value = newValue;
      valueChanged();
      publishValueChange(oldValue, newValue);
    }
  }

  /**
   * Shows the value kept here; called by {@link #setValue(Object)} before the change is reported.
   */
  void valueChanged() {
  }

  /**
   * Keeps the flag; editors that show the undefined state override this.
   */
  public boolean isValueUndefined() {
    return valueUndefined;
  }

  public void setValueUndefined(boolean undefined) {
    boolean old = valueUndefined;
    if (old != undefined) {
      valueUndefined = undefined;
      publishValueUndefinedChange(old, undefined);
    }
  }

  /**
   * The enabled state of the component; editors made of several components override this.
   */
  public boolean isEnabled() {
    return getComponent().isEnabled();
  }

  public void setEnabled(boolean enabled) {
    boolean old = isEnabled();
    if (old != enabled) {
      getComponent().setEnabled(enabled);
      publishEnabledChange(old, enabled);
    }
  }

  /**
   * Reports a new value and commits it if auto commit is on.
   */
  protected void publishValueChange(Object oldValue, Object newValue) {
    changeSupport.firePropertyChange(PROPERTY_VALUE, oldValue, newValue);
    if (autoCommit) {
      commitValue();
    }
  }

  protected void publishEnabledChange(boolean oldEnabled, boolean newEnabled) {
    changeSupport.firePropertyChange(OptionItem.PROPERTY_ENABLED,
        EditorUtils.toBoolean(oldEnabled), EditorUtils.toBoolean(newEnabled));
  }

  protected void publishValueUndefinedChange(boolean oldUndefined, boolean newUndefined) {
    changeSupport.firePropertyChange(OptionItem.PROPERTY_VALUE_UNDEFINED,
        EditorUtils.toBoolean(oldUndefined), EditorUtils.toBoolean(newUndefined));
    if (autoCommit) {
      commitValue();
    }
  }

  protected void fireVetoableChange(String propertyName, Object oldValue, Object newValue)
      throws PropertyVetoException {
    changeSupport.fireVetoableChange(propertyName, oldValue, newValue);
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
    changeSupport.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    changeSupport.removePropertyChangeListener(l);
  }

  public void addPropertyChangeListener(String propertyName, PropertyChangeListener l) {
    changeSupport.addPropertyChangeListener(propertyName, l);
  }

  public void removePropertyChangeListener(String propertyName, PropertyChangeListener l) {
    changeSupport.removePropertyChangeListener(propertyName, l);
  }

  public void addVetoableChangeListener(VetoableChangeListener l) {
    changeSupport.addVetoableChangeListener(l);
  }

  public void removeVetoableChangeListener(VetoableChangeListener l) {
    changeSupport.removeVetoableChangeListener(l);
  }

  public void addVetoableChangeListener(String propertyName, VetoableChangeListener l) {
    changeSupport.addVetoableChangeListener(propertyName, l);
  }

  public void removeVetoableChangeListener(String propertyName, VetoableChangeListener l) {
    changeSupport.removeVetoableChangeListener(propertyName, l);
  }
}
