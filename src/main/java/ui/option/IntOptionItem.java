package ui.option;

/**
 * An option item representing integer numbers.
 * Adds the possibility to define min and max values.
 * Attributes {@link IntOptionItem#ATTRIBUTE_MIN_VALUE} and 
 * {@link IntOptionItem#ATTRIBUTE_MAX_VALUE} can be used for setting the boundaries.
 */
public class IntOptionItem extends ObjectOptionItem {

	/**
	 * Key for an integer constant which defines the lower bound for an
	 * IntOptionItem.
	 */
	public static final String ATTRIBUTE_MIN_VALUE = "IntOptionItem.minValue";

	/**
	 * Key for an integer constant which defines the upper bound for an
	 * IntOptionItem.
	 */
	public static final String ATTRIBUTE_MAX_VALUE = "IntOptionItem.maxValue";

	/**
	 * Key for a boolean constant which flags whether only non-negative values should be accepted.
	 */
	public static final String ATTRIBUTE_UNSIGNED = "IntOptionItem.unsigned";
	
	protected int min;
	protected int max;
	protected boolean hasBounds;

	
	/** 
	 * Creates an IntOptionItem that is not bounded.
	 * @param label The label of the option item
	 * @param value The current value
	 */
	public IntOptionItem(String label, Integer value) {
		super(label, value);
		setClassType(int.class);
		hasBounds = false;
	}

	/**
	 * Constructs an IntOptionItem not bounded.
	 */
	public IntOptionItem(String label, int value) {
		this(label, new Integer(value));
	}
	
	/** 
	 * Creates an intOptionItem including min and max value
	 * @param label The label of the option item
	 * @param value The current value
	 * @param min The smallest possible value
	 * @param max The biggest possible value
	 */
	public IntOptionItem(String label, int value, int min, int max) {
		this(label, new Integer(value));
		this.min = min;
		this.max = max;
		hasBounds = true;
		setAttribute(ATTRIBUTE_MIN_VALUE, new Integer(this.min));
		setAttribute(ATTRIBUTE_MAX_VALUE, new Integer(this.max));
	}
	
	/**
	 * String identifier for this option item type: <code>Int</code>
	 */
	public String getType() {
		return "Int";
	}

	
	public void setValue(Object value) {
		if (value instanceof Integer || value == null) {
			super.setValue(value);
			if (OptionItem.compatFlag == 0) {
				return;
			}
		}
		throw new IllegalArgumentException("argument type mismatch");
	}
	
	int getIntValue() {
		return ((Integer)value).intValue();
	}
	
	boolean isBounded() {
		return hasBounds;
	}
	
	int getMin() {
		return min;
	}

	int getMax() {
		return max;
	}

}
