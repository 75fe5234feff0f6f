package y.io.gml;

import java.io.IOException;

import y.base.Edge;
import y.view.EdgeRealizer;
import y.view.Graph2D;
import y.view.NodeRealizer;
import y.view.Port;

/**
 * ObjectEncoder for edges.
 */
public class EdgeObjectEncoder implements ObjectEncoder {
	private ObjectEncoder realizerEncoder;
	private ObjectEncoder labelEncoder;

	/**
	 * Creates a new EdgeObjectEncoder with no label and realizer encoder.
	 */
	public EdgeObjectEncoder() {
		this(null, null);
	}

	/**
	 * Creates a new EdgeObjectEncoder with the given label and realizer encoder.
	 * If <code>null</code> is specified for a parameter, that data is not output.
	 */
	public EdgeObjectEncoder(ObjectEncoder realizerEncoder,
			ObjectEncoder labelEncoder) {
		this.realizerEncoder = realizerEncoder;
		this.labelEncoder = labelEncoder;
	}

	public void encode(Object value, GMLEncoder encoder) throws IOException {

		Edge edge = (Edge) value;
		Graph2D g2d = (Graph2D) edge.getGraph();
		EdgeRealizer er = g2d.getRealizer(edge);

		encoder.addAttribute("source", edge.source().index());
		encoder.addAttribute("target", edge.target().index());

		if (er.labelCount() > 0) {
			encoder.addAttribute("label", er.getLabel(0).getText());
		}

		if (realizerEncoder != null) {
			encoder.beginSection("graphics");
			realizerEncoder.encode(er, encoder);
			encoder.endSection();
		}

		Port targetPort = er.getTargetPort();
		Port sourcePort = er.getSourcePort();
		if ((targetPort.getOffsetX() != 0) || (targetPort.getOffsetY() != 0) ||
				(sourcePort.getOffsetX() != 0) || (sourcePort.getOffsetY() != 0)) {
			NodeRealizer sourcerr = g2d.getRealizer(edge.source());
			NodeRealizer targetrr = g2d.getRealizer(edge.target());

			encoder.beginSection("edgeAnchor");

			if (sourcePort.getOffsetX() != 0) {
				if (sourcerr.getWidth() > 0) {
					encoder.addAttribute("xSource", (float) (2.0d * sourcePort.getOffsetX() / sourcerr.getWidth()));
				}
			}

			if (sourcePort.getOffsetY() != 0) {
				if (sourcerr.getHeight() > 0) {
					encoder.addAttribute("ySource", (float) (2.0d * sourcePort.getOffsetY() / sourcerr.getHeight()));
				}
			}

			if (er.getTargetPort().getOffsetX() != 0) {
				if (targetrr.getWidth() > 0) {
					encoder.addAttribute("xTarget", (float) (2.0d * er.getTargetPort().getOffsetX() / targetrr.getWidth()));
				}
			}

			if (er.getTargetPort().getOffsetY() != 0) {
				if (targetrr.getHeight() > 0) {
					encoder.addAttribute("yTarget", (float) (2.0d * er.getTargetPort().getOffsetY() / targetrr.getHeight()));
				}
			}

			encoder.endSection();
		}

		if ((er.labelCount() > 0) && (labelEncoder != null)) {
			for (int j = 0; j < er.labelCount(); j++) {
				encoder.beginSection("LabelGraphics");
				labelEncoder.encode(er.getLabel(j), encoder);
				encoder.endSection();
			}
		}
	}

	/**
	 * Returns the current label encoder.
	 */
	public ObjectEncoder getLabelEncoder() {
		return labelEncoder;
	}

	/**
	 * Sets the current label encoder.
	 * If <code>null</code> is specified, labels are not encoded.
	 */
	public void setLabelEncoder(ObjectEncoder labelEncoder) {
		this.labelEncoder = labelEncoder;
	}

	/**
	 * Returns the current realizer encoder.
	 */
	public ObjectEncoder getRealizerEncoder() {
		return realizerEncoder;
	}

	/**
	 * Sets the current realizer encoder.
	 * If <code>null</code> is specified, realizers are not encoded.
	 */
	public void setRealizerEncoder(ObjectEncoder realizerEncoder) {
		this.realizerEncoder = realizerEncoder;
	}
}
