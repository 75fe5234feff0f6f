package ui.option;

import java.awt.Image;
import java.net.URL;

/**
 * The value of an {@link ImageOptionItem}: an image and the URL it was read from.
 * Either may be <code>null</code>; without an image it stands for "no image".
 */
public class URLImageWrapper {

  private final Image image;
  private final URL url;

  public URLImageWrapper(Image image, URL url) {
    this.image = image;
    this.url = url;
  }

  public Image getImage() {
    return image;
  }

  public URL getUrl() {
    return url;
  }

  public boolean isNoImage() {
    return image == null;
  }

  public boolean equals(Object o) {
    if (!(o instanceof URLImageWrapper)) {
      return false;
    }
    URLImageWrapper other = (URLImageWrapper) o;
    return !EditorUtils.differs(url, other.url) && !EditorUtils.differs(image, other.image);
  }

  public int hashCode() {
    return (url != null ? url.hashCode() : 0) * 31 + (image != null ? image.hashCode() : 0);
  }
}
