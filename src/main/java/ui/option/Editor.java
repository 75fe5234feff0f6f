package ui.option;

import java.util.EventListener;
import java.util.EventObject;

import javax.swing.JComponent;

/**
 * A user interface editor for an option handler, a section or a single item.
 * Committing moves the editor's state to the edited items, adopting moves the
 * items' state to the editor and resetting returns the items to their defaults.
 */
public interface Editor {

  JComponent getComponent();

  void commitValue();

  void adoptItemValue();

  void resetValue();

  /**
   * Tells that an editor was added to or removed from its owner.
   */
  public static class Event extends EventObject {
    private final Editor editor;

    public Event(Object owner, Editor editor) {
      super(owner);
      this.editor = editor;
    }

    public Editor getEditor() {
      return editor;
    }
  }

  /**
   * Listens for editors being added to or removed from an owner.
   */
  public interface Listener extends EventListener {
    void editorAdded(Event event);

    void editorRemoved(Event event);
  }
}
