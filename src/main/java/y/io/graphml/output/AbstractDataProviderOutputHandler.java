package y.io.graphml.output;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import y.base.DataProvider;
import y.io.graphml.KeyScope;
import y.io.graphml.KeyType;

/**
 * An output handler that writes the values a DataProvider gives for the written objects. A value
 * equal to the default value gets no data element.
 */
public abstract class AbstractDataProviderOutputHandler implements OutputHandler {
  private final List keyDefinitionAttributes = new ArrayList();
  private DataProvider dataProvider;
  private Object defaultValue;
  private boolean writeKeyDefault;

  /** The scope is the one the handler is registered for; it is written by the writer. */
  public AbstractDataProviderOutputHandler(String keyName, KeyScope keyScope, KeyType keyType) {
    keyDefinitionAttributes.add(new GraphMLXmlAttribute("attr.name", null, keyName));
    if (keyType != KeyType.COMPLEX) {
      keyDefinitionAttributes.add(new GraphMLXmlAttribute("attr.type", null, keyType.toString().toLowerCase(Locale.US)));
    }
  }

  /** Adds an attr.uri attribute to the key element; null and "" add nothing. */
  public void addUriToKeyDefinition(String uri) {
    if (uri != null && uri.length() > 0) {
      keyDefinitionAttributes.add(new GraphMLXmlAttribute("attr.uri", "http://www.yworks.com/xml/yfiles-common/2.0", uri));
    }
  }

  public DataProvider getDataProvider() {
    return dataProvider;
  }

  public void setDataProvider(DataProvider dataProvider) {
    this.dataProvider = dataProvider;
  }

  public void setDefaultValue(Object defaultValue) {
    this.defaultValue = defaultValue;
  }

  /** Whether the key element gets a &lt;default&gt; with the default value. */
  public void setWriteKeyDefault(boolean writeKeyDefault) {
    this.writeKeyDefault = writeKeyDefault;
  }

  public Collection getKeyDefinitionAttributes() {
    return keyDefinitionAttributes;
  }

  public Collection getDataTagAttributes() {
    return Collections.EMPTY_LIST;
  }

  public WritePrecedence getPrecedence() {
    return WritePrecedence.DEFAULT;
  }

  public boolean isDefaultValue(GraphMLWriteContext context) {
    Object value = getValue(context, context.getCurrentObject());
    return value == null ? defaultValue == null : value.equals(defaultValue);
  }

  public void writeKeyDefinitionContent(GraphMLWriteContext context) throws GraphMLWriteException {
    if (writeKeyDefault) {
      context.getWriter().writeStartElement("default", "http://graphml.graphdrawing.org/xmlns");
      writeValueCore(context, defaultValue);
      context.getWriter().writeEndElement();
    }
  }

  public void writeValue(GraphMLWriteContext context) throws GraphMLWriteException {
    writeValueCore(context, getValue(context, context.getCurrentObject()));
  }

  /** The value for the object, from the data provider. */
  protected Object getValue(GraphMLWriteContext context, Object id) {
    return dataProvider.get(id);
  }

  /** Writes the value as the content of a data or default element. */
  protected abstract void writeValueCore(GraphMLWriteContext context, Object value) throws GraphMLWriteException;
}
