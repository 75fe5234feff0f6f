package y.io.graphml.input;

class d {
  /** The id acceptor used when the context supplies none: it keeps no ids. */
  static final GraphElementIdAcceptor b = new GraphElementIdAcceptor() {
    public void storeId(Object item, String id, GraphMLParseContext context) {
    }
  };
}
