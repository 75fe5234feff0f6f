package y.module;

import ui.option.OptionHandler;
import y.view.Graph2D;
import y.view.Graph2DView;

/**
 * The base of modules: a named job with its options that runs on a Graph2D.
 * A host program calls {@link #start(Graph2D)} or {@link #start(Graph2DView)};
 * the options are the ones of {@link #getOptionHandler()}, which a host program
 * may show in an editor first.
 */
public abstract class YModule {

  public static boolean globalFlag;

  private final String moduleName;
  private final String author;
  private final String description;

  private OptionHandler optionHandler;
  private Graph2D graph;
  private Graph2DView view;

  public YModule(String moduleName, String author, String description) {
    this.moduleName = moduleName;
    this.author = author;
    this.description = description;
  }

  public String getModuleName() {
    return moduleName;
  }

  public String getAuthor() {
    return author;
  }

  public String getDescription() {
    return description;
  }

  /** Returns the options of this module, made by {@link #createOptionHandler()} on first use. */
  public OptionHandler getOptionHandler() {
    if (optionHandler == null) {
      optionHandler = createOptionHandler();
    }
    return optionHandler;
  }

  /** The graph the module runs on. */
  public Graph2D getGraph2D() {
    return graph;
  }

  /** The view the module runs on, or <code>null</code> when it was started with a graph. */
  public Graph2DView getGraph2DView() {
    return view;
  }

  /** Runs the module on the graph. */
  public void start(Graph2D graph) {
    start(graph, null);
  }

  /** Runs the module on the graph of the view. */
  public void start(Graph2DView view) {
    start(view.getGraph2D(), view);
  }

  private void start(Graph2D graph, Graph2DView view) {
    this.graph = graph;
    this.view = view;
    getOptionHandler();
    mainrun();
  }

  protected abstract OptionHandler createOptionHandler();

  protected abstract void mainrun();
}
