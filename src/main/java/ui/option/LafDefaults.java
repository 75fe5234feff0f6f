/*
 * Reads icons, colours and font sizes from the UIManager defaults and substitutes a fallback where
 * a key has no value; it holds only static helpers and cannot be instantiated.
 */
package ui.option;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

/**
 * Look and feel values used by the editors, with fallbacks.
 */
final class LafDefaults {

  private LafDefaults() {
  }

  static Icon getCollapsedIcon() {
    return getIcon("Tree.collapsedIcon");
  }

  static Icon getExpandedIcon() {
    return getIcon("Tree.expandedIcon");
  }

  private static Icon getIcon(String key) {
    Icon icon = UIManager.getIcon(key);
    // A missing tree icon becomes a blank, fully transparent 9 by 9 image, so callers never get a
    // null icon.
    return icon != null ? icon : new ImageIcon(new BufferedImage(9, 9, BufferedImage.TYPE_INT_ARGB));
  }

  static Color getColor(String key) {
    return UIManager.getColor(key);
  }

  static Color getColor(String key, Color fallback) {
    Color color = UIManager.getColor(key);
    return color != null ? color : fallback;
  }

  static float getFontSize(String fontKey) {
    Font font = UIManager.getFont(fontKey);
    // Without that font, 12 points is assumed.
    return font != null ? font.getSize2D() : 12;
  }

  /**
   * The background of editors whose value is undefined.
   */
  static Color getUndefinedBackground() {
    return OptionItem.COLOR_UNDEFINED;
  }
}
