package y.layout.organic.group;

/**
 * A shape that exerts a force on the nodes of the group engine through a {@link BoundForce}.
 * The force it writes points away from the shape; its length, at most 1, tells how far the node
 * lies on the side that the shape's kind of force acts on.
 */
public interface BoundsShape {

  Vec2 applyForce(NodeState state, LayoutContext context, ForceAccumulator force);
}
