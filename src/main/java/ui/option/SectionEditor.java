/*
 * A tree node for an OptionSection inside a compound editor. The node has no component of its own
 * and reports itself as a non-editable section. Its name and attributes are read from the section.
 * The expanded state lives in this object and is mirrored into the section's ExpansionStateTracker
 * attribute when one is present. The initial state comes from that tracker and defaults to
 * expanded.
 */
package ui.option;

import javax.swing.JComponent;

/**
 * Internal class for compound editors (forms)
 */
final class SectionEditor extends DefaultCompoundEditor
    implements EditorNode {
  private OptionSection section;
  private boolean expanded;

  /**
   * When compatFlag is zero, a tracker's state decides the initial expansion. Without a tracker,
   * the section starts expanded.
   */
  public SectionEditor(OptionSection section) {
    this.section = section;
    Object o = section.getAttribute(OptionSection.ATTRIBUTE_EXPANDED_TRACKER);
    if (o instanceof ExpansionStateTracker) {
      expanded = ((ExpansionStateTracker) o).isExpanded();
      if (OptionItem.compatFlag == 0) {
        return;
      }
    }

    expanded = true;
  }

  /**
   * A section has no standalone component, so any caller asking for one gets
   * UnsupportedOperationException.
   */
  public JComponent getComponent() {
    throw new UnsupportedOperationException();
  }

  public boolean isSection() {
    return true;
  }

  public boolean isEditable() {
    return false;
  }

  public boolean isItemEditable() {
    return false;
  }

  public boolean isItemEnabled() {
    return true;
  }

  public boolean isVisible() {
    return true;
  }

  public String getNodeName() {
    return section.getName();
  }

  public Object getNodeAttribute(String key) {
    return section.getAttribute(key);
  }

  public boolean isExpanded2() {
    return expanded;
  }

  /**
   * The local state is updated even without a tracker. When a tracker exists, it is updated too,
   * so it stays in step with this editor.
   */
  public void setExpanded2(boolean expanded) {
    this.expanded = expanded;
    Object o = section.getAttribute(OptionSection.ATTRIBUTE_EXPANDED_TRACKER);
    if (o instanceof ExpansionStateTracker) {
      ((ExpansionStateTracker) o).setExpanded(expanded);
    }
  }
}
