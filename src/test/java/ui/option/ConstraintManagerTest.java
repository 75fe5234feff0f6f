/*
 * Checks that ConstraintManager rules enable and disable the item editors of the handler from
 * OptionHandlerTest.handler(). The rules can be registered before or after the handler's editor is
 * built. Each test adds rules and builds an editor, changes values through item editors, and then
 * asserts the enabled state of the target editors. Each test keeps its editor in a local variable
 * until its final assertion.
 */
package ui.option;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConstraintManagerTest {

  /**
   * Takes the first editor the named item lists and casts it, so the item must already have an
   * ItemEditor at its head when this is called.
   */
  private static ItemEditor editorOf(OptionHandler oh, String name) {
    return (ItemEditor) oh.getItem(name).getEditors().get(0);
  }

  @Test
  public void rulesBeforeTheEditor() {
    OptionHandler oh = OptionHandlerTest.handler();
    ConstraintManager cm = new ConstraintManager(oh);
    cm.setEnabledOnValueEquals("SEL", Boolean.FALSE, "NAME");
    OptionGroup rotate = new OptionGroup();
    // The rule targets the group while it is still empty; ANGLE joins it only on the next line,
    // and the assertions below show ANGLE still follows the rule.
    cm.setEnabledOnValueEquals("OP", "ROTATE", rotate);
    rotate.addItem(oh.getItem("ANGLE"));
    // the constraints hold the editor weakly: it is kept until the end
    Editor editor = new DefaultEditorFactory().createEditor(oh);

    ItemEditor name = editorOf(oh, "NAME");
    ItemEditor angle = editorOf(oh, "ANGLE");
    // Both start enabled, which holds only while the shared handler starts with SEL false and OP
    // at ROTATE.
    assertTrue(name.isEnabled());
    assertTrue(angle.isEnabled());
    editorOf(oh, "SEL").setValue(Boolean.TRUE);
    assertFalse(name.isEnabled());
    editorOf(oh, "OP").setValue("SCALE");
    assertFalse(angle.isEnabled());
    editorOf(oh, "OP").setValue("ROTATE");
    assertTrue(angle.isEnabled());
    assertNotNull(editor);
  }

  @Test
  public void rulesAfterTheEditor() {
    OptionHandler oh = OptionHandlerTest.handler();
    ConstraintManager cm = new ConstraintManager(oh);
    // the constraints hold the editor weakly: it is kept until the end
    Editor editor = new TableEditorFactory().createEditor(oh);
    OptionGroup group = new OptionGroup();
    group.addItem(oh.getItem("X"));
    // This rule is added after the editor exists and takes the item object rather than its name.
    cm.setEnabledOnValueEquals(oh.getItem("SEL"), Boolean.TRUE, group);
    // NAME is enabled when either condition holds: OP is SCALE, or SEL is true.
    cm.setEnabledOnCondition(cm.createConditionValueEquals("OP", "SCALE")
        .or(cm.createConditionValueEquals("SEL", Boolean.TRUE)), oh.getItem("NAME"));

    ItemEditor x = editorOf(oh, "X");
    ItemEditor name = editorOf(oh, "NAME");
    // Both are already disabled right after registration, so rules added late still apply to
    // editors that exist.
    assertFalse(x.isEnabled());
    assertFalse(name.isEnabled());
    editorOf(oh, "OP").setValue("SCALE");
    assertTrue(name.isEnabled());
    // With SEL still false, leaving SCALE disables NAME again.
    editorOf(oh, "OP").setValue("MIRROR");
    assertFalse(name.isEnabled());
    editorOf(oh, "SEL").setValue(Boolean.TRUE);
    assertTrue(x.isEnabled());
    assertTrue(name.isEnabled());
    assertNotNull(editor);
  }

  @Test
  public void ruleAfterAnEditorWithoutItsTarget() {
    OptionHandler oh = OptionHandlerTest.handler();
    ConstraintManager cm = new ConstraintManager(oh);
    // Both rules target NAME.
    cm.setEnabledOnValueEquals("NONE", Boolean.TRUE, "NAME");
    cm.setEnabledOnCondition(cm.createConditionValueEquals("SEL", Boolean.TRUE), oh.getItem("NAME"));
    DefaultEditorFactory factory = new DefaultEditorFactory();
    // An editor for SEL alone is registered with the handler before the full form is built, so the
    // handler already holds an editor without NAME's editor in it.
    oh.addEditor(factory.createEditor(oh.getItem("SEL")));
    Editor editor = factory.createEditor(oh);
    assertFalse(editorOf(oh, "NAME").isEnabled());
    assertNotNull(editor);
  }
}
