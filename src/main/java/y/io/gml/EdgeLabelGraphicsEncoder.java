/*
 * Writes an edge label's LabelGraphics attributes into the current GML section: text, font,
 * optional colour and visibility, then the model, position and preferred placement as names. The
 * static maps turn the label's byte codes into those names. A byte code with no entry is simply
 * not written. For a model this means neither model nor position appears, which is how a custom
 * label model ends up in the output.
 */
package y.io.gml;

import java.awt.Font;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import y.io.GMLIOHandler;
import y.view.EdgeLabel;

/**
 * ObjectEncoder for the <code>LabelGraphics</code> section of an edge label. Its maps name the
 * model types, positions and preferred placements of edge labels, keyed by their Byte values; a
 * custom label model has no name.
 */
public class EdgeLabelGraphicsEncoder implements ObjectEncoder {
  public static final Map edgeModelMap = new HashMap();
  public static final Map edgePosMap = new HashMap();
  public static final Map edgePrefMap = new HashMap();

  static final String[] fontStyles = {"plain", "bold", "italic", "bolditalic"};

  static {
    // Model codes are the array indices 0 to 5, so a byte model of 2 is written as "six_pos".
    String[] models = {"two_pos", "centered", "six_pos", "three_center", "center_slider", "side_slider"};
    for (int i = 0; i < models.length; i++) {
      edgeModelMap.put(new Byte((byte) i), models[i]);
    }
    String[] positions = {"shead", "head", "thead", "stail", "tail", "ttail", "scenter", "center", "tcenter", "anywhere"};
    for (int i = 0; i < positions.length; i++) {
      edgePosMap.put(new Byte((byte) i), positions[i]);
    }
    // along the edge 1, 2, 4; beside it 8, 16, 32
    String[] placements = {"anywhere", "source", "target", "center", "on_edge", "left_of_edge", "right_of_edge"};
    for (int i = 0; i < placements.length; i++) {
      // Index 0 maps to code 0; index i above 0 maps to the single bit 1 << (i - 1). For example,
      // "center" at index 3 gets code 4 and "right_of_edge" at index 6 gets code 32.
      edgePrefMap.put(new Byte((byte) (i == 0 ? 0 : 1 << (i - 1))), placements[i]);
    }
  }

  public void encode(Object value, GMLEncoder encoder) throws IOException {
    EdgeLabel label = (EdgeLabel) value;
    Font font = label.getFont();
    encoder.addAttribute("text", label.getText());
    encoder.addAttribute("fontSize", font.getSize());
    // Font.getStyle gives 0 for plain, 1 for bold, 2 for italic and 3 for both, which are the
    // indices of fontStyles.
    encoder.addAttribute("fontStyle", fontStyles[font.getStyle()]);
    encoder.addAttribute("fontName", font.getName());
    if (label.getTextColor() != null) {
      encoder.addAttribute("color", GMLIOHandler.convertColor(label.getTextColor()));
    }
    // Visibility is written only when false, and GMLEncoder writes it as 0.
    if (!label.isVisible()) {
      encoder.addAttribute("visible", false);
    }
    Object model = edgeModelMap.get(new Byte(label.getModel()));
    if (model != null) {
      encoder.addAttribute("model", model.toString());
      encoder.addAttribute("position", edgePosMap.get(new Byte(label.getPosition())).toString());
    }
    // Only 0 and the six single-bit codes have names, so a combined code such as 5 (source and
    // center) finds no entry and no preferredPlacement is written.
    Object placement = edgePrefMap.get(new Byte(label.getPreferredPlacement()));
    if (placement != null) {
      encoder.addAttribute("preferredPlacement", placement.toString());
    }
  }
}
