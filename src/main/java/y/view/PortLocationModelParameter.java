package y.view;

/**
 * A parameter of a PortLocationModel.
 */
public interface PortLocationModelParameter
{
  /** Returns the model that interprets this parameter. */
  public PortLocationModel getModel();
}
