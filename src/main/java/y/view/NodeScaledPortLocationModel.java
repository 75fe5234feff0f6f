package y.view;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import y.geom.YPoint;
import y.io.graphml.input.DeserializationEvent;
import y.io.graphml.input.DeserializationHandler;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.SerializationEvent;
import y.io.graphml.output.SerializationHandler;
import y.io.graphml.output.XmlWriter;

/**
 * Model for placing ports on nodes at coordinates relative to the node.
 */
public class NodeScaledPortLocationModel implements PortLocationModel {

  /**
   * The port location policy to let a port move discretely between the
   * predefined port locations: {@link #NODE_CENTER_ANCHORED},
   * {@link #NODE_LEFT_ANCHORED}, {@link #NODE_RIGHT_ANCHORED}, {@link #NODE_TOP_ANCHORED}, {@link #NODE_BOTTOM_ANCHORED},
   * {@link #NODE_TOP_LEFT_ANCHORED}, {@link #NODE_TOP_RIGHT_ANCHORED}, {@link #NODE_BOTTOM_LEFT_ANCHORED},
   * {@link #NODE_BOTTOM_RIGHT_ANCHORED}.
   * @see #setPortLocationPolicy(byte)
   */
  public static final byte POLICY_DISCRETE = 1;

  /**
   * The port location policy to let a port snap to the boundary of a node.
   * @see #setPortLocationPolicy(byte)
   */
  public static final byte POLICY_BOUNDARY = 2;

  /**
   * The port location policy to let a port snap to the boundary of a node. <br>
   * If the center of the node is closer than the closest boundary point,
   * the port snaps to the center of the node instead.
   * @see #setPortLocationPolicy(byte)
   */
  public static final byte POLICY_BOUNDARY_CENTER = 3;


  /**
   * The port location policy to let a port snap to the closest point on or inside the node's bounds.
   * @see #setPortLocationPolicy(byte)
   */
  public static final byte POLICY_BOUNDARY_INSIDE = 4;


  /**
   * The port location policy to let a port be placed freely on the
   * node's plane. A drag position is mapped to the same local node coordinates
   * at which the port is placed.
   * @see #setPortLocationPolicy(byte)
   */
  public static final byte POLICY_FREE = 5;
  
  private static final NodeScaledPortLocationModel INSTANCE = new NodeScaledPortLocationModel();
  
  /**
   * Anchors the specified port at the center of its node.
   */
  public static final PortLocationModelParameter NODE_CENTER_ANCHORED = INSTANCE.createScaledParameter(new YPoint(0, 0));
  
  /**
   * Anchors the specified port at the left side of its node.
   * This model parameter adapts itself to changed node bounds.
   */
  public static final PortLocationModelParameter NODE_LEFT_ANCHORED = INSTANCE.createScaledParameter(new YPoint(-0.5, 0));
  

  /**
   * Anchors the specified port at the right side of its node.
   * This model parameter adapts itself to changed node bounds.
   */
  public static final PortLocationModelParameter NODE_RIGHT_ANCHORED = INSTANCE.createScaledParameter(new YPoint(0.5, 0));
  

  /**
   * Anchors the specified port at the top side of its node.
   * This model parameter adapts itself to changed node bounds.
   */
  public static final PortLocationModelParameter NODE_TOP_ANCHORED = INSTANCE.createScaledParameter(new YPoint(0, -.5));
  

  /**
   * Anchors the specified port at the bottom side of its node.
   * This model parameter adapts itself to changed node bounds.
   */
  public static final PortLocationModelParameter NODE_BOTTOM_ANCHORED = INSTANCE.createScaledParameter(new YPoint(0, .5));
  

  /**
   * Anchors the specified port at the top left corner of its node.
   * This model parameter adapts itself to changed node bounds.
   */
  public static final PortLocationModelParameter NODE_TOP_LEFT_ANCHORED = INSTANCE.createScaledParameter(new YPoint(-.5, -.5));
  
  /**
   * Anchors the specified port at the top right corner of its node.
   * This model parameter adapts itself to changed node bounds.
   */
  public static final PortLocationModelParameter NODE_TOP_RIGHT_ANCHORED = INSTANCE.createScaledParameter(new YPoint(.5, -.5));

  /**
   * Anchors the specified port at the bottom right corner of its node.
   * This model parameter adapts itself to changed node bounds.
   */
  public static final PortLocationModelParameter NODE_BOTTOM_RIGHT_ANCHORED = INSTANCE.createScaledParameter(new YPoint(.5, .5));

  /**
   * Anchors the specified port at the bottom left corner of its node.
   * This model parameter adapts itself to changed node bounds.
   */
  public static final PortLocationModelParameter NODE_BOTTOM_LEFT_ANCHORED = INSTANCE.createScaledParameter(new YPoint(-.5, .5));

  private static final double EPSILON = 1.0e-8d;

  private byte portLocationPolicy = POLICY_FREE; 

  /**
   * Returns the current policy describing how the port is moved.
   */
  public byte getPortLocationPolicy() {
    return portLocationPolicy;
  }
  
  /**
   * Sets the policy describing how the port is moved.
   * The policy must be POLICY_DISCRETE, POLICY_BOUNDARY, POLICY_BOUNDARY_CENTER,
   * POLICY_BOUNDARY_INSIDE or POLICY_FREE.
   * 
   * @see #POLICY_DISCRETE
   * @see #POLICY_BOUNDARY
   * @see #POLICY_BOUNDARY_CENTER
   * @see #POLICY_BOUNDARY_INSIDE
   * @see #POLICY_FREE
   */
  public void setPortLocationPolicy(byte policy) {
    switch( policy ){
      case POLICY_DISCRETE:
      case POLICY_BOUNDARY:
      case POLICY_BOUNDARY_CENTER:
      case POLICY_BOUNDARY_INSIDE:
      case POLICY_FREE:
        portLocationPolicy =policy;
        return;
      default:
        throw new IllegalArgumentException("Invalid policy: "+policy);
    }
  }

  public YPoint getLocation(NodePort port, PortLocationModelParameter param) {
    ScaledParameter parameter = asScaledParameter(param);
    final NodeRealizer nr = port.getRealizer();
    
    return new YPoint(
        nr.getCenterX() + parameter.ratioX * nr.getWidth(),
        nr.getCenterY() + parameter.ratioY * nr.getHeight()
    );
  }

  public PortLocationModelParameter createParameter(NodeRealizer nr, YPoint location) {
    switch( getPortLocationPolicy()){
      case POLICY_DISCRETE:
        return createDiscreteParameter(nr, location);
      case POLICY_BOUNDARY:
        return createBoundaryParameter(nr, location);
      case POLICY_BOUNDARY_CENTER:
        return createBoundaryCenterParameter(nr, location);
      case POLICY_BOUNDARY_INSIDE:
        return createBoundaryInsideParameter(nr, location);
      case POLICY_FREE:
      return createFreeParameter(nr, location);
      default:
        throw new IllegalStateException("Invalid policy: "+getPortLocationPolicy());
    }
  }

  private PortLocationModelParameter createBoundaryParameter(final NodeRealizer nr, final YPoint location) {
    if (nr == null){
      return copyParameter(NODE_TOP_LEFT_ANCHORED);
    }

    return createFreeParameter(nr, findBoundaryPoint(nr, location, false));
  }

  private PortLocationModelParameter createBoundaryCenterParameter(final NodeRealizer nr, final YPoint location) {
    if (nr == null){
      return copyParameter(NODE_CENTER_ANCHORED);
    }

    YPoint boundaryPoint = findBoundaryPoint(nr, location, false);
    if (squaredDistance(location, boundaryPoint) > squaredDistance(location, new YPoint(nr.getCenterX(), nr.getCenterY()))){
      return copyParameter(NODE_CENTER_ANCHORED);
    }
    return createFreeParameter(nr, boundaryPoint);
  }

  private PortLocationModelParameter createBoundaryInsideParameter(final NodeRealizer nr, final YPoint location) {
    if (nr == null){
      return copyParameter(NODE_CENTER_ANCHORED);
    }
    return createFreeParameter(nr, findBoundaryPoint(nr, location, true));
  }

  private static YPoint findBoundaryPoint(NodeRealizer nr, YPoint location, boolean insideOnly) {
    double nX = nr.getX();
    double nY = nr.getY();
    double nW = nr.getWidth();
    double nH = nr.getHeight();

    double lx = location.getX();
    if (lx < nX){
      lx = nX;
    } else if (lx > nX+nW){
      lx = nX+nW;
    }
    double ly = location.getY();
    if (ly < nY){
      ly = nY;
    } else if (ly > nY+nH){
      ly = nY+nH;
    }

    if (insideOnly){
      return new YPoint(lx, ly);
    }else{
      double cmlx = lx-nr.getCenterX();
      double cmly = ly-nr.getCenterY();
      boolean onCenterLineX = Math.abs(Math.abs(cmlx) - nW/2) < EPSILON;
      boolean onCenterLineY = Math.abs(Math.abs(cmly) - nH/2) < EPSILON;

      double nmacx = cmlx > 0? nX+nW : nX;
      double nmacy = cmly > 0? nY+nH : nY;

      if (!onCenterLineX && !onCenterLineY){
        // move to closest boundary side:
        if (nW-2*Math.abs(cmlx) < nH-2*Math.abs(cmly)){
          lx = nmacx;
        }else{
          ly = nmacy;
        }
      }else if (onCenterLineX && onCenterLineY){
        // we are on a vertical and a horizontal side: move to that corner
        lx = nmacx; ly = nmacy;
      }else if (onCenterLineX){
        // we are on a vertical side: snap X to that side
        // while Y is not moved.
        lx = nmacx;
      }else if (onCenterLineY){
        // we are on a horizontal side: snap Y to that side
        // while X is not moved.
        ly = nmacy;
      }
      return new YPoint(lx, ly);
    }
  }

  private PortLocationModelParameter createDiscreteParameter(final NodeRealizer nr, final YPoint location) {
    if (nr != null){
      double nX = nr.getCenterX();
      double nW = nr.getWidth();
      double nY = nr.getCenterY();
      double nH = nr.getHeight();
      
      final ScaledParameter[] params = new ScaledParameter[] {
          asScaledParameter(NODE_CENTER_ANCHORED),
          asScaledParameter(NODE_LEFT_ANCHORED),
          asScaledParameter(NODE_RIGHT_ANCHORED),
          asScaledParameter(NODE_TOP_ANCHORED),
          asScaledParameter(NODE_BOTTOM_ANCHORED),
          asScaledParameter(NODE_TOP_LEFT_ANCHORED),
          asScaledParameter(NODE_TOP_RIGHT_ANCHORED),
          asScaledParameter(NODE_BOTTOM_RIGHT_ANCHORED),
          asScaledParameter(NODE_BOTTOM_LEFT_ANCHORED),
      };
      
      double minDist = Double.POSITIVE_INFINITY;
      int minPos = -1;
      for (int i = 0; i < params.length; i++) {
        ScaledParameter current = params[i];
        double dist = squaredDistance(new YPoint(nX + current.ratioX * nW, nY + current.ratioY * nH), location);
        if (minDist > dist){
          minDist = dist;
          minPos = i;
        }
      }
      return new ScaledParameter(this, params[minPos].ratioX, params[minPos].ratioY);
    }

    return copyParameter(NODE_CENTER_ANCHORED);
  }

  private static double squaredDistance(YPoint p, YPoint q) {
    double dx = p.getX()-q.getX();
    double dy = p.getY()-q.getY();
      return dx*dx+dy*dy;
  }

  private PortLocationModelParameter createFreeParameter(final NodeRealizer nr, final YPoint location) {
    if (nr == null){
      return copyParameter(NODE_CENTER_ANCHORED);
    }
    
    final double nodeX = nr.getX();
    final double w = nr.getWidth();
    final double nodeY = nr.getY();
    final double h = nr.getHeight(); 

    double ratioX;
    if (w > 0) {
      ratioX = ((location.getX() - nodeX) - w * 0.5) / w;
    } else {
      ratioX = 0;
    }
    
    double ratioY;
    if (h > 0) {
      ratioY = ((location.getY() - nodeY) - h * 0.5) / h;
    } else {
      ratioY = 0;
    }
    
    if (ratioX == 0 && ratioY == 0) {
      return copyParameter(NODE_CENTER_ANCHORED);
    } else {
      return new ScaledParameter(this, ratioX, ratioY);
    }
  }

  /**
   * Creates a port location parameter for the specified coordinates.
   * These coordinates are ratios of the node's size, relative to the node's center.
   */
  public PortLocationModelParameter createScaledParameter(YPoint location) {
    return new ScaledParameter(this, location.getX(), location.getY());
  }
  
  private ScaledParameter copyParameter(PortLocationModelParameter param) {
    ScaledParameter parameter = asScaledParameter(param);
    return new ScaledParameter(this, parameter.ratioX, parameter.ratioY);
  }

  private static ScaledParameter asScaledParameter(PortLocationModelParameter param) {
    try {
      return (ScaledParameter) param;
    } catch (ClassCastException e) {
      throw new IllegalArgumentException("Invalid model parameter type.");
    }
  }
  
  static final class ScaledParameter implements PortLocationModelParameter {
    private final NodeScaledPortLocationModel model;
    final double ratioX;
    final double ratioY;
    
    ScaledParameter(NodeScaledPortLocationModel model, double ratioX, double ratioY) {
      this.model = model;
      this.ratioX = ratioX;
      this.ratioY = ratioY;
    }

    public PortLocationModel getModel() {
      return model;
    }
  }
  
  /**
   * Implements serialization and deserialization handling for {@link NodeScaledPortLocationModel.ScaledParameter} instances.
   */
  public static final class Handler
  implements SerializationHandler, DeserializationHandler
  {
    private static final String ELEMENT_NAME = "NodeScaledPortLocationModel";


    public void onHandleSerialization(SerializationEvent se) throws GraphMLWriteException {
      Object item = se.getItem();

      if (item instanceof ScaledParameter){
        ScaledParameter param = ((ScaledParameter)item);
        XmlWriter writer = se.getWriter();
        writer.writeStartElement(ELEMENT_NAME, "http://www.yworks.com/xml/graphml");
        String policy = policyName(param);
        if (policy != null){
          writer.writeAttribute("portLocationPolicy", policy);
        }

        writer.writeAttribute("ratioX", param.ratioX);
        writer.writeAttribute("ratioY", param.ratioY);

        writer.writeEndElement();
        
        se.setHandled(true);
      }
    }

    private static String policyName(ScaledParameter param) {
      switch(((NodeScaledPortLocationModel)param.getModel()).getPortLocationPolicy()){
        case POLICY_DISCRETE:
          return "POLICY_DISCRETE";
          case POLICY_BOUNDARY:
            return "POLICY_BOUNDARY";
          case POLICY_BOUNDARY_CENTER:
            return "POLICY_BOUNDARY_CENTER";
          case POLICY_BOUNDARY_INSIDE:
            return "POLICY_BOUNDARY_INSIDE";
          case POLICY_FREE:
            return "POLICY_FREE";
      }
      return null;
    }

    public void onHandleDeserialization(DeserializationEvent de) throws GraphMLParseException {
      Node child = de.getXmlNode();
      if(!isGraphMLElement(child) || !ELEMENT_NAME.equals(child.getLocalName()))
      {
        return;
      }

      NamedNodeMap attributes = child.getAttributes();
      Node ratioXNode = attributes.getNamedItem("ratioX");
      if(ratioXNode == null)
      {
        throw new GraphMLParseException("Missing attribute ratioX for element " + ELEMENT_NAME + ".");
      }
      double ratioX = Double.parseDouble(ratioXNode.getNodeValue());

      Node ratioYNode = attributes.getNamedItem("ratioY");
      if(ratioYNode == null)
      {
        throw new GraphMLParseException("Missing attribute ratioY for element " + ELEMENT_NAME + ".");
      }
      double ratioY = Double.parseDouble(ratioYNode.getNodeValue());

      NodeScaledPortLocationModel model = new NodeScaledPortLocationModel();
      Node policyNode = attributes.getNamedItem("portLocationPolicy");
      if(policyNode != null)
      {
        String policy = policyNode.getNodeValue().toUpperCase();
        try
        {
          model.setPortLocationPolicy(parsePolicy(policy));
        }
        catch(IllegalArgumentException e)
        {
          throw new GraphMLParseException("Unsupported portLocationPolicy value: " + policy);
        }
      }
      de.setResult(new ScaledParameter(model, ratioX, ratioY));
    }

    private static byte parsePolicy(String policy) {
      if ("POLICY_DISCRETE".equals(policy)) {
        return POLICY_DISCRETE;
      } else if ("POLICY_BOUNDARY".equals(policy)) {
        return POLICY_BOUNDARY;
      } else if ("POLICY_BOUNDARY_CENTER".equals(policy)) {
        return POLICY_BOUNDARY_CENTER;
      } else if ("POLICY_BOUNDARY_INSIDE".equals(policy)) {
        return POLICY_BOUNDARY_INSIDE;
      } else if ("POLICY_FREE".equals(policy)) {
        return POLICY_FREE;
      } else {
        throw new IllegalArgumentException("Unsupported portLocationPolicy value: " + policy);
      }
    }

    private static boolean isGraphMLElement(Node node)
    {
      return node.getNodeType() == Node.ELEMENT_NODE && "http://www.yworks.com/xml/graphml".equals(node.getNamespaceURI());
    }
  }
}
