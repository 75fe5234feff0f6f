package y.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Finds a resource by name, first in a folder under the user's home, then in a folder on
 * the class path.
 */
public class ResourceResolver {

  private ResourceResolver() {
  }

  /** the URL of the resource, or null if neither place has it; a null path is skipped. */
  public static URL getResource(String name, String userHomePath, String classPathPath) {
    if (userHomePath != null) {
      File file = new File(new File(System.getProperty("user.home"), userHomePath), name);
      if (file.isFile()) {
        try {
          return file.toURI().toURL();
        } catch (MalformedURLException e) {
          throw new IllegalStateException(e.toString());
        }
      }
    }
    if (classPathPath != null) {
      return ResourceResolver.class.getClassLoader().getResource(
          classPathPath.length() == 0 ? name : classPathPath + "/" + name);
    }
    return null;
  }
}
