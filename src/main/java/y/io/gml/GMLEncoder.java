package y.io.gml;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes GML text: a section as <code>name [</code> ... <code>]</code>, an attribute as
 * <code>key value</code> on a line of its own. Strings are quoted, with <code>&amp;</code> and
 * <code>"</code> written as <code>&amp;amp;</code> and <code>&amp;quot;</code>; booleans are the
 * integers 1 and 0.
 */
public class GMLEncoder {
  private final Writer out;
  private int depth;

  public GMLEncoder(Writer out) {
    this.out = out;
  }

  public void beginSection(String name) throws IOException {
    line(name + " [");
    depth++;
  }

  public void endSection() throws IOException {
    depth--;
    line("]");
  }

  /** A null value is written as the empty string. */
  public void addAttribute(String key, String value) throws IOException {
    String s = value == null ? "" : value.replace("&", "&amp;").replace("\"", "&quot;");
    line(key + " \"" + s + '"');
  }

  public void addAttribute(String key, int value) throws IOException {
    line(key + " " + value);
  }

  public void addAttribute(String key, float value) throws IOException {
    line(key + " " + value);
  }

  public void addAttribute(String key, double value) throws IOException {
    line(key + " " + value);
  }

  public void addAttribute(String key, boolean value) throws IOException {
    addAttribute(key, value ? 1 : 0);
  }

  private void line(String s) throws IOException {
    for (int i = 0; i < depth; i++) {
      out.write('\t');
    }
    out.write(s);
    out.write('\n');
  }
}
