package ui.option;

/**
 * An option item for the path of a file.
 */
public class FileOptionItem extends StringOptionItem {

  public FileOptionItem(String name, String value) {
    super(name, value);
  }
}
