package y.view;

import y.geom.YPoint;

/**
 * Determines the location of a NodePort from a model parameter.
 */
public interface PortLocationModel
{
  /** Returns the absolute location of the port for the parameter. */
  public YPoint getLocation(NodePort port, PortLocationModelParameter parameter);

  /** Creates a parameter that places a port of the realizer near the given location. */
  public PortLocationModelParameter createParameter(NodeRealizer realizer, YPoint location);
}
