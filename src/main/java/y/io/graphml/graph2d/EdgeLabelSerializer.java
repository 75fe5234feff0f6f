/*
 * Writes edge labels to GraphML in the yWorks namespace. The main handler wraps each EdgeLabel
 * item in an EdgeLabel element and fills it through serializeContent, which turns the label's byte
 * codes for model, position and preferred placement into names using lookup maps shared with the
 * GML encoder. A label whose model code is 127 is written with modelName "custom" and no
 * modelPosition. Its label model and model parameter are handed back to the write context inside
 * LabelModel and ModelParameter elements. The two nested handlers each write a rotated label model
 * or its parameter as one empty element with attributes.
 */
package y.io.graphml.graph2d;

import java.util.Map;

import y.io.gml.EdgeLabelGraphicsEncoder;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.SerializationEvent;
import y.io.graphml.output.SerializationHandler;
import y.io.graphml.output.XmlWriter;
import y.layout.RotatedDiscreteEdgeLabelModel;
import y.layout.RotatedSliderEdgeLabelModel;
import y.view.EdgeLabel;

/**
 * This serializer writes the <code>EdgeLabel</code>s of edges and
 * their various models to GraphML.
 *
 * @see	EdgeLabel
 */
public class EdgeLabelSerializer implements SerializationHandler{

	/**
	 * Refers to the same map object as EdgeLabelGraphicsEncoder.edgePosMap, so the GML and GraphML
	 * writers use the same position names. Keys are Byte codes; a code not in the map looks up
	 * null.
	 */
	static final Map positionNames = EdgeLabelGraphicsEncoder.edgePosMap;

	static final Map modelNames    = EdgeLabelGraphicsEncoder.edgeModelMap;

	static final Map placementNames = EdgeLabelGraphicsEncoder.edgePrefMap;

  /**
   * Only EdgeLabel items are claimed; for any other item the event is left unhandled so other
   * handlers can take it. The start element, the content and the end element are written in that
   * order, and the event is marked handled only afterwards.
   */
  public void onHandleSerialization( final SerializationEvent event )throws GraphMLWriteException {
    final Object item = event.getItem();
    if(item instanceof EdgeLabel){
      final EdgeLabel label = (EdgeLabel)item;
      event.getWriter().writeStartElement("EdgeLabel","http://www.yworks.com/xml/graphml");
      this.serializeContent(label, event.getWriter(), event.getContext());
      event.getWriter().writeEndElement();
      event.setHandled(true);
    }
  }

  protected void serializeContent(final EdgeLabel label,final XmlWriter w,final GraphMLWriteContext c)throws GraphMLWriteException {
    // The model name is looked up first; a null name (an unmapped code) just omits the attribute
    // instead of failing.
    final String s = this.getModelName(label, c);
    if(s != null) w.writeAttribute("modelName",s);
    // model 127 is a custom label model without a model position
    if(127 != label.getModel()){
      final String mp = this.getModelPosition(label, c);
      if(mp != null) w.writeAttribute("modelPosition",mp);
    }
    // The map value is written with toString, so the map may hold any non-null object here.
    final Object pp = this.getPreferredPlacement(label, c);
    if(pp != null) w.writeAttribute("preferredPlacement",pp.toString());
    // Distance and ratio are written for every label, including custom-model labels.
    w.writeAttribute("distance",label.getDistance());
    w.writeAttribute("ratio",label.getRatio());
    GraphicsSerializationToolkit.b(w,label,c);
    final String txt = label.getText();
    // Null and empty text take the same branch: for "" nothing is written as text and
    // hasText="false" is added instead.
    if(txt != null && txt.length() > 0){
      w.writeText(txt);
      if(AbstractNodeRealizerSerializer.z)w.writeAttribute("hasText", false);
    } else {
      w.writeAttribute("hasText", false);
    }
    // Runs after the text, so any LabelModel and ModelParameter children come last inside the
    // EdgeLabel element.
    this.writeCustomModelElements(label, w, c);
  }

  protected void writeCustomModelElements(final EdgeLabel l,final XmlWriter w,final GraphMLWriteContext c)throws GraphMLWriteException {
    final byte m = l.getModel();
    // Built-in models are fully described by the name and position attributes; only model 127
    // needs the model object and its parameter written out.
    if(127 == m){
      w.writeStartElement("LabelModel","http://www.yworks.com/xml/graphml");
      // The write context serializes the model object, so whatever handler it picks for that type
      // writes the content inside LabelModel.
      c.serialize(l.getLabelModel());
      w.writeEndElement();
      w.writeStartElement("ModelParameter","http://www.yworks.com/xml/graphml");
      c.serialize(l.getModelParameter());
      w.writeEndElement();
    }
  }

  protected Object getPreferredPlacement(final EdgeLabel label, final GraphMLWriteContext c) {
    // The byte is boxed as a Byte to match the map's key type; an unmapped code returns null and
    // serializeContent skips the attribute.
    return placementNames.get(new Byte(label.getPreferredPlacement()));
  }

  protected String getModelName(final EdgeLabel label, final GraphMLWriteContext c) {
    // The custom code is checked before the map lookup, so it always yields "custom" whatever the
    // map holds.
    if(127==label.getModel())return "custom";
    return (String)modelNames.get(new Byte(label.getModel()));
  }

  protected String getModelPosition(final EdgeLabel label, final GraphMLWriteContext c) {
    return (String)positionNames.get(new Byte(label.getPosition()));
  }

	/**
	 * Serializes <code>RotatedSliderEdgeLabelModel</code>s and their respective <code>ModelParameters</code>.
	 */

  public static class RotatedSliderEdgeLabelModelSerializer implements SerializationHandler{

    /**
     * Accepts either a RotatedSliderEdgeLabelModel or its ModelParameter and leaves every other
     * item unhandled.
     */
    public void onHandleSerialization(SerializationEvent event) throws GraphMLWriteException {
      Object item = event.getItem();
      if(item instanceof RotatedSliderEdgeLabelModel){
        this.serializeModel((RotatedSliderEdgeLabelModel)item, event.getWriter(), event.getContext());
        event.setHandled(true);
        // Unless AbstractNodeRealizerSerializer.z is true, processing ends after the model, so the
        // parameter check is not reached.
        if(!AbstractNodeRealizerSerializer.z)return;
      }
      if(item instanceof RotatedSliderEdgeLabelModel.ModelParameter){
        this.serializeParameter(
          (RotatedSliderEdgeLabelModel.ModelParameter)item, event.getWriter(), event.getContext()
        );
        event.setHandled(true);
      }
    }

    /**
     * Ratio, segment and the inverting sign become attributes of one empty element; it has no
     * child content.
     */
    protected void serializeParameter(RotatedSliderEdgeLabelModel.ModelParameter param, XmlWriter w, GraphMLWriteContext c){
      w.writeStartElement("RotatedSliderEdgeLabelModelParameter", "http://www.yworks.com/xml/graphml");
      w.writeAttribute("ratio", param.getRatio());
      w.writeAttribute("segment", param.getSegment());
      w.writeAttribute("invertingSign", param.isInvertingSign());
      w.writeEndElement();
    }

    protected void serializeModel(RotatedSliderEdgeLabelModel model, XmlWriter w, GraphMLWriteContext c){
      w.writeStartElement("RotatedSliderEdgeLabelModel", "http://www.yworks.com/xml/graphml");
      w.writeAttribute("angle", model.getAngle());
      w.writeAttribute("autoRotationEnabled", model.isAutoRotationEnabled());
      w.writeAttribute("distance", model.getDistance());
      w.writeAttribute("distanceRelativeToEdge", model.isDistanceRelativeToEdge());
      // The mode byte is written as a name rather than a number when modeToString knows it.
      w.writeAttribute("mode", modeToString(model.getMode()));
      w.writeEndElement();
    }

    /**
     * Maps the three known modes 0, 1 and 2 to names; any other value is written as its decimal
     * text, for example mode 7 gives "7".
     */
    private static String modeToString(byte mode){
      switch(mode){
        case 0:
          return "center_slider";
        case 1:
          return "side_slider";
        case 2:
          return "single_side_slider";
        default:
          return Byte.toString(mode);
      }
    }
  }

  public static class RotatedDiscreteEdgeLabelModelSerializer implements SerializationHandler{

    /**
     * Follows the same pattern as the slider handler: the model and its parameter each produce one
     * element, and other items are ignored.
     */
    public void onHandleSerialization(SerializationEvent event) throws GraphMLWriteException {
      Object item = event.getItem();
      if(item instanceof RotatedDiscreteEdgeLabelModel){
        this.serializeModel((RotatedDiscreteEdgeLabelModel)item, event.getWriter(), event.getContext());
        event.setHandled(true);
        if(!AbstractNodeRealizerSerializer.z)return;
      }
      if(item instanceof RotatedDiscreteEdgeLabelModel.ModelParameter){
        this.serializeParameter(
          (RotatedDiscreteEdgeLabelModel.ModelParameter)item, event.getWriter(), event.getContext()
        );
        event.setHandled(true);
      }
    }

    protected void serializeParameter(RotatedDiscreteEdgeLabelModel.ModelParameter param, XmlWriter w, GraphMLWriteContext c){
      w.writeStartElement("RotatedDiscreteEdgeLabelModelParameter", "http://www.yworks.com/xml/graphml");
      w.writeAttribute("position", positionToString(param.getPosition()));
      w.writeEndElement();
    }

    /**
     * Each known position constant maps to a lowercase name; an unmatched value falls through to
     * its decimal text, so no value is dropped.
     */
    private static String positionToString(int pos){
      switch(pos){
        case RotatedDiscreteEdgeLabelModel.CENTER:
          return "center";
        case RotatedDiscreteEdgeLabelModel.TCENTER:
          return "tcenter";
        case RotatedDiscreteEdgeLabelModel.SCENTER:
          return "scenter";
        case RotatedDiscreteEdgeLabelModel.HEAD:
          return "head";
        case RotatedDiscreteEdgeLabelModel.SHEAD:
          return "shead";
        case RotatedDiscreteEdgeLabelModel.THEAD:
          return "thead";
        case RotatedDiscreteEdgeLabelModel.TAIL:
          return "tail";
        case RotatedDiscreteEdgeLabelModel.STAIL:
          return "stail";
        case RotatedDiscreteEdgeLabelModel.TTAIL:
          return "ttail";
        default:
          return Integer.toString(pos);
      }
    }

    protected void serializeModel(RotatedDiscreteEdgeLabelModel model, XmlWriter w, GraphMLWriteContext c){
      w.writeStartElement("RotatedDiscreteEdgeLabelModel", "http://www.yworks.com/xml/graphml");
      w.writeAttribute("angle", model.getAngle());
      w.writeAttribute("autoRotationEnabled", model.isAutoRotationEnabled());
      // The candidate mask is written as a raw number, with no per-position names.
      w.writeAttribute("candidateMask", model.getCandidateMask());
      w.writeAttribute("distance", model.getDistance());
      w.writeAttribute("positionRelativeToSegment", model.isPositionRelativeToSegment());
      w.writeEndElement();
    }
  }
}
