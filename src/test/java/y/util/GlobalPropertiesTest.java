/*
 * Exercises the GlobalProperties singleton, whose state is shared with any other user of
 * getInstance. Typed values are set while a listener records the change events, read back with
 * conversion by type, written and read through a registered ObjectStore, and saved to a profile
 * and loaded again. The profile uses a user home redirected to a temporary folder. The finally
 * block undoes the redirection and clears the properties so that none of this leaks out of the
 * test.
 */
package y.util;

import static org.junit.Assert.*;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GlobalPropertiesTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void setConvertStoreAndLoadProperties() throws Exception {
    GlobalProperties gp = GlobalProperties.getInstance();
    // Each change is recorded as name=value. The listener is removed before the asserts, so later
    // sets are not recorded.
    final List changes = new ArrayList();
    PropertyChangeListener l = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        changes.add(e.getPropertyName() + "=" + e.getNewValue());
      }
    };
    gp.addPropertyChangeListener(l);
    gp.setProperty("gp.int", 42);
    gp.setProperty("gp.flag", true);
    gp.setProperty("gp.ratio", 0.25);
    gp.put("gp.size", new Long(7));
    gp.removePropertyChangeListener(l);
    assertEquals("[gp.int=42, gp.flag=true, gp.ratio=0.25, gp.size=7]", changes.toString());
    // A typed lookup converts the stored value: Integer.TYPE yields an Integer, a missing key
    // yields null, and 0.25 cannot become an Integer, so that lookup throws
    // IllegalArgumentException.
    assertEquals(new Integer(42), gp.getProperty("gp.int", Integer.TYPE));
    assertEquals(Boolean.TRUE, gp.getProperty("gp.flag", Boolean.class));
    assertEquals(new Double(0.25), gp.getProperty("gp.ratio", Double.TYPE));
    assertEquals(new Long(7), gp.getProperty("gp.size", Long.class));
    assertNull(gp.getProperty("gp.missing", Integer.class));
    try {
      gp.getProperty("gp.ratio", Integer.class);
      fail();
    } catch (IllegalArgumentException e) {
    }

    // an object store writes an object's state and reads it back
    final int[] state = {5};
    ObjectStore store = new ObjectStore() {
      public void store(Object o, GlobalProperties p, ObjectStringConversion c) {
        p.setProperty("gp.state", ((int[]) o)[0]);
      }

      public void restore(Object o, GlobalProperties p, ObjectStringConversion c) {
        ((int[]) o)[0] = ((Integer) p.getProperty("gp.state", Integer.class)).intValue();
      }
    };
    // storeAll makes the store write gp.state=5. After state is zeroed, restore reads the 5 back
    // into the same array.
    gp.addObjectStore(state, store);
    gp.storeAll();
    state[0] = 0;
    gp.restore(state);
    assertEquals(5, state[0]);

    // the profile is stored, found under the user home and loaded again
    String home = System.getProperty("user.home");
    // With user.home pointing at the temporary folder, load and the argument-free store use
    // app/test.profile there, the same file the first store writes explicitly. Untyped lookups
    // return the loaded values as strings.
    System.setProperty("user.home", folder.getRoot().getPath());
    try {
      gp.setEnvironmentName("test.profile");
      gp.setUserHomeProfilePath("app");
      gp.store(new File(folder.getRoot(), "app/test.profile"));
      gp.clear();
      gp.load();
      assertEquals("42", gp.getProperty("gp.int"));
      gp.setProperty("gp.int", 43);
      gp.store();
      gp.clear();
      gp.load();
      assertEquals("43", gp.getProperty("gp.int"));
    } finally {
      // The singleton outlives the test, so home, profile path and contents are all reset even
      // when an assert fails.
      System.setProperty("user.home", home);
      gp.setUserHomeProfilePath(null);
      gp.clear();
    }
  }
}
