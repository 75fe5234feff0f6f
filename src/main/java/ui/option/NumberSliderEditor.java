/*
 * Edits an int or double option item with a slider and a text field that are kept in step. The
 * constructor picks an EditorBinding (IntBinding or DoubleBinding) that maps the item's number to
 * slider positions and to text. DoubleBinding multiplies by ten to the item's precision so that
 * fractional values land on integer positions. Slider moves and text commits (Enter, or a lasting
 * focus loss) go to EditorBinding.update with a source code, which updates the other widget and
 * commits through setValue. setValue fires a vetoable change first and, if it is vetoed, puts both
 * widgets back to the old value. Each listener carries an active flag that the code switches off
 * while it writes to the widgets itself, so those writes do not loop back into update.
 */
package ui.option;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyVetoException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import y.util.ObjectStringConverter;

class NumberSliderEditor extends AbstractItemEditor {
    // slider labels use 80% of the default label font size
    private static final float smallLabelFontSize = 
        (float)Math.rint(LafDefaults.getFontSize("Label.font") * 0.8);

    /**
     * Source codes for EditorBinding.update: the slider moved, the text was committed, or both
     * widgets are to be rewritten from a value without committing it.
     */
    private static final byte UPDATE_SLIDER = 0;
    private static final byte UPDATE_TEXT = 1;
    private static final byte UPDATE_RESET = 2;
    
    /**
     * Chosen by the constructor; does all conversion between the value, the slider position and
     * the text.
     */
    private final EditorBinding binding;    
    private final JPanel panel;
    private final JSlider slider;
    private final JTextField textField;
    private final TextFieldListener textListener;
    private final SliderListener sliderListener;
    /**
     * May be null, in which case localize returns label keys unchanged.
     */
    private final GuiFactory factory;
    private final Map hints;
    /**
     * When true the text is blank and focus loss does not parse it.
     */
    private boolean valueUndefined;
    /**
     * Last committed value; while the slider is dragged the widgets run ahead of it.
     */
    private Number value;

    public static ItemEditor createIntEditor(final IntOptionItem item, 
        final Map hints, final GuiFactory factory) {
        return new NumberSliderEditor(item, hints, factory);
    }

    public static ItemEditor createDoubleEditor(final DoubleOptionItem item, 
        final Map hints, final GuiFactory factory) {
        return new NumberSliderEditor(item, hints, factory);
    }

    private NumberSliderEditor(final IntOptionItem item, final Map hints, 
        final GuiFactory factory) {
        super(item);
        this.factory = factory;
        this.binding = new IntBinding(item);
        this.panel = new JPanel(new GridBagLayout());
        this.textField = new JTextField(4);
        this.slider = new JSlider();
        this.hints = hints;
        // hints is assigned before this call because isSelectTextOnFocusGained reads it.
        this.textListener = 
        (isSelectTextOnFocusGained()) ? new SelectAllListener() 
        : new TextFieldListener();
        // Both listeners stay off while layout configures the slider and fills the text, so the
        // initial values do not fire update and commit back to the item.
        this.textListener.setActive(false);
        this.sliderListener = new SliderListener();
        this.sliderListener.setActive(false);
        layout();
        this.textListener.setActive(true);
        this.sliderListener.setActive(true);
    }

    private NumberSliderEditor(final DoubleOptionItem item, final Map hints, 
        final GuiFactory factory) {
        super(item);
        this.factory = factory;
        this.binding = new DoubleBinding(item);
        this.panel = new JPanel(new GridBagLayout());
        this.textField = new JTextField(4);
        this.slider = new JSlider();
        this.hints = hints;
        this.textListener = 
        (isSelectTextOnFocusGained()) ? new SelectAllListener() 
        : new TextFieldListener();
        this.textListener.setActive(false);
        this.sliderListener = new SliderListener();
        this.sliderListener.setActive(false);
        layout();
        this.textListener.setActive(true);
        this.sliderListener.setActive(true);
    }

    public Object getValue() {
        return this.value;
    }

    public void setValue(final Object value) {
        final Number oldValue = this.value;
        if (EditorUtils.differs(oldValue, value)) {
            try {
                // Listeners may veto before anything changes; on a veto the field keeps the old
                // value, the widgets are rewritten with it and no change is published.
                fireVetoableChange(PROPERTY_VALUE, oldValue, value);
            } catch (PropertyVetoException e) {
                // reset slider/text
                this.binding.update(oldValue, UPDATE_RESET);
                return;
            }
            this.value = (Number) value;
            // UPDATE_RESET only rewrites the widgets, so calling setValue from update does not
            // recurse; a null value makes setSliderValue throw IllegalArgumentException.
            this.binding.update(this.value, UPDATE_RESET);
            publishValueChange(oldValue, value);
        }
    }

    public boolean isEnabled() {
        return this.panel.isEnabled();
    }

    public void setEnabled(final boolean enabled) {
        final boolean oldEnabled = isEnabled();
        if (oldEnabled != enabled) {
            this.panel.setEnabled(enabled);
            this.slider.setEnabled(enabled);

            final Color c = LafDefaults.getColor((enabled) ? "Label.foreground"
                : "Label.disabledForeground");

            // The table holds the min and max JLabels put there by configureSlider; they are
            // recolored to the label or disabled-label foreground.
            final Dictionary table = this.slider.getLabelTable();
            labels: {
                if (table != null) {
                    for (final Enumeration en = table.keys(); 
                        en.hasMoreElements();) {
                        final Object o = table.get(en.nextElement());
                        if (o instanceof JComponent) {
                            ((JComponent) o).setForeground(c);
                            if (OptionItem.compatFlag != 0) {
                                break labels;
                            }
                        }
                    }
                }
                this.textField.setEnabled(enabled);
            }

            publishEnabledChange(oldEnabled, enabled);
        }
    }

    public boolean isValueUndefined() {
        return this.valueUndefined;
    }

    public void setValueUndefined(boolean undefined) {
        final boolean oldUndefined = isValueUndefined();
        if (oldUndefined != undefined) {
            this.valueUndefined = undefined;

            // Undefined shows an empty field on the undefined background. Going back to defined
            // restores the normal or inactive background but leaves the text for the next
            // updateText to fill.
            if (undefined) {
                this.textField.setBackground(LafDefaults.getUndefinedBackground());
                this.textField.setText("");
                    if (OptionItem.compatFlag != 0) {
                        this.textField.setBackground(isEnabled() ?
                        LafDefaults.getColor("TextField.background")
                        : LafDefaults.getColor("TextField.inactiveBackground"));
                    }
            } else {
                this.textField.setBackground(isEnabled() ?
                    LafDefaults.getColor("TextField.background")
                    : LafDefaults.getColor("TextField.inactiveBackground"));
            }
            publishValueUndefinedChange(oldUndefined, undefined);
        }
    }

    public JComponent getComponent() {
        return this.panel;
    }

    private boolean isSelectTextOnFocusGained() {
        // A non-null hints map takes precedence even when it lacks the key: with an empty map the
        // result is false whatever the item attribute says.
        boolean b = 
        (this.hints != null)
        ? Boolean.TRUE.equals(this.hints.get("ItemEditor.selectTextOnFocusGained"))
        : Boolean.TRUE.equals(this.item.getAttribute("ItemEditor.selectTextOnFocusGained"));
        while (OptionItem.compatFlag != 0) {
            b = Boolean.TRUE.equals(this.item.getAttribute("ItemEditor.selectTextOnFocusGained"));
            break;
        }

        return b;
    }

    private void layout() {
        this.textField.addFocusListener(this.textListener);
        this.textField.addKeyListener(this.textListener);
        this.textField.addMouseListener(this.textListener);

        this.slider.setPaintLabels(true);
        // Snapping to ticks of 1 keeps the slider on whole positions; for a double item one
        // position is 1/scale of a unit.
        this.slider.setMinorTickSpacing(1);
        this.slider.setSnapToTicks(true);
        this.slider.addChangeListener(this.sliderListener);

        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = .5;
        this.panel.add(this.slider, gbc);

        final GridBagConstraints gbc2 = new GridBagConstraints();
        gbc2.insets.left = 10;
        gbc2.gridy = 0;
        gbc2.fill = GridBagConstraints.HORIZONTAL;
        gbc2.weightx = .5;
        this.panel.add(this.textField, gbc2);

        // The item value must be a non-null Number, since configureSlider passes it to
        // setSliderValue.
        this.value = (Number) this.item.getValue();
        this.binding.configureSlider(this.value);

        // The panel starts enabled and the editor defined, so these calls change nothing unless
        // the item is disabled or undefined.
        setValueUndefined(this.item.isValueUndefined());
        setEnabled(this.item.isEnabled());
        adjustSizes();
    }

    private void adjustSizes() {
        // The text field may grow to 500 wide at its preferred height, while the slider's
        // preferred width is cut to 100 so the two 0.5 weights share the extra space.
        final Dimension d1 = this.textField.getPreferredSize();
        d1.width = 500;
        this.textField.setMaximumSize(d1);
        final Dimension d2 = this.slider.getPreferredSize();
        d2.width = 100;
        this.slider.setPreferredSize(d2);
    }

    private static Locale getLocale(final OptionItem item) {
        return (Locale) item.getAttribute(DoubleOptionItem.ATTRIBUTE_LOCALE);
    }

    // resource keys are prefixed with the item's context and name
    private String localize(final String key) {
        // With context "layout", name "spacing" and key "min" the lookup key is
        // "layout.spacing.min". Without a context it is "spacing.min"; with a context and an empty
        // name it is "layout.min"; with neither it is just "min".
        final StringBuffer sb = new StringBuffer(100);
        final String context = (String) 
        this.item.getAttribute(OptionItem.ATTRIBUTE_CONTEXT);

        prefix: {
            if (context == null || context.length() == 0) {
                sb.append(this.item.getName());
                if (sb.length() <= 0) {
                    break prefix;
                }
                sb.append('.');
                if (OptionItem.compatFlag == 0) {
                    break prefix;
                }
            }
            sb.append(context).append('.');
            sb.append(this.item.getName());
            if (sb.charAt(sb.length() - 1) != '.') {
                sb.append('.');
            }
        }

        // Without a factory the key comes back unprefixed and is shown as plain label text.
        if (this.factory != null) {
            sb.append(key);
            return this.factory.getString(sb.toString());
        } else {
            return key;
        }
    }

    /**
     * Maps a double item onto an int slider by scale = 10^precision: with precision 2 the value
     * 3.14159 sits at position 314, and position 314 reads back as 3.14.
     */
    private final class DoubleBinding extends EditorBinding {
        final double minValue;
        final double maxValue;
        long scale;
        final int precision;
        ObjectStringConverter converter;

        public DoubleBinding(final DoubleOptionItem item) {
            Object value = item.getAttribute(DoubleOptionItem.ATTRIBUTE_MIN_VALUE);
            this.minValue = ((Number) value).doubleValue();
            value = item.getAttribute(DoubleOptionItem.ATTRIBUTE_MAX_VALUE);
            this.maxValue = ((Number) value).doubleValue();
            value = item.getAttribute(DoubleOptionItem.ATTRIBUTE_PRECISION);
            this.precision = ((Number) value).intValue();
            // Precision 0 leaves scale at 1; minValue*scale and maxValue*scale must fit in an int
            // to serve as slider bounds.
            long s = 1;
            for (int i = 0; i < this.precision; ++i) {
                s *= 10;
                if (OptionItem.compatFlag != 0) {
                    return;
                }
            }
            this.scale = s;
            this.converter = new DoubleStringConverter(getLocale(item),
            this.minValue, this.maxValue);
        }

        public DoubleBinding(final double minValue, final double maxValue, 
            final long scale) {
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.scale = scale;
            // This constructor takes scale as given and fixes precision at 1 whatever the scale.
            this.precision = 1;
            this.converter = new DoubleStringConverter(getLocale(NumberSliderEditor.this.item),
            minValue, maxValue);
        }

        ObjectStringConverter getConverter() {
            return this.converter;
        }

        void setSliderValue(final Number value) {
            if (value == null) {
                throw new IllegalArgumentException("Item value may not be null.");
            } else {
                // The slider listener is off around the move so a programmatic setValue does not
                // come back as an UPDATE_SLIDER.
                NumberSliderEditor.this.sliderListener.setActive(false);
                NumberSliderEditor.this.slider.setValue(
                    (int) Math.rint(value.doubleValue() * this.scale));
                NumberSliderEditor.this.sliderListener.setActive(true);
            }
        }

        Number getSliderValue() {
            return new Double(getSliderDoubleValue());
        }

        Number parseText() {
            // Read before parsing so the current slider value can replace text that does not
            // parse.
            final double sliderValue = getSliderDoubleValue();
            try {
                // The converter clamps to the item range and the text is rewritten in its normal
                // form, e.g. "7,50" with max 5 and ',' becomes 5.0, shown as "5,0".
                final Double d = (Double) this.converter.convertToObject(
                NumberSliderEditor.this.textField.getText(),
                (NumberSliderEditor.doubleClass == null) ? (NumberSliderEditor.doubleClass = NumberSliderEditor.classLiteral("java.lang.Double")) : NumberSliderEditor.doubleClass);
                NumberSliderEditor.this.textField.setText(this.converter.convertToString(d, (NumberSliderEditor.doubleClass == null) ? (NumberSliderEditor.doubleClass = NumberSliderEditor.classLiteral("java.lang.Double")) : NumberSliderEditor.doubleClass));
                return d;
            } catch (NumberFormatException e) {
                final Double d = new Double(sliderValue);
                NumberSliderEditor.this.textField.setText(this.converter.convertToString(d, (NumberSliderEditor.doubleClass == null) ? (NumberSliderEditor.doubleClass = NumberSliderEditor.classLiteral("java.lang.Double")) : NumberSliderEditor.doubleClass));
                return d;
            }
        }

        void configureSlider(final Number value) {
            // The document is set before updateText so the initial text goes through the
            // locale-aware model, which is also marked unsigned when the item attribute says so.
            final DecimalDocument textModel = 
            new DecimalDocument(getLocale(NumberSliderEditor.this.item));
            if (Boolean.TRUE.equals(NumberSliderEditor.this.item.getAttribute(DoubleOptionItem.ATTRIBUTE_UNSIGNED))) {
                textModel.setUnsigned(true);
            }
            NumberSliderEditor.this.textField.setDocument(textModel);
            final JLabel minLabel = new JLabel(getMinLabel(), JLabel.RIGHT);
            minLabel.setFont(minLabel.getFont().deriveFont(NumberSliderEditor.smallLabelFontSize));
            minLabel.setAlignmentX(JLabel.RIGHT_ALIGNMENT);
            final JLabel maxLabel = new JLabel(getMaxLabel(), JLabel.LEFT);
            maxLabel.setHorizontalAlignment(JLabel.LEFT);
            maxLabel.setAlignmentX(JLabel.RIGHT_ALIGNMENT);
            maxLabel.setFont(minLabel.getFont());
            // Label keys are scaled slider positions: min 0.5, max 2 and precision 1 give keys 5
            // and 20 and a slider range of 5 to 20.
            final Object minKey = 
            new Integer((int) Math.rint(this.minValue * this.scale));
            final Object maxKey = 
            new Integer((int) Math.rint(this.maxValue * this.scale));
            final Hashtable labelTable = new Hashtable(5);
            labelTable.put(minKey, minLabel);
            labelTable.put(maxKey, maxLabel);
            NumberSliderEditor.this.slider.setMinimum(((Integer) minKey).intValue());
            NumberSliderEditor.this.slider.setMaximum(((Integer) maxKey).intValue());
            NumberSliderEditor.this.slider.setLabelTable(labelTable);
            setSliderValue(value);
            updateText(value);
        }

        private double getSliderDoubleValue() {
            // Example with scale 10: position 25 gives 2.5, and the result is then clamped to the
            // item range.
            double d = NumberSliderEditor.this.slider.getValue() / (double) this.scale;
            if (d < this.minValue) {
                d = this.minValue;
                if (OptionItem.compatFlag == 0) {
                    return d;
                }
            }
            if (d > this.maxValue) {
                d = this.maxValue;
            }

            return d;
        }

        private String getMinLabel() {
            // Hints win over the item attribute. The attribute is used only when it is a String;
            // otherwise the bound itself is shown in the locale's format.
            if (NumberSliderEditor.this.hints != null && NumberSliderEditor.this.hints.containsKey(DefaultEditorFactory.ATTRIBUTE_MIN_VALUE_LABEL_TEXT)) {
                final String key = 
                (String) NumberSliderEditor.this.hints.get(DefaultEditorFactory.ATTRIBUTE_MIN_VALUE_LABEL_TEXT);
                return localize(key);
            } else if (NumberSliderEditor.this.item.getAttribute(DefaultEditorFactory.ATTRIBUTE_MIN_VALUE_LABEL_TEXT) instanceof String) {
                final String key = 
                (String) NumberSliderEditor.this.item.getAttribute(DefaultEditorFactory.ATTRIBUTE_MIN_VALUE_LABEL_TEXT);
                    return localize(key);
            } else {
                return this.converter.convertToString(
                new Double(this.minValue),
                (NumberSliderEditor.doubleClass == null) ? (NumberSliderEditor.doubleClass = NumberSliderEditor.classLiteral("java.lang.Double")) : NumberSliderEditor.doubleClass).toString();
            }
        }

        private String getMaxLabel() {
            if (NumberSliderEditor.this.hints != null && NumberSliderEditor.this.hints.containsKey(DefaultEditorFactory.ATTRIBUTE_MAX_VALUE_LABEL_TEXT)) {
                final String key = 
                (String) NumberSliderEditor.this.hints.get(DefaultEditorFactory.ATTRIBUTE_MAX_VALUE_LABEL_TEXT);
                return localize(key);
            } else if (NumberSliderEditor.this.item.getAttribute(DefaultEditorFactory.ATTRIBUTE_MAX_VALUE_LABEL_TEXT) instanceof String) {
                final String key = 
                (String) NumberSliderEditor.this.item.getAttribute(DefaultEditorFactory.ATTRIBUTE_MAX_VALUE_LABEL_TEXT);
                return localize(key);
            } else {
                return this.converter.convertToString(
                new Double(this.maxValue),
                (NumberSliderEditor.doubleClass == null) ? (NumberSliderEditor.doubleClass = NumberSliderEditor.classLiteral("java.lang.Double")) : NumberSliderEditor.doubleClass).toString();
            }
        }
    }

    /**
     * Int items use their values as slider positions directly, with no scaling.
     */
    private final class IntBinding extends EditorBinding {
        final int minValue;
        final int maxValue;
        final ObjectStringConverter converter;

        public IntBinding(final IntOptionItem item) {
            Object value = item.getAttribute(IntOptionItem.ATTRIBUTE_MIN_VALUE);
            this.minValue = ((Number) value).intValue();
            value = item.getAttribute(IntOptionItem.ATTRIBUTE_MAX_VALUE);
            this.maxValue = ((Number) value).intValue();
            this.converter = new IntStringConverter(this.minValue, 
            this.maxValue);
        }

        public IntBinding(final int minValue, final int maxValue) {
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.converter = new IntStringConverter(minValue, maxValue);
        }

        ObjectStringConverter getConverter() {
            return this.converter;
        }

        void setSliderValue(final Number value) {
            if (value == null) {
                throw new IllegalArgumentException("Item value may not be null.");
            } else {
                NumberSliderEditor.this.sliderListener.setActive(false);
                NumberSliderEditor.this.slider.setValue(value.intValue());
                NumberSliderEditor.this.sliderListener.setActive(true);
            }
        }

        Number getSliderValue() {
            return new Integer(NumberSliderEditor.this.slider.getValue());
        }

        Number parseText() {
            // Kept as the fallback that is written back when the text does not parse.
            final int sliderValue = NumberSliderEditor.this.slider.getValue();
            try {
                final Integer i = (Integer) this.converter.convertToObject(
                NumberSliderEditor.this.textField.getText(),
                (NumberSliderEditor.integerClass == null) ? (NumberSliderEditor.integerClass = NumberSliderEditor.classLiteral("java.lang.Integer")) : NumberSliderEditor.integerClass);
                NumberSliderEditor.this.textField.setText(this.converter.convertToString(i, (NumberSliderEditor.integerClass == null) ? (NumberSliderEditor.integerClass = NumberSliderEditor.classLiteral("java.lang.Integer")) : NumberSliderEditor.integerClass));
                return i;
            } catch (NumberFormatException e) {
                final Integer i = new Integer(sliderValue);
                NumberSliderEditor.this.textField.setText(this.converter.convertToString(i, (NumberSliderEditor.integerClass == null) ? (NumberSliderEditor.integerClass = NumberSliderEditor.classLiteral("java.lang.Integer")) : NumberSliderEditor.integerClass));
                return i;
            }
        }

        void configureSlider(Number value) {
            // Same setup as for doubles, but with an IntegerDocument and labels keyed at the raw
            // min and max.
            final IntegerDocument textModel = new IntegerDocument();
            if (Boolean.TRUE.equals(NumberSliderEditor.this.item.getAttribute(IntOptionItem.ATTRIBUTE_UNSIGNED))) {
                textModel.setUnsigned(true);
            }
            NumberSliderEditor.this.textField.setDocument(textModel);

            final JLabel minLabel = new JLabel(getMinLabel(), JLabel.RIGHT);
            minLabel.setFont(minLabel.getFont().deriveFont(NumberSliderEditor.smallLabelFontSize));
            minLabel.setAlignmentX(JLabel.RIGHT_ALIGNMENT);
            final JLabel maxLabel = new JLabel(getMaxLabel(), JLabel.LEFT);
            maxLabel.setHorizontalAlignment(JLabel.LEFT);
            maxLabel.setAlignmentX(JLabel.RIGHT_ALIGNMENT);
            maxLabel.setFont(minLabel.getFont());
            final Object minKey = new Integer(this.minValue);
            final Object maxKey = new Integer(this.maxValue);
            final Hashtable labelTable = new Hashtable(5);
            labelTable.put(minKey, minLabel);
            labelTable.put(maxKey, maxLabel);

            NumberSliderEditor.this.slider.setMinimum(this.minValue);
            NumberSliderEditor.this.slider.setMaximum(this.maxValue);
            NumberSliderEditor.this.slider.setLabelTable(labelTable);
            setSliderValue(value);
            updateText(value);
        }

        private String getMinLabel() {
            if (NumberSliderEditor.this.hints != null && NumberSliderEditor.this.hints.containsKey(DefaultEditorFactory.ATTRIBUTE_MIN_VALUE_LABEL_TEXT)) {
                final String key = 
                (String) NumberSliderEditor.this.hints.get(DefaultEditorFactory.ATTRIBUTE_MIN_VALUE_LABEL_TEXT);
                return localize(key);
            } else if (NumberSliderEditor.this.item.getAttribute(DefaultEditorFactory.ATTRIBUTE_MIN_VALUE_LABEL_TEXT) instanceof String) {
                final String key = 
                (String) NumberSliderEditor.this.item.getAttribute(DefaultEditorFactory.ATTRIBUTE_MIN_VALUE_LABEL_TEXT);
                return localize(key);
            } else {
                return this.converter.convertToString(
                new Integer(this.minValue),
                (NumberSliderEditor.integerClass == null) ? (NumberSliderEditor.integerClass = NumberSliderEditor.classLiteral("java.lang.Integer")) : NumberSliderEditor.integerClass).toString();
            }
        }

        private String getMaxLabel() {
            if (NumberSliderEditor.this.hints != null && NumberSliderEditor.this.hints.containsKey(DefaultEditorFactory.ATTRIBUTE_MAX_VALUE_LABEL_TEXT)) {
                final String key = 
                (String) NumberSliderEditor.this.hints.get(DefaultEditorFactory.ATTRIBUTE_MAX_VALUE_LABEL_TEXT);
                return localize(key);
            } else if (NumberSliderEditor.this.item.getAttribute(DefaultEditorFactory.ATTRIBUTE_MAX_VALUE_LABEL_TEXT) instanceof String) {
                final String key = 
                (String) NumberSliderEditor.this.item.getAttribute(DefaultEditorFactory.ATTRIBUTE_MAX_VALUE_LABEL_TEXT);
                return localize(key);
            } else {
                return this.converter.convertToString(
                new Integer(this.maxValue),
                (NumberSliderEditor.integerClass == null) ? (NumberSliderEditor.integerClass = NumberSliderEditor.classLiteral("java.lang.Integer")) : NumberSliderEditor.integerClass).toString();
            }
        }
    }

    /**
     * Shared syncing between slider, text and committed value; subclasses supply the conversion
     * and the slider mapping.
     */
    private abstract class EditorBinding {

        void update(final Number value, final byte source) {
            // UPDATE_SLIDER writes the text at once but commits only when the drag ends.
            // UPDATE_TEXT moves the slider, then commits. UPDATE_RESET and any other code rewrite
            // both widgets without committing, which is what setValue relies on.
            switch (source) {
                case UPDATE_SLIDER:
                updateText(value);
                // During a drag getValueIsAdjusting is true, so only the text follows; the release
                // fires one more change, and that one commits.
                if (!NumberSliderEditor.this.slider.getValueIsAdjusting()) {
                    setValue(value);
                    setValueUndefined(false);
                    if (OptionItem.compatFlag != 0) {
                        break;
                    }
                }
                return;
                // Falls out of the switch to the shared commit steps below.
                case UPDATE_TEXT:
                break;
                default:
                setSliderValue(value);
                updateText(value);
                return;
            }
            // A committed text value also clears the undefined state, so pressing Enter in a blank
            // field that holds a number makes the editor defined again.
            setSliderValue(value);
            setValue(value);
            setValueUndefined(false);
            if (OptionItem.compatFlag == 0) {
                return;
            }
            setSliderValue(value);
            updateText(value);
        }

        void updateText(final Number value) {
            // The text listener is switched off for the write, and a null conversion leaves the
            // field empty.
            NumberSliderEditor.this.textListener.setActive(false);
            final String numberText = getConverter().convertToString(value, (NumberSliderEditor.numberClass == null) ? (NumberSliderEditor.numberClass = NumberSliderEditor.classLiteral("java.lang.Number")) : NumberSliderEditor.numberClass);
            NumberSliderEditor.this.textField.setText((numberText != null) ? numberText : "");
            NumberSliderEditor.this.textListener.setActive(true);
        }

        abstract ObjectStringConverter getConverter();

        abstract void configureSlider(final Number value);

        abstract void setSliderValue(final Number value);

        abstract Number getSliderValue();

        abstract Number parseText();
    }

    private class SelectAllListener extends TextFieldListener {
        /**
         * Set by a mouse press and cleared at every focus gain, so focus that comes with a press
         * keeps the click's caret while keyboard focus selects all.
         */
        private boolean mouseDown = false;

        public SelectAllListener() {
            // empty
        }

        public void focusGained(final FocusEvent e) {
            if (!this.mouseDown) {
                NumberSliderEditor.this.textField.selectAll();
            }
            this.mouseDown = false;
        }

        public void mousePressed(final MouseEvent e) {
            this.mouseDown = true;
        }
    }

    private class TextFieldListener extends FlagHolder 
                implements FocusListener, KeyListener, MouseListener {
        public void focusGained(final FocusEvent e) {
            // empty
        }

        public void focusLost(final FocusEvent e) {
            // Temporary losses, such as focus moving to another window, and the undefined state
            // are ignored, so a blank field is never parsed here.
            if (isActive() && !NumberSliderEditor.this.isValueUndefined() && 
            !e.isTemporary()) {
                NumberSliderEditor.this.binding.update(NumberSliderEditor.this.binding.parseText(), UPDATE_TEXT);
                // Caret goes back to 0 so the start of the number stays visible.
                NumberSliderEditor.this.textField.setCaretPosition(0);
            }
        }

        public void keyPressed(KeyEvent e) {
            // Only a bare Enter commits; Enter with Shift, Ctrl or another modifier is ignored.
            if (isActive() && KeyEvent.VK_ENTER == e.getKeyCode() && 
                e.getModifiers() == 0) {
                NumberSliderEditor.this.binding.update(NumberSliderEditor.this.binding.parseText(), UPDATE_TEXT);
            }
        }

        public void keyTyped(KeyEvent e) {
            // empty
        }

        public void keyReleased(KeyEvent e) {
            // empty
        }

        public void mouseClicked(MouseEvent e) {
            // empty
        }

        public void mousePressed(MouseEvent e) {
            // empty
        }

        public void mouseReleased(MouseEvent e) {
            // empty
        }

        public void mouseEntered(MouseEvent e) {
            // empty
        }

        public void mouseExited(MouseEvent e) {
            // empty
        }
    }

    private final class SliderListener extends FlagHolder implements ChangeListener {
        public void stateChanged(final ChangeEvent e) {
            if (isActive()) {
                // Each change sends the slider's current value as an UPDATE_SLIDER.
                NumberSliderEditor.this.binding.update(NumberSliderEditor.this.binding.getSliderValue(), UPDATE_SLIDER);
            }
        }
    }

    /**
     * Active flag, true by default, that the editor turns off to ignore events caused by its own
     * widget writes.
     */
    private static class FlagHolder {
        private boolean active = true;

        public FlagHolder() {
            // empty
        }

        public boolean isActive() {
            return this.active;
        }

        public void setActive(final boolean active) {
            this.active = active;
        }
    }

    /**
     * Class objects resolved by classLiteral on first use and then reused; a missing class becomes
     * NoClassDefFoundError.
     */
    static Class numberClass;
    static Class integerClass;
    static Class doubleClass;

    static Class classLiteral(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
