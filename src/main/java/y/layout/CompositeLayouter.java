package y.layout;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link Layouter} that is a composite of an arbitrary number of
 * {@link LayoutStage}s and a final core {@link Layouter}.
 */
public class CompositeLayouter implements Layouter {
  private List stages = new ArrayList();
  private Layouter coreLayouter;

  public CompositeLayouter( LayoutStage s1, Layouter s2) {
    prependStage(s1);
    coreLayouter = s2;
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
   * The stages are chained and the first one is asked.
   *
   * @param graph the graph to be layouted.
   * @return whether the this layout algorithm can
   * perform the layout of the given graph.
   */
  public boolean canLayout(LayoutGraph graph) {
    for (int i = 0; i < stages.size()-1;       i++){
      getStage(i).setCoreLayouter(getStage(i+1));
    }

    getStage(stages.size()-1).setCoreLayouter(coreLayouter);
    return  getStage(0).canLayout(graph);
  }

  /**
   * Performs the layout of the specified <code>graph</code>
   * by chaining the stages in order, the last one delegating
   * to the core layouter.
   *
   * @param graph the graph to be layouted.
   */
  public void doLayout(LayoutGraph graph) {
    for (int i = 0; i < stages.size()-1;  i++){
      getStage(i).setCoreLayouter(getStage(i+1));
    }
    getStage(stages.size()-1).setCoreLayouter(coreLayouter);
    getStage(0).doLayout(graph);
  }

  private LayoutStage getStage(int which){
    return (LayoutStage)stages.get(which);
  }
}
