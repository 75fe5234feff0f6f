package ui.option;

/**
 * An option item for the path of a directory.
 */
public class PathOptionItem extends StringOptionItem {

  public PathOptionItem(String name, String value) {
    super(name, value);
  }
}
