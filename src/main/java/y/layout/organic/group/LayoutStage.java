package y.layout.organic.group;

/**
 * A stage of the group engine under its readable name ({@link tb}).
 */
interface LayoutStage extends tb {

  void layOut(LayoutContext context, LayoutData data);

  default void b(gc context, rb data) {
    layOut(context, data);
  }
}
