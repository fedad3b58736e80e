/*
 * Collects the text of one table cell and accepts border keywords, reporting them as handled
 * without storing anything.
 */
package oracle.xdo.template.rtf.common;

import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.RTFProperty;

/**
 * Properties of Word table cells
 *
 */
public class RTFTemplateTableCell extends RTFProperty {
  public final static String RCS_ID =
    "$Header$";

    protected StringBuffer _cellText = new StringBuffer();

    public RTFTemplateTableCell() {
        super();
    }

    public boolean addText(String text)
    {
      _cellText.append(text);
      return true;
    }

    public String getCellText()
    {
      return _cellText.toString();
    }


    /**
     * Accepts a keyword that starts with "clbrdr" and is exactly seven characters long, or any
     * keyword that starts with "brdr".
     */
    public boolean parseDefaultKeyword(String keyword) {
        if (keyword.startsWith("clbrdr") && keyword.length() == 7)
          return true;

        if(keyword.startsWith("brdr"))
          return true;
        else return false;
    }

    public boolean parseDefaultKeyword(String keyword, int value) {
      if(keyword.startsWith("brdr"))
        return true;
      else return false;
    }

        /**
         * The copy is shallow, so it shares _cellText with the original.
         */
        public final synchronized Object clone() {
        try {
            RTFTemplateTableCell cell = (RTFTemplateTableCell) super.clone();

            return cell;
        } catch (CloneNotSupportedException e) {
            Logger.log(e);

            return null;
        }
    }
}
