package y.view.hierarchy;

import java.util.EventObject;

/**
 * Describes a change of the hierarchy kept by a HierarchyManager.
 * <p>
 * Types: 0 node added, 1 node removed, 2 node changed (group or folder state),
 * 3 nodes reparented (the data is a NodeList, the context the old parent),
 * 10 and 11 start and end a compound change.
 */
public class HierarchyEvent extends EventObject
{
  public static final int NODE_ADDED = 0;
  public static final int NODE_REMOVED = 1;
  public static final int NODE_CHANGED = 2;
  public static final int NODES_REPARENTED = 3;
  public static final int PRE_EVENT = 10;
  public static final int POST_EVENT = 11;

  private final int type;
  private final Object data;
  private final Object context;

  public HierarchyEvent(HierarchyManager source, int type, Object data, Object context)
  {
    super(source);
    this.type = type;
    this.data = data;
    this.context = context;
  }

  /** Returns the type of this event. */
  public int getType()
  {
    return type;
  }

  /** Returns the changed node, or the list of reparented nodes. */
  public Object getData()
  {
    return data;
  }

  /** Returns the old parent of reparented nodes, or null. */
  public Object getContext()
  {
    return context;
  }
}
