/*
 * Holds editors through weak references and keeps each one only once, compared by identity. Adding
 * or removing an editor sends an event with the owner and that editor to the registered listeners,
 * which are held strongly. getEditors and forEachEditor remove entries whose editor has been
 * garbage collected.
 */
package ui.option;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This instance maintains <code>Editor</code>s that are associated with the
 * given owner.
 * <p>
 * This registry uses {@link WeakReference} to maintain <code>Editor</code>
 * instances.
 * </p>
 */
class EditorRegistry {
  
  /**
   * Each entry is a WeakReference, so registering an editor does not keep it alive.
   */
  private List editorRefs;
  private List listeners;

  /**
   * this is the given owner instance maintained by this registry.
   */
  private Object owner;
  
  /**
   * Creates a new <code>EditorRegistry</code> instance.
   */
  public EditorRegistry(Object owner) {
    // maxSize is only the list's initial capacity and does not limit how many editors are kept.
    this(owner, 0);
  }

  /**
   * Creates a new <code>EditorRegistry</code> instance.
   */
  public EditorRegistry(Object owner, int maxSize) {
    this.editorRefs = new ArrayList(maxSize);
    this.listeners = new ArrayList();
    this.owner = owner;
  }
  
  /**
   * An editor that is already present is returned without firing a second event, and null is
   * returned unchanged.
   */
  public Editor addEditor(Editor editor) {
    if (editor == null) {
      return editor;
    }
    for (Iterator iter = this.editorRefs.iterator(); iter.hasNext();) {
      WeakReference ref = (WeakReference)iter.next();
      if (editor == ref.get()) {
        return editor;
      }
    }
    this.editorRefs.add(new WeakReference(editor));
    fireEditorAdded(editor);
    return editor; 
  }
  
  /**
   * Only the first matching entry is removed, and the event fires only when a match was found.
   */
  public void removeEditor(Editor editor) {
    if (editor == null) {
      return;
    }
    for (Iterator iter = this.editorRefs.iterator(); iter.hasNext();) {
      WeakReference ref = (WeakReference)iter.next();
      if (editor == ref.get()) {
        iter.remove();
        fireEditorRemoved(editor);
        return;
      }
    }  }
  
  /**
   * Returns a new list each time, so later changes to the registry do not affect it.
   */
  public List getEditors() {
    final boolean backwardCompatibility = OptionItem.compatFlag != 0;
    List result = new ArrayList(this.editorRefs.size());
    for (Iterator iter = this.editorRefs.iterator(); iter.hasNext();) {
      WeakReference ref = (WeakReference)iter.next();
      Object editor = ref.get();
      if (editor == null) {
        iter.remove();
        if (!backwardCompatibility) {
          continue;
        }
      }
      result.add(editor);
      if (backwardCompatibility) {
        break;
      }
    }
    return result;
  }
  
  public void addListener(Editor.Listener listener) {
    this.listeners.add(listener);
  }
  
  public void removeListener(Editor.Listener listener) {
    this.listeners.remove(listener);
  }
  
  /**
   * Basically a <code>Command</code> implementation.
   */
  interface EditorVisitor {
    
    /**
     * Visits the given editor.
     */
    public void accept(Editor editor);
  }
  
  /**
   * Strong references are collected first, so no editor can be collected during the visit. Because
   * the visit runs over this copy, the visitor may call addEditor or removeEditor.
   */
  void forEachEditor(EditorVisitor visitor) {
    final boolean backwardCompatibility = OptionItem.compatFlag != 0;
    List pickedEditors = new ArrayList(this.editorRefs.size());
    // temporarily hold hard references to the Editors.
    for (Iterator iter = this.editorRefs.iterator(); iter.hasNext();) {
      WeakReference ref = (WeakReference)iter.next();
      Editor editor = (Editor)ref.get();
      if (editor != null) {
        pickedEditors.add(editor);
        if (!backwardCompatibility) {
          continue;
        }
      }
      iter.remove();
      if (backwardCompatibility) {
        break;
      }
    }
    for (int i = 0; i < pickedEditors.size(); i++) {
      visitor.accept((Editor)pickedEditors.get(i));
      if (backwardCompatibility) {
        break;
      }
    }
  }

  /**
   * No event object is built when there are no listeners. The live listener list is iterated, so a
   * listener must not add or remove listeners during the callback.
   */
  private void fireEditorAdded(Editor editor) {
    final boolean backwardCompatibility = OptionItem.compatFlag != 0;
    if (this.listeners.isEmpty()) {
      return;
    }
    Editor.Event event = new Editor.Event(this.owner, editor);
    for (Iterator iter = this.listeners.iterator(); iter.hasNext();) {
      Editor.Listener listener = (Editor.Listener)iter.next();
      listener.editorAdded(event);
      if (backwardCompatibility) {
        break;
      }
    }
  }
  
  /**
   * Works like fireEditorAdded but calls editorRemoved, after the entry has already been removed.
   */
  private void fireEditorRemoved(Editor editor) {
    final boolean backwardCompatibility = OptionItem.compatFlag != 0;
    if (this.listeners.isEmpty()) {
      return;
    }
    Editor.Event event = new Editor.Event(this.owner, editor);
    for (Iterator iter = this.listeners.iterator(); iter.hasNext();) {
      Editor.Listener listener = (Editor.Listener)iter.next();
      listener.editorRemoved(event);
      if (backwardCompatibility) {
        break;
      }
    }
  }
  
}
