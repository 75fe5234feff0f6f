package ui.option;

import java.util.Iterator;

/**
 * An editor made of child editors.
 */
public interface CompoundEditor extends Editor {

  int editorCount();

  Editor getEditor(int index);

  Iterator editors();
}
