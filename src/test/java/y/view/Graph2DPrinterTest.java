/*
 * Prints a two-node graph as a poster of pages through Graph2DPrinter and checks pixels of each
 * page image. The print helper renders one page index into an image the size of the paper and
 * hands the printer's return code back through an array. One run scales the graph to two columns.
 * A second run uses the fixed scaling type, for which the printer reports a 2x1 poster. Both runs
 * check that a page index past the last returns NO_SUCH_PAGE.
 */
package y.view;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;

import org.junit.Test;

public class Graph2DPrinterTest {

  /**
   * The fill colour the test expects where a node is painted.
   */
  private static final int NODE = new Color(204, 204, 255).getRGB();
  /**
   * The colour expected for the title and footer bars at the top and bottom of a page.
   */
  private static final int BAR = Color.lightGray.getRGB();

  /**
   * result works as an out parameter: result[0] receives the Printable status code for the page.
   */
  private static BufferedImage print(Graph2DPrinter printer, PageFormat format, int page, int[] result) throws Exception {
    BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
    Graphics2D gfx = image.createGraphics();
    // The clip covers exactly the page image, 300x200, the same size as the paper below.
    gfx.setClip(0, 0, 300, 200);
    result[0] = printer.print(gfx, format, page);
    gfx.dispose();
    return image;
  }

  @Test
  public void printsAPosterWithTitleAndFooterOnItsPages() throws Exception {
    Graph2D graph = new Graph2D();
    graph.createNode(25, 25, 50, 50, "");
    // The second node lies 500 to the right of the first, so the graph is far wider than one page.
    graph.createNode(525, 25, 50, 50, "");
    Graph2DPrinter printer = new Graph2DPrinter(new Graph2DView(graph));
    ((Graph2DPrinter.DefaultTitleDrawable) printer.getTitleDrawable()).setText("Title");
    Graph2DPrinter.DefaultFooterDrawable footer = new Graph2DPrinter.DefaultFooterDrawable();
    footer.setText("Footer");
    printer.setFooterDrawable(footer);
    Paper paper = new Paper();
    paper.setSize(300, 200);
    // The imageable area is the whole paper, so the page has no margins.
    paper.setImageableArea(0, 0, 300, 200);
    PageFormat format = new PageFormat();
    format.setPaper(paper);
    int[] result = new int[1];

    // two columns of pages, scaled to fit
    printer.setPosterColumns(2);
    BufferedImage left = print(printer, format, 0, result);
    assertEquals(Printable.PAGE_EXISTS, result[0]);
    BufferedImage right = print(printer, format, 1, result);
    // Row 3 lies in the title bar on both pages, and row 197 in the footer bar.
    assertEquals(BAR, left.getRGB(150, 3));
    assertEquals(BAR, right.getRGB(150, 3));
    assertEquals(BAR, right.getRGB(150, 197));
    // The left node shows near the left edge of page 0 and the right node near the right edge of
    // page 1.
    assertEquals(NODE, left.getRGB(30, 100));
    assertEquals(NODE, right.getRGB(270, 100));
    // Page index 2 lies past the two columns.
    print(printer, format, 2, result);
    assertEquals(Printable.NO_SUCH_PAGE, result[0]);

    // at the fixed scale 1 the graph needs two pages too; title and footer are on both
    printer.setScalingType(Graph2DPrinter.SCALING_FIX);
    // At scale 1 the graph is too wide for one 300-wide page, and the printer reports two columns
    // in one row.
    assertEquals(new Dimension(2, 1), printer.getFixedScalingPosterDimension(format));
    right = print(printer, format, 1, result);
    assertEquals(Printable.PAGE_EXISTS, result[0]);
    assertEquals(BAR, right.getRGB(150, 3));
    assertEquals(BAR, right.getRGB(150, 197));
    assertEquals(NODE, right.getRGB(250, 100));
    print(printer, format, 2, result);
    assertEquals(Printable.NO_SUCH_PAGE, result[0]);
  }
}
