package y.base;

/**
 * A map that gives and takes values for data holders.
 */
public interface DataMap extends DataProvider, DataAcceptor {
}
