package y.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

public class GlobalProperties extends Properties {

  private PropertyChangeSupport changeSupport; 
  private static GlobalProperties globalprops = new GlobalProperties();

  private Map objectStores;

  /**
   *  The name of the environment profile.
   */
  private String environmentName = "profile";

  private String userHomeProfilePath;

  private String classPathProfilePath;

  private File profileFilePath;

  private ObjectStringConversion oscanvas;
  
  private GlobalProperties() {
    super();
    getConversion();
    changeSupport = new PropertyChangeSupport(this);
    objectStores = new WeakHashMap();
  }

  protected static void installInstance(GlobalProperties gp){
    if(gp == null){
      throw new NullPointerException("Cannot install null instance.");
    }
    globalprops = gp;
  }

  public void addObjectStore(Object object, ObjectStore objStore) {
      objectStores.put(object, objStore);
  }

  public void store(Object object) {
      ObjectStore objStore = (ObjectStore)objectStores.get(object);
      if (objStore != null) {
          objStore.store(object, this, oscanvas);
      }
  }

  public void restore(Object object) {
      ObjectStore objStore = (ObjectStore)objectStores.get(object);
      if (objStore != null) {
          objStore.restore(object, this, oscanvas);
      }
  }

  public void storeAll() {
    for (Iterator it = objectStores.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry)it.next();
      ObjectStore store = (ObjectStore) entry.getValue();
      store.store(entry.getKey(), this, oscanvas);
    }
  }

  public void restoreAll() {
    for (Iterator it = objectStores.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry)it.next();
      ObjectStore store = (ObjectStore) entry.getValue();
      store.restore(entry.getKey(), this, oscanvas);
    }
  }

  /**
   *  Loads the global properties from a profile
   */
  public void load() throws IOException
  {
      load( getProfileResource() );
  }

  /**
   * Get the classPathProfilePath.
   * @return the classPathProfilePath
   */
  public String getClassPathProfilePath() {
    return classPathProfilePath;
  }

  /**
   * Set the classPathProfilePath.
   * @param classPathProfilePath the new value of the classPathProfilePath
   */
  public void setClassPathProfilePath(final String classPathProfilePath) {
    this.classPathProfilePath = classPathProfilePath;
  }

  /**
   * Get the userHomeProfilePath.
   * @return the userHomeProfilePath
   */
  public String getUserHomeProfilePath() {
    return userHomeProfilePath;
  }

  /**
   * Set the userHomeProfilePath.
   * @param userHomeProfilePath the new value of the userHomeProfilePath
   */
  public void setUserHomeProfilePath(final String userHomeProfilePath) {
    this.userHomeProfilePath = userHomeProfilePath;
  }

  /**
 * Get the environmentName.
 * @return the environmentName
 */
  public String getEnvironmentName() {
    return environmentName;
  }

  /**
   * Set the environmentName.
   * @param environmentName the new value of the environmentName
   */
  public void setEnvironmentName(final String environmentName) {
    this.environmentName = environmentName;
  }

  /**
   * Get the profileFilePath.
   * @return the profileFilePath
   */
  public File getProfileFilePath() {
    return profileFilePath;
  }

  /**
   * Set the profileFilePath.
   * @param profileFilePath the new value of the profileFilePath
   */
  public void setProfileFilePath(final File profileFilePath) {
    this.profileFilePath = profileFilePath;
  }

  protected URL getProfileResource() {
    return ResourceResolver.getResource(environmentName, userHomeProfilePath,
        classPathProfilePath);
  }

  /**
   *  Stores the global properties into a file
   */
  public void store() throws IOException
  {
    File file;
    URL url = getProfileResource();
    if (url != null) {
	file = new File(url.getFile());
    } else {
	file = getProfileFilePath();
    }
    store( file );
  }

  public void load( URL url ) throws IOException
  {
      if(url != null ) {
          InputStream in = url.openStream();
          if (in != null) {
              try {
                  super.load( in );
              } finally {
                  in.close();
              }
          } // end of if ()
      } // end of if ()
  }

  /**
   *  Stores the global properties into the given file
   */
  public void store( File file ) throws IOException
  {
    if(file != null && ( ! file.exists() || file.canWrite()))
    {
      File parent = file.getParentFile();
      if ( parent != null && ( ! parent.exists() ) ) {
          if (!parent.mkdirs()) {
              throw new IOException(
                      "Could not create parent directory. " +
                      parent);
          }
      }
      FileOutputStream os = new FileOutputStream( file );
      try {
        super.store( os, "yFiles GlobalProperties" );
      } finally {
        os.close();
      }

    }
    else
    {
      if (file != null) {
          throw new IOException("File not writable! " + file.toString());
      }
    }
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
    changeSupport.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    changeSupport.removePropertyChangeListener(l);
  }

  public void addPropertyChangeListener(String propertyName,
                                      PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(propertyName, listener);
  }

  public void removePropertyChangeListener(String propertyName,
                                         PropertyChangeListener listener) {
    changeSupport.removePropertyChangeListener(propertyName, listener);
  }

  /**
   * Default method to access the global properties.
   */
  public static GlobalProperties getInstance(){
    return globalprops;
  }

  /**
   *  Sets a property; non-string values are converted to strings
   */

  public Object put(Object k,Object v){
    if(v == null || v instanceof String){
      String old = getProperty((String)k);
      Object oldValue;
      if (v == null) {
          oldValue = super.remove(k);
      } else {
          oldValue = super.put(k,v);
      }
      changeSupport.firePropertyChange((String)k,old,v);
      return oldValue;
    }else{
      String s = getConversion().convertToString(v,v.getClass());
      return setProperty((String)k,s);
    }
  }

  public ObjectStringConverter getConversion(){
    if(oscanvas == null){
      oscanvas = ObjectStringConversion.getInstance();
    }
    return oscanvas;
  }

  /**
   *  Gets the right property an attempts to translate it to the given class
   */

  public Object getProperty(String key, Class clazz)
  {
    String s =  getProperty(key);
    if(s == null){
      return null;
    }else{
      return getConversion().convertToObject(s,clazz);
    }

  }
  /**
   * Sets a property to represent a boolean.
   * Uses the default string conversion.
   */
  public void setProperty(String key, boolean value) {
    Object o;
    if(value){
      o = Boolean.TRUE;
    }else{
      o = Boolean.FALSE;
    }
    setProperty(key,getConversion().convertToString(o,Boolean.TYPE));
  }
  /**
   * Sets a property to represent a float.
   * Uses the default string conversion.
   */
  public void setProperty(String key, float value) {
    Object o = new Float(value);
    setProperty(key,getConversion().convertToString(o,Float.TYPE));
  }
  /**
   * Sets a property to represent a double.
   * Uses the default string conversion.
   */
  public void setProperty(String key, double value) {
    Object o = new Double(value);
    setProperty(key,getConversion().convertToString(o,Double.TYPE));
  }
  /**
   * Sets a property to represent a integer.
   * Uses the default string conversion.
   */
  public void setProperty(String key, int value) {
    Object o = new Integer(value);
    setProperty(key,getConversion().convertToString(o,Integer.TYPE));
  }
  /**
   * Sets a property to represent a byte.
   * Uses the default string conversion.
   */
  public void setProperty(String key, byte value) {
    Object o = new Byte(value);
    setProperty(key,getConversion().convertToString(o,Byte.TYPE));
  }
}
