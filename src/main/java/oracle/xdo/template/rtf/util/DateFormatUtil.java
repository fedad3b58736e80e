package oracle.xdo.template.rtf.util;

import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Conversions of XML Schema date and time strings.
 */
public class DateFormatUtil
{
  /**
   * Parses an xsd:dateTime or xsd:date string ("2008-04-16T03:36:34+00:00", "2008-04-03") into a
   * calendar; a string without its own zone is read in defaultTz.
   */
  public static Calendar xsdStringToCalendar(String xsdDateTime, TimeZone defaultTz)
  {
    try
    {
      XMLGregorianCalendar xcal = DatatypeFactory.newInstance()
          .newXMLGregorianCalendar(xsdDateTime.trim());
      boolean ownZone = xcal.getTimezone() != DatatypeConstants.FIELD_UNDEFINED;
      return xcal.toGregorianCalendar(ownZone ? null : defaultTz, null, null);
    }
    catch (DatatypeConfigurationException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
