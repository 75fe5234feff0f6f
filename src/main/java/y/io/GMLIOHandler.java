package y.io;

import java.awt.Color;

/**
 * The GML file handler; here, the colour values of its files.
 */
public class GMLIOHandler {

  /** The colour as "#RRGGBB", followed by the alpha as "AA" where it is not 255. */
  public static String convertColor(Color color) {
    String s = String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    return color.getAlpha() == 255 ? s : s + String.format("%02X", color.getAlpha());
  }

  /** The colour of a "#RRGGBB" or "#RRGGBBAA" value. */
  public static Color decodeColor(String value) {
    long v = Long.parseLong(value.substring(1), 16);
    if (value.length() > 7) {
      return new Color((int) (v >> 24) & 255, (int) (v >> 16) & 255, (int) (v >> 8) & 255, (int) v & 255);
    }
    return new Color((int) v);
  }
}
