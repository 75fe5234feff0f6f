/*
 * Writes an EdgeRealizer as GML attributes in the form EdgeGraphicsParser reads back. encode()
 * first records the realizer kind (a "type" name, or a "customconfiguration" with user data and
 * style properties for generic realizers), then line width, style, colour, arrows, reversed
 * rendering and arc settings, each only when it differs from the parser's default. Bends go into a
 * Line section framed by the centres of the source and target nodes. The static encode helpers
 * give the names that the parser's decode helpers map back.
 */
package y.io.gml;

import java.io.Externalizable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import y.base.Edge;
import y.io.GMLIOHandler;
import y.util.D;
import y.util.ObjectStringConversion;
import y.util.ObjectStringConverter;
import y.view.ArcEdgeRealizer;
import y.view.Arrow;
import y.view.BendCursor;
import y.view.BezierEdgeRealizer;
import y.view.EdgeRealizer;
import y.view.GenericEdgeRealizer;
import y.view.Graph2D;
import y.view.LineType;
import y.view.NodeRealizer;
import y.view.PolyLineEdgeRealizer;
import y.view.QuadCurveEdgeRealizer;
import y.view.SplineEdgeRealizer;

/**
 * ObjectEncoder for edge realizers.
 */
public class EdgeRealizerObjectEncoder implements ObjectEncoder {

	public void encode(Object value, GMLEncoder encoder) throws IOException {
		EdgeRealizer er = (EdgeRealizer) value;

		Edge e = er.getEdge();
		Graph2D gr2D = (Graph2D) e.getGraph();

		NodeRealizer nrSource = gr2D.getRealizer(e.source());
		NodeRealizer nrTarget = gr2D.getRealizer(e.target());

		if (er instanceof ArcEdgeRealizer) {
			encoder.addAttribute("type", "arc");
		} else if (er instanceof SplineEdgeRealizer) {
			encoder.addAttribute("type", "spline");
		} else if (er instanceof BezierEdgeRealizer) {
			encoder.addAttribute("type", "bezier");
		} else if (er instanceof QuadCurveEdgeRealizer) {
			encoder.addAttribute("type", "quadCurve");
			// Written under the correctly spelled key; the parser also accepts another spelling.
			encoder.addAttribute("quadCurveStraightness", ((QuadCurveEdgeRealizer) er).getStraightness());
		} else if (er instanceof GenericEdgeRealizer) {
			GenericEdgeRealizer gr = (GenericEdgeRealizer) er;
			encoder.addAttribute("customconfiguration", gr.getConfiguration());

			if (gr.getUserData() != null) {
				try {
					// Conversion runs before either attribute is added, so when it throws neither
					// userdataclass nor userdata is written.
					String userDataStr = ObjectStringConversion.getInstance().convertToString(gr.getUserData(), gr.getUserData().getClass());
					encoder.addAttribute("userdataclass", gr.getUserData().getClass().getName());
					encoder.addAttribute("userdata", userDataStr);
				} catch (Exception ex) {
					D.bug("Could not write userdata " + gr.getUserData() + " " + ex);
				}
			}

			Set entries = gr.getStyleProperties();

			if (entries.size() > 0) {
				encoder.beginSection("styleproperties");

				for (Iterator it = entries.iterator(); it.hasNext();) {
					encoder.beginSection("property");
					Map.Entry ent = (Map.Entry) it.next();
					encoder.addAttribute("name", (String) ent.getKey());

					// A null value leaves only the name in the section, which the parser stores
					// back as a null property.
					if (ent.getValue() != null) {
						Object val = ent.getValue();

						// Values with a registered converter are written as class name plus text;
						// otherwise only Externalizable values can be written, as binaryValue.
						ObjectStringConverter converter = ObjectStringConversion.getInstance().findObjectStringConverter(val.getClass());

						if (converter != null) {
							encoder.addAttribute("valueClass",
							    val.getClass().getName());

							encoder.addAttribute("value", converter.convertToString(val, val.getClass()));
						} else {
							if (val instanceof Externalizable) {
								encoder.addAttribute("binaryValue", b.b().convertToString(val, val.getClass()));
							} else {
								D.bug("Could not write style properties " + val);
							}
						}
					}
					encoder.endSection();
				}
				encoder.endSection();
			}
		} else if (er instanceof PolyLineEdgeRealizer) {
			PolyLineEdgeRealizer pr = (PolyLineEdgeRealizer) er;

			// Only a true flag is written, since the parser leaves smoothing off when the key is
			// absent.
			if (pr.getSmoothedBends()) {
				encoder.addAttribute("smoothBends", true);
			}
		}

		LineType lt = er.getLineType();

		if (lt.getLineWidth() != 1.0f) {
			encoder.addAttribute("width", lt.getLineWidth());
		}

		// A style of 0 is omitted; the parser maps a missing style to the same value as "line".
		if (lt.getLineStyle() != 0) {
			encoder.addAttribute("style", encodeLineStyle(lt.getLineStyle()));
		}

		if (er.getLineColor() != null) {
			encoder.addAttribute("fill", GMLIOHandler.convertColor(er.getLineColor()));
		}

		Arrow a = er.getSourceArrow();

		// Arrow.NONE is omitted, and the parser then sets no arrow, leaving the realizer's own
		// default.
		if (a != Arrow.NONE) {
			encoder.addAttribute("sourceArrow", encodeArrowType(a));
		}

		a = er.getTargetArrow();

		if (a != Arrow.NONE) {
			encoder.addAttribute("targetArrow", encodeArrowType(a));
		}

		if (er.isReversedPathRenderingEnabled()) {
			encoder.addAttribute("reversedPathRendering", true);
		}

		if (er instanceof ArcEdgeRealizer) {
			ArcEdgeRealizer are = (ArcEdgeRealizer) er;
			encoder.addAttribute("arcType", encodeArcType(are.getArcType()));
			encoder.addAttribute("arcHeight", are.getHeight());
			encoder.addAttribute("arcRatio", are.getRatio());
		}

		// Example: two bends give four points, source centre, bend 1, bend 2, target centre; the
		// parser drops the first and last again.
		if (er.bendCount() > 0) {
			encoder.beginSection("Line");

			encoder.beginSection("point");
			encoder.addAttribute("x", (float) nrSource.getCenterX());
			encoder.addAttribute("y", (float) nrSource.getCenterY());
			encoder.endSection();

			BendCursor bc;
			bc = er.bends();

			while (bc.ok()) {
				encoder.beginSection("point");
				encoder.addAttribute("x", (float) bc.bend().getX());
				encoder.addAttribute("y", (float) bc.bend().getY());
				encoder.endSection();
				bc.next();
			}

			encoder.beginSection("point");
			encoder.addAttribute("x", (float) nrTarget.getCenterX());
			encoder.addAttribute("y", (float) nrTarget.getCenterY());
			encoder.endSection();

			encoder.endSection();
		}
	}

	/**
	 * Only 0 maps to "fixedHeight"; every other byte is written as "fixedRatio", the inverse of
	 * EdgeGraphicsParser.decodeArcType.
	 */
	public static String encodeArcType(byte type) {
		// fixedRatio is the default
		String result = "fixedRatio";
		if (type == 0) {
			result = "fixedHeight";
		}
		return result;
	}

	/**
	 * Built-in arrows use their table name, an arrow of type 0 its custom name, and anything else
	 * falls back to "standard".
	 */
	public static String encodeArrowType(final Arrow a) {
		String arrowName = "standard";
		Object name = arrowNames.get(a);

		if (name != null) {
			return name.toString();
		}

		if (a.getType() == 0) {
			return a.getCustomName();
		}

		return arrowName;
	}

	public static String encodeLineStyle(final byte style) {
		switch (style) {
			case LineType.LINE_STYLE:
				return "line";

			case LineType.DASHED_STYLE:
				return "dashed";

			case LineType.DOTTED_STYLE:
				return "dotted";

			case LineType.DASHED_DOTTED_STYLE:
				return "dashed_dotted";

			default:
				return "line";
		}
	}

	/**
	 * Reverse of EdgeGraphicsParser.arrowsByName, giving each built-in arrow the name the parser
	 * maps back to it.
	 */
	static Map arrowNames = new HashMap();

	static {
		arrowNames.put(Arrow.DELTA, "delta");
		arrowNames.put(Arrow.STANDARD, "standard");
		arrowNames.put(Arrow.DIAMOND, "diamond");
		arrowNames.put(Arrow.SHORT, "short");
		arrowNames.put(Arrow.WHITE_DELTA, "white_delta");
		arrowNames.put(Arrow.WHITE_DIAMOND, "white_diamond");
		arrowNames.put(Arrow.NONE, "none");
		arrowNames.put(Arrow.PLAIN, "plain");
		arrowNames.put(Arrow.CONCAVE, "concave");
		arrowNames.put(Arrow.CONVEX, "convex");
		arrowNames.put(Arrow.CIRCLE, "circle");
		arrowNames.put(Arrow.TRANSPARENT_CIRCLE, "transparent_circle");
		arrowNames.put(Arrow.DASH, "dash");
		arrowNames.put(Arrow.SKEWED_DASH, "skewed_dash");
		arrowNames.put(Arrow.T_SHAPE, "t_shape");
	}
}
