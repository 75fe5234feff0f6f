/*
 * Tests an option handler named "H", built by handler() with four items in the default section and
 * two in a section "MORE". The tests check reading and setting typed values, resetting to
 * defaults, and a round trip through Properties. They also check that a different group name with
 * the same leading letters is skipped on read, and that values pass between editors and the
 * handler only on an explicit commit or adopt.
 */
package ui.option;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import javax.swing.JTextField;

import org.junit.Test;

public class OptionHandlerTest {

  private static final String[] OPS = {"MIRROR", "ROTATE", "SCALE"};

  /**
   * Items added before useSection("MORE") go into the section named "", which is why section(0)
   * holds OP, SEL, ANGLE and FACTOR and later items get the context "H.MORE". The other test
   * classes reuse this handler.
   */
  static OptionHandler handler() {
    OptionHandler oh = new OptionHandler("H");
    oh.addEnum("OP", OPS, 1);
    oh.addBool("SEL", false);
    oh.addInt("ANGLE", 90, -360, 360);
    oh.addDouble("FACTOR", 1.5, 0.1, 10);
    oh.useSection("MORE");
    oh.addDouble("X", 2.5);
    oh.addString("NAME", "abc");
    return oh;
  }

  @Test
  public void buildSetAndGet() {
    OptionHandler oh = handler();
    assertEquals(2, oh.sectionCount());
    assertEquals("", oh.section(0).getName());
    assertEquals(4, oh.section(0).itemCount());
    assertEquals("H.MORE", oh.getItem("X").getAttribute(OptionItem.ATTRIBUTE_CONTEXT));
    assertEquals("H", oh.getItem("OP").getAttribute(OptionItem.ATTRIBUTE_CONTEXT));

    // The enum default is index 1 of OPS, so the name read back is "ROTATE".
    assertEquals(1, oh.getEnum("OP"));
    assertEquals("ROTATE", oh.get("OP"));
    assertEquals("ROTATE", oh.getString("OP"));
    assertFalse(oh.getBool("SEL"));
    assertEquals(90, oh.getInt("ANGLE"));
    assertEquals(1.5, oh.getDouble("FACTOR"), 0);
    assertEquals(2.5, oh.getDouble("X"), 0);
    assertEquals("abc", oh.getString("NAME"));

    // An enum is set by its name, and "SCALE" then reads back as index 2.
    oh.set("OP", "SCALE");
    oh.set("SEL", Boolean.TRUE);
    oh.set("ANGLE", new Integer(-45));
    oh.set("X", new Double(7));
    oh.set("NAME", "xyz");
    assertEquals(2, oh.getEnum("OP"));
    assertTrue(oh.getBool("SEL"));
    assertEquals(-45, oh.getInt("ANGLE"));
    assertEquals(7, oh.getDouble("X"), 0);
    assertEquals("xyz", oh.getString("NAME"));

    // resetValues restores the default each item was given when it was added, undoing every set
    // above.
    oh.resetValues();
    assertEquals(1, oh.getEnum("OP"));
    assertFalse(oh.getBool("SEL"));
    assertEquals("abc", oh.getString("NAME"));
  }

  @Test
  public void writeAndReadThroughProperties() {
    OptionHandler oh = handler();
    oh.set("OP", "MIRROR");
    oh.set("SEL", Boolean.TRUE);
    oh.set("ANGLE", new Integer(12));
    oh.set("X", new Double(-3.25));
    oh.set("NAME", "n");
    Properties p = new Properties();
    // Keys are the item context joined to the item name by a dot, e.g. "H.MORE" plus "NAME" gives
    // "H.MORE.NAME".
    oh.write(new PropertiesIOHandler(p));
    assertEquals("n", p.getProperty("H.MORE.NAME"));
    assertEquals("MIRROR", p.getProperty("H.OP"));

    OptionHandler read = handler();
    read.read(new PropertiesIOHandler(p));
    assertEquals(0, read.getEnum("OP"));
    assertTrue(read.getBool("SEL"));
    assertEquals(12, read.getInt("ANGLE"));
    assertEquals(-3.25, read.getDouble("X"), 0);
    assertEquals("n", read.getString("NAME"));
  }

  @Test
  public void readSkipsAGroupWhoseNameStartsAlike() {
    // This group writes the key "HMORE.NAME", which starts like "H.MORE.NAME" but differs by the
    // dot, so NAME keeps its default "abc".
    OptionHandler other = new OptionHandler("HMORE");
    other.addString("NAME", "other");
    Properties p = new Properties();
    other.write(new PropertiesIOHandler(p));
    OptionHandler read = handler();
    read.read(new PropertiesIOHandler(p));
    assertEquals("abc", read.getString("NAME"));
  }

  @Test
  public void commitAndAdoptThroughEditors() {
    OptionHandler oh = handler();
    // Creating the editor registers item editors on each item, which the next line fetches from
    // NAME.
    new DefaultEditorFactory().createEditor(oh);
    TextItemEditor name = (TextItemEditor) oh.getItem("NAME").getEditors().get(0);
    ((JTextField) name.getComponent()).setText("typed");
    // Typing into the field does not reach the handler until commitValues is called.
    assertEquals("abc", oh.getString("NAME"));
    oh.commitValues();
    assertEquals("typed", oh.getString("NAME"));

    ((JTextField) name.getComponent()).setText("again");
    // adoptValues runs the other way and overwrites the uncommitted "again" with the handler's
    // "typed".
    oh.adoptValues();
    assertEquals("typed", ((JTextField) name.getComponent()).getText());
    assertEquals("typed", oh.getString("NAME"));
  }
}
