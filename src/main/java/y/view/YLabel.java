package y.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.io.BadVersionException;
import y.layout.LabelLayout;

/**
 * A text label of a graph element. The label measures its text lazily and
 * keeps its box relative to its owner; painting and sizing go through the
 * configuration of the label.
 */
public abstract class YLabel implements LabelLayout
{
  /** The font of new labels. */
  public static final Font DEFAULT_FONT = new Font("Dialog", Font.PLAIN, 12);

  private static final FontRenderContext FRC = new FontRenderContext(null, true, true);
  private static final double INSET = 2;
  private static final Configuration defaultConfiguration;

  /** The model type of the label; 127 denotes a custom model. */
  protected byte model;
  /** The position code of the label in its model. */
  protected byte placement;
  /** How the label size follows its owner: 0 text only, 1 width, 2 height, 3 size. */
  protected byte autoSizePolicy;
  /** The label box, relative to the owner. */
  protected OrientedRectangle offsetRectangle = new OrientedRectangle(0, 0, 0, 0);
  protected double width;
  protected double height;
  protected double contentWidth;
  protected double contentHeight;
  protected boolean sizeDirty = true;

  private boolean offsetDirty = true;
  private String text = "";
  private Font font = DEFAULT_FONT;
  private Color textColor = Color.black;
  private boolean visible = true;
  private boolean selected;
  private Configuration configuration;

  public String getText()
  {
    return text;
  }

  public void setText(String text)
  {
    this.text = text;
    setSizeDirty();
  }

  public Font getFont()
  {
    return font;
  }

  public void setFont(Font font)
  {
    this.font = font;
    setSizeDirty();
  }

  public Color getTextColor()
  {
    return textColor;
  }

  public void setTextColor(Color textColor)
  {
    this.textColor = textColor;
  }

  public boolean isVisible()
  {
    return visible;
  }

  public void setVisible(boolean visible)
  {
    this.visible = visible;
  }

  public boolean isSelected()
  {
    return selected;
  }

  /**
   * Sets the selection state; a change is reported to the graph of the label.
   */
  public void setSelected(boolean selected)
  {
    if (this.selected != selected) {
      this.selected = selected;
      fireSelectionEvent();
    }
  }

  /** Reports a selection change to the graph of this label. */
  abstract void fireSelectionEvent();

  /** Returns the model type of this label. */
  public byte getModel()
  {
    return model;
  }

  /** Sets the model type of this label. */
  public abstract void setModel(byte model);

  /** Returns the position code of this label in its model. */
  public abstract byte getPosition();

  /** Sets the position code of this label in its model. */
  public abstract void setPosition(byte position);

  public byte getAutoSizePolicy()
  {
    return autoSizePolicy;
  }

  public void setAutoSizePolicy(byte policy)
  {
    autoSizePolicy = policy;
    setSizeDirty();
  }

  /** Sets the auto-size policy without marking anything dirty. */
  public void internalSetAutoSizePolicy(byte policy)
  {
    autoSizePolicy = policy;
  }

  /** Sets the offset dirty flag without side effects. */
  public void internalSetOffsetDirty(boolean dirty)
  {
    offsetDirty = dirty;
  }

  /** Sets the size dirty flag without side effects. */
  public void internalSetSizeDirty(boolean dirty)
  {
    sizeDirty = dirty;
  }

  public double getWidth()
  {
    if (sizeDirty) {
      calculateSize();
    }
    return width;
  }

  public double getHeight()
  {
    if (sizeDirty) {
      calculateSize();
    }
    return height;
  }

  public double getContentWidth()
  {
    if (sizeDirty) {
      calculateSize();
    }
    return contentWidth;
  }

  public double getContentHeight()
  {
    if (sizeDirty) {
      calculateSize();
    }
    return contentHeight;
  }

  /** Sets the size of the content, which is also the size of the label. */
  public void setContentSize(double width, double height)
  {
    contentWidth = width;
    contentHeight = height;
    this.width = width;
    this.height = height;
  }

  /**
   * Measures the label with the layout of its configuration.
   */
  public void calculateSize()
  {
    config().layout.calculateContentSize(this, FRC);
    sizeDirty = false;
  }

  public boolean isSizeDirty()
  {
    return sizeDirty;
  }

  /** Marks the size, and with it the offset, for recalculation. */
  public void setSizeDirty()
  {
    sizeDirty = true;
    offsetDirty = true;
  }

  public boolean isOffsetDirty()
  {
    return offsetDirty;
  }

  /** Marks the offset for recalculation. */
  public void setOffsetDirty()
  {
    offsetDirty = true;
  }

  /** Places the label through its model and stores the result with setOffset. */
  public abstract void calculateOffset();

  /**
   * Returns the label box relative to the owner, recalculated if it is dirty.
   */
  public OrientedRectangle getOffset()
  {
    if (isSizeDirty()) {
      calculateSize();
    }
    if (isOffsetDirty()) {
      calculateOffset();
    }
    return offsetRectangle;
  }

  /** Moves the upper left corner of the label box to the given offset. */
  public void setOffset(double x, double y)
  {
    double h = getHeight();
    double upX = offsetRectangle.getUpX();
    double upY = offsetRectangle.getUpY();
    setOffset(new OrientedRectangle(x - h * upX, y - h * upY, getWidth(), h, upX, upY));
  }

  /** Sets the label box relative to the owner. */
  public void setOffset(OrientedRectangle offset)
  {
    offsetRectangle = offset;
    offsetDirty = false;
  }

  /** Returns the absolute bounding box of the label. */
  public YRectangle getBox()
  {
    return getOrientedBox().getBoundingBox();
  }

  /** Returns the absolute box of the label content. */
  public OrientedRectangle getContentBox()
  {
    return getOrientedBox();
  }

  /** Returns whether the given point lies on the label. */
  public boolean contains(double x, double y)
  {
    return config().layout.contains(this, x, y);
  }

  /** Returns whether the label intersects the given rectangle. */
  public boolean intersects(double x, double y, double w, double h)
  {
    return OrientedRectangle.intersects(getOrientedBox(), new YRectangle(x, y, w, h), 0);
  }

  /** Adds the label box to the given rectangle; a negative width marks it empty. */
  public void calcUnionRect(Rectangle2D r)
  {
    YRectangle box = getBox();
    NodeRealizer.addToRect(r, box.x, box.y, box.width, box.height);
  }

  /** Repaints the area of the label in the views of its graph. */
  public abstract void repaint();

  /** Paints the label with the painter of its configuration. */
  public void paint(Graphics2D gfx)
  {
    if (visible) {
      config().painter.paint(this, gfx);
    }
  }

  /** Takes over the text, style, model type and configuration of the given label. */
  public void adoptValues(YLabel label)
  {
    setText(label.text);
    setFont(label.font);
    setTextColor(label.textColor);
    setVisible(label.visible);
    configuration = label.configuration;
    setAutoSizePolicy(label.autoSizePolicy);
    setModel(label.model);
  }

  /** The configuration used when none is set. */
  Configuration getDefaultConfiguration()
  {
    return defaultConfiguration;
  }

  private Configuration config()
  {
    return configuration != null ? configuration : getDefaultConfiguration();
  }

  public void write(ObjectOutputStream out) throws IOException
  {
    out.writeByte(0);
    out.writeUTF(text);
    out.writeObject(font);
    out.writeObject(textColor);
    out.writeBoolean(visible);
    out.writeByte(model);
    out.writeByte(getPosition());
    out.writeByte(autoSizePolicy);
  }

  public void read(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    if (in.readByte() != 0) {
      throw new BadVersionException();
    }
    setText(in.readUTF());
    setFont((Font) in.readObject());
    setTextColor((Color) in.readObject());
    setVisible(in.readBoolean());
    setModel(in.readByte());
    setPosition(in.readByte());
    setAutoSizePolicy(in.readByte());
  }

  static
  {
    Map map = new HashMap();
    map.put(Painter.class, DefaultImplementation.INSTANCE);
    map.put(BoundsProvider.class, DefaultImplementation.INSTANCE);
    map.put(Layout.class, DefaultImplementation.INSTANCE);
    defaultConfiguration = new Configuration(map, map, null);
  }

  /** Paints a label. */
  public static interface Painter
  {
    public void paint(YLabel label, Graphics2D gfx);
  }

  /** Marks the implementation that provides the bounds of a label. */
  public static interface BoundsProvider
  {
  }

  /** Marks the implementation that handles the user data of a label. */
  public static interface UserDataHandler
  {
  }

  /** Sizes a label and tests points against it. */
  public static interface Layout
  {
    /** Sets the content size of the label with setContentSize. */
    public void calculateContentSize(YLabel label, FontRenderContext frc);

    public boolean contains(YLabel label, double x, double y);
  }

  /**
   * A named set of implementations of the label interfaces. An implementation
   * missing from the map is taken from the defaults.
   */
  public static class Configuration
  {
    final String name;
    final Painter painter;
    final Layout layout;

    public Configuration(Map defaults, Map map, String name)
    {
      this.name = name;
      painter = (Painter) lookup(defaults, map, Painter.class);
      layout = (Layout) lookup(defaults, map, Layout.class);
    }

    private static Object lookup(Map defaults, Map map, Class key)
    {
      Object impl = map.get(key);
      return impl != null ? impl : defaults.get(key);
    }
  }

  /**
   * Holds named configurations that complete the given default implementations.
   */
  public static class Factory
  {
    private final Map defaults;
    private final Map configurations = new HashMap();

    public Factory(Map defaults)
    {
      this.defaults = defaults;
    }

    public void addConfiguration(String name, Map map)
    {
      configurations.put(name, new Configuration(defaults, map, name));
    }

    /**
     * Assigns the named configuration to the label.
     * @throws IllegalArgumentException if there is no such configuration.
     */
    public void configure(YLabel label, String name)
    {
      Configuration configuration = (Configuration) configurations.get(name);
      if (configuration == null) {
        throw new IllegalArgumentException("Label configuration does not exist: \"" + name + '"');
      }
      label.configuration = configuration;
      label.setSizeDirty();
    }
  }

  /**
   * Measures the text lines of a label and paints them centered in its box.
   */
  public static class DefaultImplementation implements Painter, BoundsProvider, Layout
  {
    public static final DefaultImplementation INSTANCE = new DefaultImplementation();

    public void calculateContentSize(YLabel label, FontRenderContext frc)
    {
      calculateContentSize(label, frc, label.autoSizePolicy);
    }

    /**
     * Sets the content size of the label to the size of its text; the
     * auto-size policy, applied by the caller, does not change it.
     */
    public void calculateContentSize(YLabel label, FontRenderContext frc, byte policy)
    {
      String[] lines = lines(label);
      double w = 0;
      for (int i = 0; i < lines.length; i++) {
        w = Math.max(w, label.font.getStringBounds(lines[i], frc).getWidth());
      }
      double lineHeight = label.font.getLineMetrics("Mg", frc).getHeight();
      label.setContentSize(w + 2 * INSET, lines.length * lineHeight + 2 * INSET);
    }

    public boolean contains(YLabel label, double x, double y)
    {
      return label.getContentBox().contains(x, y, true);
    }

    public void paint(YLabel label, Graphics2D gfx)
    {
      OrientedRectangle box = label.getOrientedBox();
      double w = box.getWidth();
      double h = box.getHeight();
      double upX = box.getUpX();
      double upY = box.getUpY();
      AffineTransform oldTransform = gfx.getTransform();
      // local coordinates: x to the right of the up vector, the box spans (0,-h)..(w,0)
      gfx.transform(new AffineTransform(-upY, upX, -upX, -upY, box.getAnchorX(), box.getAnchorY()));
      gfx.setFont(label.font);
      gfx.setColor(label.textColor);
      FontRenderContext frc = gfx.getFontRenderContext();
      LineMetrics metrics = label.font.getLineMetrics("Mg", frc);
      String[] lines = lines(label);
      double y = -h + INSET + metrics.getAscent();
      for (int i = 0; i < lines.length; i++) {
        double lineWidth = label.font.getStringBounds(lines[i], frc).getWidth();
        gfx.drawString(lines[i], (float) ((w - lineWidth) / 2), (float) y);
        y += metrics.getHeight();
      }
      if (label.isSelected() && YRenderingHints.isSelectionPaintingEnabled(gfx)) {
        gfx.draw(new Rectangle2D.Double(0, -h, w, h));
      }
      gfx.setTransform(oldTransform);
    }

    private static String[] lines(YLabel label)
    {
      return label.text.split("\n", -1);
    }
  }

  /**
   * Paints the text of a label clipped to the label box.
   */
  public static class CroppingPainter implements Painter
  {
    /** Measures the text of cropped labels. */
    public static final DefaultImplementation SIZER = DefaultImplementation.INSTANCE;

    public CroppingPainter()
    {
    }

    public void paint(YLabel label, Graphics2D gfx)
    {
      YPoint[] corners = OrientedRectangle.calcPoints(label.getOrientedBox());
      GeneralPath outline = new GeneralPath();
      outline.moveTo((float) corners[0].x, (float) corners[0].y);
      for (int i = 1; i < corners.length; i++) {
        outline.lineTo((float) corners[i].x, (float) corners[i].y);
      }
      outline.closePath();
      Shape oldClip = gfx.getClip();
      gfx.clip(outline);
      DefaultImplementation.INSTANCE.paint(label, gfx);
      gfx.setClip(oldClip);
    }
  }
}
