package ui.option;

/**
 * Helpers shared by the items and editors of this package.
 */
final class EditorUtils {

  private EditorUtils() {
  }

  /**
   * Returns whether the two values differ; <code>null</code> equals only <code>null</code>.
   */
  static boolean differs(Object a, Object b) {
    return a == null ? b != null : !a.equals(b);
  }

  static Boolean toBoolean(boolean b) {
    return b ? Boolean.TRUE : Boolean.FALSE;
  }

  /**
   * Returns the resource key of an item: its context and name, or the name alone.
   */
  static String getResourceKey(OptionItem item) {
    Object context = item.getAttribute(OptionItem.ATTRIBUTE_CONTEXT);
    if (context instanceof String && ((String) context).length() > 0) {
      return context + "." + item.getName();
    }
    return item.getName();
  }

  /**
   * Returns the localised title of a section, or its name if the factory has none.
   */
  static String getSectionTitle(OptionSection section, GuiFactory factory) {
    Object context = section.getAttribute(OptionSection.ATTRIBUTE_CONTEXT);
    String key = context instanceof String && ((String) context).length() > 0
        ? context + "." + section.getName() : section.getName();
    return localize(factory, key, section.getName());
  }

  /**
   * Returns the factory's text for the key, or the fallback if there is no factory or no text.
   */
  static String localize(GuiFactory factory, String key, String fallback) {
    if (factory == null) {
      return fallback;
    }
    String text = factory.getString(key);
    return text == null || text.equals(key) ? fallback : text;
  }
}
