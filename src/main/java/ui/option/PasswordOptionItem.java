package ui.option;

/**
 * An option item for a password, edited in a masked field.
 */
public class PasswordOptionItem extends StringOptionItem {

  public PasswordOptionItem(String name, String value) {
    super(name, value);
  }
}
