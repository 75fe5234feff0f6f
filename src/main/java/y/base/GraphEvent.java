package y.base;

/**
 * An event of a graph. Its type tells what happened, its data is the node or edge
 * concerned (null for the batch brackets).
 */
public class GraphEvent {

  static final byte NODE_CREATION = 0;
  static final byte EDGE_CREATION = 1;
  static final byte PRE_NODE_REMOVAL = 2;
  static final byte POST_NODE_REMOVAL = 3;
  static final byte PRE_EDGE_REMOVAL = 4;
  static final byte POST_EDGE_REMOVAL = 5;
  static final byte NODE_REINSERTION = 6;
  static final byte EDGE_REINSERTION = 7;
  static final byte PRE_EDGE_CHANGE = 8;
  static final byte POST_EDGE_CHANGE = 9;
  static final byte PRE_EVENT = 12;
  static final byte POST_EVENT = 13;

  private final Graph graph;
  private final byte type;
  private final Object data;

  public GraphEvent(Graph source, byte type, Object data) {
    this.graph = source;
    this.type = type;
    this.data = data;
  }

  public byte getType() {
    return type;
  }

  public Object getData() {
    return data;
  }

  public Graph getGraph() {
    return graph;
  }
}
