package ui.option;

/**
 * Keeps the expanded state of a section across editors.
 * @see OptionSection#ATTRIBUTE_EXPANDED_TRACKER
 */
public interface ExpansionStateTracker {

  boolean isExpanded();

  void setExpanded(boolean expanded);
}
