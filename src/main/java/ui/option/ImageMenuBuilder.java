package ui.option;

import java.awt.Component;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Builds the pop-up menu that offers the images of an {@link ImageOptionItem}:
 * those of its image provider, "no image" if the item allows an empty image and
 * "browse" if it allows browsing. The choice goes to the menu selection listener.
 */
class ImageMenuBuilder {

  /**
   * Receives the value chosen from the menu, or the end of the menu without a choice.
   */
  interface MenuSelectionListener {
    void selectFromMenu(JPopupMenu menu, Object value);

    void deselect();
  }

  private final ImageOptionItem item;
  private final Component invoker;
  private final Rectangle bounds;
  private final GuiFactory guiFactory;
  private MenuSelectionListener listener;

  ImageMenuBuilder(ImageOptionItem item, Component invoker, Rectangle bounds, GuiFactory guiFactory) {
    this.item = item;
    this.invoker = invoker;
    this.bounds = bounds;
    this.guiFactory = guiFactory;
  }

  void setMenuSelectionListener(MenuSelectionListener listener) {
    this.listener = listener;
  }

  /**
   * Creates the menu; its images are scaled to the height of the bounds.
   */
  JPopupMenu createMenu() {
    final JPopupMenu menu = new JPopupMenu();
    int size = Math.max(16, bounds.height - 8);
    for (Iterator it = item.getImageProvider().getAvailableImages().iterator(); it.hasNext();) {
      URLImageWrapper wrapper = (URLImageWrapper) it.next();
      JMenuItem menuItem = new JMenuItem();
      if (wrapper.isNoImage()) {
        menuItem.setText(String.valueOf(wrapper.getUrl()));
      } else {
        Image image = wrapper.getImage();
        int width = Math.max(1, image.getWidth(null) * size / Math.max(1, image.getHeight(null)));
        menuItem.setIcon(new ImageIcon(image.getScaledInstance(width, size, Image.SCALE_SMOOTH)));
      }
      addChoice(menu, menuItem, wrapper);
    }
    if (Boolean.TRUE.equals(item.getAttribute(ImageOptionItem.ALLOW_EMPTY_IMAGE))) {
      addChoice(menu, new JMenuItem(text("IMAGE_OPTION_ITEM.NO_IMAGE", "No Image")), null);
    }
    if (Boolean.TRUE.equals(item.getAttribute(ImageOptionItem.ALLOW_BROWSE))) {
      JMenuItem browseItem = new JMenuItem(text("IMAGE_OPTION_ITEM.BROWSE", "Browse..."));
      browseItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          browse(menu);
        }
      });
      menu.add(browseItem);
    }
    menu.addPopupMenuListener(new PopupMenuListener() {
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
      }

      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      }

      public void popupMenuCanceled(PopupMenuEvent e) {
        listener.deselect();
      }
    });
    return menu;
  }

  private void addChoice(final JPopupMenu menu, JMenuItem menuItem, final Object value) {
    menuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        listener.selectFromMenu(menu, value);
      }
    });
    menu.add(menuItem);
  }

  private String text(String key, String fallback) {
    return EditorUtils.localize(guiFactory, key, fallback);
  }

  /**
   * Lets the user choose an image file and hands its URL to the listener,
   * together with the given menu or, if that is <code>null</code>, a new one.
   */
  void browse(JPopupMenu menu) {
    JFileChooser chooser = new JFileChooser();
    if (chooser.showOpenDialog(invoker) == JFileChooser.APPROVE_OPTION) {
      try {
        listener.selectFromMenu(menu != null ? menu : new JPopupMenu(),
            chooser.getSelectedFile().toURI().toURL());
        return;
      } catch (MalformedURLException e) {
        // a chosen file always has a URL
      }
    }
    listener.deselect();
  }
}
