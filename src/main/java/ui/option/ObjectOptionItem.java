/*
 * Holds an option value of any type together with the value it was created with, so resetValue can
 * restore it. A change first goes through a vetoable change, then a property change and
 * publishValue. Changes are skipped when EditorUtils.differs reports no difference.
 */
package ui.option;

import java.beans.PropertyVetoException;

public class ObjectOptionItem extends OptionItem implements BackupValueOwner{

	Object value;
	/**
	 * Value given at construction; resetValue returns to it without a veto check.
	 */
	Object backupValue;
	
	public ObjectOptionItem(String name, Object value) {
		super(objectClass == null ? objectClass = loadClass("java.lang.Object")
				: objectClass, name);
		this.value = value;
		this.backupValue = value;
	}
	
	/* (non-Javadoc)
	 * @see ui.option.OptionItem#getType()
	 */
	public String getType() {
		return "Object";
	}
	
	public Object getValue() {
		return value;
	}
	
	public void setValue(Object value) {
		final Object oldVal = this.value;
		if(EditorUtils.differs(oldVal, value)) {
			try {
			fireVetoableChange(PROPERTY_VALUE, oldVal, value);
			} catch(PropertyVetoException pvex) {
				// On a veto, the old value is published again and the stored value stays
				// unchanged.
				publishValue(oldVal);
				return;
			}		
			this.value = value;
			firePropertyChange(PROPERTY_VALUE, oldVal, this.value);
			publishValue(this.value);
		}
	}
	
	/* (non-Javadoc)
	 * @see ui.option.OptionItem#resetValue()
	 */
	public void resetValue() {
		final Object oldVal = this.value;
		if(EditorUtils.differs(oldVal, backupValue)) {
			this.value = backupValue;
			firePropertyChange(PROPERTY_VALUE, oldVal, this.value);
			publishValue(this.value);
		}
	}
	
	public Object getBackupValue() {
		return backupValue;
	}
	
	static Class objectClass;

	static Class loadClass(String clsName) {

		try {
			return Class.forName(clsName);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}

	}
	
}
