package y.io.gml;

import java.util.HashMap;
import java.util.Map;

/**
 * Takes the events of one GML section: {@link #begin()}, then its attributes and sub-sections,
 * then {@link #end()}. A sub-section whose name has a child parser (see
 * {@link #addChild(String, ItemParser)}) goes to that child, whose {@link #childFinished(ItemParser)}
 * call follows its end; other sub-sections are skipped. The section's own attributes are kept in
 * {@link #attributes}.
 */
public class ItemParser {
  /** The attributes of the current section, name to value text. */
  protected Map attributes = new HashMap();
  private final Map children = new HashMap();
  private ItemParser current;
  /** The number of open sub-sections. */
  private int depth;

  /** Lets the given parser take the sub-sections of the given name. */
  public void addChild(String sectionName, ItemParser child) {
    children.put(sectionName, child);
  }

  /** Starts the section. */
  public void begin() {
    attributes.clear();
    current = null;
    depth = 0;
  }

  /** Ends the section. */
  public void end() {
  }

  public void attribute(String name, String value) {
    if (depth == 0) {
      attributes.put(name, value);
    } else if (current != null) {
      current.attribute(name, value);
    }
  }

  /** A sub-section starts. */
  public void beginScope(String name) {
    if (depth == 0) {
      current = (ItemParser) children.get(name);
      if (current != null) {
        current.begin();
      }
    } else if (current != null) {
      current.beginScope(name);
    }
    depth++;
  }

  /** The innermost open sub-section ends. */
  public void endScope() {
    depth--;
    if (current != null) {
      if (depth > 0) {
        current.endScope();
      } else {
        ItemParser child = current;
        current = null;
        child.end();
        childFinished(child);
      }
    }
  }

  /** Called when the section of a child parser has ended. */
  public void childFinished(ItemParser child) {
  }

  /** The attribute's text, or "" if the section has none. */
  public String getString(String name) {
    Object value = attributes.get(name);
    return value == null ? "" : value.toString();
  }

  /** Whether the attribute is 1 or true. */
  public boolean getBoolean(String name) {
    String value = getString(name);
    return "1".equals(value) || "true".equalsIgnoreCase(value);
  }

  /** The attribute as a number, 0 if the section has none. */
  public double getDouble(String name) {
    return getDouble(name, 0);
  }

  public double getDouble(String name, double defaultValue) {
    return attributes.containsKey(name) ? Double.parseDouble(getString(name)) : defaultValue;
  }
}
