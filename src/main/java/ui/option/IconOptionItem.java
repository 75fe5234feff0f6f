package ui.option;

import javax.swing.Icon;

/**
 * An option item for an Icon.
 */
public class IconOptionItem extends ObjectOptionItem {

  public IconOptionItem(String name, Icon value) {
    super(name, value);
    setClassType(Icon.class);
  }
}
