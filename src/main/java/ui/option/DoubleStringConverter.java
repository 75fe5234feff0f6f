/*
 * Converts Double values to and from text that uses the locale's decimal separator, and clamps
 * parsed numbers into a fixed range. Formatting takes the value's toString form and swaps '.' for
 * the separator. Parsing swaps it back, builds a BigDecimal and compares it with the min and max
 * bounds before returning a Double. formatDouble and parseDouble are typed shortcuts that pass the
 * Double class, which is resolved once through classLiteral and cached in doubleClass.
 */
package ui.option;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import y.util.ObjectStringConverter;

final class DoubleStringConverter implements ObjectStringConverter {
    static final BigDecimal MIN_DOUBLE = new BigDecimal(-Double.MAX_VALUE);
    static final BigDecimal MAX_DOUBLE = new BigDecimal(Double.MAX_VALUE);
    private final BigDecimal min;
    private final BigDecimal max;
    /**
     * Read once from the locale, e.g. ',' for a German locale, so 1.5 is shown as "1,5".
     */
    private final char decimalSeparator;
    static Class doubleClass;

    DoubleStringConverter(final Locale locale, final double min,
        final double max) {
        // new BigDecimal(double) keeps the exact binary value, so clamping compares against the
        // same bounds the doubles hold.
        this(locale, new BigDecimal(min), new BigDecimal(max));
    }

    DoubleStringConverter(final Locale locale, final BigDecimal min,
        final BigDecimal max) {
        this.decimalSeparator =
            new DecimalFormatSymbols(locale).getDecimalSeparator();
        this.min = min;
        this.max = max;
    }

    public String formatDouble(final Double d) {
        return convertToString(d, (doubleClass == null) 
        ? (doubleClass = classLiteral("java.lang.Double")) : doubleClass);
    }

    public String convertToString(final Object obj, final Class expectingClass) {
        // The expected class is ignored, and exponent forms also get the separator, e.g. 1.0E10
        // becomes "1,0E10" with ','.
        return (obj != null)
        ? obj.toString().replace('.', this.decimalSeparator) : null;
    }

    public Double parseDouble(final String text) {
        return (Double) convertToObject(text, 
        (doubleClass == null) ? (doubleClass = classLiteral("java.lang.Double")) : doubleClass);
    }

    public Object convertToObject(final String text, final Class expectingClass) {
        if ((text != null) && (text.length() != 0)) {
            // Text that is not a number makes the BigDecimal constructor throw
            // NumberFormatException to the caller.
            BigDecimal d = new BigDecimal(text.replace(this.decimalSeparator, '.'));

            // Example with max 10 and ',': "12,5" parses to 12.5 and comes back as 10.0.
            if (d.compareTo(this.max) > 0) {
                d = this.max;
            }

            if (d.compareTo(this.min) < 0) {
                d = this.min;
            }

            return new Double(d.doubleValue());
        } else {
            return null;
        }
    }

    static Class classLiteral(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
