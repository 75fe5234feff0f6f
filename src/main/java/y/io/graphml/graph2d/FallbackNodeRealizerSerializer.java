/*
 * Acts as a single shared serializer for node realizer types that have no dedicated serializer.
 * canHandle accepts a realizer only when the IGNORE_UNKNOWN_REALIZERS serialization property is
 * true. Writing reuses the base class output and then adds an XML comment naming the realizer's
 * class. Parsing starts from a copy of a Graph2D's default node realizer and runs base parsing on
 * it. Both paths report their use through D.bug.
 */
package y.io.graphml.graph2d;

import org.w3c.dom.Node;

import y.base.Graph;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.util.D;
import y.view.Graph2D;
import y.view.NodeRealizer;

/**
 * A serializer that is able to read/write unknown NodeRealizer implementations.
 */
public final class FallbackNodeRealizerSerializer extends AbstractNodeRealizerSerializer {

  /**
   * Created eagerly; since the constructor is private, getInstance is the only way to obtain a
   * serializer of this type.
   */
  private static final FallbackNodeRealizerSerializer instance = new FallbackNodeRealizerSerializer();

  private FallbackNodeRealizerSerializer(){
    //use the instance
  }
  
  public static FallbackNodeRealizerSerializer getInstance() {
	    return instance;
  }
  
  public String getName(){
    return "FallbackNodeRealizer";
  }

  public String getNamespaceURI(){
    return "http://www.yworks.com/xml/graphml";
  }

  public Class getRealizerClass(){
    return null;
  }
  public void parse(final NodeRealizer r,final Node node,final GraphMLParseContext context)throws GraphMLParseException {
    D.bug("Using FallbackNodeRealizerSerializer for unknown element " + node.getNamespaceURI() + ":" + node.getLocalName());
    // The message is logged first, and then the element is parsed with the base class logic as if
    // it were a known realizer.
    super.parse(r,node,context);
  }

  public void write(final NodeRealizer r,final XmlWriter w,final GraphMLWriteContext c)throws GraphMLWriteException {
  	// The base content is written before the comment, so the comment follows the realizer data in
  	// the output.
  	super.write(r, w, c);
  	w.writeComment("FallbackNodeRealizerSerializer for unknown NodeRealizer "+r.getClass());
  	D.bug("Using FallbackNodeRealizerSerializer for unknown NodeRealizer "+r.getClass());
  }

  public boolean canHandle(final NodeRealizer r,final GraphMLWriteContext c){
    // The answer depends only on the context property, never on r, so it is the same for every
    // realizer in one write.
    return GraphicsSerializationToolkit.getBooleanSerializationProperty(c, "y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS");
  }

  public NodeRealizer createRealizerInstance(final Node n,final GraphMLParseContext c)throws GraphMLParseException {
    final Graph g = c.getGraph();
    // A Graph2D supplies its default node realizer as the template; any other graph falls back to
    // the base class creation.
    if(g instanceof Graph2D){
      return ((Graph2D)g).getDefaultNodeRealizer().createCopy();
    }
    return super.createRealizerInstance(n, c);
  }
}
