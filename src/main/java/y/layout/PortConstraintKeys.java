package y.layout;

/**
 * The data provider keys for port constraints and edge groups.
 */
public class PortConstraintKeys {

  /** Gives the {@link PortConstraint} of each edge's source end. */
  public static final Object SOURCE_PORT_CONSTRAINT_KEY = "y.layout.PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY";

  /** Gives the {@link PortConstraint} of each edge's target end. */
  public static final Object TARGET_PORT_CONSTRAINT_KEY = "y.layout.PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY";

  /** Gives the group id of each edge's source end; edges with one id share their port. */
  public static final Object SOURCE_GROUPID_KEY = "y.layout.PortConstraintKeys.SOURCE_GROUPID_KEY";

  /** Gives the group id of each edge's target end; edges with one id share their port. */
  public static final Object TARGET_GROUPID_KEY = "y.layout.PortConstraintKeys.TARGET_GROUPID_KEY";
}
