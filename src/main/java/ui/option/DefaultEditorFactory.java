/*
 * Builds Swing editors for option handlers, sections and single option items. The item overload
 * picks an editor from the item's runtime type and attributes, for example a slider when both
 * numeric bounds are set and a plain or bounded text field otherwise, and registers the result
 * with the item. When a converter must be handed to a text editor, it is placed in the hints map
 * only for the constructor call and the caller's entry is put back afterwards. The GUI factory is
 * shared state read by the editors built here; the handler overload fills it from the handler for
 * the length of one call when none is configured. The nested classes are the editors this factory
 * builds beyond those of other files.
 */
package ui.option;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

/**
 * A class for creating value editors that can be used for editing the values of
 * {@link ui.option.OptionHandler option handlers} or
 * {@link ui.option.OptionItem option items}.
 */
public class DefaultEditorFactory implements EditorFactory, ItemEditorFactory {
	/**
	 * The item attribute key to define the alignment of the radio buttons used
	 * for editing an enum. The value is one of the {@link #ALIGNMENT_HORIZONTAL} or
	 * {@link #ALIGNMENT_VERTICAL} values.
	 * @see EnumOptionItem
	 * @see #ALIGNMENT_HORIZONTAL
	 * @see #ALIGNMENT_VERTICAL
	 * @see #ATTRIBUTE_ENUM_STYLE
	 * @see #STYLE_RADIO_BUTTONS
	 */
	public static final String ATTRIBUTE_ENUM_ALIGNMENT = "DefaultEditorFactory.enumAlignment";
	/**
	 * The item attribute key to define the style used for editing an enum via a
	 * 'choice' component. The value is one of the {@link #STYLE_COMBO_BOX} or
	 * {@link #STYLE_RADIO_BUTTONS} values.
	 * @see EnumOptionItem
	 * @see #ATTRIBUTE_ENUM_ALIGNMENT
	 * @see #STYLE_COMBO_BOX
	 * @see #STYLE_RADIO_BUTTONS
	 * @see #ATTRIBUTE_STRING_STYLE
	 */
	public static final String ATTRIBUTE_ENUM_STYLE = "DefaultEditorFactory.enumStyle";
	/**
	 * The item attribute key to define the style used for editing a
	 * {@link ui.option.StringOptionItem}. The value is one of the
	 * {@link #STYLE_TEXT_FIELD} or {@link #STYLE_TEXT_AREA} values.
	 * @see StringOptionItem
	 * @see #STYLE_TEXT_FIELD
	 * @see #STYLE_TEXT_AREA
	 */
	public static final String ATTRIBUTE_STRING_STYLE = "DefaultEditorFactory.stringStyle"; 
	/**
	 * The item attribute key to specify the ID of a controller for the associated item.
	 */
	public static final String ATTRIBUTE_CONTROLLER_ID = "DefaultEditorFactory.controllerId";
	/**
	 * The item attribute key to specify the text of the label that displays
	 * the maximum value of a number slider.
	 * @see #ATTRIBUTE_MIN_VALUE_LABEL_TEXT
	 */
	public static final String ATTRIBUTE_MAX_VALUE_LABEL_TEXT = "DefaultEditorFactory.maxValueLabelText";
	/**
	 * The item attribute key to specify the text of the label that displays
	 * the minimum value of a number slider.
	 * @see #ATTRIBUTE_MAX_VALUE_LABEL_TEXT
	 */
	public static final String ATTRIBUTE_MIN_VALUE_LABEL_TEXT = "DefaultEditorFactory.minValueLabelText";

	/**
	 * The attribute key for a 'weight' that controls how empty space is
	 * distributed among components.
	 */
	public static final String FILL_SPACE_WEIGHT = "DefaultEditorFactory.fillSpaceWeight";
	
	/**
	 * The attribute key for the card id of an item.
	 */
	public static final String ATTRIBUTE_CARD_ID = "DefaultEditorFactory.cardId";


	/**
	 * The style that uses a combo box component 
	 * @see EnumOptionItem
	 * @see #ATTRIBUTE_ENUM_ALIGNMENT
	 * @see #ATTRIBUTE_ENUM_STYLE
	 */
	public static final Object STYLE_COMBO_BOX = EditorStyles.ChoiceStyle.comboBoxStyle;

	/**
	 * The style that uses an array of radio button components 
	 * @see EnumOptionItem
	 * @see #ALIGNMENT_HORIZONTAL
	 * @see #ALIGNMENT_VERTICAL
	 * @see #ATTRIBUTE_ENUM_ALIGNMENT
	 * @see #STYLE_COMBO_BOX
	 * @see #STYLE_RADIO_BUTTONS
	 * @see #ATTRIBUTE_ENUM_STYLE
	 */
	public static final Object STYLE_RADIO_BUTTONS = EditorStyles.ChoiceStyle.radioButtonsStyle;

	/**
	 * The style that uses a multi line text area for editing a {@link ui.option.StringOptionItem}. 
	 * @see StringOptionItem
	 * @see #ATTRIBUTE_STRING_STYLE
	 * @see #STYLE_TEXT_FIELD
	 */
	public static final Object STYLE_TEXT_AREA = EditorStyles.TextStyle.textAreaStyle;

	/**
	 * The style that uses a single line text field for editing a {@link ui.option.StringOptionItem}. 
	 * @see StringOptionItem
	 * @see #ATTRIBUTE_STRING_STYLE
	 * @see #STYLE_TEXT_AREA
	 */
	public static final Object STYLE_TEXT_FIELD = EditorStyles.TextStyle.textFieldStyle;

	/**
	 * An attribute value describing <code>horizontal</code> component alignment.
	 */
	public static final Object ALIGNMENT_HORIZONTAL = RadioButtonGroupEditor.HORIZONTAL;
	
	/**
	 * An attribute value describing <code>vertical</code> component alignment.
	 */
	public static final Object ALIGNMENT_VERTICAL = RadioButtonGroupEditor.VERTICAL;

	/**
	 * Passed to several item editors and read by WrapperItemEditor; it may be null.
	 */
	private GuiFactory guiFactory;

	public GuiFactory getGuiFactory() {
		return guiFactory;
	}

	public void setGuiFactory(GuiFactory guiFactory) {
		this.guiFactory = guiFactory;
	}


	public Editor createEditor(OptionHandler oh) {
		return createEditor(oh, null);
	}

	public Editor createEditor(OptionHandler oh, Map hints) {
		HandlerEditor ret;
		// With no configured factory, the handler's own factory is installed only while the
		// HandlerEditor, which receives this factory, is constructed, and the finally block clears
		// it again even if construction throws, so no handler's factory leaks into later calls.
		if( getGuiFactory() == null ) {
			setGuiFactory(oh.resolveGuiFactory());
			try {
				ret = new HandlerEditor(oh, this);
			} finally {
				setGuiFactory(null);
			}
		}
		else {
			ret = new HandlerEditor(oh, this);
		}
		// The handler keeps a reference to the editor it got, just as items do at the end of the
		// item overload.
		oh.addEditor(ret);
		return ret;
	}

	public ItemEditor createEditor(OptionItem oi) {
		return createEditor(oi, null);
	}

	public ItemEditor createEditor(OptionItem oi, Map hints) {
		ItemEditor ed;
		// Type checks run in this order and the first match wins, so a type that also matches a
		// later branch gets the earlier branch's editor.
		if (oi instanceof BoolOptionItem) {
			ed = new BoolItemEditor(oi);
		} else if (oi instanceof ColorOptionItem) {
			ed = new ColorItemEditor((ColorOptionItem)oi, getGuiFactory());
		} else if (oi instanceof ImageOptionItem) {
			ed = new ImageItemEditor((ImageOptionItem)oi, getGuiFactory());
		} else if (oi instanceof IconOptionItem) {
			ed = new IconItemEditor((IconOptionItem)oi, getGuiFactory());
		} else if (oi instanceof ComponentOptionItem) {
			ed = new ComponentItemEditor((ComponentOptionItem) oi);
		} else if (oi instanceof DoubleOptionItem) {
			Object minValue = oi.getAttribute(DoubleOptionItem.ATTRIBUTE_MIN_VALUE);
			Object maxValue = oi.getAttribute(DoubleOptionItem.ATTRIBUTE_MAX_VALUE);
			// Both bounds present gives a slider; exactly one gives a bounded text editor, for
			// example min 0.0 with no max becomes the range 0.0 to
			// DoubleStringConverter.MAX_DOUBLE; neither gives a free decimal text field below.
			if (minValue instanceof Double && maxValue instanceof Double) {
				ed = NumberSliderEditor.createDoubleEditor((DoubleOptionItem) oi, hints, getGuiFactory());
			} else if (minValue instanceof Double || maxValue instanceof Double) {
				ed = ConvertingTextEditor.createDecimalEditor(oi, hints);
			} else {
				Locale locale = (Locale) oi.getAttribute(DoubleOptionItem.ATTRIBUTE_LOCALE);
				DecimalDocument document = new DecimalDocument(locale);
				Object unsigned = oi.getAttribute(DoubleOptionItem.ATTRIBUTE_UNSIGNED);
				if (Boolean.TRUE.equals(unsigned)) {
					document.setUnsigned(true);
				}
				// A null hints map is replaced with a fresh one so the converter can be passed
				// through it.
				if (hints == null) {
					hints = new HashMap();
				}

				DoubleStringConverter converter = new DoubleStringConverter(locale, DoubleStringConverter.MIN_DOUBLE, DoubleStringConverter.MAX_DOUBLE);
				// containsKey is checked apart from get, so a key that was present with a null
				// value is restored as null instead of being removed.
				boolean hasConverter = hints.containsKey(StringBasedOptionItem.ATTRIBUTE_CONVERTER);
				final Object oldValue = hints.get(StringBasedOptionItem.ATTRIBUTE_CONVERTER);
				hints.put(StringBasedOptionItem.ATTRIBUTE_CONVERTER, converter);

				TextItemEditor itemEditor = new TextItemEditor(oi, hints);
				itemEditor.setDocument(document);

				// Restores the caller's hints map to its earlier state, so the converter put there
				// only for the constructor doesn't reach editors built later from the same map.
				if (hasConverter) {
					hints.put(StringBasedOptionItem.ATTRIBUTE_CONVERTER, oldValue);
				} else {
					hints.remove(StringBasedOptionItem.ATTRIBUTE_CONVERTER);
				}

				ed = itemEditor;
			}
		} else if (oi instanceof IntOptionItem) {
			Object minValue = oi.getAttribute(IntOptionItem.ATTRIBUTE_MIN_VALUE);
			Object maxValue = oi.getAttribute(IntOptionItem.ATTRIBUTE_MAX_VALUE);
			// Same three-way choice as for doubles, using Integer bounds.
			if (minValue instanceof Integer && maxValue instanceof Integer) {
				ed = NumberSliderEditor.createIntEditor((IntOptionItem) oi, hints, getGuiFactory());
			} else if (minValue instanceof Integer || maxValue instanceof Integer) {
				ed = ConvertingTextEditor.createIntegerEditor(oi, hints);
			} else {
				TextItemEditor itemEditor = new TextItemEditor(oi, hints);
				IntegerDocument document = new IntegerDocument();
				Object unsigned = oi.getAttribute(IntOptionItem.ATTRIBUTE_UNSIGNED);
				if (Boolean.TRUE.equals(unsigned)) {
					document.setUnsigned(true);
				}
				itemEditor.setDocument(document);
				ed = itemEditor;
			}
		} else if (oi instanceof CommentOptionItem) {
			ed = new TextAreaEditor(oi, hints, false);
		} else if (oi instanceof FileOptionItem) {
			ed = new FileItemEditor(oi, hints);
		} else if (oi instanceof PathOptionItem) {
			ed = new FileItemEditor(oi, hints);
		} else if (oi instanceof PasswordOptionItem) {
			// The password field starts out holding the item's current value, which is cast to
			// String.
			String text = (String) oi.getValue();
			JPasswordField passwordField = new JPasswordField(text);
			ed = new TextItemEditor(oi, hints, passwordField);
		} else if (oi instanceof StringOptionItem) {
			// Rows only decides the editor when no explicit string style attribute is set.
			Object rows = oi.getAttribute(StringOptionItem.ATTRIBUTE_ROWS);
			if (hints!=null && asBoolean(hints.get(TableEditorFactory.TABLE_EDITING_HINT))) {
				// when editing in a table, the popup row count takes precedence
				Object popupRows = oi.getAttribute(StringOptionItem.ATTRIBUTE_POPUP_ROWS);
				if (popupRows!=null) {
					rows = popupRows;
				}
			}
			Object textFieldStyle = oi.getAttribute(ATTRIBUTE_STRING_STYLE);
			// An explicit style wins over rows; without one, rows 3 gives a text area and rows 1
			// or a missing value gives a single-line field.
			if (STYLE_TEXT_AREA.equals(textFieldStyle)) {
				ed= new TextAreaEditor(oi, hints);
			} else if (STYLE_TEXT_FIELD.equals(textFieldStyle)) {
				ed = new TextItemEditor(oi, hints);
			} else if (rows instanceof Integer && ((Integer)rows).intValue() > 1) {
				ed= new TextAreaEditor(oi, hints);
			} else {
				TextItemEditor textEditor= new TextItemEditor(oi, hints);
				ed = textEditor;
			}
		} else if (oi instanceof EnumOptionItem) {
			Object choiceStyle = oi.getAttribute(ATTRIBUTE_ENUM_STYLE);
			// Any style other than radio buttons, including none, gives a combo box.
			if (STYLE_RADIO_BUTTONS.equals(choiceStyle)) {
				Object alignmentAttribute = oi.getAttribute(ATTRIBUTE_ENUM_ALIGNMENT);
				// Copies the factory-level alignment onto the attribute RadioButtonGroupEditor
				// reads; this changes the item itself, and an unknown alignment value leaves that
				// attribute as it was.
				if (ALIGNMENT_HORIZONTAL.equals(alignmentAttribute)) {
					oi.setAttribute(RadioButtonGroupEditor.ALIGNMENT_ATTRIBUTE, RadioButtonGroupEditor.HORIZONTAL);
				} else if (ALIGNMENT_VERTICAL.equals(alignmentAttribute)) {
					oi.setAttribute(RadioButtonGroupEditor.ALIGNMENT_ATTRIBUTE, RadioButtonGroupEditor.VERTICAL);
				}
				ed = new RadioButtonGroupEditor(oi, getGuiFactory());
			} else {
				ed = new ComboBoxEditor(oi, getGuiFactory());
			}
		} else if (suppliesEditor(oi)) {
			// Item types without a dedicated editor are wrapped, and the item supplies the
			// component itself.
			ed = new WrapperItemEditor(oi);
		} else {
			// An item that supplies no component would ask this factory again: its value is
			// shown read-only.
			ed = new LabelItemEditor(oi);
		}
		// Every editor built here, the wrapper included, is registered with its item before being
		// returned.
		oi.addEditor(ed);
		return ed;
	}

	protected Editor createEditor(OptionSection section) {
		return new SectionEditor2(section, this);
	}



	/**
	 * True if the item's class overrides one of OptionItem's getEditor methods, whose defaults
	 * come back to this factory.
	 */
	private static boolean suppliesEditor(OptionItem oi) {
		try {
			return oi.getClass().getMethod("getEditor", new Class[0]).getDeclaringClass() != OptionItem.class
					|| oi.getClass().getMethod("getEditor", new Class[] {GuiFactory.class, String.class}).getDeclaringClass() != OptionItem.class;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	/**
	 * True only for a Boolean holding true; null or any other type gives false.
	 */
	private boolean asBoolean(Object a) {
		try {
			return (a != null && a instanceof Boolean && (Boolean)a);
		} catch (Exception e) {
			System.err.println("WARNING: YUtil.getBool cannot convert to boolean");
			return false;
		}
	}


	/**
	 * Turns the checked ClassNotFoundException into an Error, so callers need not declare or catch
	 * it.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Each style constant is a distinct instance; neither class overrides equals, so the style
	 * checks in createEditor match by identity.
	 */
	private static final class EditorStyles {
		private static final class ChoiceStyle {
			public static final ChoiceStyle comboBoxStyle = new ChoiceStyle();
			public static final ChoiceStyle radioButtonsStyle = new ChoiceStyle();
		}

		private static final class TextStyle {
			public static final TextStyle textAreaStyle = new TextStyle();
			public static final TextStyle textFieldStyle = new TextStyle();
		}
	}

	/**
	 * Shows the item's value read-only as label text; the label is created on first use by any
	 * method that needs it.
	 */
	final static class LabelItemEditor extends AbstractItemEditor {
		private JLabel label = null;
		private Object value = null;

		public LabelItemEditor(OptionItem item) {
			super(item);
			// An undefined item value leaves the label unset, so it shows no text until setValue
			// is called.
			if(!item.isValueUndefined()) {
				setValue(item.getValue());
			}
		}

		/**
		 * This editor never reports an undefined value, and setValueUndefined below ignores its
		 * argument.
		 */
		public boolean isValueUndefined() {
			return false;
		}

		public void setValueUndefined(boolean undefined) {
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object o) {
			value = o;
			ensureLabel();
			// A null value shows as an empty label instead of the text "null".
			label.setText(value != null ? value.toString() : "");
		}

		public boolean isEnabled() {
			ensureLabel();
			return label.isEnabled();
		}

		public void setEnabled(boolean enable) {
			ensureLabel();
			label.setEnabled(enable);
		}

		public JComponent getComponent() {
			ensureLabel();
			return label;
		}

		private void ensureLabel() {
			if(label == null) {
				label = new JLabel();
				// Lets code holding only the label find the editor that owns it.
				label.putClientProperty("DefaultEditorFactory.editor", this);
			}
		}

	}

	/**
	 * Uses the component supplied by the item as both the value and the displayed component.
	 */
	final static class ComponentItemEditor extends AbstractItemEditor {
		private JComponent component;
		public ComponentItemEditor(ComponentOptionItem coi) {
			super(coi);
			this.component = coi.getEditor();
		}
		
		public Object getValue() {
			return component;
		}

		public void setValue(Object o) {
			Object oldValue = getValue();
			// Compares by identity; setting the same component again neither updates the item nor
			// fires an event.
			if (oldValue!=o) {
				item.setValue(o);
				this.component = (JComponent) o;
				publishValueChange(oldValue, o);
			}
		}

		public boolean isEnabled() {
			return component.isEnabled();
		}

		public void setEnabled(boolean enable) {
			boolean wasEnabled= isEnabled();
			// Publishes only on a real change, and reports the state read back from the component
			// as the new value.
			if (wasEnabled!=enable) {
				component.setEnabled(enable);
				publishEnabledChange(wasEnabled, isEnabled());
			}
		}

		public boolean isValueUndefined() {
			return item.isValueUndefined();
		}

		public void setValueUndefined(boolean undefined) {
			boolean wasUndefined= isValueUndefined();
			if (wasUndefined!=undefined) {
				item.setValueUndefined(undefined);
				publishValueUndefinedChange(wasUndefined, undefined);
			}
		}

		public JComponent getComponent() {
			return component;
		}
	}

	/**
	 * A non-static inner class because getComponent reads the enclosing factory's GUI factory; all
	 * state lives in the item.
	 */
	final class WrapperItemEditor implements ItemEditor {
		private final OptionItem item;

		public WrapperItemEditor(OptionItem item) {
			this.item = item;
		}

		public OptionItem getItem() {
			return item;
		}

		/**
		 * Always auto-commits and auto-adopts, and the setters ignore their argument, since values
		 * go straight to and from the item.
		 */
		public boolean isAutoCommit() {
			return true;
		}

		public void setAutoCommit(boolean autoCommit) {
			/* nothing */
		}

		public boolean isAutoAdopt() {
			return true;
		}

		public void setAutoAdopt(boolean autoAdopt) {
			/* nothing */
		}

		public Object getValue() {
			return item.getValue();
		}

		public void setValue(Object value) {
			item.setValue(value);
		}

		public boolean isEnabled() {
			return item.isEnabled();
		}

		public void setEnabled(boolean enabled) {
			item.setEnabled(enabled);
		}

		public boolean isValueUndefined() {
			return item.isValueUndefined();
		}

		public void setValueUndefined(boolean undefined) {
			item.setValueUndefined(undefined);
		}

		/**
		 * Committing asks the item to take the value from its editor; adopting does nothing
		 * because reads already come from the item.
		 */
		public void commitValue() {
			item.adoptEditorValue();
		}

		public void adoptItemValue() {
			/* nothing */
		}

		public void resetValue() {
			item.resetValue();
		}

		public JComponent getComponent() {
			Object context = item.getAttribute(OptionItem.ATTRIBUTE_CONTEXT);
			// A missing or non-String context attribute is replaced with an empty string before
			// the item builds its component.
			if(!(context instanceof String)) {
				context = "";
			}
			JComponent component = item.getEditor(DefaultEditorFactory.this.getGuiFactory(), (String) context);
			component.putClientProperty("DefaultEditorFactory.editor", this);
			return component;
		}
	}


	/**
	 * A text editor whose shown text is always reformatted through its converter.
	 */
	private static final class ConvertingTextEditor extends TextItemEditor {
		private ConvertingTextEditor(OptionItem item, Map hints) {
			super(item, hints);
		}

		/**
		 * Round-trips the text through the converter so that the field shows the converter's own
		 * formatting of the parsed value.
		 */
		void setTextFromValue(String s, boolean append) {
			// normalizes the text by converting it to a value and back
			Object value = converter.convertToObject(s, item.getClassType());
			if (value != null) {
				s = converter.convertToString(value, value.getClass());
			} else {
				// A text that doesn't parse gives null, which is formatted as type Object; that
				// Class is looked up once and cached in objectClass.
				s = converter.convertToString(value, DefaultEditorFactory.objectClass != null ? DefaultEditorFactory.objectClass : (DefaultEditorFactory.objectClass = DefaultEditorFactory.classForName("java.lang.Object")) );
			}
			super.setTextFromValue(s, append);
			// prevent unnecessary update if text didn't change
			if (!textField.getText().equals(s)) {
				textField.setText(s);
			}
		}

		public static ConvertingTextEditor createDecimalEditor(OptionItem oi, Map hints) {
			Locale locale = (Locale) oi.getAttribute(DoubleOptionItem.ATTRIBUTE_LOCALE);
			Object minValue = oi.getAttribute(DoubleOptionItem.ATTRIBUTE_MIN_VALUE);
			Object maxValue = oi.getAttribute(DoubleOptionItem.ATTRIBUTE_MAX_VALUE);
	
			BigDecimal min = DoubleStringConverter.MIN_DOUBLE;
			if (minValue instanceof Double) {
				// Goes through the Double's string form, so 0.1 becomes exactly the BigDecimal 0.1
				// and not the longer binary expansion of the double.
				min = new BigDecimal(minValue.toString());
			}
			BigDecimal max = DoubleStringConverter.MAX_DOUBLE;
			if (maxValue instanceof Double) {
				max = new BigDecimal(maxValue.toString());
			}
	
			if (hints == null) {
				hints = new HashMap();
			}
			// Holds the map that is never null, passed to the constructor and restored below.
			final Map ls = hints;

			DoubleStringConverter converter = new DoubleStringConverter(locale, min, max);
			boolean hasConverter = ls.containsKey(StringBasedOptionItem.ATTRIBUTE_CONVERTER);
			final Object oldValue = ls.get(StringBasedOptionItem.ATTRIBUTE_CONVERTER);
			// The converter with these bounds is visible only while the editor is constructed; the
			// earlier entry is put back, or removed, once the document is set.
			ls.put(StringBasedOptionItem.ATTRIBUTE_CONVERTER, converter);

			ConvertingTextEditor textEditor = new ConvertingTextEditor(oi, ls);
			DecimalDocument document = new DecimalDocument(locale);
			Object unsigned = oi.getAttribute(DoubleOptionItem.ATTRIBUTE_UNSIGNED);
			if (Boolean.TRUE.equals(unsigned)) {
				document.setUnsigned(true);
			}
			textEditor.setDocument(document);
			if (hasConverter) {
				ls.put(StringBasedOptionItem.ATTRIBUTE_CONVERTER, oldValue);
			} else {
				ls.remove(StringBasedOptionItem.ATTRIBUTE_CONVERTER);
			}
	
			return textEditor;
		}


		public static ConvertingTextEditor createIntegerEditor(OptionItem oi, Map hints) {
			final Object minValue = oi.getAttribute(IntOptionItem.ATTRIBUTE_MIN_VALUE);
			final Object maxValue = oi.getAttribute(IntOptionItem.ATTRIBUTE_MAX_VALUE);

			// A missing bound falls back to the converter's default; for example min 5 with no max
			// gives the range 5 to IntStringConverter.MAX_VALUE.
			BigInteger min = IntStringConverter.MIN_VALUE;
			if (minValue instanceof Integer) {
				min = new BigInteger(minValue.toString());
			}
	
			BigInteger max = IntStringConverter.MAX_VALUE;
			if (maxValue instanceof Integer) {
				max = new BigInteger(maxValue.toString());
			}

			if (hints == null) {
				hints = new HashMap();
			}
			final Map ls = hints;

			IntStringConverter converter = new IntStringConverter(min, max);
			// Same temporary hint swap as in createDecimalEditor, under the StringOptionItem key.
			boolean hasConverter = ls.containsKey(StringOptionItem.ATTRIBUTE_CONVERTER);
			final Object oldValue = ls.get(StringOptionItem.ATTRIBUTE_CONVERTER);
			ls.put(StringOptionItem.ATTRIBUTE_CONVERTER, converter);

			ConvertingTextEditor textEditor = new ConvertingTextEditor(oi, ls);
			IntegerDocument document = new IntegerDocument();
			Object unsigned = oi.getAttribute(IntOptionItem.ATTRIBUTE_UNSIGNED);
			if (Boolean.TRUE.equals(unsigned)) {
				document.setUnsigned(true);
			}
			textEditor.setDocument(document);
			if (hasConverter) {
				ls.put(StringOptionItem.ATTRIBUTE_CONVERTER, oldValue);
			} else {
				ls.remove(StringOptionItem.ATTRIBUTE_CONVERTER);
			}
			return textEditor;
		}
	}

	/**
	 * Cache for the Object class used by ConvertingTextEditor; it is null until first needed.
	 */
	static Class objectClass;
}
