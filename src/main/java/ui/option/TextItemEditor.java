/*
 * Keeps a text component and the editor's value in step in both directions. Document edits reach
 * textChanged, which sets the value only when the text converts, and value changes reach showValue
 * through valueChanged. The updating flag is raised around each direction, so one side's update
 * does not echo back into the other. An undefined value shows as empty text on a separate
 * background.
 */
package ui.option;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import y.util.ObjectStringConversion;
import y.util.ObjectStringConverter;

/**
 * Edits a value as text. The text is converted with the converter given as
 * hint or item attribute {@link StringBasedOptionItem#ATTRIBUTE_CONVERTER},
 * else with {@link ObjectStringConversion}, for the item's class type. Every
 * text that converts becomes the value; when the field loses the focus, it
 * shows the value's own text again.
 */
public class TextItemEditor extends AbstractItemEditor {

  ObjectStringConverter converter;
  JTextComponent textField;
  private boolean updating;
  private Color background;
  private final DocumentListener documentListener = new DocumentListener() {
    public void insertUpdate(DocumentEvent e) {
      textChanged();
    }

    public void removeUpdate(DocumentEvent e) {
      textChanged();
    }

    public void changedUpdate(DocumentEvent e) {
      textChanged();
    }
  };

  public TextItemEditor(OptionItem item, Map hints) {
    this(item, hints, new JTextField());
  }

  public TextItemEditor(OptionItem item, Map hints, JTextField textField) {
    this(item, hints, (JTextComponent) textField);
  }

  TextItemEditor(OptionItem item, Map hints, JTextComponent textField) {
    super(item);
    // A hint wins over the item attribute, which wins over the shared ObjectStringConversion
    // instance; an entry that is no ObjectStringConverter is skipped at either level.
    Object c = hints != null ? hints.get(StringBasedOptionItem.ATTRIBUTE_CONVERTER) : null;
    if (!(c instanceof ObjectStringConverter)) {
      c = item.getAttribute(StringBasedOptionItem.ATTRIBUTE_CONVERTER);
    }
    this.converter = c instanceof ObjectStringConverter
        ? (ObjectStringConverter) c : ObjectStringConversion.getInstance();
    this.textField = textField;
    this.background = textField.getBackground();
    textField.getDocument().addDocumentListener(documentListener);
    textField.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent e) {
        if (!isValueUndefined()) {
          showValue();
        }
      }
    });
    setValue(item.getValue());
    setValueUndefined(item.isValueUndefined());
    setEnabled(item.isEnabled());
  }

  /**
   * Replaces the text, or adds to it if <code>append</code> is set.
   */
  void setTextFromValue(String text, boolean append) {
    if (text == null) {
      text = "";
    }
    if (append) {
      textField.setText(textField.getText() + text);
    } else if (!text.equals(textField.getText())) {
      textField.setText(text);
    }
  }

  /**
   * Sets the document of the text field and shows the value in it.
   */
  public void setDocument(Document document) {
    // The listener moves to the new document, so edits in the old one no longer reach textChanged.
    textField.getDocument().removeDocumentListener(documentListener);
    textField.setDocument(document);
    document.addDocumentListener(documentListener);
    if (!isValueUndefined()) {
      showValue();
    }
  }

  private void showValue() {
    Object value = getValue();
    // This makes textChanged ignore the document events that setText fires, so the value's text
    // does not feed back into the value.
    updating = true;
    try {
      // A null value shows as empty text and is never passed to the converter.
      setTextFromValue(value != null ? converter.convertToString(value, item.getClassType()) : "", false);
    } finally {
      updating = false;
    }
  }

  void valueChanged() {
    // While textChanged is storing a value, the typed text is kept, so "1.50" is not replaced by a
    // value text of "1.5" until the focus is lost.
    if (!updating) {
      showValue();
    }
  }

  private void textChanged() {
    if (updating) {
      return;
    }
    Object newValue;
    try {
      // Text that fails to convert throws IllegalArgumentException, which leaves the value as it
      // is, so partial input can be typed.
      newValue = converter.convertToObject(textField.getText(), item.getClassType());
    } catch (IllegalArgumentException e) {
      // not (yet) a valid text: the value stays
      return;
    }
    updating = true;
    try {
      // Convertible text also clears the undefined state; with updating set, setValueUndefined
      // does not rewrite the text.
      setValueUndefined(false);
      setValue(newValue);
    } finally {
      updating = false;
    }
  }

  public void setValueUndefined(boolean undefined) {
    if (undefined != isValueUndefined()) {
      if (undefined) {
        // Clearing the text must not be read as an edit, or the empty text would reach the
        // converter.
        updating = true;
        textField.setText("");
        updating = false;
      } else if (!updating) {
        showValue();
      }
      textField.setBackground(undefined ? LafDefaults.getUndefinedBackground() : background);
      super.setValueUndefined(undefined);
    }
  }

  public boolean isEnabled() {
    return textField.isEnabled();
  }

  public void setEnabled(boolean enabled) {
    boolean old = isEnabled();
    if (old != enabled) {
      textField.setEnabled(enabled);
      publishEnabledChange(old, enabled);
    }
  }

  public JComponent getComponent() {
    return textField;
  }
}
