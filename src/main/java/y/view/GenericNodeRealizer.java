package y.view;

import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import y.geom.YDimension;
import y.view.hierarchy.GenericGroupNodeRealizer;

/**
 * A node realizer whose painting and behaviour come from a named
 * configuration: a map from the nested interfaces of this class (and
 * {@link GenericGroupNodeRealizer.GenericAutoBoundsFeature}) to their
 * implementations, registered with the {@link #getFactory() factory}.
 * A realizer without a configuration, or with a name that is not registered,
 * uses the implementations of the default configuration map.
 */
public class GenericNodeRealizer extends NodeRealizer
{
  private static final Factory factory = new Factory();

  /** The implementations of the current configuration. */
  protected Configuration configuration = factory.defaultConfiguration;
  private String configurationName;
  private final Map styleProperties = new LinkedHashMap();

  public GenericNodeRealizer()
  {
  }

  /** Creates a realizer with the configuration of the given one, if it is generic. */
  public GenericNodeRealizer(NodeRealizer r)
  {
    super(r);
    if (r instanceof GenericNodeRealizer) {
      adoptValues((GenericNodeRealizer) r);
    }
  }

  /** Returns the factory that holds the configurations. */
  public static Factory getFactory()
  {
    return factory;
  }

  public NodeRealizer createCopy(NodeRealizer r)
  {
    return new GenericNodeRealizer(r);
  }

  /** Takes the configuration and the style properties of the given realizer. */
  protected void adoptValues(GenericNodeRealizer r)
  {
    configuration = r.configuration;
    configurationName = r.configurationName;
    styleProperties.putAll(r.styleProperties);
  }

  public String getConfiguration()
  {
    return configurationName;
  }

  /** Sets the configuration; its Initializer, if any, initializes this realizer. */
  public void setConfiguration(String name)
  {
    configurationName = name;
    configuration = factory.getConfiguration(name);
    if (configuration.initializer != null) {
      configuration.initializer.initialize(this);
    }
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

  protected void paintNode(Graphics2D gfx)
  {
    if (configuration.painter != null) {
      configuration.painter.paint(this, gfx);
    }
  }

  public boolean contains(double x, double y)
  {
    return configuration.containsTest != null ? configuration.containsTest.contains(this, x, y) : super.contains(x, y);
  }

  /** Returns the size constraints of the configured GenericSizeConstraintProvider, or null. */
  public SizeConstraintProvider getSizeConstraintProvider()
  {
    final GenericSizeConstraintProvider provider = configuration.sizeConstraintProvider;
    if (provider == null) {
      return null;
    }
    return new SizeConstraintProvider()
    {
      public YDimension getMinimumSize()
      {
        return provider.getMinimumSize(GenericNodeRealizer.this);
      }
    };
  }

  protected void labelBoundsChanged(NodeLabel label)
  {
    // the labels of a copied realizer are bound before the configuration is set
    if (configuration != null && configuration.labelBoundsChangedHandler != null) {
      configuration.labelBoundsChangedHandler.labelBoundsChanged(this, label);
    }
  }

  /** Paints a node realizer. */
  public interface Painter
  {
    void paint(NodeRealizer r, Graphics2D gfx);

    /** Paints the node quickly, with fewer details. */
    void paintSloppy(NodeRealizer r, Graphics2D gfx);
  }

  /** Decides which points lie on a node. */
  public interface ContainsTest
  {
    boolean contains(NodeRealizer r, double x, double y);
  }

  /**
   * Marks the part of a configuration that edits the node by the mouse.
   * No view mode of this library asks for it.
   */
  public interface GenericMouseInputEditorProvider
  {
  }

  /** Initializes a realizer when it takes a configuration. */
  public interface Initializer
  {
    void initialize(NodeRealizer r);
  }

  /** Provides the size constraints of a realizer. */
  public interface GenericSizeConstraintProvider
  {
    YDimension getMinimumSize(NodeRealizer r);

    YDimension getMaximumSize(NodeRealizer r);
  }

  /** Is told when the bounds of a label of a realizer have changed. */
  public interface LabelBoundsChangedHandler
  {
    void labelBoundsChanged(NodeRealizer r, NodeLabel label);
  }

  /** The implementations of one configuration. */
  protected static final class Configuration
  {
    private final Map implementations;
    Painter painter;
    ContainsTest containsTest;
    Initializer initializer;
    GenericSizeConstraintProvider sizeConstraintProvider;
    LabelBoundsChangedHandler labelBoundsChangedHandler;
    public GenericGroupNodeRealizer.GenericAutoBoundsFeature genericAutoBoundsFeature;

    Configuration(Map implementations)
    {
      this.implementations = new HashMap(implementations);
      painter = (Painter) implementations.get(Painter.class);
      containsTest = (ContainsTest) implementations.get(ContainsTest.class);
      initializer = (Initializer) implementations.get(Initializer.class);
      sizeConstraintProvider = (GenericSizeConstraintProvider) implementations.get(GenericSizeConstraintProvider.class);
      labelBoundsChangedHandler = (LabelBoundsChangedHandler) implementations.get(LabelBoundsChangedHandler.class);
      genericAutoBoundsFeature = (GenericGroupNodeRealizer.GenericAutoBoundsFeature)
          implementations.get(GenericGroupNodeRealizer.GenericAutoBoundsFeature.class);
    }
  }

  /** Holds the configurations by name. */
  public static final class Factory
  {
    private final Map configurations = new HashMap();
    final Configuration defaultConfiguration = new Configuration(createDefaultConfigurationMap());

    Factory()
    {
    }

    /** Returns a new map with the default implementations: a rectangle painter and contains test. */
    public Map createDefaultConfigurationMap()
    {
      Map map = new HashMap();
      ShapeNodePainter painter = new ShapeNodePainter();
      map.put(Painter.class, painter);
      map.put(ContainsTest.class, painter);
      return map;
    }

    /** Registers a configuration under the given name. */
    public void addConfiguration(String name, Map implementations)
    {
      configurations.put(name, new Configuration(implementations));
    }

    Configuration getConfiguration(String name)
    {
      Configuration c = (Configuration) configurations.get(name);
      return c != null ? c : defaultConfiguration;
    }

    /** Returns the implementation of the given interface in the named configuration, or null. */
    public Object getImplementation(String name, Class iface)
    {
      return getConfiguration(name).implementations.get(iface);
    }
  }
}
