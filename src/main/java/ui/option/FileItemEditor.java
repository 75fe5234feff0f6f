/*
 * Adds a browse button beside the text field inherited from TextItemEditor and returns both in one
 * panel as the component. The button opens a file chooser starting at the current value's path. An
 * approved choice becomes the value as a path string and marks it defined. For a PathOptionItem
 * the chooser picks only directories.
 */
package ui.option;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * Edits a path in a text field, with a button that opens a file chooser;
 * for a {@link PathOptionItem} the chooser selects directories.
 */
public class FileItemEditor extends TextItemEditor {

  private final JPanel panel;
  private final JButton button;

  public FileItemEditor(OptionItem item, Map hints) {
    super(item, hints);
    button = new JButton("...");
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        choose();
      }
    });
    panel = new JPanel(new BorderLayout());
    panel.add(textField, BorderLayout.CENTER);
    panel.add(button, BorderLayout.EAST);
    button.setEnabled(isEnabled());
  }

  private void choose() {
    Object path = getValue();
    // With a null value the chooser opens at its default directory.
    JFileChooser chooser = new JFileChooser(path != null ? new File(path.toString()) : null);
    if (item instanceof PathOptionItem) {
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    }
    if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
      setValue(chooser.getSelectedFile().getPath());
      setValueUndefined(false);
    }
  }

  public void setEnabled(boolean enabled) {
    // If this runs before the button exists, as during construction, the check skips it, and the
    // constructor later copies isEnabled onto the button.
    if (button != null) {
      button.setEnabled(enabled);
    }
    super.setEnabled(enabled);
  }

  public JComponent getComponent() {
    return panel;
  }
}
