package ui.option;

/**
 * A row of the option table: a section or an item.
 */
interface EditorNode {

  boolean isSection();

  boolean isEditable();

  boolean isItemEditable();

  boolean isItemEnabled();

  Object getNodeAttribute(String key);

  String getNodeName();
}
