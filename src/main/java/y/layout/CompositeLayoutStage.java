package y.layout;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link LayoutStage} that is a composite of an arbitrary number of
 * {@link LayoutStage}s.
 */
public class CompositeLayoutStage extends AbstractLayoutStage {
  private List stages = new ArrayList();

  public CompositeLayoutStage(){
  }


  public CompositeLayoutStage( LayoutStage s1, LayoutStage s2) {
    this();
    stages.add(s1);
    stages.add(s2);
  }

  public void prependStage( LayoutStage before) {
    stages.add(0,before);
  }

  public List getLayoutStages(){
    return stages;
  }

  public void appendStage(LayoutStage after) {
    stages.add(after);
  }

  /**
   * Determines whether the this layout algorithm can
   * perform the layout of the given graph.
   * This implementation always returns <code>true</code>.
   *
   * @param graph the graph to be layouted.
   * @return whether the this layout algorithm can
   * perform the layout of the given graph.
   */
  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  /**
   * Performs the layout of the specified <code>graph</code>
   * by chaining the stages in order, the last one delegating
   * to the core layouter.
   *
   * @param graph the graph to be layouted.
   */
  public void doLayout(LayoutGraph graph) {
    for (int i = 0; i < stages.size()-1;i++){
      getStage(i).setCoreLayouter(getStage(i+1));
    }
    getStage(stages.size()-1).setCoreLayouter(getCoreLayouter());
    getStage(0).doLayout(graph);
  }

  private LayoutStage getStage(int which){
    return (LayoutStage)stages.get(which);
  }
}
