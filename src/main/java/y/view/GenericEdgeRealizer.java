package y.view;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An edge realizer whose path comes from the PathCalculator of a named
 * configuration, registered with the {@link #getFactory() factory}. Without a
 * PathCalculator, or with a name that is not registered, the path is the
 * poly-line of EdgeRealizer. The realizer also holds style properties and
 * user data.
 */
public class GenericEdgeRealizer extends EdgeRealizer
{
  private static final Factory factory = new Factory();

  private String configuration;
  private final Map styleProperties = new LinkedHashMap();
  private Object userData;

  public GenericEdgeRealizer()
  {
  }

  public GenericEdgeRealizer(EdgeRealizer r)
  {
    super(r);
    if (r instanceof GenericEdgeRealizer) {
      GenericEdgeRealizer gr = (GenericEdgeRealizer) r;
      configuration = gr.configuration;
      styleProperties.putAll(gr.styleProperties);
      userData = gr.userData;
    }
  }

  public static Factory getFactory()
  {
    return factory;
  }

  public EdgeRealizer createCopy(EdgeRealizer r)
  {
    return new GenericEdgeRealizer(r);
  }

  public String getConfiguration()
  {
    return configuration;
  }

  public void setConfiguration(String configuration)
  {
    this.configuration = configuration;
    setDirty();
  }

  /** Returns the style properties, as a set of Map.Entry from name to value. */
  public Set getStyleProperties()
  {
    return styleProperties.entrySet();
  }

  public void setStyleProperty(String name, Object value)
  {
    styleProperties.put(name, value);
  }

  public Object getUserData()
  {
    return userData;
  }

  public void setUserData(Object userData)
  {
    this.userData = userData;
  }

  public GeneralPath getPath()
  {
    int bends = bendCount();
    GeneralPath path = super.getPath();
    if (bendCount() != bends) {
      // the path calculator has added bends: the path runs through them
      setDirty();
      path = super.getPath();
    }
    return path;
  }

  protected GeneralPath createPath(List points)
  {
    PathCalculator calculator = (PathCalculator) factory.getImplementation(configuration, PathCalculator.class);
    if (calculator == null || points.isEmpty()) {
      return super.createPath(points);
    }
    GeneralPath path = new GeneralPath();
    calculator.calculatePath(this, bendList(), path, new Point2D.Double(), new Point2D.Double());
    return path;
  }

  /**
   * Calculates the path of an edge: fills the path and sets the two points to
   * its start and end; returns 1, or 0 if there is no path.
   */
  public interface PathCalculator
  {
    byte calculatePath(EdgeRealizer realizer, BendList bends, GeneralPath path, Point2D sourcePoint, Point2D targetPoint);
  }

  /** Holds the configurations by name: maps from interface to implementation. */
  public static final class Factory
  {
    private final Map configurations = new HashMap();

    Factory()
    {
    }

    /** Returns a new map with the default implementations: the poly-line path calculator. */
    public Map createDefaultConfigurationMap()
    {
      Map map = new HashMap();
      map.put(PathCalculator.class, new PolyLinePathCalculator());
      return map;
    }

    public void addConfiguration(String name, Map implementations)
    {
      configurations.put(name, new HashMap(implementations));
    }

    /** Returns the implementation of the given interface in the named configuration, or null. */
    public Object getImplementation(String name, Class iface)
    {
      Map implementations = (Map) configurations.get(name);
      return implementations != null ? implementations.get(iface) : null;
    }
  }
}
