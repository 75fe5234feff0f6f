package y.layout.organic.group;

/**
 * Keeps the bounds of group nodes fixed in the group engine ({@link zb#b(wb)}): the contents of
 * a flagged group stay inside it and all other nodes outside.
 */
public class wb extends GroupBoundsStage {
  /** Boolean per group node: its bounds stay fixed; {@link LayoutKeys#FLAG_KEY}. */
  public static final Object i = LayoutKeys.FLAG_KEY;

  final ListSink sink;

  public wb() {
    this(new ListSink());
  }

  private wb(ListSink sink) {
    super(sink);
    this.sink = sink;
  }
}
