package y.base;

import java.util.Iterator;

/**
 * A graph seen through its node and edge objects and its data providers.
 */
public interface GraphInterface {

  DataProvider getDataProvider(Object key);

  Object[] getDataProviderKeys();

  Iterator nodeObjects();

  Iterator edgeObjects();

  Object getSource(Object edge);

  Object getTarget(Object edge);
}
