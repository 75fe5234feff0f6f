package ui.option;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Convenience class to store a bunch of <code>OptionItems</code> that belong together.
 * In addition to that the group holds attributes and allows registering
 * <code>PropertyChangeListener</code>s for these attributes.
 */
public class OptionGroup implements  PropertyChangeReporter {

  public static final String ATTRIBUTE_TITLE = "OptionGroup.title";
  
  private Collection itemSet = null;
  
  /**
   * Property bag for additional client data associated with the group. 
   */
  private final ChangeNotifier attributes;

  /**
   * Constructs an OptionGroup.
   */
  public OptionGroup() {
    attributes = new ChangeNotifier(this);
  }

  /**
   * Adds a new item to this group.
   */
  public OptionItem addItem(OptionItem item) {
    if(itemSet == null) itemSet = new HashSet();
    itemSet.add(item);
    Object obj = item.getAttribute(OptionItem.ATTRIBUTE_GROUPS);
    if(obj instanceof Collection) {
      ((Collection)obj).add(this);
      if(OptionItem.compatFlag == 0) return item;
    }
    Collection buf = new HashSet();
    buf.add(this);
    item.setAttribute(OptionItem.ATTRIBUTE_GROUPS, buf);
    return item;
  }
  
  /**
   * Removes an item from this group.
   */
  public void removeItem(OptionItem item) {
    if(item == null || itemSet == null) return;
    itemSet.remove(item);
    Object obj = item.getAttribute(OptionItem.ATTRIBUTE_GROUPS);
    if (obj instanceof Collection) {
      Collection attr = (Collection) obj;
      attr.remove(this);
      if (attr.isEmpty()) {
        item.removeAttribute(OptionItem.ATTRIBUTE_GROUPS);
      }
    }
    return;
  }
  
  /**
   * Checks whether this group contains a given item.
   */
  public boolean containsItem(OptionItem item) {
    return itemSet != null && itemSet.contains(item);
  }
  
  /**
   * Returns an iterator for the items within this group.
   */
  public Iterator items() {
    if(itemSet == null) return Collections.EMPTY_LIST.iterator();
    return new Iterator() {
      final Iterator iterator = itemSet.iterator();

      /**
       * Unsupported.
       */
      public void remove() {
        throw new UnsupportedOperationException();
      }

      /**
       * Proxies the call into the internal iterator.
       */
      public boolean hasNext() {
        return iterator.hasNext();
      }

      /**
       * Proxies the call into the internal iterator.
       */
      public Object next() {
        return iterator.next();
      }
    };
  }


  
  /**
   * Returns the value of a group attribute. 
   * @param propertyName the name (key) of the property
   * @return the value of the property denoted by <code>propertyName</code>
   */
  public Object getAttribute(final String propertyName) {
    return attributes.getProperty(propertyName);
  }

  /**
   * Removes a group attribute.
   * @param propertyName the name (key) of the property
   */
  public void removeAttribute(final String propertyName) {
    attributes.removeProperty(propertyName);
  }

  /**
   * Sets the value of a group attribute.
   * @param propertyName the name of the property in String representation
   * @param value the Object representing the value
   */
  public void setAttribute(final String propertyName, final Object value) {
    attributes.setProperty(propertyName, value);
  }

  public void addPropertyChangeListener(final PropertyChangeListener l) {
    attributes.addPropertyChangeListener(l);;
  }

  public void removePropertyChangeListener(final PropertyChangeListener l) {
    attributes.removePropertyChangeListener(l);
  }

  public void addPropertyChangeListener(String propertyName, final PropertyChangeListener l) {
    attributes.addPropertyChangeListener(propertyName, l);
  }

  public void removePropertyChangeListener(String propertyName, final PropertyChangeListener l) {
    attributes.removePropertyChangeListener(propertyName, l);
  }
}
