package y.layout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import y.base.DataProvider;
import y.base.Graph;
import y.base.GraphInterface;
import y.layout.grouping.GroupNodeHider;
import y.layout.grouping.GroupingKeys;
import y.layout.labeling.GreedyMISLabeling;
import y.util.DataProviders;

/**
 * Base class for {@link Layouter} implementations that offer additional {@link
 * LayoutStage LayoutStages}.
 * The enabled stages wrap the core layout in a fixed order, outermost first:
 * <pre>
 * prepended stages
 *   GroupNodeHider
 *     SubgraphLayouter
 *       ComponentLayouter
 *         LabelLayouter
 *           OrientationLayouter
 *             SelfLoopLayouter
 *               ParallelEdgeLayouter
 *                 appended stages
 *                   *--&gt; Core Layout
 * </pre>
 */
public abstract class CanonicMultiStageLayouter implements Layouter {
    private static final String NODE_SIZE_CHECKED_DPKEY
            = "y.layout.CANONIC_MULTI_STAGE_LAYOUTER_NODE_SIZE_CHECKED_DPKEY";

    private LayoutStage selfLoopLayouter; //SelfLoopLayouter
    private LayoutStage parallelEdgeLayouter; // ParallelEdgeLayouter
    private LayoutStage componentLayouter; // ComponentLayouter
    private LayoutStage subgraphLayouter; // SubgraphLayouter
    private LayoutStage orientationLayouter; // OrientationLayouter
    private LayoutStage labelLayouter; // GreedyMISLabeling
    private LayoutStage groupNodeHider; // GroupNodeHider

    boolean parallelEdgeLayouterEnabled= true;
    boolean selfLoopLayouterEnabled= true;
    boolean componentLayouterEnabled= true;
    boolean subgraphLayouterEnabled= false;
    boolean orientationLayouterEnabled= true;
    boolean labelLayouterEnabled= false;
    boolean groupNodeHidingEnabled = true;

    List prependedStages = new ArrayList(5);
    List appendedStages = new ArrayList(5);


    /**
     * Instantiates a new CanonicMultiStageLayouter.
     */
    public CanonicMultiStageLayouter()
    {
        selfLoopLayouter = new SelfLoopLayouter();
        parallelEdgeLayouter = new ParallelEdgeLayouter();
        componentLayouter = new ComponentLayouter();
        subgraphLayouter = new SubgraphLayouter();
        orientationLayouter = new OrientationLayouter();
        labelLayouter = new GreedyMISLabeling();
        groupNodeHider = new GroupNodeHider();

    }

    /**
     * Subclasses must implement this method in order to perform the actual core
     * layout. This method is called after all enabled additional layout stages
     * have been applied.
     */
    protected abstract void doLayoutCore(LayoutGraph graph);

    /**
     * Subclasses must implement this method in order to check if the core
     * layout can actually be performed on the given <code>LayoutGraph</code>.
     */
    protected abstract boolean canLayoutCore(LayoutGraph graph);


    /**
     * Ensures that the node sizes of the nodes in the given <code>LayoutGraph</code>
     * are not zero.
     *
     * @throws IllegalArgumentException if there is a node with zero width/height.
     */
    private void ensureNodeSizes(LayoutGraph graph) {
        checkNodeSizes(graph,graph);
    }

    private void checkNodeSizes(GraphInterface gi, GraphLayout layout) {
        DataProvider isGroup = gi.getDataProvider(GroupingKeys.GROUP_DPKEY);
        if(isGroup == null) {
            isGroup = DataProviders.createConstantDataProvider(Boolean.FALSE);
        }
        for (Iterator iterator = gi.nodeObjects(); iterator.hasNext();) {
            Object node = iterator.next();
            if(!isGroup.getBool(node)) {
                checkNodeSize(layout, node);
            } else {
                checkGroupNodeSize(layout, node);
            }
        }
    }

    /**
     * Checks a node size and throw an IllegalArgumentException containing information
     * about invalid node sizes.
     * @param layout the graph layout that contains the sizes of the nodes.
     * @param node the node to be checked.
     */
    protected void checkNodeSize(GraphLayout layout, Object node) throws IllegalArgumentException {
        NodeLayout nl = layout.getNodeLayout(node);
        if(nl.getWidth()==0 || nl.getHeight()== 0) { // node sizes not set
            throw new IllegalArgumentException(
                    "Graph contains nodes with zero width/height. Please enlarge " +
                    "those nodes manually or by using LayoutStage y.layout.MinNodeSizeStage.");
        }
    }
    /**
     * Checks a group node size and throw an IllegalArgumentException containing information
     * about invalid node sizes.
     * @param layout the graph layout that contains the sizes of the nodes.
     * @param node the node to be checked.
     */
    protected void checkGroupNodeSize(GraphLayout layout, Object node) throws IllegalArgumentException {
        NodeLayout nl = layout.getNodeLayout(node);
        if(nl.getWidth()==0 || nl.getHeight()== 0) { // node sizes not set
            throw new IllegalArgumentException(
                    "Graph contains group nodes with zero width/height. Please enlarge " +
                    "those nodes manually or by using LayoutStage y.layout.MinNodeSizeStage.");
        }
    }

    /**
     * Adds the given {@link LayoutStage} to the additional stages to be applied <b>before</b>
     * the actual core layout is performed.
     *
     * @param before the additional stage to be applied <b>before</b> the actual core layout is performed.
     */
    public void prependStage( LayoutStage before) {
        prependedStages.add(before);
    }

    /**
     * Adds the given {@link LayoutStage} to the additional stages to be applied <b>after</b>
     * the actual core layout has been performed.
     *
     * @param after the additional stage to be applied <b>after</b> the actual core layout has been performed.
     */
    public void appendStage( LayoutStage after) {
        appendedStages.add(after);
    }

    /**
     * Removes the <code>LayoutStage</code> from the list of possible
     * layout stages either before or after the core layout provided
     * the <code>LayoutStage</code> was registered using {@link #appendStage(LayoutStage)}
     * or {@link #prependStage(LayoutStage)}.
     * Note this method will only remove the <em>first</em> occurrence
     * of the specified element in the list of the before or after layout
     * stages. If the core layout or any one of the built in stages is
     * to be enabled/disabled use {@link #setLabelLayouterEnabled(boolean)}
     * and the related methods instead.
     * @param stage the layout stage to be removed.
     */
    public void removeStage(LayoutStage stage) {
        int idx = prependedStages.indexOf(stage);
        if(idx>=0) {
            prependedStages.remove(idx);
        }
        idx = appendedStages.indexOf(stage);
        if(idx>=0) {
            appendedStages.remove(idx);
        }
    }

    /**
     * Gets the internal layouter to be used for placing labels.
     * The default is <code>y.layout.labeling.GreedyMISLabeling</code>.
     * #setLabelLayouterEnabled must also be set to true to enable labeling.
     * @return the internal labeler.
     * @see #setLabelLayouterEnabled(boolean)
     * @see #isLabelLayouterEnabled()
     */
    public LayoutStage getLabelLayouter()
    {
        return labelLayouter;
    }

    /**
     * Sets the <code>LabelLayouter</code>
     *
     */
    public void setLabelLayouter(LayoutStage labelLayouter)
    {
        this.labelLayouter = labelLayouter;
    }


    /**
     * Gets the layouter that handles self loops.
     *
     */
    public LayoutStage getSelfLoopLayouter()
    {
        return selfLoopLayouter;
    }
    
    /**
     * Sets the layouter that handles self loops.
     *
     */
    public void setSelfLoopLayouter(LayoutStage selfLoopLayouter)
    {
        this.selfLoopLayouter = selfLoopLayouter;
    }

    /**
     * Gets the layouter that handles parallel edge groups.
     *
     */
    public LayoutStage getParallelEdgeLayouter()
    {
        return parallelEdgeLayouter;
    }
    
    /**
     * Sets the layouter that handles parallel edge groups.
     *
     */
    public void setParallelEdgeLayouter(LayoutStage parallelEdgeLayouter)
    {
        this.parallelEdgeLayouter = parallelEdgeLayouter;
    }

    /**
     * Gets the layouter that handles the placement of different
     * connected components that are part of a given graph.
     *
     */
    public LayoutStage getComponentLayouter()
    {
        return componentLayouter;
    }

    /**
     * Sets the layouter that handles the placement of different
     * connected components that are part of a given graph.
     *
     */
    public void setComponentLayouter(LayoutStage componentLayouter)
    {
        this.componentLayouter = componentLayouter;
    }

    /**
     * Gets the layouter that handles the layout of subgraphs
     * of a given graph.
     *
     */
    public LayoutStage getSubgraphLayouter()
    {
        return subgraphLayouter;
    }

    /**
     * Sets the layouter that handles the layout of subgraphs
     * of a given graph.
     *
     */
    public void setSubgraphLayouter(LayoutStage subgraphLayouter)
    {
        this.subgraphLayouter = subgraphLayouter;
    }
    
    /**
     * Gets the stage responsible for removing group nodes from regular graphs.
     * @return the stage responsible for removing group nodes from regular graphs.
     * @see #setGroupNodeHider(LayoutStage)
     * @see #isGroupNodeHidingEnabled()
     * @see #setGroupNodeHidingEnabled(boolean)
     */
    public LayoutStage getGroupNodeHider() {
        return groupNodeHider;
    }

    /**
     * Sets the stage responsible for removing group nodes from regular graphs.
     * @param groupNodeHider the stage responsible for removing group nodes from regular graphs.
     * @see #setGroupNodeHidingEnabled(boolean)
     * @see #isGroupNodeHidingEnabled()
     * @see #getGroupNodeHider()
     */
    public void setGroupNodeHider( LayoutStage groupNodeHider) {
        this.groupNodeHider = groupNodeHider;
    }
    /**
     * Gets the layouter that handles the various
     * orientations in which a graph can be layouted.
     * By default this layout stage is enabled.
     *
     */
    public LayoutStage getOrientationLayouter()
    {
        return orientationLayouter;
    }

    /**
     * Sets the layouter that handles the various
     * orientations in which a graph can be layouted.
     * By default this layout stage is enabled.
     *
     */
    public void setOrientationLayouter(LayoutStage orientationLayouter)
    {
        this.orientationLayouter = orientationLayouter;
    }

    /**
     * Sets whether the specified <code>OrientationLayouter</code> is enabled or not.
     * The default value is <code>true</code>.
     *
     */
    public void setOrientationLayouterEnabled(boolean orientationLayouterEnabled)
    {
        this.orientationLayouterEnabled = orientationLayouterEnabled;
    }

    /**
     * Sets the orientation of the layout.
     * Has no effect unless the orientation layouter is an <code>OrientationLayouter</code>.
     *
     */
    public void setLayoutOrientation(byte orientation)
    {
        if (orientationLayouter instanceof OrientationLayouter)
        {
            ((OrientationLayouter)orientationLayouter).setOrientation(orientation);
        }
    }

    /**
     * Gets the orientation of the layout.
     *
     */
    public byte getLayoutOrientation()
    {
        byte orientation = 0;
        
        if (orientationLayouter instanceof OrientationLayouter)
        {
            orientation = ((OrientationLayouter)orientationLayouter).getOrientation();
        }
        
        return orientation;
    }

    /**
     * Returns whether the specified <code>OrientationLayouter</code> is enabled or not.
     * The default value is <code>true</code>.
     *
     */
    public boolean isOrientationLayouterEnabled()
    {
        return orientationLayouterEnabled;
    }


    /**
     * Sets whether the specified <code>SelfLoopLayouter</code> is enabled or not.
     * The default value is <code>true</code>.
     *
     */
    public void setSelfLoopLayouterEnabled(boolean selfLoopLayouterEnabled)
    {
        this.selfLoopLayouterEnabled = selfLoopLayouterEnabled;
    }

    /**
     * Gets whether the specified <code>SelfLoopLayouter</code> is enabled or not.
     * The default value is <code>true</code>.
     *
     */
    public boolean isSelfLoopLayouterEnabled()
    {
        return selfLoopLayouterEnabled;
    }

    /**
     * Specifies whether or not label texts will be placed during the layout.
     * The default value is  <code>false</code>.
     */
    public void setLabelLayouterEnabled(boolean labelLayouterEnabled)
    {
        this.labelLayouterEnabled = labelLayouterEnabled;
    }

    /**
     * Returns whether or not label text will be placed during the layout.
     * The default value is  <code>false</code>.
     */
    public boolean isLabelLayouterEnabled()
    {
        return labelLayouterEnabled;
    }

    /**
     * Specifies whether or not group node hiding takes place during the layout.
     * @param groupNodeHidingEnabled if true group node hiding takes place.
     * @see #getGroupNodeHider()
     * @see #isGroupNodeHidingEnabled()
     * @see #setGroupNodeHider(LayoutStage)
     */
    public void setGroupNodeHidingEnabled(boolean groupNodeHidingEnabled) {
        this.groupNodeHidingEnabled = groupNodeHidingEnabled;
    }

    /**
     * Returns whether or not group nodes are hidden as a preprocessing step
     * before the core layouter delegate is called.
     * @see #setGroupNodeHider(LayoutStage)
     * @see #getGroupNodeHider()
     * @see #setGroupNodeHidingEnabled(boolean)
     * @return true if group node hiding will be performed before the actual layout.
     */
    public boolean isGroupNodeHidingEnabled() {
        return groupNodeHidingEnabled;
    }

    /**
     * Sets whether the specified <code>ComponentLayouter</code> is enabled or not.
     * The default value is <code>true</code>.
     *
     */
    public void setComponentLayouterEnabled(boolean componentLayouterEnabled)
    {
        this.componentLayouterEnabled = componentLayouterEnabled;
    }

    /**
     * Returns whether the specified <code>ComponentLayouter</code> is enabled or not.
     * The default value is <code>true</code>.
     *
     */
    public boolean isComponentLayouterEnabled()
    {
        return componentLayouterEnabled;
    }

    /**
     * Sets whether the specified <code>ParallelEdgeLayouter</code> is enabled or not.
     * The default value is <code>true</code>.
     *
     */
    public void setParallelEdgeLayouterEnabled(boolean parallelEdgeLayouterEnabled)
    {
        this.parallelEdgeLayouterEnabled = parallelEdgeLayouterEnabled;
    }

    /**
     * Returns whether the specified <code>ParallelEdgeLayouter</code> is enabled or not.
     * The default value is <code>true</code>.
     *
     */
    public boolean isParallelEdgeLayouterEnabled()
    {
        return parallelEdgeLayouterEnabled;
    }

    /**
     * Sets whether the specified <code>SubgraphLayouter</code> is enabled or not.
     * The default value is <code>false</code>.
     *
     */
    public void setSubgraphLayouterEnabled(boolean subgraphLayouterEnabled)
    {
        this.subgraphLayouterEnabled = subgraphLayouterEnabled;
    }

    /**
     * Returns whether the specified <code>SubgraphLayouter</code> is enabled or not.
     * The default value is <code>false</code>.
     *
     */
    public boolean isSubgraphLayouterEnabled()
    {
        return subgraphLayouterEnabled;
    }

    /**
     * Enables only the provided core layouter implementation.
     */
    public void enableOnlyCore() {
        subgraphLayouterEnabled = false;
        parallelEdgeLayouterEnabled = false;
        labelLayouterEnabled = false;
        selfLoopLayouterEnabled = false;
        componentLayouterEnabled = false;
        orientationLayouterEnabled = false;
        groupNodeHidingEnabled = false;
    }



    /**
     * Builds the layouter chain consisting of the prepended stages,
     * the enabled built-in stages, the appended stages and the core layout.
     **/
    private Layouter buildLayouter() {
        // actual core layout
        Layouter layoutTimePart = new CoreLayouterAdapter();

        // the appended stages wrap the core layout directly
        for (int i = appendedStages.size()-1; i >= 0; i--) {
            LayoutStage s = (LayoutStage) appendedStages.get(i);
            s.setCoreLayouter(layoutTimePart);
            layoutTimePart = s;
        }
        if (parallelEdgeLayouterEnabled)
        {
            parallelEdgeLayouter.setCoreLayouter(layoutTimePart);
            layoutTimePart = parallelEdgeLayouter;
        }
        if (selfLoopLayouterEnabled)
        {
            selfLoopLayouter.setCoreLayouter(layoutTimePart);
            layoutTimePart = selfLoopLayouter;
        }
        if (orientationLayouterEnabled)
        {
            orientationLayouter.setCoreLayouter(layoutTimePart);
            layoutTimePart = orientationLayouter;
        }
        if (labelLayouterEnabled)
        {
            labelLayouter.setCoreLayouter(layoutTimePart);
            layoutTimePart = labelLayouter;
        }
        if (componentLayouterEnabled)
        {
            componentLayouter.setCoreLayouter(layoutTimePart);
            layoutTimePart = componentLayouter;
        }
        if (subgraphLayouterEnabled)
        {
            subgraphLayouter.setCoreLayouter(layoutTimePart);
            layoutTimePart = subgraphLayouter;
        }
       if (groupNodeHidingEnabled) {
            groupNodeHider.setCoreLayouter(layoutTimePart);
            layoutTimePart = groupNodeHider;
       }
        for (int i = 0; i < prependedStages.size(); i++ ) {
            LayoutStage s =	(LayoutStage) prependedStages.get(i);
            s.setCoreLayouter(layoutTimePart);
            layoutTimePart= s;

        }
        return layoutTimePart;
    }
    
    /**
     * Performs a complete layout of the given graph.
     * {@link Layouter#canLayout(LayoutGraph)} should be checked before.
     */
    public void doLayout(LayoutGraph graph) {
        boolean checkedNodeSizes = false;
        if(graph.getDataProvider(NODE_SIZE_CHECKED_DPKEY)==null) {
            ensureNodeSizes(graph);
            graph.addDataProvider(NODE_SIZE_CHECKED_DPKEY,DataProviders.createConstantDataProvider(Boolean.TRUE));
            checkedNodeSizes = true;
        }
        try {
            buildLayouter().doLayout(graph);
        } finally {
            if(checkedNodeSizes) {
                graph.removeDataProvider(NODE_SIZE_CHECKED_DPKEY);
            }
        }
    }

    public void doLayout(GraphInterface gi, GraphLayout layout) {
        boolean checkedNodeSizes = false;
        if(gi.getDataProvider(NODE_SIZE_CHECKED_DPKEY)==null) {
            checkNodeSizes(gi,layout);
            if(gi instanceof Graph) {
                ((Graph)gi).addDataProvider(NODE_SIZE_CHECKED_DPKEY,DataProviders.createConstantDataProvider(Boolean.TRUE));
                checkedNodeSizes = true;
            }
        }

        BufferedLayouter buffered = new BufferedLayouter(buildLayouter());
        try {
            buffered.doLayout(gi, layout);
        } finally {
            if(checkedNodeSizes) {
                ((Graph)gi).removeDataProvider(NODE_SIZE_CHECKED_DPKEY);
            }
        }
    }

    public GraphLayout calcLayout(LayoutGraph graph){
        return calcLayout(graph, graph);
    }

    public GraphLayout calcLayout(GraphInterface gi, GraphLayout layout) {
        boolean checkedNodeSizes = false;
        if(gi.getDataProvider(NODE_SIZE_CHECKED_DPKEY)==null) {
            checkNodeSizes(gi,layout);
            if(gi instanceof Graph) {
                ((Graph)gi).addDataProvider(NODE_SIZE_CHECKED_DPKEY,DataProviders.createConstantDataProvider(Boolean.TRUE));
                checkedNodeSizes = true;
            }
        }

        try {
            return new BufferedLayouter(buildLayouter()).calcLayout(gi, layout);
        } finally {
            if(checkedNodeSizes) {
                ((Graph)gi).removeDataProvider(NODE_SIZE_CHECKED_DPKEY);
            }
        }
    }

    /**
     * Determines whether the this layout algorithm can
     * perform the layout of the given graph.
     */
    public boolean canLayout(LayoutGraph graph) {
        boolean canLayout = true;
        if(graph.getDataProvider(NODE_SIZE_CHECKED_DPKEY)==null) {
            try {
                ensureNodeSizes(graph);
            } catch (IllegalArgumentException e) {
                canLayout = false;
            }
        }
        if (canLayout){
            Layouter layouter = buildLayouter();
            canLayout = layouter.canLayout(graph);
        }
        return canLayout;
    }

    /**
     * Adapter that incorporates the core layout of the enclosing
     * layouter into the chain of layout stages.
     */
    class CoreLayouterAdapter implements Layouter {
        public void doLayout(LayoutGraph graph) {
            boolean checkedNodeSizes = false;
            if(graph.getDataProvider(NODE_SIZE_CHECKED_DPKEY)==null) {
                ensureNodeSizes(graph);
                graph.addDataProvider(NODE_SIZE_CHECKED_DPKEY,DataProviders.createConstantDataProvider(Boolean.TRUE));
                checkedNodeSizes = true;
            }

            doLayoutCore(graph);

            if(checkedNodeSizes) {
                graph.removeDataProvider(NODE_SIZE_CHECKED_DPKEY);
            }
        }

        public boolean canLayout(LayoutGraph graph) {
            boolean canLayout = true;
            if(graph.getDataProvider(NODE_SIZE_CHECKED_DPKEY)==null) {
                try {
                    ensureNodeSizes(graph);
                } catch (IllegalArgumentException e) {
                    canLayout = false;
                }
            }
            if (canLayout){
                canLayout = canLayoutCore(graph);
            }
            return canLayout;
        }
    }
}
