package y.view.hierarchy;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import y.view.GenericNodeRealizer;
import y.view.NodeLabel;
import y.view.NodeRealizer;

/**
 * Paints a group node with an inner painter and adds its state label, a "-"
 * for an open and a "+" for a closed group in the upper right corner.
 * As the Initializer of a configuration, it puts the first label of the node
 * at the top.
 */
public class GroupNodePainter implements GenericNodeRealizer.Painter, GenericNodeRealizer.ContainsTest,
    GenericNodeRealizer.GenericMouseInputEditorProvider, GenericNodeRealizer.Initializer
{
  private final GenericNodeRealizer.Painter inner;
  // realizer -> weak reference to its state label
  private final Map stateLabels = new WeakHashMap();

  public GroupNodePainter(GenericNodeRealizer.Painter inner)
  {
    this.inner = inner;
  }

  /** Returns the label that shows whether the group of the realizer is closed. */
  public NodeLabel getStateLabel(NodeRealizer r)
  {
    WeakReference ref = (WeakReference) stateLabels.get(r);
    NodeLabel label = ref == null ? null : (NodeLabel) ref.get();
    if (label == null) {
      label = new NodeLabel();
      label.setModel(NodeLabel.INTERNAL);
      label.setPosition(NodeLabel.TOP_RIGHT);
      label.bindRealizer(r);
      stateLabels.put(r, new WeakReference(label));
    }
    label.setText(r instanceof GroupFeature && ((GroupFeature) r).isGroupClosed() ? "+" : "-");
    return label;
  }

  public void paint(NodeRealizer r, Graphics2D gfx)
  {
    inner.paint(r, gfx);
    getStateLabel(r).paint(gfx);
  }

  public void paintSloppy(NodeRealizer r, Graphics2D gfx)
  {
    inner.paintSloppy(r, gfx);
  }

  public boolean contains(NodeRealizer r, double x, double y)
  {
    if (inner instanceof GenericNodeRealizer.ContainsTest) {
      return ((GenericNodeRealizer.ContainsTest) inner).contains(r, x, y);
    }
    return new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight()).contains(x, y);
  }

  public void initialize(NodeRealizer r)
  {
    NodeLabel label = r.getLabel();
    label.setModel(NodeLabel.INTERNAL);
    label.setPosition(NodeLabel.TOP);
  }
}
