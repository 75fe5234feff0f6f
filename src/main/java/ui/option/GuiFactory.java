package ui.option;

import javax.swing.Action;

/**
 * Supplies the localised texts and help actions of the option editors.
 */
public interface GuiFactory {

  /**
   * Returns the text for the given key, or the key itself if there is none.
   */
  String getString(String key);

  /**
   * Returns the help action for the given key, or <code>null</code> if there is none.
   */
  Action createHelpAction(String key);
}
