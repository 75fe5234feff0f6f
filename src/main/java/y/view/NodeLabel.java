/*
 * Manages a text label attached to a graph node: it ties the label to a NodeRealizer, a
 * NodeLabelModel and a model parameter, and turns these into an offset box relative to the node.
 * The byte model type and the model instance are kept in step. setModel builds a model from a
 * type, setLabelModel infers the type from a model, and setPosition and getPosition translate
 * between position codes and discrete model parameters. Changes mark size or offset dirty;
 * intersects and calcUnionRect recompute size first and then offset before using the box. Two
 * nested Layout classes size the label from its text and from the node, depending on the auto-size
 * policy.
 */
package y.view;

import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import y.base.Graph;
import y.base.Node;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YRectangle;
import y.io.BadVersionException;
import y.layout.DiscreteNodeLabelModel;
import y.layout.EdgeOppositeNodeLabelModel;
import y.layout.FreeNodeLabelModel;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelModel;

public class NodeLabel extends YLabel implements NodeLabelLayout
{

	/**
	 * Position codes used by setPosition and getPosition and listed in modelPositions; their byte
	 * values act only as identifiers.
	 */
	public static final byte CENTER = 100;
	public static final byte BOTTOM = 101;
	public static final byte TOP = 102;
	public static final byte TOP_LEFT = 117;
	public static final byte TOP_RIGHT = 118;
	public static final byte BOTTOM_LEFT = 119;
	public static final byte BOTTOM_RIGHT = 120;
	public static final byte LEFT = 115;
	public static final byte RIGHT = 116;
	public static final byte CENTER_X = 103;
	public static final byte NW = 104;
	public static final byte NE = 105;
	public static final byte SE = 106;
	public static final byte SW = 107;
	public static final byte N = 108;
	public static final byte S = 109;
	public static final byte E = 110;
	public static final byte W = 111;
	public static final byte DYNAMIC = 112;
	public static final byte ANYWHERE = 114;
	public static final byte UNDEFINED = 113;

	/**
	 * Model type codes; they are also the setModel switch cases and the row indices of
	 * modelPositions, so they must stay the contiguous range 0 to 6.
	 */
	public static final byte CORNERS = 0;
	public static final byte INTERNAL = 1;
	public static final byte SANDWICH = 2;
	public static final byte SIDES = 3;
	public static final byte FREE = 4;
	public static final byte EIGHT_POS = 5;
	public static final byte EDGE_OPPOSITE = 6;

	/**
	 * Lies outside 0..6, so setModel handles it on its own path by clearing labelModel instead of
	 * building a model.
	 */
	public static final byte CUSTOM_LABEL_MODEL = 127;

	/**
	 * Auto-size policy values tested by setOffsetDirty and by the switch statements in both Layout
	 * classes.
	 */
	public static final byte AUTOSIZE_NODE_WIDTH = 1;
	public static final byte AUTOSIZE_NODE_SIZE = 3;
	public static final byte AUTOSIZE_NODE_HEIGHT = 2;

	private static final byte defaultModel;
	// candidate positions of each label model, indexed by model type
	private static final byte[][] modelPositions;
	/**
	 * Set only through bindRealizer; most geometry methods dereference it and need it to be
	 * non-null.
	 */
	NodeRealizer realizer;
	/**
	 * Null only after setModel(CUSTOM_LABEL_MODEL) or setLabelModel(null); calculateOffset needs
	 * it to be non-null.
	 */
	private NodeLabelModel labelModel;
	/**
	 * The type depends on the model: an Integer for DiscreteNodeLabelModel, since getPosition
	 * casts it, and FreeNodeLabelModel.ModelParameter for the free model, since setFreeOffset
	 * casts it.
	 */
	private Object modelParameter;
	/**
	 * Kept even when the current model is not discrete, so that discrete models built later by
	 * setModel start with it.
	 */
	private double distance;
	private static final YLabel.Configuration defaultConfiguration;
	private static final YLabel.Factory factory;

	public NodeLabel(String s, byte modelType)
	{
		// Both assignments here are replaced by setModel below whenever it builds a new model or
		// rejects the old parameter.
		modelParameter = new Integer(1);
		distance = 4D;
		labelModel = new DiscreteNodeLabelModel(130816, distance);
		modelParameter = labelModel.getDefaultParameter();
		setModel(modelType);
		setText(s);
	}

	public NodeLabel(String s)
	{
		this(s, INTERNAL);
	}

	void fireSelectionEvent()
	{
		// Fires only when the label is bound to a node whose graph is a Graph2D; unbound labels
		// stay silent.
		if(realizer != null && realizer.getNode() != null)
		{
			Graph graph = realizer.getNode().getGraph();
			if(graph instanceof Graph2D)
				((Graph2D)graph).fireGraph2DSelectionEvent(this);
		}
	}

	public NodeLabel()
	{
		this("");
	}

	public Object clone()
	{
		// Starts from a default INTERNAL label and copies the state over, so the clone never
		// shares the realizer binding.
		NodeLabel nodelabel = new NodeLabel();
		nodelabel.adoptValues(this);
		return nodelabel;
	}

	public void adoptValues(YLabel ylabel)
	{
		super.adoptValues(ylabel);
		if(ylabel instanceof NodeLabel)
		{
			NodeLabel nodelabel = (NodeLabel)ylabel;
			setDistance(nodelabel.getDistance());
			// The source's model instance is taken only when this label has no built-in model
			// type; otherwise this label keeps its own model object and takes only the distance
			// and parameter.
			if(getModel() == CUSTOM_LABEL_MODEL || getLabelModel() == null)
				setLabelModel(nodelabel.getLabelModel());
			setModelParameter(nodelabel.getModelParameter());
		}
	}

	public void setOffset(double x, double y)
	{
		super.setOffset(x, y);
		// Rebuilds the free parameter from the new offset, so a later calculateOffset places the
		// label where it was just put instead of snapping it back.
		if(labelModel instanceof FreeNodeLabelModel)
			modelParameter = new FreeNodeLabelModel.ModelParameter(x, y);
	}

	public void setOffsetDirty()
	{
		// Under node-dependent auto-sizing (width, height or both) the size depends on the node,
		// so an offset change also invalidates the size.
		if(autoSizePolicy == 2 || autoSizePolicy == 1 || autoSizePolicy == 3)
			setSizeDirty();
		super.setOffsetDirty();
	}

	public void setSizeDirty()
	{
		super.setSizeDirty();
		// Tells the owning realizer so it can react to the changed label bounds.
		if(realizer != null)
			realizer.labelBoundsChanged(this);
	}

	YLabel.Configuration getDefaultConfiguration()
	{
		return defaultConfiguration;
	}

	public void setText(String s)
	{
		String oldText = getText();
		// Equal text returns before any event is fired; a null argument throws here.
		if(s.equals(oldText))
			return;
		super.setText(s);
		Graph2D graph2d = getGraph2D();
		if(graph2d != null)
			graph2d.fireGraph2DEvent(this, "text", oldText, getText());
	}

	public void setDistance(double d)
	{
		distance = d;
		// Only a discrete model stores the distance; other models ignore it until setModel builds
		// a discrete one.
		if(labelModel instanceof DiscreteNodeLabelModel)
			((DiscreteNodeLabelModel)labelModel).setDistance(distance);
		setOffsetDirty();
	}

	public double getDistance()
	{
		return distance;
	}

	public NodeLabelModel getLabelModel()
	{
		return labelModel;
	}

	public void setLabelModel(NodeLabelModel nodelabelmodel)
	{
		// With NodeRealizer.fallThrough false, every branch below leaves the labeled block as soon
		// as it has chosen a type. The classes are compared exactly, so a subclass of a known
		// model gets CUSTOM_LABEL_MODEL.
		boolean fallThrough = NodeRealizer.fallThrough;
		labelModel = nodelabelmodel;
		resolve:
		{
			if(nodelabelmodel == null)
			{
				model = CUSTOM_LABEL_MODEL;
				if(!fallThrough)
					break resolve;
			}
			if(nodelabelmodel.getClass() == DiscreteNodeLabelModel.class)
			{
				// These masks are the same ones setModel passes for SIDES, CORNERS, INTERNAL,
				// SANDWICH and EIGHT_POS, so setModel followed by setLabelModel gives back the
				// same type; any other mask is custom.
				switch(((DiscreteNodeLabelModel)nodelabelmodel).getCandidateMask())
				{
				case 57:
					model = SIDES;
					if(!fallThrough)
						break resolve;
					// fall through

				case 198:
					model = CORNERS;
					if(!fallThrough)
						break resolve;
					// fall through

				case 130816:
					model = INTERNAL;
					if(!fallThrough)
						break resolve;
					// fall through

				case 33:
					model = SANDWICH;
					if(!fallThrough)
						break resolve;
					// fall through

				case 255:
					model = EIGHT_POS;
					if(!fallThrough)
						break resolve;
					// fall through

				default:
					model = CUSTOM_LABEL_MODEL;
					if(!fallThrough)
						break resolve;
				}
			}
			if(nodelabelmodel.getClass() == FreeNodeLabelModel.class)
			{
				model = FREE;
				if(!fallThrough)
					break resolve;
			}
			if(nodelabelmodel.getClass() == EdgeOppositeNodeLabelModel.class)
			{
				model = EDGE_OPPOSITE;
				if(fallThrough)
					model = CUSTOM_LABEL_MODEL;
			} else
			{
				model = CUSTOM_LABEL_MODEL;
			}
		}
		setOffsetDirty();
	}

	public Object getModelParameter()
	{
		return modelParameter;
	}

	public void setModelParameter(Object obj)
	{
		modelParameter = obj;
		// Recomputes placement from the new parameter; under a discrete model the parameter must
		// be an Integer, or getPosition fails on its cast.
		placement = getPosition();
		setOffsetDirty();
	}

	public Object getBestModelParameterForBounds(OrientedRectangle orientedrectangle)
	{
		// Returns null when there is no model or no bound realizer; otherwise the model builds a
		// parameter that fits the given box.
		if(labelModel == null)
		{
			return null;
		} else
		{
			NodeRealizer noderealizer = getRealizer();
			return noderealizer == null ? null : labelModel.createModelParameter(orientedrectangle, noderealizer);
		}
	}

	public void setModel(byte modelType)
	{
		// Bytes outside 0..6 change nothing, except CUSTOM_LABEL_MODEL, which drops the model
		// object.
		if(modelType < 0 || modelType > EDGE_OPPOSITE)
		{
			if(CUSTOM_LABEL_MODEL == modelType)
			{
				model = CUSTOM_LABEL_MODEL;
				labelModel = null;
			}
			return;
		}
		NodeRealizer noderealizer = realizer;
		model = modelType;
		NodeLabelModel nodelabelmodel = labelModel;
		// Marked dirty before the model is replaced; the offset is computed lazily, so it will use
		// the new model.
		setOffsetDirty();
		switch(model)
		{
		case CORNERS:
			labelModel = new DiscreteNodeLabelModel(198, distance);
			break;

		case INTERNAL:
			labelModel = new DiscreteNodeLabelModel(130816, distance);
			break;

		case SANDWICH:
			labelModel = new DiscreteNodeLabelModel(33, distance);
			break;

		case SIDES:
			labelModel = new DiscreteNodeLabelModel(57, distance);
			break;

		case FREE:
			labelModel = new FreeNodeLabelModel();
			break;

		case EIGHT_POS:
			labelModel = new DiscreteNodeLabelModel(255, distance);
			break;

		case EDGE_OPPOSITE:
			// Built from the current graph and node, which are null while the label is unbound.
			labelModel = new EdgeOppositeNodeLabelModel(getGraph2D(), getNode());
			break;
		}
		// Switching between discrete models keeps the old Integer parameter when the new mask
		// accepts it. Example: going from EIGHT_POS to SIDES with a parameter that SIDES also
		// accepts leaves the position unchanged.
		if((nodelabelmodel instanceof DiscreteNodeLabelModel) && (labelModel instanceof DiscreteNodeLabelModel) && ((DiscreteNodeLabelModel)labelModel).isParameterValid(modelParameter))
			return;
		modelParameter = labelModel.getDefaultParameter();
		if((labelModel instanceof FreeNodeLabelModel) && noderealizer != null)
		{
			// keep the label at its current absolute box when switching to free placement
			double boxHeight = offsetRectangle.getHeight();
			double upX = offsetRectangle.getUpX();
			double upY = offsetRectangle.getUpY();
			// Moves the anchor along the up vector by the height of the old offset box, then back
			// by the current label height, so that point stays fixed when the two heights differ.
			// Example: anchor (10,30), box height 20, up (0,-1), label height 15 gives (10,25).
			double x = offsetRectangle.getAnchorX() + boxHeight * upX;
			double y = offsetRectangle.getAnchorY() + boxHeight * upY;
			double labelHeight = height;
			x -= labelHeight * upX;
			y -= labelHeight * upY;
			// The offset box is relative to the node, so the realizer position is added to build
			// the absolute box the model expects.
			x += realizer.getX();
			y += realizer.getY();
			OrientedRectangle orientedrectangle = new OrientedRectangle(x, y, width, labelHeight, upX, upY);
			modelParameter = labelModel.createModelParameter(orientedrectangle, noderealizer);
		}
		placement = getPosition();
	}

	public boolean hasFreePositioning()
	{
		return model == FREE;
	}

	public void setPosition(byte position)
	{
		boolean fallThrough = NodeRealizer.fallThrough;
		// Non-discrete models ignore position codes completely.
		if(!(labelModel instanceof DiscreteNodeLabelModel))
			return;
		DiscreteNodeLabelModel discretenodelabelmodel = (DiscreteNodeLabelModel)labelModel;
		int i = 0;
		// Maps each position code to the Integer parameter that getPosition maps back; an unknown
		// code leaves i at 0.
		switch(position)
		{
		case CENTER:
			i = 256;
			if(!fallThrough)
				break;

		case BOTTOM:
			i = 512;
			if(!fallThrough)
				break;

		case TOP:
			i = 1024;
			if(!fallThrough)
				break;

		case TOP_LEFT:
			i = 8192;
			if(!fallThrough)
				break;

		case TOP_RIGHT:
			i = 16384;
			if(!fallThrough)
				break;

		case BOTTOM_LEFT:
			i = 32768;
			if(!fallThrough)
				break;

		case BOTTOM_RIGHT:
			i = 65536;
			if(!fallThrough)
				break;

		case LEFT:
			i = 2048;
			if(!fallThrough)
				break;

		case RIGHT:
			i = 4096;
			if(!fallThrough)
				break;

		case NW:
			i = 2;
			if(!fallThrough)
				break;

		case NE:
			i = 4;
			if(!fallThrough)
				break;

		case SE:
			i = 128;
			if(!fallThrough)
				break;

		case SW:
			i = 64;
			if(!fallThrough)
				break;

		case N:
			i = 1;
			if(!fallThrough)
				break;

		case S:
			i = 32;
			if(!fallThrough)
				break;

		case E:
			i = 8;
			if(!fallThrough)
				break;

		case W:
			i = 16;
			break;

		default:
			break;
		}
		Integer integer = new Integer(i);
		// A code that the current mask rejects leaves the parameter unchanged and only writes an
		// error line to standard error.
		if(discretenodelabelmodel.isParameterValid(integer))
		{
			modelParameter = integer;
			if(!fallThrough)
			{
				setOffsetDirty();
				return;
			}
		}
		System.err.println((new StringBuffer()).append("NLabel::setPos: ERROR: pos ").append(position).append(" not valid for model ").append(model).toString());
	}

	public byte getPosition()
	{
		// Inverse of the setPosition table; for example, the parameter 256 gives CENTER. An
		// unlisted Integer falls out of the switch and ends up as UNDEFINED.
		if(labelModel instanceof DiscreteNodeLabelModel)
			switch(((Integer)modelParameter).intValue())
			{
			case 256: 
				return CENTER;

			case 512: 
				return BOTTOM;

			case 1024: 
				return TOP;

			case 2048: 
				return LEFT;

			case 4096: 
				return RIGHT;

			case 8192: 
				return TOP_LEFT;

			case 16384: 
				return TOP_RIGHT;

			case 32768: 
				return BOTTOM_LEFT;

			case 65536: 
				return BOTTOM_RIGHT;

			case 2:
				return NW;

			case 4:
				return NE;

			case 8:
				return E;

			case 16:
				return W;

			case 32:
				return S;

			case 64:
				return SW;

			case 128: 
				return SE;

			case 1:
				return N;
			}
		// Non-discrete models report a single code: ANYWHERE for free placement, DYNAMIC for
		// edge-opposite, UNDEFINED otherwise.
		if(labelModel instanceof FreeNodeLabelModel)
			return ANYWHERE;
		if(labelModel instanceof EdgeOppositeNodeLabelModel)
			return DYNAMIC;
		else
			return UNDEFINED;
	}

	public void setFreeOffset(double x, double y)
	{
		// Works only under model type FREE, where the parameter is changed in place; otherwise
		// only a warning is printed.
		if(model != FREE)
		{
			System.err.println("WARNING: cannot set label offset directly. Label is not freely positionable.");
		} else
		{
			((FreeNodeLabelModel.ModelParameter)modelParameter).setPoint(x, y);
			setOffsetDirty();
		}
	}

	public static Map modelToStringMap()
	{
		// A new map each call; insertion order keeps INTERNAL first for callers that list the
		// entries.
		LinkedHashMap linkedhashmap = new LinkedHashMap(11);
		linkedhashmap.put(new Byte(INTERNAL), "Internal");
		linkedhashmap.put(new Byte(CORNERS), "Corners");
		linkedhashmap.put(new Byte(SANDWICH), "Sandwich");
		linkedhashmap.put(new Byte(SIDES), "Sides");
		linkedhashmap.put(new Byte(FREE), "Free");
		linkedhashmap.put(new Byte(EIGHT_POS), "8-Pos");
		linkedhashmap.put(new Byte(EDGE_OPPOSITE), "Edge Opposite");
		return linkedhashmap;
	}

	public static Map positionToStringMap()
	{
		// CENTER_X is named here but appears in no row of modelPositions.
		LinkedHashMap linkedhashmap = new LinkedHashMap(21);
		linkedhashmap.put(new Byte(CENTER), "Center");
		linkedhashmap.put(new Byte(BOTTOM), "Bottom");
		linkedhashmap.put(new Byte(TOP), "Top");
		linkedhashmap.put(new Byte(TOP_LEFT), "Topleft");
		linkedhashmap.put(new Byte(TOP_RIGHT), "Topright");
		linkedhashmap.put(new Byte(BOTTOM_LEFT), "Bottomleft");
		linkedhashmap.put(new Byte(BOTTOM_RIGHT), "Bottomright");
		linkedhashmap.put(new Byte(LEFT), "Left");
		linkedhashmap.put(new Byte(RIGHT), "Right");
		linkedhashmap.put(new Byte(CENTER_X), "Center X");
		linkedhashmap.put(new Byte(NW), "NorthWest");
		linkedhashmap.put(new Byte(NE), "NorthEast");
		linkedhashmap.put(new Byte(SE), "SouthEast");
		linkedhashmap.put(new Byte(SW), "SouthWest");
		linkedhashmap.put(new Byte(N), "North");
		linkedhashmap.put(new Byte(S), "South");
		linkedhashmap.put(new Byte(E), "East");
		linkedhashmap.put(new Byte(W), "West");
		linkedhashmap.put(new Byte(UNDEFINED), "Undefined");
		linkedhashmap.put(new Byte(DYNAMIC), "Dynamic");
		linkedhashmap.put(new Byte(ANYWHERE), "Anywhere");
		return linkedhashmap;
	}

	public static byte[] getModelPositions(byte modelType)
	{
		// Valid only for types 0 to 6; CUSTOM_LABEL_MODEL throws an index exception. The shared
		// row itself is returned, so callers must not write into it.
		return modelPositions[modelType];
	}

	public static Vector availablePositions(Byte modelType)
	{
		boolean fallThrough = NodeRealizer.fallThrough;
		Vector vector = new Vector(10);
		// A null type yields the single entry UNDEFINED; otherwise each code in the row is boxed,
		// for example nine entries starting with CENTER for INTERNAL.
		if(modelType != null)
		{
			byte positions[] = getModelPositions(modelType.byteValue());
			for(int i = 0; i < positions.length; i++)
			{
				if(fallThrough)
					return vector;
				vector.add(new Byte(positions[i]));
			}
			return vector;
		}
		vector.add(new Byte(UNDEFINED));
		return vector;
	}

	public boolean isOffsetDirty()
	{
		// Edge-opposite placement is always treated as stale, so every intersects or calcUnionRect
		// call recomputes it.
		if(model == EDGE_OPPOSITE)
			return true;
		else
			return super.isOffsetDirty();
	}

	public void calculateOffset()
	{
		NodeRealizer noderealizer = realizer;
		// Needs both a realizer and a model. The model returns an absolute box, and subtracting
		// the node position stores it relative to the node; for example, node (100,50) and anchor
		// (120,80) give offset (20,30).
		OrientedRectangle orientedrectangle = getLabelModel().getLabelPlacement(new YDimension(getWidth(), getHeight()), noderealizer, getModelParameter());
		orientedrectangle.moveBy(-noderealizer.getX(), -noderealizer.getY());
		super.setOffset(orientedrectangle);
	}

	public Node getNode()
	{
		return realizer == null ? null : realizer.getNode();
	}

	public NodeRealizer getRealizer()
	{
		return realizer;
	}

	public Graph2D getGraph2D()
	{
		Node node = getNode();
		// Casts without checking, so the node's graph must be a Graph2D.
		return node == null ? null : (Graph2D)node.getGraph();
	}

	public void bindRealizer(NodeRealizer noderealizer)
	{
		realizer = noderealizer;
		setOffsetDirty();
	}

	public OrientedRectangle getOrientedBox()
	{
		// Reverses the shift made in calculateOffset, giving the absolute box; it needs a bound
		// realizer.
		return getOffset().getMovedInstance(realizer.getX(), realizer.getY());
	}

	public void repaint()
	{
		if(realizer != null)
			if(realizer.getOwnerGraph2D() != null)
			{
				YRectangle yrectangle = getBox();
				realizer.getOwnerGraph2D().updateViews(yrectangle.getX(), yrectangle.getY(), yrectangle.getWidth(), yrectangle.getHeight());
			}
	}

	public boolean intersects(double rectX, double rectY, double rectWidth, double rectHeight)
	{
		// Size is recomputed before the offset because calculateOffset passes the current width
		// and height to the model.
		if(isSizeDirty())
			calculateSize();
		if(isOffsetDirty())
			calculateOffset();
		return OrientedRectangle.intersects(getOrientedBox(), new YRectangle(rectX, rectY, rectWidth, rectHeight), 0.0D);
	}

	public void calcUnionRect(Rectangle2D rectangle2d)
	{
		boolean fallThrough = NodeRealizer.fallThrough;
		if(isSizeDirty())
			calculateSize();
		if(isOffsetDirty())
			calculateOffset();
		// A negative width marks an empty rectangle, which just takes the label box.
		if(rectangle2d.getWidth() < 0.0D)
		{
			YRectangle yrectangle = getBox();
			rectangle2d.setFrame(yrectangle.x, yrectangle.y, yrectangle.width, yrectangle.height);
			if(!fallThrough)
				return;
		}
		YRectangle labelBox = getBox();
		// Otherwise it grows to the union. Example: (0,0,10,10) and a box at (5,5) of size 20x2
		// give (0,0)-(25,10).
		rectangle2d.setFrameFromDiagonal(Math.min(labelBox.x, rectangle2d.getX()), Math.min(labelBox.y, rectangle2d.getY()), Math.max(labelBox.x + labelBox.width, rectangle2d.getX() + rectangle2d.getWidth()), Math.max(labelBox.y + labelBox.height, rectangle2d.getY() + rectangle2d.getHeight()));
	}

	public void write(ObjectOutputStream objectoutputstream)
		throws IOException
	{
		// Writes version 2 first, then the superclass data, then the distance; read expects this
		// order.
		objectoutputstream.writeByte(2);
		super.write(objectoutputstream);
		objectoutputstream.writeDouble(getDistance());
	}

	public void read(ObjectInputStream objectinputstream)
		throws IOException, ClassNotFoundException
	{
		boolean fallThrough = NodeRealizer.fallThrough;
		byte version = objectinputstream.readByte();
		// Version 1 also carries an auto-size byte after the distance, version 0 has no distance,
		// and unknown versions throw BadVersionException.
		switch(version)
		{
		case 0:
			super.read(objectinputstream);
			if(!fallThrough)
				break;

		case 1:
			super.read(objectinputstream);
			setDistance(objectinputstream.readDouble());
			setAutoSizePolicy(objectinputstream.readByte());
			if(!fallThrough)
				break;

		case 2:
			super.read(objectinputstream);
			setDistance(objectinputstream.readDouble());
			if(!fallThrough)
				break;

		default:
			throw new BadVersionException();
		}
	}

	public void setAutoSizePolicy(byte policy)
	{
		super.setAutoSizePolicy(policy);
	}

	public void setConfiguration(String s)
	{
		// The name selects a configuration registered with the shared factory, such as
		// "CroppingLabel" from the static block.
		getFactory().configure(this, s);
	}

	public static YLabel.Factory getFactory()
	{
		return factory;
	}

	static 
	{
		defaultModel = EDGE_OPPOSITE;
		// Row order follows the model type codes CORNERS through EDGE_OPPOSITE.
		modelPositions = (new byte[][] {
			new byte[] {
				NW, NE, SE, SW
			}, new byte[] {
				CENTER, TOP, BOTTOM, LEFT, RIGHT, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
			}, new byte[] {
				N, S
			}, new byte[] {
				N, S, W, E
			}, new byte[] {
				ANYWHERE
			}, new byte[] {
				N, S, E, W, NW, NE, SW, SE
			}, new byte[] {
				DYNAMIC
			}
		});
		// The default configuration uses plain painting, the MaxSizeLayout and a simple user-data
		// handler; the factory is built from the same map.
		Map map = new HashMap();
		map.put(YLabel.Painter.class, YLabel.DefaultImplementation.INSTANCE);
		map.put(YLabel.BoundsProvider.class, YLabel.DefaultImplementation.INSTANCE);
		map.put(YLabel.Layout.class, new MaxSizeLayout());
		map.put(YLabel.UserDataHandler.class, new SimpleUserDataHandler((byte)0));
		defaultConfiguration = new YLabel.Configuration(map, map, null);
		factory = new YLabel.Factory(map);
		// "CroppingLabel" overrides only the layout and the painter, sizing the label exactly to
		// its node.
		Map croppingMap = new HashMap();
		croppingMap.put(YLabel.Layout.class, new RealizerSizeLayout());
		croppingMap.put(YLabel.Painter.class, new YLabel.CroppingPainter());
		factory.addConfiguration("CroppingLabel", croppingMap);
	}

	/**
	 * Sets the label size equal to the node's dimensions under the active auto-size policy, so
	 * text larger than the node is held to the node's size.
	 */
	static final class RealizerSizeLayout implements Layout
	{

		public void calculateContentSize(YLabel ylabel, FontRenderContext fontrendercontext)
		{
			boolean fallThrough = NodeRealizer.fallThrough;
			if(ylabel instanceof NodeLabel)
			{
				NodeLabel nodelabel = (NodeLabel)ylabel;
				nodelabel.sizeDirty = false;
				// The measured text size is the starting value; policy 4, unknown policies and an
				// unbound label keep it.
				YLabel.CroppingPainter.SIZER.calculateContentSize(ylabel, fontrendercontext, nodelabel.autoSizePolicy);
				double contentHeight = nodelabel.contentHeight;
				double contentWidth = nodelabel.contentWidth;
				// With NodeRealizer.fallThrough false: height policy copies the node height, size
				// policy copies both dimensions, and width policy copies the node width.
				switch(nodelabel.autoSizePolicy)
				{
				case 4:
					if(!fallThrough)
						break;
					// fall through

				case 2:
					NodeRealizer heightRealizer = nodelabel.getRealizer();
					if(heightRealizer == null)
						break;
					contentHeight = heightRealizer.getHeight();
					if(!fallThrough)
						break;
					// fall through

				case 3:
					NodeRealizer sizeRealizer = nodelabel.getRealizer();
					if(sizeRealizer == null)
						break;
					contentWidth = sizeRealizer.getWidth();
					contentHeight = sizeRealizer.getHeight();
					if(!fallThrough)
						break;
					// fall through

				case 1:
					NodeRealizer widthRealizer = nodelabel.getRealizer();
					if(widthRealizer != null)
						contentWidth = widthRealizer.getWidth();
					break;

				default:
					break;
				}
				nodelabel.setContentSize(contentWidth, contentHeight);
			}
		}

		public boolean contains(YLabel ylabel, double x, double y)
		{
			return ylabel.getContentBox().contains(x, y, true);
		}

	}

	/**
	 * Grows the label to at least the node's dimensions under the auto-size policy, but never
	 * shrinks it below its text.
	 */
	static final class MaxSizeLayout implements Layout
	{

		public void calculateContentSize(YLabel ylabel, FontRenderContext fontrendercontext)
		{
			boolean fallThrough = NodeRealizer.fallThrough;
			if(ylabel instanceof NodeLabel)
			{
				NodeLabel nodelabel = (NodeLabel)ylabel;
				YLabel.DefaultImplementation.INSTANCE.calculateContentSize(ylabel, fontrendercontext);
				nodelabel.sizeDirty = false;
				double contentHeight = nodelabel.contentHeight;
				double contentWidth = nodelabel.contentWidth;
				// Same policy cases as RealizerSizeLayout, but each one takes the maximum.
				// Example: text 40x12 on a 30x30 node under the size policy gives 40x30.
				switch(nodelabel.autoSizePolicy)
				{
				case 4:
					if(!fallThrough)
						break;
					// fall through

				case 2:
					NodeRealizer heightRealizer = nodelabel.getRealizer();
					if(heightRealizer == null)
						break;
					contentHeight = Math.max(contentHeight, heightRealizer.getHeight());
					if(!fallThrough)
						break;
					// fall through

				case 3:
					NodeRealizer sizeRealizer = nodelabel.getRealizer();
					if(sizeRealizer == null)
						break;
					contentWidth = Math.max(contentWidth, sizeRealizer.getWidth());
					contentHeight = Math.max(contentHeight, sizeRealizer.getHeight());
					if(!fallThrough)
						break;
					// fall through

				case 1:
					NodeRealizer widthRealizer = nodelabel.getRealizer();
					if(widthRealizer != null)
						contentWidth = Math.max(contentWidth, widthRealizer.getWidth());
					break;

				default:
					break;
				}
				nodelabel.setContentSize(contentWidth, contentHeight);
			}
		}

		public boolean contains(YLabel ylabel, double x, double y)
		{
			return ylabel.getContentBox().contains(x, y, true);
		}

	}

}
