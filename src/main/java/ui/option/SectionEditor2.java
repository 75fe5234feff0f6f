/*
 * Lays out one option section as a two-column form: each item gets an editor from the factory,
 * added to this compound editor and placed in its own row. Items that want a visible name get a
 * localised label in column 0 and the editor in column 1, stretched by weight 1; the others span
 * both columns.
 */
package ui.option;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The form of one section: a row per item, with the localised item name
 * left of the item's editor.
 */
class SectionEditor2 extends DefaultCompoundEditor {

  private final JPanel panel;

  SectionEditor2(OptionSection section, DefaultEditorFactory factory) {
    super(section.itemCount());
    GuiFactory guiFactory = factory.getGuiFactory();
    panel = new JPanel(new ColumnAlignedLayout());
    int row = 0;
    for (; row < section.itemCount(); row++) {
      OptionItem item = section.item(row);
      ItemEditor editor = factory.createEditor(item);
      addEditor(editor);
      JComponent component = editor.getComponent();
      String key = EditorUtils.getResourceKey(item);
      String tipText = item.getTipText();
      if (tipText == null) {
        // The key plus ".TOOLTIP" is looked up with a null fallback, so an item with neither tip
        // text nor such a resource may get no tooltip.
        tipText = EditorUtils.localize(guiFactory, key + ".TOOLTIP", null);
      }
      component.setToolTipText(tipText);
      if (item.wantsVisibleName()) {
        JLabel label = new JLabel(EditorUtils.localize(guiFactory, key, item.getName()));
        label.setLabelFor(component);
        label.setToolTipText(tipText);
        panel.add(label, cell(0, row, 1, 0, GridBagSpec.FILL_NONE));
        panel.add(component, cell(1, row, 1, 1, GridBagSpec.FILL_HORIZONTAL));
      } else {
        panel.add(component, cell(0, row, 2, 1, GridBagSpec.FILL_HORIZONTAL));
      }
    }
    // the glue row takes the remaining height, so the rows stay at the top
    GridBagSpec glue = cell(0, row, 2, 1, GridBagSpec.FILL_BOTH);
    glue.weightY = 1;
    panel.add(new JPanel(), glue);
  }

  private static GridBagSpec cell(int x, int y, int width, double weightX, int fill) {
    // Every cell is one row tall, anchored west, with no vertical weight and insets of 2 pixels
    // above and below and 6 pixels at the sides.
    return new GridBagSpec(x, y, width, 1, weightX, 0, GridBagSpec.ANCHOR_WEST, fill,
        new Insets(2, 6, 2, 6), 0, 0);
  }

  public JComponent getComponent() {
    return panel;
  }
}
