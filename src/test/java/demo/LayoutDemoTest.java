/*
 * Runs the demo's main with standard output captured in memory, then checks the printout: eleven
 * lines, node 0 first and the self-loop edge last, with five opening parentheses.
 */
package demo;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LayoutDemoTest {

  @Test
  public void headlessRunPrintsTheLaidOutGraph() {
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes));
    try {
      LayoutDemo.main(new String[0]);
    } finally {
      // Restoring in finally puts System.out back even when main throws.
      System.setOut(out);
    }
    String[] lines = bytes.toString().trim().split("\\r?\\n");
    assertEquals(11, lines.length);
    assertTrue(lines[0].startsWith("node 0 at ("));
    // the self-loop leaves and enters its node through the bends of the layout
    assertTrue(lines[10].startsWith("edge 2 -> 2:"));
    assertEquals(5, lines[10].split("\\(").length - 1);
  }
}
