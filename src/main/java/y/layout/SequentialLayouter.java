package y.layout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SequentialLayouter implements Layouter
{
  List layouters;

  public SequentialLayouter()
  {
    layouters = new ArrayList();
  }

  public boolean canLayout( LayoutGraph graph )
  {
    for( Iterator it = layouters.iterator(); it.hasNext(); )
    {
      if( !((Layouter)it.next()).canLayout( graph ) )
      {
        return false;
      }
    }
    return true;
  }

  public void doLayout( LayoutGraph graph )
  {
    if( layouters.size() > 0 )
    {
      for( Iterator it = layouters.iterator(); it.hasNext(); )
      {
        ((Layouter)it.next()).doLayout( graph );
      }
    }
  }
  

  /**
   * Adds <code>layouter</code> to the list of layouters to be invoked during
   * this layouter's invocation.
   * @param layouter the layouter to be added to the layouter list
   */
  public void appendLayouter( Layouter layouter )
  {
    layouters.add( layouter );
  }

  /**
   * Adds each element in <code>list</code> to the list of layouters to be invoked during
   * this layouter's invocation.
   * @param list the layouters to be added to the layouter list
   * @throws IllegalArgumentException if an element in <code>list</code> is
   * not instance of type <code>Layouter</code>
   */
  public void appendLayouters( List list )
  {
    checkLayouters( list );
    layouters.addAll( list );
  }

  /**
   * Returns a list containing layouter instances in the order of
   * their invocation.
   * @return a list containing layouter instances
   */
  public List getLayouters()
  {
    return layouters;
  }

  /**
   * Sets a list of consecutive <code>Layouter</code> instances that invoke
   * their
   * {@link y.layout.Layouter#doLayout(y.layout.LayoutGraph)} method in order after the
   * {@link #doLayout(y.layout.LayoutGraph)} invocation.
   * @param newLayouters list of <code>Layouter</code> instances
   * @throws IllegalArgumentException if an element in <code>newLayouters</code> is
   * not instance of type <code>Layouter</code>
   */
  public void setLayouters( List newLayouters )
  {
    checkLayouters( newLayouters );
    layouters = newLayouters;
  }

  /**
   * Clears the list of layouters previously added via 
   * calls to {@link #appendLayouter(y.layout.Layouter)} or 
   * {@link #appendLayouters(java.util.List)}, or 
   * {@link #setLayouters(java.util.List)}.
   * Such <code>Layouter</code> instances will be removed from the layout
   * stage chain and not invoked when this object is invoked.
   */
  public void clearLayouterChain()
  {
    layouters.clear();
  }

  /*
   * Checks, that for each element in <code>lists</code> it holds, that it is of type 
   * <code>Layouter</code> if not throws IllegalArgumentException.
   */
  private static void checkLayouters( List layouters )
  {
    for( Iterator it = layouters.iterator(); it.hasNext(); )
    { 
      if( !(it.next() instanceof Layouter) )
      {
        throw new IllegalArgumentException( "Given list does not contain Layouter objects only." ); 
      }
    } 
  }
}
