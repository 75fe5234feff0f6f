package ui.option;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;

import javax.imageio.ImageIO;

import y.base.YList;

/**
 * An image provider that keeps its images as {@link URLImageWrapper}s in a list.
 */
public class ListImageProvider implements ImageOptionItem.ImageProvider {

  private final YList images;

  public ListImageProvider(YList images) {
    this.images = images;
  }

  public Collection getAvailableImages() {
    return images;
  }

  public void addImage(Image image) {
    addImage(new URLImageWrapper(image, null));
  }

  /**
   * Reads the image from the URL; an unreadable URL is added without image.
   */
  public void addImage(URL url) {
    Image image = null;
    try {
      image = ImageIO.read(url);
    } catch (IOException e) {
      // kept as an entry without image
    }
    addImage(new URLImageWrapper(image, url));
  }

  public void addImage(URLImageWrapper imageWrapper) {
    if (!images.contains(imageWrapper)) {
      images.add(imageWrapper);
    }
  }
}
