/*
 * Builds XLIFF translation units from the string cells among an Excel template's static fields,
 * and writes them out as a UTF-8 XLIFF document. createTransUnits fills a caller-supplied table of
 * units keyed by id and a vector that records the order the keys were added, and tags each field
 * with its unit id. generateXLIFFOutput then reads the same two collections, walking the vector so
 * units come out in creation order. Both methods load their translatability rules from the
 * Properties they are given.
 */
package oracle.xdo.template.excel.xliff;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.common.xliff.CommonXLIFFProperty;
import oracle.xdo.common.xliff.CommonXLIFFUtil;
import oracle.xdo.common.xliff.TransUnit;
import oracle.xdo.template.excel.object.CellValue;
import oracle.xdo.template.excel.object.StaticField;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

public class XLIFFUtil extends CommonXLIFFUtil
{
  public String getDefaultXliffFilename()
  {
    return "xliff.xml";
  }

  public void createTransUnits( Hashtable units,
                                Vector unitsIndex,
                                Hashtable bookStaticFields,
                                Vector bookStaticFieldsIndex,
                                Properties props)
  {
    // Sheets are visited in the order of bookStaticFieldsIndex, and null entries are skipped. Each
    // non-null name must map to a Vector in bookStaticFields.
    int sheetNum = bookStaticFieldsIndex.size();
    for (int i = 0; i < sheetNum; i++)
    {
      String sheetName = (String)bookStaticFieldsIndex.elementAt(i);
      if (sheetName != null)
      {
        Vector sheetStaticFields = (Vector)bookStaticFields.get(sheetName);
        int size = sheetStaticFields.size();
        for (int j=0;j<size;j++)
        {
          StaticField field = (StaticField)sheetStaticFields.elementAt(j);
          int type = field.getType();
          // type 1: string cell
          if (type == 1)
          {
            CellValue value = field.getCellValue();
            String text = value.mStr;

            CommonXLIFFProperty xliffProps = new CommonXLIFFProperty();
            xliffProps.loadProperties(props);
            // Text that the loaded rules reject gets no unit, and setTransUnitId is never called
            // for its field.
            if (xliffProps.canTranslate(text))
            {
              String key = hashValueHex(text);
              String realKey = key;
              int cnt = 1;
              // If the key already holds a unit with the same text, a counter suffix is tried, so
              // three equal cells get key, key_1 and key_2 as separate units. If it holds
              // different text, the base key is prefixed with getHashValue(text) and "$", and the
              // counter keeps its current value.
              while (units.containsKey(realKey))
              {
                TransUnit unit = (TransUnit)units.get(realKey);
                if (text.equals(unit.getSourceValue()))
                {
                  realKey = key + "_" + (cnt++);
                }
                else
                {
                  // make sure it's different
                  realKey = key= getHashValue(text) + "$" + key;
                }
              }
              
              {
                // Keys of 4000 characters or more are dropped without a unit or an id.
                if (realKey.length() < 4000)
                {
                  TransUnit unit = new TransUnit(realKey, text, "", -1, null);
                  units.put(realKey, unit);
                  field.setTransUnitId(realKey);
                  // The order of this vector is the order generateXLIFFOutput writes units in.
                  unitsIndex.addElement(realKey);
                }
              }
            }
          }
        }
      }
    }
  }

  public void generateXLIFFOutput(OutputStream outStream,
                                  Hashtable units,
                                  Vector unitsIndex,
                                  Properties props) throws IOException
  {
    /* Create output writer. */
    PrintWriter out = new PrintWriter(new OutputStreamWriter(outStream, "UTF-8"));
    XMLDocument xliffDoc = new XMLDocument();
    // UTF8
    xliffDoc.setEncoding("UTF-8");
    XLIFFHeaderInfo info = new XLIFFHeaderInfo(xliffDoc);
    // The product name comes from the xliff-product-name property. The returned element is the
    // body that every trans-unit node is appended to.
    info.setProductName(props.getProperty("xliff-product-name"));
    XMLElement body = info.generateXLIFFHeader(xliffDoc);
    CommonXLIFFProperty xliffProps = new CommonXLIFFProperty();
    xliffProps.loadProperties(props);

    /* Generate trans-units. */
    int size = unitsIndex.size();
    for (int i=0;i<size;i++)
    {
      String key = (String)unitsIndex.elementAt(i);
      TransUnit unit = (TransUnit)units.get(key);
      // The rules are checked again here, so a unit whose text fails under these props is left out
      // of the output.
      if (xliffProps.canTranslate(unit.getSourceValue()))
      {
        XMLElement transUnitNode = makeTransUnit( xliffDoc,
                                                  unit,
                                                  xliffProps);
        body.appendChild(transUnitNode);
      }
    }
    
    xliffDoc.print(out);
    out.flush();
    // Closing the PrintWriter also closes the caller's outStream.
    out.close();
  }
}
