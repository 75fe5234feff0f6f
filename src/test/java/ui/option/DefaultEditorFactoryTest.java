/*
 * Exercises DefaultEditorFactory: which Swing component each kind of option item gets, and how a
 * value moves between component, editor and item. Editing a component changes only the editor's
 * value. commitValue writes that value to the item, adoptItemValue reloads it from the item, and
 * resetValue returns both to the item's starting value. Further tests cover undefined values,
 * vetoed changes, locale formatting, bounds, and items that supply their own component.
 */
package ui.option;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.beans.PropertyVetoException;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.Test;

public class DefaultEditorFactoryTest {

  private final DefaultEditorFactory factory = new DefaultEditorFactory();

  /**
   * Depth-first search that checks the component itself before its children, visiting children in
   * order. Returns the first match, or null when the tree holds none.
   */
  static Component find(Component c, Class type) {
    if (type.isInstance(c)) {
      return c;
    }
    if (c instanceof Container) {
      Component[] children = ((Container) c).getComponents();
      for (int i = 0; i < children.length; i++) {
        Component found = find(children[i], type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  @Test
  public void handlerFormHasATabPerSection() {
    // The shared handler yields a tabbed form with two sections, the second titled MORE. The form
    // registers itself among the handler's editors, and its section editors hold six item editors
    // in all.
    OptionHandler oh = OptionHandlerTest.handler();
    Editor form = factory.createEditor(oh);
    JTabbedPane tabs = (JTabbedPane) form.getComponent();
    assertEquals(2, tabs.getTabCount());
    assertEquals("MORE", tabs.getTitleAt(1));
    assertTrue(oh.getEditors().contains(form));
    int items = 0;
    for (Iterator it = ((CompoundEditor) form).editors(); it.hasNext();) {
      items += ((CompoundEditor) it.next()).editorCount();
    }
    assertEquals(6, items);

    // A handler holding a single bool gets a plain form without tabs.
    OptionHandler flat = new OptionHandler("F");
    flat.addBool("B", true);
    Editor flatForm = factory.createEditor(flat);
    assertFalse(flatForm.getComponent() instanceof JTabbedPane);
    JCheckBox box = (JCheckBox) find(flatForm.getComponent(), JCheckBox.class);
    // The click changes only the box, so the item keeps true until commitValue writes false.
    box.doClick();
    assertTrue(flat.getBool("B"));
    flatForm.commitValue();
    assertFalse(flat.getBool("B"));
    box.doClick();
    flatForm.adoptItemValue();
    assertFalse(box.isSelected());
    // resetValue restores true, the value B was created with, in both the item and the box.
    flatForm.resetValue();
    assertTrue(flat.getBool("B"));
    assertTrue(box.isSelected());
  }

  @Test
  public void textEditorCommitsAndCancels() {
    StringOptionItem item = new StringOptionItem("S", "a");
    ItemEditor ed = factory.createEditor(item);
    JTextField field = (JTextField) ed.getComponent();
    assertEquals("a", field.getText());
    // Typing updates the editor's value at once, but the item keeps "a" until the commit.
    field.setText("b");
    assertEquals("b", ed.getValue());
    assertEquals("a", item.getValue());
    ed.commitValue();
    assertEquals("b", item.getValue());
    field.setText("c");
    ed.adoptItemValue();
    assertEquals("b", field.getText());
    // Item changes reach the field without a call to adoptItemValue.
    item.setValue("d");
    assertEquals("d", field.getText());
    // An undefined item shows an empty field, and defining it again brings back "d".
    item.setValueUndefined(true);
    assertEquals("", field.getText());
    item.setValueUndefined(false);
    assertEquals("d", field.getText());
    // Committing typed text into an undefined item makes it defined again.
    item.setValueUndefined(true);
    field.setText("e");
    ed.commitValue();
    assertFalse(item.isValueUndefined());
    assertEquals("e", item.getValue());
  }

  @Test
  public void autoCommitEditorAdoptsADefinedValue() {
    StringOptionItem item = new StringOptionItem("S", "a");
    ItemEditor ed = factory.createEditor(item);
    // With auto adopt off, only the explicit adoptItemValue below pulls "b" into the field, and
    // the item stays defined afterwards.
    ed.setAutoCommit(true);
    ed.setAutoAdopt(false);
    ed.setValueUndefined(true);
    item.setValue("b");
    item.setValueUndefined(false);
    ed.adoptItemValue();
    assertFalse(item.isValueUndefined());
    assertEquals("b", ((JTextField) ed.getComponent()).getText());
  }

  @Test
  public void numberEditors() {
    // A bounded int item (0 to 10) gets a slider editor. Moving the slider updates both the editor
    // value and the text field beside it.
    IntOptionItem bounded = new IntOptionItem("I", 5, 0, 10);
    ItemEditor slider = factory.createEditor(bounded);
    assertTrue(slider instanceof NumberSliderEditor);
    ((JSlider) find(slider.getComponent(), JSlider.class)).setValue(8);
    assertEquals(new Integer(8), slider.getValue());
    assertEquals("8", ((JTextField) find(slider.getComponent(), JTextField.class)).getText());
    slider.commitValue();
    assertEquals(new Integer(8), bounded.getValue());

    // The German locale shows 1.5 as "1,5", and here the slider position 25 reads as 2.5.
    DoubleOptionItem factor = new DoubleOptionItem("D", 1.5, 0.1, 10);
    factor.setAttribute(DoubleOptionItem.ATTRIBUTE_LOCALE, Locale.GERMANY);
    ItemEditor doubleSlider = factory.createEditor(factor);
    assertEquals("1,5", ((JTextField) find(doubleSlider.getComponent(), JTextField.class)).getText());
    ((JSlider) find(doubleSlider.getComponent(), JSlider.class)).setValue(25);
    assertEquals(2.5, ((Double) doubleSlider.getValue()).doubleValue(), 1e-9);

    // the free text field shows exponents, and a bound clamps what is typed
    DoubleOptionItem free = new DoubleOptionItem("F", 1.5E-4);
    free.setAttribute(DoubleOptionItem.ATTRIBUTE_LOCALE, Locale.US);
    JTextField freeField = (JTextField) factory.createEditor(free).getComponent();
    assertEquals("1.5E-4", freeField.getText());
    DoubleOptionItem min = new DoubleOptionItem("M", 3);
    min.setAttribute(DoubleOptionItem.ATTRIBUTE_MIN_VALUE, new Double(2));
    ItemEditor minEditor = factory.createEditor(min);
    ((JTextField) minEditor.getComponent()).setText("1");
    assertEquals(new Double(2), minEditor.getValue());

    // For an unsigned item, "-3" is not taken and the value stays 4, while "42" is accepted.
    IntOptionItem unsigned = new IntOptionItem("U", 4);
    unsigned.setAttribute(IntOptionItem.ATTRIBUTE_UNSIGNED, Boolean.TRUE);
    ItemEditor intText = factory.createEditor(unsigned);
    ((JTextField) intText.getComponent()).setText("-3");
    assertEquals(new Integer(4), intText.getValue());
    ((JTextField) intText.getComponent()).setText("42");
    assertEquals(new Integer(42), intText.getValue());
  }

  @Test
  public void choiceEditors() {
    // Choosing index 2 yields "c", and committing sets the item's index to 2.
    EnumOptionItem combo = new EnumOptionItem("E", new String[] {"a", "b", "c"}, 0);
    ItemEditor comboEditor = factory.createEditor(combo);
    ((JComboBox) comboEditor.getComponent()).setSelectedIndex(2);
    assertEquals("c", comboEditor.getValue());
    comboEditor.commitValue();
    assertEquals(2, combo.getIndex());

    EnumOptionItem radio = new EnumOptionItem("R", new String[] {"a", "b"}, 0);
    // The radio style gives one button per choice, in choice order, as the first children of the
    // editor's component.
    radio.setAttribute(DefaultEditorFactory.ATTRIBUTE_ENUM_STYLE, DefaultEditorFactory.STYLE_RADIO_BUTTONS);
    ItemEditor radioEditor = factory.createEditor(radio);
    assertTrue(radioEditor instanceof RadioButtonGroupEditor);
    JRadioButton[] buttons = new JRadioButton[2];
    for (int i = 0; i < 2; i++) {
      buttons[i] = (JRadioButton) radioEditor.getComponent().getComponent(i);
    }
    assertEquals("b", buttons[1].getText());
    buttons[1].doClick();
    assertEquals("b", radioEditor.getValue());
    // A value outside the choices leaves the selection at "b".
    radioEditor.setValue("none of them");
    assertEquals("b", radioEditor.getValue());
  }

  @Test
  public void vetoedChoiceWithoutSelection() {
    EnumOptionItem radio = new EnumOptionItem("R", new String[] {"a", "b"}, 0);
    radio.setAttribute(DefaultEditorFactory.ATTRIBUTE_ENUM_STYLE, DefaultEditorFactory.STYLE_RADIO_BUTTONS);
    // The item starts undefined, so the editor's value reads null. The listener vetoes every
    // change, so "b" is rolled back to that null.
    radio.setValueUndefined(true);
    ItemEditor ed = factory.createEditor(radio);
    ((VetoableChangeReporter) ed).addVetoableChangeListener(e -> { throw new PropertyVetoException("no", e); });
    ed.setValue("b");
    assertNull(ed.getValue());
  }

  @Test
  public void colourFileAndImageEditors() {
    ColorOptionItem colour = new ColorOptionItem("C", Color.red);
    ItemEditor colourEditor = factory.createEditor(colour);
    colourEditor.setValue(Color.blue);
    colourEditor.commitValue();
    assertEquals(Color.blue, colour.getValue());

    // A path item gets a FileItemEditor, and its inner text field carries what is committed.
    PathOptionItem path = new PathOptionItem("P", "/tmp");
    ItemEditor pathEditor = factory.createEditor(path);
    assertTrue(pathEditor instanceof FileItemEditor);
    ((JTextField) find(pathEditor.getComponent(), JTextField.class)).setText("/var");
    pathEditor.commitValue();
    assertEquals("/var", path.getValue());

    // An image committed through the editor reaches the item as the same instance and marks the
    // item as having an image.
    ImageOptionItem image = new ImageOptionItem("I", null);
    ItemEditor imageEditor = factory.createEditor(image);
    BufferedImage picture = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
    imageEditor.setValue(picture);
    imageEditor.commitValue();
    assertSame(picture, image.getImage());
    assertFalse(image.hasNoImageSet());
  }

  @Test
  public void vetoedFirstImage() {
    // A vetoed first image leaves the editor's value null.
    ItemEditor ed = factory.createEditor(new ImageOptionItem("I", null));
    ((VetoableChangeReporter) ed).addVetoableChangeListener(e -> { throw new PropertyVetoException("no", e); });
    ed.setValue(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB));
    assertNull(ed.getValue());
  }

  @Test
  public void itemWithoutEditorOfItsOwnShowsItsValue() {
    // An item without an editor of its own is shown as a label. Both the editor's label and the
    // item's own label follow later value changes.
    ObjectOptionItem plain = new ObjectOptionItem("O", "shown");
    ItemEditor ed = factory.createEditor(plain);
    assertEquals("shown", ((JLabel) ed.getComponent()).getText());
    plain.setValue("changed");
    assertEquals("changed", ((JLabel) plain.getEditor()).getText());
    assertEquals("changed", ((JLabel) ed.getComponent()).getText());

    // A component item's editor shows that component itself.
    ComponentOptionItem own = new ComponentOptionItem("K", new JLabel("k"));
    assertSame(own.getValue(), factory.createEditor(own).getComponent());
  }
}
