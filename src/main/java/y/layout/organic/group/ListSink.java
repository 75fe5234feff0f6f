package y.layout.organic.group;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the providers of the per-node force lists that the engine applies.
 */
class ListSink {
  final List providers = new ArrayList();

  void add(NodeSetsProviderBase provider) {
    providers.add(provider);
  }

  void remove(NodeSetsProviderBase provider) {
    providers.remove(provider);
  }
}
