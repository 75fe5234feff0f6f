package y.layout.labeling;

import java.util.ArrayList;
import java.util.List;

import y.base.DataProvider;
import y.base.EdgeCursor;
import y.base.NodeCursor;
import y.layout.AbstractLayoutStage;
import y.layout.EdgeLabelLayout;
import y.layout.LabelCandidate;
import y.layout.LayoutGraph;
import y.layout.NodeLabelLayout;
import y.layout.ProfitModel;

/**
 * Base class of the labeling algorithms. As a layout stage it first runs its
 * core layouter, if there is one, and then places the labels of the graph:
 * each node and edge label that has a label model chooses one of the
 * candidate positions of its model, and labels of the free label models that
 * still overlap something are moved to a free place nearby.
 */
public abstract class AbstractLabelingAlgorithm extends AbstractLayoutStage {
    /** when non-zero, the loops of the labeling stop early */
    public static int debugFlag;

    private ProfitModel profitModel;

    /** <code>true</code> if the profit model was set by the user */
    protected boolean setCustomizedProfitModel;

    public AbstractLabelingAlgorithm() {
    }

    public ProfitModel getProfitModel() {
        return profitModel;
    }

    /**
     * Sets the model that rates the candidate positions of the labels.
     */
    public void setProfitModel(ProfitModel profitModel) {
        this.profitModel = profitModel;
        this.setCustomizedProfitModel = profitModel != null;
    }

    /**
     * Returns the profit of the candidate according to the profit model; 1
     * for every candidate if there is no profit model.
     */
    public double getProfit(LabelCandidate candidate) {
        return profitModel == null ? 1.0 : profitModel.getProfit(candidate);
    }

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    /**
     * Runs the core layouter, then places the labels.
     */
    public void doLayout(LayoutGraph graph) {
        doLayoutCore(graph);

        List groups = new ArrayList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            NodeLabelLayout[] labels = graph.getLabelLayout(nc.node());
            for (int i = 0; i < labels.length; i++) {
                if (labels[i].getLabelModel() != null) {
                    groups.add(new NodeLabelGroup(groups.size(), labels[i]));
                }
            }
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            EdgeLabelLayout[] labels = graph.getLabelLayout(ec.edge());
            for (int i = 0; i < labels.length; i++) {
                if (labels[i].getLabelModel() != null) {
                    groups.add(new EdgeLabelGroup(groups.size(), labels[i]));
                }
            }
        }
        if (groups.isEmpty()) {
            return;
        }
        LabelCandidateGroup[] array = (LabelCandidateGroup[]) groups.toArray(new LabelCandidateGroup[groups.size()]);
        for (int i = 0; i < array.length; i++) {
            array[i].computeCandidates(graph);
        }
        runLabeling(graph, array);
        createSettings(graph, null, array.length);
    }

    /**
     * Chooses one candidate of each group and moves its label there.
     */
    abstract void runLabeling(LayoutGraph graph, LabelCandidateGroup[] groups);

    /**
     * Moves the overlapping labels of the free label models; if the provider is
     * not null, only the labels for which it yields <code>true</code>.
     */
    abstract void createSettings(LayoutGraph graph, DataProvider labelSelection, int labelCount);
}
