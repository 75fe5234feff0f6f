package ui.option;

import java.util.Map;

/**
 * Creates editors for whole option handlers.
 */
public interface EditorFactory {

  Editor createEditor(OptionHandler handler);

  Editor createEditor(OptionHandler handler, Map hints);
}
