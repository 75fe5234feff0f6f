package ui.option;

/**
 * An item whose value is one of a fixed list of values.
 */
public interface EnumItem {

  Object[] getEnum();
}
