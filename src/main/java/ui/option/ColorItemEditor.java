/*
 * Edits a Color through a button whose icon paints the value, using the undefined color when the
 * value is undefined or null. Clicking opens the color chooser, titled with the item's localised
 * name. A chosen color becomes the value and marks it defined, while a null result changes
 * nothing. Value and undefined-state changes both repaint the button so the swatch stays current.
 */
package ui.option;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * Edits a Color with a button that shows it and opens an
 * {@link ExtendedColorChooser}.
 */
public class ColorItemEditor extends AbstractItemEditor {

  private final JButton button;

  public ColorItemEditor(ColorOptionItem item, final GuiFactory guiFactory) {
    super(item);
    button = new JButton(new Icon() {
      public void paintIcon(Component c, Graphics g, int x, int y) {
        g.setColor(isValueUndefined() || getValue() == null ? OptionItem.COLOR_UNDEFINED : (Color) getValue());
        g.fillRect(x, y, getIconWidth(), getIconHeight());
        g.setColor(Color.black);
        // drawRect covers width plus one pixels, so the outline is drawn one pixel smaller to stay
        // inside the 32 by 12 swatch.
        g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
      }

      public int getIconWidth() {
        return 32;
      }

      public int getIconHeight() {
        return 12;
      }
    });
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String title = EditorUtils.localize(guiFactory, EditorUtils.getResourceKey(getItem()), getItem().getName());
        Color color = ExtendedColorChooser.showDialog(button, title, (Color) getValue());
        if (color != null) {
          setValue(color);
          setValueUndefined(false);
        }
      }
    });
    // The button must already exist here, since valueChanged and the overridden setValueUndefined
    // both repaint it.
    setValue(item.getValue());
    setValueUndefined(item.isValueUndefined());
    setEnabled(item.isEnabled());
  }

  void valueChanged() {
    button.repaint();
  }

  public void setValueUndefined(boolean undefined) {
    super.setValueUndefined(undefined);
    button.repaint();
  }

  public JComponent getComponent() {
    return button;
  }
}
