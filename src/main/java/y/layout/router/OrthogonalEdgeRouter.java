package y.layout.router;

/**
 * Orthogonal edge router. For now only its flag, which {@link ChannelRouter} reads; the
 * router itself comes with the edge routers.
 */
public class OrthogonalEdgeRouter {
  static boolean z;
}
