/*
 * Applies one geometric transformation (mirror on either axis, rotate, scale or translate) to a
 * graph or to its selected part, driven by user-edited options. createOptionHandler builds the
 * option set, seeding defaults from the shared GraphTransformer instance, so values from the
 * previous run reappear. mainrun then copies every option back into that same transformer and
 * launches it. The bestFitRotation field carries the best-fit choice from one run to the next
 * dialog.
 */
package y.module;

import java.awt.Dimension;

import y.layout.transformer.GraphTransformer;
import ui.option.ConstraintManager;
import ui.option.OptionGroup;
import ui.option.OptionHandler;

public class GraphTransformerModule extends LayoutModule {
  /**
   * Remembers whether the last run applied best-fit rotation, so the next option handler can offer
   * it as the checkbox default.
   */
  private boolean bestFitRotation = false;

  private static final String translateXKey = "TRANSLATE_X";
  private static final String translateYKey = "TRANSLATE_Y";
  private static final String scaleFactorKey = "SCALE_FACTOR";
  private static final String actOnSelectionOnlyKey = "ACT_ON_SELECTION_ONLY";
  private static final String scaleNodeSizeKey = "SCALE_NODE_SIZE";
  private static final String applyBestFitRotationKey = "APPLY_BEST_FIT_ROTATION";
  private static final String rotationAngleKey = "ROTATION_ANGLE";
  private static final String operationKey = "OPERATION";
  private static final String graphTransformerKey = "GRAPH_TRANSFORMER";

  private static final String translateOperation = "TRANSLATE";
  private static final String scaleOperation = "SCALE";
  private static final String rotateOperation = "ROTATE";
  private static final String mirrorOnYAxisOperation = "MIRROR_ON_Y-AXIS";
  private static final String mirrorOnXAxisOperation = "MIRROR_ON_X-AXIS";

  private GraphTransformer transformer = new GraphTransformer();

  /**
   * Array order sets the order of choices in the operation enum.
   */
  private static String[] operationNames = {mirrorOnXAxisOperation,
                                            mirrorOnYAxisOperation,
                                            rotateOperation,
                                            scaleOperation,
                                            translateOperation};

  public GraphTransformerModule() {
    super(graphTransformerKey,
          "Alex Miller",
          "Mirrors or rotates a (sub-)graph");
  }

  /**
   * Each option group is enabled only while the operation enum equals its title, so the user sees
   * rotation, scale or translation settings only for the matching operation.
   */
  public OptionHandler createOptionHandler() {
    OptionHandler op = new OptionHandler(getModuleName());

    op.addEnum(operationKey, operationNames, transformer.getOperation());

    ConstraintManager cm = new ConstraintManager(op);

    op.addBool(actOnSelectionOnlyKey, false);

    OptionGroup og = new OptionGroup();
    cm.setEnabledOnValueEquals(operationKey, rotateOperation, og);
    og.setAttribute("OptionGroup.title", rotateOperation);
    // The transformer's angle is cast to int for this option (for example 45.7 becomes 45) and
    // limited to -360 through 360.
    og.addItem(op.addInt(rotationAngleKey, (int)transformer.getRotationAngle(), -360, 360));
    og.addItem(op.addBool(applyBestFitRotationKey, bestFitRotation));

    og = new OptionGroup();
    cm.setEnabledOnValueEquals(operationKey, scaleOperation, og);
    og.setAttribute("OptionGroup.title", scaleOperation);
    // Only the X scale factor seeds the default, but mainrun sets a single factor from it, bounded
    // between 0.1 and 10.
    og.addItem(op.addDouble(scaleFactorKey, transformer.getScaleFactorX(), 0.1, 10));
    og.addItem(op.addBool(scaleNodeSizeKey, transformer.getScaleNodeSize()));

    og = new OptionGroup();
    cm.setEnabledOnValueEquals(operationKey, translateOperation, og);
    og.setAttribute("OptionGroup.title", translateOperation);
    og.addItem(op.addDouble(translateXKey, transformer.getTranslateX()));
    og.addItem(op.addDouble(translateYKey, transformer.getTranslateY()));

    return op;
  }

  public void mainrun() {
    OptionHandler op = getOptionHandler();

    // All settings are copied regardless of the chosen operation; the transformer acts on
    // whichever ones its operation uses.
    transformer.setOperation(op.getEnum(operationKey));
    transformer.setRotationAngle(op.getInt(rotationAngleKey));
    transformer.setScaleFactor(op.getDouble(scaleFactorKey));
    transformer.setScaleNodeSize(op.getBool(scaleNodeSizeKey));
    transformer.setTranslateX(op.getDouble(translateXKey));
    transformer.setTranslateY(op.getDouble(translateYKey));
    transformer.setSubgraphLayouterEnabled(op.getBool(actOnSelectionOnlyKey));
    // Best fit requires the checkbox, the rotate operation and an existing view; the angle it
    // computes from the view's width and height replaces the one set just above.
    if (op.getBool(applyBestFitRotationKey)
        && op.get(operationKey).equals(rotateOperation)
        && getGraph2DView() != null) {
      bestFitRotation = true;
      Dimension size = getGraph2DView().getSize();
      transformer.setRotationAngle(GraphTransformer.findBestFitRotationAngle(getGraph2D(),
                                                                             size.width,
                                                                             size.height));
      // When the global flag is set, the stored choice is cleared, so the next dialog defaults the
      // best-fit checkbox to off.
      if (YModule.globalFlag) bestFitRotation = false;
    }
    else {
      bestFitRotation = false;
    }

    launchLayouter(transformer);
  }
}
