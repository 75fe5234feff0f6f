/*
 * Converts a set of named style properties to and from a GraphML StyleProperties element. Writing
 * emits one Property element per entry, storing the value's class and a string form when an
 * ObjectStringConverter exists for that class, and otherwise handing the value to the context's
 * serializer. Parsing reverses this: class and value attributes go through a converter, and
 * anything else is deserialized from the first significant child. Both directions pass class names
 * through a NameMapper taken from the context, whose Class object is cached in a shared static
 * field. A context flag decides whether parse errors throw or are logged and skipped.
 */
package y.io.graphml.graph2d;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import y.io.graphml.NameMapper;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.input.XPathUtils;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.util.D;
import y.util.ObjectStringConversion;
import y.util.ObjectStringConverter;

class StylePropertiesSupport {
  /**
   * Key of a boolean deserialization property; when true, an unknown class, a missing converter or
   * a failed deserialization is logged through D.bug instead of thrown.
   */
  public static final String IGNORE_STYLE_PROPERTY_ERRORS_KEY =
          "y.io.graphml.graph2d.StylePropertiesSupport." +
          "IGNORE_STYLE_PROPERTY_ERRORS";

  /**
   * Each element of properties must be a Map.Entry with a String key, as both are cast; an empty
   * set writes nothing at all, not even an empty StyleProperties element.
   */
  static void writeStyleProperties( Set properties, XmlWriter writer, GraphMLWriteContext context ) throws GraphMLWriteException {
    if( properties.size() > 0 ) {
      writer.writeStartElement( "StyleProperties", "http://www.yworks.com/xml/graphml" );
      Iterator iterator = properties.iterator();
      while( iterator.hasNext() ) {
        writer.writeStartElement( "Property", "http://www.yworks.com/xml/graphml" );
        Map.Entry entry = ( Map.Entry ) iterator.next();
        writer.writeAttribute( "name", ( String ) entry.getKey() );
        // A null value leaves the Property element with only its name attribute, with no class or
        // value attribute and no content.
        if( entry.getValue() != null ) {
          // write class information and plain value, if possible
          Class clazz = entry.getValue().getClass();
          ObjectStringConverter conv = findConverter( clazz );
          if( conv != null ) {
            // The NameMapper class is loaded on first use and cached; if the context has no
            // mapper, the plain Java class name is written.
            NameMapper mapper = ( NameMapper ) context
                    .lookup( ( nameMapperClass == null ? ( nameMapperClass = loadClass( "y.io.graphml.NameMapper" ) ) : nameMapperClass ) );
            writer.writeAttribute( "class", ( mapper != null ? mapper.encodeType( clazz.getName(), context ) : clazz.getName() ) );
            writer.writeAttribute( "value", conv.convertToString( entry.getValue(), clazz ) );
          } else {
            // no converter for that class.
            // write the serialized to GraphML.
            context.serialize( entry.getValue() );
          }
        }
        // no value is written for null values.
        writer.writeEndElement();
      }
      writer.writeEndElement();
    }
  }

  /**
   * Returns null when the shared ObjectStringConversion registry has no converter for the class,
   * which callers treat as the fallback case.
   */
  static ObjectStringConverter findConverter( Class clazz ) {
    return ObjectStringConversion.getInstance().findObjectStringConverter( clazz );
  }

  /**
   * Only direct Property element children are read, and other nodes are ignored; the map is never
   * null, and a repeated name keeps the value parsed last.
   */
  static Map parseStyleProperties( Node styleProperties, GraphMLParseContext context ) throws GraphMLParseException {
    Map properties;
    properties = new HashMap();
    NodeList list = styleProperties.getChildNodes();
    if( list != null ) {
      for( int i = 0, length = list.getLength(); i < length; ++i ) {
        Node node = list.item( i );
        if( node.getNodeType() == Node.ELEMENT_NODE && "Property".equals( node.getLocalName() ) ) {
          NamedNodeMap nnm = node.getAttributes();
          Node classNameNode = nnm.getNamedItem( "class" );
          String className = null;
          if( classNameNode != null ) {
            NameMapper mapper = ( NameMapper ) context
                    .lookup( nameMapperClass == null ? ( nameMapperClass = loadClass( "y.io.graphml.NameMapper" ) ) : nameMapperClass );
            // Mirrors the encoding used when writing, so a mapped type name turns back into the
            // class name passed to Class.forName below.
            className = mapper != null ? mapper.decodeType( classNameNode.getNodeValue(), context ) :
                    classNameNode.getNodeValue();
          }
          Node ni = nnm.getNamedItem( "name" );
          // A Property without a name attribute is skipped without any error.
          if( ni != null ) {
            String name = ni.getNodeValue();
            ni = nnm.getNamedItem( "value" );
            String value = null;
            if( ni != null ) {
              value = ni.getNodeValue();
            }
            Object parsedValue = null;
            // deserialize string value, if both class name and string value are known
            if( className != null && value != null ) {
              Class clazz = null;
              try {
                // Passing false defers static initialization of the named class until it is
                // actually used.
                clazz = Class.forName( className, false, StylePropertiesSupport.class.getClassLoader() );
              } catch( ClassNotFoundException cnfe ) {
                String message = "Unable to create instance of class " + className + " for style property " + name;
                if( GraphicsSerializationToolkit.getBooleanDeserializationProperty( context, IGNORE_STYLE_PROPERTY_ERRORS_KEY ) ) {
                  D.bug( message + ", ignoring property" );
                  // continue skips the put below, so an unresolvable property is left out of the
                  // map entirely.
                  continue;
                } else {
                  throw new GraphMLParseException( message, cnfe );
                }
              }
              ObjectStringConverter conv = findConverter( clazz );
              if( conv == null ) {
                String message = "No converter for string value of style property" + name;
                if( GraphicsSerializationToolkit.getBooleanDeserializationProperty( context, IGNORE_STYLE_PROPERTY_ERRORS_KEY ) ) {
                  // the property is still stored, with a null value
                  D.bug( message + ", ignoring property" );
                } else {
                  throw new GraphMLParseException( message );
                }
              } else {
                parsedValue = conv.convertToObject( value, clazz );
              }
            } else {
              // otherwise try to find the real serialized object as child node
              try {
                // Also reached when only one of the class and value attributes is present, not
                // just when both are absent.
                Node realValueNode = XPathUtils.selectFirstSignificantChild( node );
                parsedValue = context.deserialize( context, realValueNode, null );
              } catch( GraphMLParseException gpe ) {
                String message = "Unable to deserialize " + name;
                if( GraphicsSerializationToolkit.getBooleanDeserializationProperty( context, IGNORE_STYLE_PROPERTY_ERRORS_KEY ) ) {
                  D.bug( message + ", ignoring property" );
                  continue;
                } else {
                  throw new GraphMLParseException( message, gpe );
                }
              }
            }
            // insert parsed properties into data map
            properties.put( name, parsedValue );
          }
        }
      }
    }
    return properties;
  }

  /**
   * Private so that the class is only used through its static methods.
   */
  private StylePropertiesSupport() {
  }

  /**
   * Wraps ClassNotFoundException in NoClassDefFoundError, an Error, so callers need no
   * checked-exception handling.
   */
  static Class loadClass( String name ) {
    try {
      return Class.forName( name );
    } catch ( ClassNotFoundException e ) {
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }

  /**
   * Holds the NameMapper Class object, filled in lazily by the first read or write that needs it.
   */
  static Class nameMapperClass;

}
