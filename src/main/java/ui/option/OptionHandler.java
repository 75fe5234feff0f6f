package ui.option;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

/**
 * A named set of option items, kept in sections. Items added without a section
 * chosen go to a single unnamed section, which editors show as a flat form.
 * The handler keeps the editors created for it, so that a
 * {@link ConstraintManager} reaches editors created after its rules.
 */
public class OptionHandler {

  /**
   * The minimum width of the editor panels; 0 means no minimum.
   */
  public int minEditorWidth;

  private static final GuiFactory defaultGuiFactory = new GuiFactory() {
    public String getString(String key) {
      return key;
    }

    public Action createHelpAction(String key) {
      return null;
    }
  };

  private final String name;
  private final List sections = new ArrayList();
  private OptionSection currentSection;
  private final ChangeNotifier attributes = new ChangeNotifier(this);
  private final EditorRegistry editors = new EditorRegistry(this);
  private GuiFactory guiFactory;

  public OptionHandler(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  //
  // sections and items
  //

  public int sectionCount() {
    return sections.size();
  }

  public OptionSection section(int index) {
    return (OptionSection) sections.get(index);
  }

  /**
   * Makes the section of the given name, created if need be, the one that
   * the following items are added to.
   */
  public OptionSection useSection(String sectionName) {
    for (int i = 0; i < sectionCount(); i++) {
      if (section(i).getName().equals(sectionName)) {
        return currentSection = section(i);
      }
    }
    currentSection = new OptionSection(sectionName);
    currentSection.setAttribute(OptionSection.ATTRIBUTE_CONTEXT, name);
    sections.add(currentSection);
    return currentSection;
  }

  /**
   * Adds the item to the current section and sets its context to the
   * handler and section names.
   */
  public OptionItem addItem(OptionItem item) {
    if (currentSection == null) {
      useSection("");
    }
    String sectionName = currentSection.getName();
    item.setAttribute(OptionItem.ATTRIBUTE_CONTEXT,
        sectionName.length() > 0 ? name + "." + sectionName : name);
    currentSection.add(item);
    return item;
  }

  public OptionItem addBool(String itemName, boolean value) {
    return addItem(new BoolOptionItem(itemName, value));
  }

  public OptionItem addInt(String itemName, int value, int min, int max) {
    return addItem(new IntOptionItem(itemName, value, min, max));
  }

  public OptionItem addDouble(String itemName, double value) {
    return addItem(new DoubleOptionItem(itemName, value));
  }

  public OptionItem addDouble(String itemName, double value, double min, double max) {
    return addItem(new DoubleOptionItem(itemName, value, min, max));
  }

  public OptionItem addString(String itemName, String value) {
    return addItem(new StringOptionItem(itemName, value));
  }

  public OptionItem addEnum(String itemName, Object[] values, int selectedIndex) {
    return addItem(new EnumOptionItem(itemName, values, selectedIndex));
  }

  /**
   * Returns the first item of the given name, or <code>null</code>.
   */
  public OptionItem getItem(String itemName) {
    for (int i = 0; i < sectionCount(); i++) {
      OptionSection section = section(i);
      for (int j = 0; j < section.itemCount(); j++) {
        if (section.item(j).getName().equals(itemName)) {
          return section.item(j);
        }
      }
    }
    return null;
  }

  //
  // values
  //

  /**
   * Returns the value of the named item; for an enum item the chosen value.
   */
  public Object get(String itemName) {
    return getItem(itemName).getValue();
  }

  public void set(String itemName, Object value) {
    getItem(itemName).setValue(value);
  }

  public boolean getBool(String itemName) {
    return ((Boolean) get(itemName)).booleanValue();
  }

  public int getInt(String itemName) {
    return ((Number) get(itemName)).intValue();
  }

  public double getDouble(String itemName) {
    return ((Number) get(itemName)).doubleValue();
  }

  public String getString(String itemName) {
    Object value = get(itemName);
    return value != null ? value.toString() : null;
  }

  /**
   * Returns the index of the chosen value of the named enum item.
   */
  public int getEnum(String itemName) {
    return ((EnumOptionItem) getItem(itemName)).getIndex();
  }

  /**
   * Moves the values of all editors of this handler to the items.
   */
  public void commitValues() {
    for (Iterator it = getEditors().iterator(); it.hasNext();) {
      ((Editor) it.next()).commitValue();
    }
  }

  /**
   * Moves the values of the items to all editors of this handler.
   */
  public void adoptValues() {
    for (Iterator it = getEditors().iterator(); it.hasNext();) {
      ((Editor) it.next()).adoptItemValue();
    }
  }

  /**
   * Sets all items back to their default values.
   */
  public void resetValues() {
    for (int i = 0; i < sectionCount(); i++) {
      OptionSection section = section(i);
      for (int j = 0; j < section.itemCount(); j++) {
        section.item(j).resetValue();
      }
    }
  }

  //
  // persistence: items of the unnamed section at the top level, the others in a map per section
  //

  /**
   * Writes the string values of all items through the given handler.
   */
  public void write(OptionsIOHandler ioHandler) {
    Map values = new HashMap();
    for (int i = 0; i < sectionCount(); i++) {
      OptionSection section = section(i);
      Map sectionValues = values;
      if (section.getName().length() > 0) {
        sectionValues = new HashMap();
        values.put(section.getName(), sectionValues);
      }
      for (int j = 0; j < section.itemCount(); j++) {
        sectionValues.put(section.item(j).getName(), section.item(j).getStringValue());
      }
    }
    ioHandler.write(name, values);
  }

  /**
   * Reads the string values of all items through the given handler; items
   * without a stored value keep theirs.
   */
  public void read(OptionsIOHandler ioHandler) {
    Map values = ioHandler.read(name);
    for (int i = 0; i < sectionCount(); i++) {
      OptionSection section = section(i);
      Object sectionValues = section.getName().length() > 0 ? values.get(section.getName()) : values;
      if (sectionValues instanceof Map) {
        for (int j = 0; j < section.itemCount(); j++) {
          Object value = ((Map) sectionValues).get(section.item(j).getName());
          if (value instanceof String) {
            section.item(j).setStringValue((String) value);
          }
        }
      }
    }
  }

  //
  // attributes
  //

  public Object getAttribute(String key) {
    return attributes.getProperty(key);
  }

  public void setAttribute(String key, Object value) {
    attributes.setProperty(key, value);
  }

  //
  // editors
  //

  public Editor addEditor(Editor editor) {
    return editors.addEditor(editor);
  }

  public List getEditors() {
    return editors.getEditors();
  }

  public void addEditorListener(Editor.Listener l) {
    editors.addListener(l);
  }

  //
  // localisation
  //

  public void setGuiFactory(GuiFactory guiFactory) {
    this.guiFactory = guiFactory;
  }

  /**
   * Returns the factory set on this handler, or <code>null</code>.
   */
  public GuiFactory resolveGuiFactory() {
    return guiFactory;
  }

  /**
   * Returns the default factory, which gives every key back as its text.
   */
  public static GuiFactory getGuiFactory() {
    return defaultGuiFactory;
  }
}
