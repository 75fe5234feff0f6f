package y.io.graphml.input;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An input handler that stores each parsed value for the current object, and the key's
 * &lt;default&gt; value for the objects without data.
 */
public abstract class AbstractInputHandler implements InputHandler {
  private Object defaultValue;
  private boolean defaultExists;

  public ParsePrecedence getPrecedence() {
    return ParsePrecedence.AFTER_CHILDREN;
  }

  /** Reads the default value from the key element. */
  public void initializeFromKeyDefinition(GraphMLParseContext context, Element keyDefinition)
      throws GraphMLParseException {
    Element def = XPathUtils.selectFirstChildElement(keyDefinition, "default", keyDefinition.getNamespaceURI());
    defaultExists = def != null;
    defaultValue = defaultExists ? parseDataCore(context, def) : null;
  }

  public void parseData(GraphMLParseContext context, Element data) throws GraphMLParseException {
    setValue(context, context.getCurrentObject(), parseDataCore(context, data));
  }

  public void applyDefault(GraphMLParseContext context) throws GraphMLParseException {
    if (defaultExists) {
      setValue(context, context.getCurrentObject(), defaultValue);
    }
  }

  /** Turns a data or default element into a value. */
  protected abstract Object parseDataCore(GraphMLParseContext context, Node node) throws GraphMLParseException;

  protected abstract void setValue(GraphMLParseContext context, Object id, Object value)
      throws GraphMLParseException;
}
