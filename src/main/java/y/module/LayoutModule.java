package y.module;

import y.layout.Layouter;
import y.view.Graph2D;
import y.view.Selections;

/**
 * The base of modules that run a layouter on the module's graph.
 */
public abstract class LayoutModule extends YModule {

  public LayoutModule(String moduleName, String author, String description) {
    super(moduleName, author, description);
  }

  /**
   * Runs the layouter on the module's graph and refreshes its views.
   * While it runs, the selected nodes are registered under
   * {@link Layouter#SELECTED_NODES} unless the graph has its own data there.
   */
  protected void launchLayouter(Layouter layouter) {
    Graph2D graph = getGraph2D();
    boolean addSelection = graph.getDataProvider(Layouter.SELECTED_NODES) == null;
    if (addSelection) {
      graph.addDataProvider(Layouter.SELECTED_NODES, Selections.createSelectionDataProvider(graph));
    }
    try {
      layouter.doLayout(graph);
    }
    finally {
      if (addSelection) {
        graph.removeDataProvider(Layouter.SELECTED_NODES);
      }
    }
    graph.updateViews();
  }
}
