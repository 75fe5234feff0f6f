/*
 * Builds an EdgeRealizer from an edge's graphics scope. begin() resets the per-edge state, then
 * attribute() and the nested Line and styleproperties child parsers gather data while the scope is
 * read, and end() turns it all into a realizer that getItem() and getEdgeRealizer() return. The
 * realizer class comes from "type", else from "customconfiguration" (a GenericEdgeRealizer with
 * optional user data and style properties), else a polyline is used. Width, style, colour, arrows,
 * bends and arc settings are applied on top. The static decode helpers take the names that
 * EdgeRealizerObjectEncoder writes.
 */
package y.io.gml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.io.GMLIOHandler;
import y.util.D;
import y.util.ObjectStringConversion;
import y.view.ArcEdgeRealizer;
import y.view.Arrow;
import y.view.BezierEdgeRealizer;
import y.view.EdgeRealizer;
import y.view.GenericEdgeRealizer;
import y.view.LineType;
import y.view.PolyLineEdgeRealizer;
import y.view.QuadCurveEdgeRealizer;
import y.view.SplineEdgeRealizer;

/**
 * ItemParser for edges.
 */
public class EdgeGraphicsParser extends ItemParser {
	/**
	 * Points of the Line child scope, set in childFinished; stays null when the scope has no Line
	 * section.
	 */
	private YList pointList;
	private EdgeRealizer edgeRealizer;
	private LineParser lineParser;
	/**
	 * Every value seen for "arrow" in the current scope, so repeated arrow attributes all count;
	 * emptied in begin().
	 */
	private Collection arrowValues = new ArrayList();
	/**
	 * Created fresh for each styleproperties scope and set back to null once its properties are
	 * applied to a generic realizer.
	 */
	private StylePropertiesParser stylePropertiesParser;

	public EdgeGraphicsParser() {
		lineParser = new LineParser();
		addChild("Line", lineParser);
	}

	public void attribute(final String name, final String value) {
		// The superclass call comes first so the value is still stored in the attribute map like
		// any other attribute.
		super.attribute(name, value);

		if ("arrow".equals(name)) {
			arrowValues.add(value);
		}
	}

	public void beginScope(final String name) {
		// The child parser is registered before delegating, so it is in place when the superclass
		// opens this scope.
		if ("styleproperties".equals(name)) {
			stylePropertiesParser = new StylePropertiesParser();
			addChild(name, stylePropertiesParser);
		}
		super.beginScope(name);
	}

	public void begin() {
		super.begin();
		edgeRealizer = null;
		pointList = null;
		arrowValues.clear();
	}

	/**
	 * Only the Line child's result is taken here; style properties are held in their own parser
	 * until end().
	 */
	public void childFinished(final ItemParser child) {
		if (child == lineParser) {
			pointList = lineParser.getPointList();
		}
	}

	public void end() {
		//type
		if (attributes.containsKey("type")) {
			String currentType = getString("type");

			// Any type name other than these four, including an unknown one, yields a polyline
			// realizer.
			if (currentType.equals("arc")) {
				edgeRealizer = new ArcEdgeRealizer();
			} else if (currentType.equals("spline")) {
				edgeRealizer = new SplineEdgeRealizer();
			} else if (currentType.equals("bezier")) {
				edgeRealizer = new BezierEdgeRealizer();
			} else if (currentType.equals("quadCurve")) {
				edgeRealizer = new QuadCurveEdgeRealizer();
			} else {
				edgeRealizer = new PolyLineEdgeRealizer();
			}
		} else if (attributes.containsKey("customconfiguration")) {
			// custom configuration
			String configuration = getString("customconfiguration");
			GenericEdgeRealizer gr = new GenericEdgeRealizer();
			gr.setConfiguration(configuration);

			// Both keys are required; the class name is loaded with Class.forName and the string
			// is converted through ObjectStringConversion.
			if (attributes.containsKey("userdata")
			    && attributes.containsKey("userdataclass")) {
				String userdata = getString("userdata");
				String userdataclass = getString("userdataclass");

				try {
					gr.setUserData(ObjectStringConversion.getInstance().convertToObject(userdata,
							Class.forName(userdataclass)));
				} catch (Exception ex) {
					D.bug("Could not parse userdata " + userdata + " ["
					      + userdataclass + "] " + ex);
				} catch (LinkageError ex) {
					D.bug("Could not parse userdata " + userdata + " ["
					      + userdataclass + "] " + ex);
				}
			}

			if (stylePropertiesParser != null) {
				stylePropertiesParser.applyProperties(gr);
				stylePropertiesParser = null;
			}

			edgeRealizer = gr;
		} else {
			edgeRealizer = new PolyLineEdgeRealizer();
		}

		if (edgeRealizer instanceof PolyLineEdgeRealizer) {
			PolyLineEdgeRealizer pr = (PolyLineEdgeRealizer) edgeRealizer;

			// Only switched on, never off, so a realizer's own default applies when the flag is
			// absent.
			if (getBoolean("smoothBends")) {
				pr.setSmoothedBends(true);
			}
		}

		// the misspelled key is read first, then the correct spelling
		if (attributes.containsKey("quadCurveStraigtness") && edgeRealizer instanceof QuadCurveEdgeRealizer) {
			((QuadCurveEdgeRealizer) edgeRealizer).setStraightness(getDouble("quadCurveStraigtness"));
		}
		else if (attributes.containsKey("quadCurveStraightness") && edgeRealizer instanceof QuadCurveEdgeRealizer) {
			((QuadCurveEdgeRealizer) edgeRealizer).setStraightness(getDouble("quadCurveStraightness"));
		}

		if (attributes.containsKey("fill")) {
			edgeRealizer.setLineColor(GMLIOHandler.decodeColor(
			    getString("fill")));
		}

		// An explicit sourceArrow wins; only without it does an "arrow" value of "first" or "both"
		// give a standard source arrow.
		if (attributes.containsKey("sourceArrow")) {
			edgeRealizer.setSourceArrow(decodeArrow(getString("sourceArrow")));
		} else {
			// otherwise check the "arrow" attribute
			if (((arrowValues.contains("first")) || (arrowValues.contains("both")))) {
				edgeRealizer.setSourceArrow(Arrow.STANDARD);
			}
		}

		if (attributes.containsKey("targetArrow")) {
			edgeRealizer.setTargetArrow(decodeArrow(getString("targetArrow")));
		} else {
			// otherwise check the "arrow" attribute
			if (((arrowValues.contains("last")) || (arrowValues.contains("both")))) {
				edgeRealizer.setTargetArrow(Arrow.STANDARD);
			}
		}

		// Either spelling of the key turns reversed path rendering on.
		if ((getBoolean("reversedPathRendering")) || (getBoolean("reversePathRendering"))) {
			edgeRealizer.setReversedPathRenderingEnabled(true);
		}

		// Width defaults to 1 when absent, matching the encoder, which omits a width of 1.0.
		edgeRealizer.setLineType(LineType.getLineType((float) getDouble("width", 1), decodeLineStyle(getString("style"))));

		// The first and last points are the end nodes' centres written by the encoder, so at least
		// three points are needed for a bend.
		if ((pointList != null) && (pointList.size() > 2)) {
			YCursor pointCursor;
			YPoint pp;
			pp = null;
			pointCursor = pointList.cursor();

			// skip the first and the last point, the others are bends
			pointCursor.next();
			// Example: four points give j = 1 and 2, so points 1 and 2 become bends and points 0
			// and 3 are dropped.
			for (int j = 1; j < pointList.size() - 1; j++) {
				pp = (YPoint) pointCursor.current();
				pointCursor.next();
				edgeRealizer.appendBend(pp.getX(), pp.getY());
			}
		}

		if (edgeRealizer instanceof ArcEdgeRealizer) {
			ArcEdgeRealizer are = (ArcEdgeRealizer) edgeRealizer;
			byte arcType = decodeArcType(getString("arcType"));
			are.setArcType(arcType);
			are.setRatio((float) getDouble("arcRatio"));
			are.setHeight((float) getDouble("arcHeight"));
		}
	}

	/**
	 * Inverse of EdgeRealizerObjectEncoder.encodeArcType: only "fixedHeight" yields 0, every other
	 * string, including null, yields 1.
	 */
	public static byte decodeArcType(String type) {
		if ("fixedHeight".equals(type)) {
			return 0;
		}
		return 1;
	}

	/**
	 * Unknown or null names fall back to the same value as "line".
	 */
	public static byte decodeLineStyle(String styleValue) {
		if ("line".equals(styleValue)) {
			return 0;
		}
		if ("dashed".equals(styleValue)) {
			return 1;
		}
		if ("dotted".equals(styleValue)) {
			return 2;
		}
		if ("dashed_dotted".equals(styleValue)) {
			return 3;
		}

		return 0;
	}

	public EdgeRealizer getEdgeRealizer() {
		return edgeRealizer;
	}

	public Object getItem() {
		return edgeRealizer;
	}

	/**
	 * Looks up a built-in arrow name first, then a registered custom arrow, and falls back to
	 * Arrow.STANDARD when neither matches.
	 */
	public static Arrow decodeArrow(String typeStr) {
		Arrow a = (Arrow) arrowsByName.get(typeStr);
		if (a == null) {
			a = Arrow.getCustomArrow(typeStr);
		}
		if (a == null) {
			a = Arrow.STANDARD;
		}
		return a;
	}

	static final Map arrowsByName = new HashMap();

	static {
		arrowsByName.put("delta", Arrow.DELTA);
		arrowsByName.put("standard", Arrow.STANDARD);
		arrowsByName.put("diamond", Arrow.DIAMOND);
		arrowsByName.put("short", Arrow.SHORT);
		arrowsByName.put("white_delta", Arrow.WHITE_DELTA);
		arrowsByName.put("white_diamond", Arrow.WHITE_DIAMOND);
		arrowsByName.put("none", Arrow.NONE);
		arrowsByName.put("", Arrow.NONE);
		arrowsByName.put("plain", Arrow.PLAIN);
		arrowsByName.put("concave", Arrow.CONCAVE);
		arrowsByName.put("convex", Arrow.CONVEX);
		arrowsByName.put("circle", Arrow.CIRCLE);
		arrowsByName.put("transparent_circle", Arrow.TRANSPARENT_CIRCLE);
		arrowsByName.put("dash", Arrow.DASH);
		arrowsByName.put("skewed_dash", Arrow.SKEWED_DASH);
		arrowsByName.put("t_shape", Arrow.T_SHAPE);
	}

	/**
	 * Gathers name/value pairs from "property" sub-scopes and later copies them onto a
	 * GenericEdgeRealizer as style properties.
	 */
	private static class StylePropertiesParser extends ItemParser {
		private Map properties;

		public StylePropertiesParser() {
			properties = new HashMap();
		}

		public void beginScope(final String name) {
			// Each sub-scope gets a new plain ItemParser, so attributes of one property never
			// carry over to the next.
			super.addChild(name, new ItemParser());
			super.beginScope(name);
		}

		public void childFinished(final ItemParser parser) {
			super.childFinished(parser);

			String name = parser.getString("name");

			String objString = parser.getString("binaryValue");

			// A non-empty binaryValue takes priority; otherwise value is converted by valueClass,
			// and with neither the property is stored as null.
			if (objString.length() > 0) {
				Object o = b.b().convertToObject(objString);
				properties.put(name, o);
			} else {
				String objClassName = parser.getString("valueClass");
				objString = parser.getString("value");

				if (objClassName.length() > 0) {
					try {
						Object o = ObjectStringConversion.getInstance().convertToObject(objString, Class.forName(objClassName));
						properties.put(name, o);
						return;
					} catch (ClassNotFoundException e) {
						e.printStackTrace(System.err);
						return;
					}
				}
				properties.put(name, null);
			}
		}

		public void applyProperties(final GenericEdgeRealizer gr) {
			for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				gr.setStyleProperty((String) entry.getKey(), entry.getValue());
			}
			// Cleared after copying so the same properties are not applied twice.
			properties.clear();
		}
	}
}
