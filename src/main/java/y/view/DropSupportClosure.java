package y.view;

import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;

/**
 * Ends a drag that DropSupport has started: when the drop is done, the drag
 * listener of the DropSupport is reset, or the dragged realizer if it is
 * still the one of this drag. This one ends a drag with a listener and a
 * drag image.
 */
class DropSupportClosure extends DragSourceAdapter
{
  final DropSupport support;
  // the dragged realizer, or null for a drag with a listener
  private final Object realizer;

  DropSupportClosure(DropSupport support)
  {
    this(support, null);
  }

  DropSupportClosure(DropSupport support, Object realizer)
  {
    this.support = support;
    this.realizer = realizer;
  }

  public void dragDropEnd(DragSourceDropEvent e)
  {
    if (realizer == null) {
      support.dragListener = null;
    } else if (support.dragRealizer == realizer) {
      support.dragRealizer = null;
    }
  }
}

/** Ends a drag with a listener, without a drag image. */
class DropSupportClosure2 extends DropSupportClosure
{
  DropSupportClosure2(DropSupport support)
  {
    super(support);
  }
}

/** Ends a drag of a node realizer, with a drag image. */
class DropSupportClosure3 extends DropSupportClosure
{
  DropSupportClosure3(DropSupport support, NodeRealizer realizer)
  {
    super(support, realizer);
  }
}

/** Ends a drag of a node realizer. */
class DropSupportClosure4 extends DropSupportClosure
{
  DropSupportClosure4(DropSupport support, NodeRealizer realizer)
  {
    super(support, realizer);
  }
}

/** Ends a drag of an edge realizer, with a drag image. */
class DropSupportClosure5 extends DropSupportClosure
{
  DropSupportClosure5(DropSupport support, EdgeRealizer realizer)
  {
    super(support, realizer);
  }
}

/** Ends a drag of an edge realizer. */
class DropSupportClosure6 extends DropSupportClosure
{
  DropSupportClosure6(DropSupport support, EdgeRealizer realizer)
  {
    super(support, realizer);
  }
}
