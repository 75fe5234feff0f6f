package ui.option;

import java.util.Map;

/**
 * Creates editors for single option items.
 */
public interface ItemEditorFactory {

  ItemEditor createEditor(OptionItem item);

  ItemEditor createEditor(OptionItem item, Map hints);
}
