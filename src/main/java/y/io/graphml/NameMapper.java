package y.io.graphml;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.output.GraphMLWriteContext;

/** Maps class names to the type names written to a file, and back. */
public interface NameMapper {
  String encodeType(String className, GraphMLWriteContext context);

  String decodeType(String typeName, GraphMLParseContext context);
}
