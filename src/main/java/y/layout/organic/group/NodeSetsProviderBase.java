package y.layout.organic.group;

import y.base.DataProvider;
import y.layout.LayoutGraph;

/**
 * Provides a list of {@link BoundForce}s per node.
 */
abstract class NodeSetsProviderBase {

  protected abstract DataProvider getDataProvider(LayoutGraph graph);
}
