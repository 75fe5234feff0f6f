/*
 * Wraps the text-item editing of the base class around a multi-line, word-wrapping JTextArea, and
 * hands out a scroll pane around that area as the component.
 */
package ui.option;

import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Edits text in a text area of {@link StringOptionItem#ATTRIBUTE_ROWS} rows;
 * not editable for comments.
 */
public class TextAreaEditor extends TextItemEditor {

  private final JScrollPane scrollPane;

  public TextAreaEditor(OptionItem item, Map hints) {
    this(item, hints, true);
  }

  public TextAreaEditor(OptionItem item, Map hints, boolean editable) {
    super(item, hints, new JTextArea());
    JTextArea area = (JTextArea) textField;
    Object rows = item.getAttribute(StringOptionItem.ATTRIBUTE_ROWS);
    // A rows attribute that is absent or not an Integer gives three rows.
    area.setRows(rows instanceof Integer ? ((Integer) rows).intValue() : 3);
    area.setLineWrap(true);
    area.setWrapStyleWord(true);
    area.setEditable(editable);
    scrollPane = new JScrollPane(area);
  }

  public JComponent getComponent() {
    return scrollPane;
  }
}
