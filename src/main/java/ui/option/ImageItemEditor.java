/*
 * Edits an ImageOptionItem through a toggle button that shows a scaled icon and the image's URL as
 * text. Clicking the button opens an ImageMenuBuilder popup with the provider's images, or the
 * browse action when there are none and browsing is allowed. setValue accepts a URLImageWrapper,
 * URL, Image or null and normalizes it into setImageValue or clearValue. Each of those fires a
 * vetoable change first, restores the button on a veto, and otherwise updates the button and
 * publishes the change. The notifying flag turns off both events while the editor initializes.
 */
package ui.option;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * Editor for <code>ImageOptionItem</code> objects.
 */
class ImageItemEditor extends AbstractItemEditor implements ImageMenuBuilder.MenuSelectionListener {
  // the button used to visualize the image
  private JToggleButton toggleButton;

  // the current image value to display/edit
  private URLImageWrapper imageValue;

  // the GUI factory
  private GuiFactory guiFactory;

  // default background color
  private Color defaultBackground;

  // whether the value is undefined
  private boolean valueUndefined;

  // whether value changes will be communicated to listeners
  private boolean notifying;

  // the label describing no image
  private String noImageText;

  // the height/width of the icon
  private static final int ICON_WIDTH = 32;
  /**
   * With the button margin of 4, scaled icons end up 24 pixels high.
   */
  private static final int ICON_HEIGHT = 32;

  // margin for the button
  private int margin = 4;


  public ImageItemEditor(ImageOptionItem item, GuiFactory guiFactory) {
    super(item);
    initialize(item, guiFactory);
  }


  private void initialize(final ImageOptionItem item, GuiFactory guiFactory) {
    final int compat = OptionItem.compatFlag;

    this.guiFactory = guiFactory;

    // The no-image label comes from the GUI factory's resources when a factory is given, and
    // otherwise from the fixed English text.
    if (this.guiFactory != null) {
      noImageText = this.guiFactory.getString("IMAGE_OPTION_ITEM.NO_IMAGE");
    } else {
      noImageText = "No Image";
      if (compat != 0) {
        noImageText = this.guiFactory.getString("IMAGE_OPTION_ITEM.NO_IMAGE");
      }
    }

    Object value = item.getValue();
    Image image = null;
    String description = null;

    // The first icon and text come from the item's value. A wrapper gives its image and its URL
    // text, or empty text when the URL is null. An Image gives no text. A URL is read with
    // ImageIO, and a failed read leaves no image.
    if (value != null && !item.hasNoImageSet()) {
      if (value instanceof URLImageWrapper) {
        image = ((URLImageWrapper) value).getImage();
        URL url = ((URLImageWrapper) value).getUrl();
        if (url != null) {
          description = url.toString();
        } else {
          description = "";
        }
      } else if (value instanceof Image) {
        image = (Image) value;
      } else if (value instanceof URL) {
        try {
          image = ImageIO.read((URL) value);
          description = "" + value;
        } catch (IOException e) {
          // just carry on - cannot read this image . . .
        }
      }
    }

    if (image != null) {
      toggleButton = new JToggleButton(createIcon(image));
      if (description != null) {
        toggleButton.setText(description);
        if (compat != 0) {
          toggleButton = new JToggleButton();
        }
      }
    } else {
      toggleButton = new JToggleButton();
    }

    if (value == null || item.hasNoImageSet()) {
      toggleButton.setText(noImageText);
    }

    // The minimum and preferred sizes are both 36 by 32 pixels.
    int width = ICON_WIDTH + 4;
    int height = ICON_HEIGHT;
    toggleButton.setMinimumSize(new Dimension(width, height));
    toggleButton.setPreferredSize(new Dimension(width, height));
    toggleButton.setHorizontalAlignment(SwingConstants.LEADING);
    // With margin 4, the insets are 4 top and bottom and 12 on each side.
    toggleButton.setMargin(new Insets(margin, 3 * margin, margin, 3 * margin));
    // The background is captured before any undefined styling, so setValueUndefined can restore
    // it.
    defaultBackground = toggleButton.getBackground();

    toggleButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showMenu(item);
      }
    });

    // initialize with no listeners
    notifying = false;
    // With notifying off, setValue only sets imageValue and redraws the button, and fires no
    // vetoable or value event.
    setValue(value);
    notifying = true;

    // verify our values
    valueUndefined = false;
    // valueUndefined was forced to false first, so an undefined item counts as a change here and
    // gets the undefined look. This call isn't guarded by notifying, so that change is published.
    setValueUndefined(item.isValueUndefined());
    setEnabled(item.isEnabled());
  }

  // creates an icon from an image
  private ImageIcon createIcon(Image image) {
    // The aspect ratio is kept while the height is fixed at 32 - 2*4 = 24. For example, a 100 by
    // 50 image gives ratio 2 and a 48 by 24 icon.
    double ratio = ((double) image.getWidth(null)) / image.getHeight(null);
    int size = ICON_HEIGHT - 2 * margin; // icon should have margin all around
    Image icon = image.getScaledInstance((int) (size * ratio), size, Image.SCALE_SMOOTH);
    return new ImageIcon(icon);
  }

  // shows the menu for selecting images
  private void showMenu(ImageOptionItem item) {
    int compat = OptionItem.compatFlag;

    // The popup appears only when the provider has at least one image. It is sized to the button's
    // width and shown just below the button.
    int numImages = item.getImageProvider().getAvailableImages().size();
    ImageMenuBuilder builder = new ImageMenuBuilder(item, toggleButton, new Rectangle(
        toggleButton.getWidth(), toggleButton.getHeight()), guiFactory);
    builder.setMenuSelectionListener(this);

    if (numImages > 0) {
      JPopupMenu imageMenu = builder.createMenu();
      imageMenu.setSize(toggleButton.getWidth(), imageMenu.getHeight());
      imageMenu.show(toggleButton, 0, toggleButton.getHeight());
      if (compat == 0) {
        return;
      }
    }

    // The attribute is unboxed, so it has to be present and hold a Boolean.
    if ((Boolean) item.getAttribute("ImageOptionItem.allowBrowse")) {
      builder.browse((JPopupMenu) null);
    }
  }


  public Object getValue() {
    return imageValue;
  }

  public void setValue(Object value) {
    int compat = OptionItem.compatFlag;

    // A null value clears the editor through clearValue.
    if (value == null) {
      // we allow null, and also enumeration
      clearValue();
      if (compat == 0) {
        return;
      }
    }

    if (value instanceof URLImageWrapper) {
      setImageValue((URLImageWrapper) value);
      if (compat == 0) {
        return;
      }
    }

    // A URL is loaded with ImageIO and wrapped together with its URL. If reading fails, the value
    // is ignored and the editor keeps its previous value. Values of other types fall through
    // without effect.
    if (value instanceof URL) {
      try {
        BufferedImage img = ImageIO.read((URL) value);
        setImageValue(new URLImageWrapper(img, (URL) value));
        return;
      } catch (IOException e) {
        // just carry on - cannot read this image . . .
        if (compat == 0) {
          return;
        }
      }
    }

    if (value instanceof Image) {
      setImageValue(new URLImageWrapper((Image) value, null));
    }
  }


  public boolean isEnabled() {
    return toggleButton.isEnabled();
  }

  /**
   * An event is published only when the enabled state actually changes.
   */
  public void setEnabled(boolean enabled) {
    boolean wasEnabled = toggleButton.isEnabled();
    if (wasEnabled != enabled) {
      toggleButton.setEnabled(enabled);
      publishEnabledChange(wasEnabled, enabled);
    }
  }

  public boolean isValueUndefined() {
    return valueUndefined;
  }

  public void setValueUndefined(boolean valueUndefined) {
    if (this.valueUndefined != valueUndefined) {
      boolean oldValue = this.valueUndefined;
      this.valueUndefined = valueUndefined;
      // An undefined value blanks the text and icon and uses the undefined color as background.
      // Turning undefined off restores only the background, so callers such as applyMenuValue set
      // the value first.
      if (valueUndefined) {
        toggleButton.setText("");
        toggleButton.setIcon(null);
        toggleButton.setBackground(ColorOptionItem.COLOR_UNDEFINED);
        if (OptionItem.compatFlag != 0) {
          toggleButton.setBackground(defaultBackground);
        }
      } else {
        toggleButton.setBackground(defaultBackground);
      }
      publishValueUndefinedChange(oldValue, valueUndefined);
    }
  }

  public JComponent getComponent() {
    return toggleButton;
  }

  // sets the value to display/edit
  void setImageValue(URLImageWrapper value) {
    int compat = OptionItem.compatFlag;

    // The old value and text are captured before anything changes, so a veto can put the button
    // back as it was.
    URLImageWrapper oldValue = this.imageValue;
    String oldText = toggleButton.getText();

    if (EditorUtils.differs(oldValue, value)) {
      if (notifying) {
        try {
          // A veto leaves imageValue unchanged, restores the old icon and text, and skips
          // publishing.
          fireVetoableChange(PROPERTY_VALUE, oldValue, value);
        } catch (PropertyVetoException pve) {
          toggleButton.setIcon(oldValue == null || oldValue.getImage() == null ? null : createIcon(oldValue.getImage()));
          toggleButton.setText(oldText);
          return;
        }
      }

      boolean showImage = true;
      // The value must be non-null here; setValue sends null to clearValue instead. A no-image
      // wrapper is stored, and the button shows the no-image text without an icon.
      if (value.isNoImage()) {
        this.imageValue = value;
        toggleButton.setIcon(null);
        toggleButton.setText(noImageText);
        showImage = compat != 0;
      }

      // The icon comes from the image when there is one, and the text is the URL, or empty when
      // the URL is null.
      if (showImage) {
        this.imageValue = value;
        // show as text only if the url value is non-null
        Image img = value.getImage();
        toggleButton.setIcon(img == null ? null : createIcon(img));
        URL urlValue = value.getUrl();

        if (urlValue != null) {
          toggleButton.setText("" + value.getUrl());
          if (compat != 0) {
            toggleButton.setText("");
          }
        } else {
          toggleButton.setText("");
        }
      }

      // The change is published only after imageValue and the button are updated, so listeners see
      // the new state.
      if (notifying) {
        publishValueChange(oldValue, value);
      }
    }
  }

  // clears the value
  void clearValue() {
    // This follows the same veto pattern as setImageValue. The value becomes null and the button
    // shows only the no-image text.
    URLImageWrapper oldValue = this.imageValue;
    String oldText = toggleButton.getText();

    if (EditorUtils.differs(oldValue, null)) {
      if (notifying) {
        try {
          fireVetoableChange(PROPERTY_VALUE, oldValue, null);
        } catch (PropertyVetoException pve) {
          toggleButton.setIcon(oldValue.getImage() == null ? null : createIcon(oldValue.getImage()));
          toggleButton.setText(oldText);
          return;
        }
      }

      this.imageValue = null;
      toggleButton.setIcon(null);
      toggleButton.setText(noImageText);

      if (notifying) {
        publishValueChange(oldValue, null);
      }
    }
  }


  /**
   * The value is set before undefined is cleared, so the button shows the new image rather than a
   * blank. Unselecting the button keeps it from staying pressed after the menu closes.
   */
  void applyMenuValue(JPopupMenu menu, Object value) {
    setValue(value);
    setValueUndefined(false);
    menu.setVisible(false);
    toggleButton.setSelected(false);
  }

  /**
   * This is the menu builder's callback when an entry is chosen.
   */
  public void selectFromMenu(JPopupMenu menu, Object value) {
    applyMenuValue(menu, value);
  }

  public void deselect() {
    toggleButton.setSelected(false);
  }
}
