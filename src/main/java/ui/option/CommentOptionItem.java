package ui.option;

/**
 * Read-only text shown in the editors.
 */
public class CommentOptionItem extends StringOptionItem {

  public CommentOptionItem(String name, String value) {
    super(name, value);
  }
}
