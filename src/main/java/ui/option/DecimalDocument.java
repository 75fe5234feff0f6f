package ui.option;

import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A document that takes only the text of a decimal number with the locale's
 * decimal separator, including an exponent such as "1.5E-4".
 */
class DecimalDocument extends IntegerDocument {

  private final String separator;

  DecimalDocument(Locale locale) {
    separator = Pattern.quote(String.valueOf(new DecimalFormatSymbols(locale).getDecimalSeparator()));
  }

  boolean accepts(String text, String sign) {
    return text.matches(sign + "\\d*(" + separator + "\\d*)?([eE]-?\\d*)?");
  }
}
