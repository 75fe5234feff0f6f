/*
 * Adds group state to the generic node realizer format. write first emits the base content, then a
 * State element with autoResize, closed and the closed size, followed by Insets and BorderInsets
 * elements. parse runs the base parsing and then scans the node's direct children in the yWorks
 * namespace for the same three element names. The realizer class is resolved by name on first use
 * and cached in a static field.
 */
package y.io.graphml.graph2d;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.NodeRealizer;
import y.view.hierarchy.GenericGroupNodeRealizer;

/**
 * A serializer that is able to read/write {@link y.view.hierarchy.GenericGroupNodeRealizer}s.
 */
public class GenericGroupNodeRealizerSerializer extends GenericNodeRealizerSerializer{

  /**
   * Stays null until getRealizerClass first runs; after that, the loaded class is reused.
   */
  static Class classOfGroupRealizer;
  
  public String getName(){
    return "GenericGroupNode";
  }

  public Class getRealizerClass(){
    // loadClass turns a missing class into a NoClassDefFoundError instead of returning null.
    return classOfGroupRealizer==null?classOfGroupRealizer = loadClass("y.view.hierarchy.GenericGroupNodeRealizer"):classOfGroupRealizer;
  }

  public void write(final NodeRealizer r,final XmlWriter w,final GraphMLWriteContext c)throws GraphMLWriteException {
    super.write(r, w, c);
    // The cast requires r to be a GenericGroupNodeRealizer; any other realizer throws
    // ClassCastException here.
    final GenericGroupNodeRealizer gr  = (GenericGroupNodeRealizer)r;
    w.writeStartElement("State","http://www.yworks.com/xml/graphml")
       .writeAttribute("autoResize",gr.isAutoResize())
       .writeAttribute("closed",gr.isGroupClosed());
    // A closed group's current bounds are its closed size, so width and height are written as the
    // closed size. For example, a closed 80 by 40 group gives closedWidth 80 and closedHeight 40.
    // An open group writes the stored closed size instead.
    if(gr.isGroupClosed()){
      w.writeAttribute("closedHeight",gr.getHeight())
      .writeAttribute("closedWidth",gr.getWidth());
      if(AbstractNodeRealizerSerializer.z)w.writeAttribute("closedHeight",gr.getClosedHeight())
      .writeAttribute("closedWidth",gr.getClosedWidth());
    }else{
      w.writeAttribute("closedHeight",gr.getClosedHeight())
      .writeAttribute("closedWidth",gr.getClosedWidth());
    }
    w.writeEndElement();
    GraphicsSerializationToolkit.b(w,"Insets",gr.getMinimalInsets());
    GraphicsSerializationToolkit.b(w,"BorderInsets",gr.getBorderInsets());
  }

  public void parse(final NodeRealizer r,final Node node,final GraphMLParseContext context)throws GraphMLParseException {
    // The flag is read once before the loop; when it is true, the loop stops after the first child
    // node.
    boolean single = AbstractNodeRealizerSerializer.z;
    super.parse(r, node, context);
    Node n;
    String ln;
    final GenericGroupNodeRealizer gr  = (GenericGroupNodeRealizer)r;
    int i = 0;
    // Only direct children are scanned. Text nodes, comments and elements from other namespaces
    // are skipped.
    for(final NodeList nl = node.getChildNodes();i<nl.getLength();i++){
      n = nl.item(i);
      NamedNodeMap nn = n.getAttributes();
      if(n.getNodeType()==Node.ELEMENT_NODE && "http://www.yworks.com/xml/graphml".equals(n.getNamespaceURI())){
        ln = n.getLocalName();
        if("State".equals(ln)){
          nn = n.getAttributes();
          // A missing attribute leaves the current value unchanged. Boolean.valueOf gives false
          // for any text other than "true" in any case, and Double.parseDouble throws
          // NumberFormatException on text that is not a number.
          if((n=nn.getNamedItem("autoResize"))!=null)gr.setAutoResize(Boolean.valueOf(n.getNodeValue()));
          if((n=nn.getNamedItem("closedHeight"))!=null)gr.setClosedHeight(Double.parseDouble(n.getNodeValue()));
          if((n=nn.getNamedItem("closedWidth"))!=null)gr.setClosedWidth(Double.parseDouble(n.getNodeValue()));
          // The closed flag is applied after both closed dimensions have been set.
          if((n=nn.getNamedItem("closed"))!=null)gr.setGroupClosed(Boolean.valueOf(n.getNodeValue()));
        }
        if("Insets".equals(ln))gr.setMinimalInsets(GraphicsSerializationToolkit.d(n));
        if("BorderInsets".equals(ln))gr.setBorderInsets(GraphicsSerializationToolkit.d(n));
      }
      if(single)break;
    }
  }
 
  /**
   * Class.forName uses the default class loader; a lookup failure becomes an Error carrying the
   * original message.
   */
  static Class loadClass(final String name){
    try{
      return Class.forName(name);
    }catch(final ClassNotFoundException cnfx){
      throw new NoClassDefFoundError(cnfx.getMessage());
    }    
  }
}
