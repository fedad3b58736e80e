package oracle.xdo.template.excel;

import java.io.InputStream;

/**
 * The template given to a processor: a path or a stream.
 */
class TemplateArgument
{
  String mPath = null;
  InputStream mInputStream = null;
}
