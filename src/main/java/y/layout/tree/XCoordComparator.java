package y.layout.tree;

import java.util.Comparator;

/**
 * Orders edges by the x coordinate of the centers of their targets.
 */
public class XCoordComparator implements Comparator
{
  private final Comparator byCenterX = new DefaultNodePlacer.CenterCoordinateComparator( false );

  public int compare( Object o1, Object o2 )
  {
    return byCenterX.compare( o1, o2 );
  }
}
