package y.io.graphml.input;

import y.base.DataAcceptor;

/** An input handler that stores the values in a DataAcceptor. */
public abstract class AbstractDataAcceptorInputHandler extends AbstractInputHandler {
  private DataAcceptor dataAcceptor;

  public DataAcceptor getDataAcceptor() {
    return dataAcceptor;
  }

  public void setDataAcceptor(DataAcceptor dataAcceptor) {
    this.dataAcceptor = dataAcceptor;
  }

  protected void setValue(GraphMLParseContext context, Object id, Object value) {
    dataAcceptor.set(id, value);
  }
}
