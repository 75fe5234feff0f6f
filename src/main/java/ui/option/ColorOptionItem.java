package ui.option;

import java.awt.Color;

/**
 * An option item for a Color.
 */
public class ColorOptionItem extends ObjectOptionItem {

  public ColorOptionItem(String name, Color value) {
    super(name, value);
    setClassType(Color.class);
  }
}
