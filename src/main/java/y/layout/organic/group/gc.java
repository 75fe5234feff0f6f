package y.layout.organic.group;

/**
 * The context of a run of the group engine, {@link LayoutContext} under its short name.
 */
public class gc extends LayoutContext {

  gc(LayoutData data) {
    this.data = data;
  }
}
