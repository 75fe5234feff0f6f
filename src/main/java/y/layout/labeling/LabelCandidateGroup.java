package y.layout.labeling;

import y.base.YList;
import y.layout.LayoutGraph;

/**
 * The candidate positions of one label; the labeling algorithm chooses one of them.
 */
abstract class LabelCandidateGroup {
    /** 0 for a node label, 1 for an edge label */
    protected int kind;

    /** the LabelCandidates, set by computeCandidates */
    protected YList candidates = new YList();

    /** the position of this group in the array of all groups of a run */
    final int index;

    private boolean selected;

    LabelCandidateGroup(int index) {
        this.index = index;
    }

    YList getCandidates() {
        return candidates;
    }

    /**
     * Whether the label keeps its current position, so that its only candidate
     * is that position. No label of a run is fixed.
     */
    boolean isFixed() {
        return false;
    }

    boolean isSelected() {
        return selected;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Called when none of the candidates was chosen: the label goes back to the
     * default position of its model.
     */
    void deselect() {
        resetModelParameter();
    }

    boolean isEmpty() {
        return candidates == null || candidates.isEmpty();
    }

    abstract void computeCandidates(LayoutGraph graph);

    abstract void resetModelParameter();
}
