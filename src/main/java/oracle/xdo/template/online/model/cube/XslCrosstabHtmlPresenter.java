/*
 * Adapts the shared crosstab presenter to HTML output. The constructor switches the markup names
 * to td, tr, a, span and colgroup, and widths are passed through unchanged. generateXsl attaches
 * the crosstab templates, adds a cumulative-sum template and returns the document. The overridden
 * driver template wraps the table in an html page whose style element is assembled from the
 * modeler's style property map.
 */
package oracle.xdo.template.online.model.cube;

import java.util.List;
import java.util.Map;

import oracle.xdo.template.online.model.api.TagDef;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;

/**
 * Crosstab formatter
 */
public class XslCrosstabHtmlPresenter extends XslCrosstabPresenter
{
    public XslCrosstabHtmlPresenter(XslHypercubeModeler modeler)
    {
        super(modeler,XDOXslPresenter.HTML);
        TD                = "td";
        TR                = "tr";
        mHREF_TAG         = "a";
        mHREF_ATTR        = "href";
        mSPAN             = "span";
        mTEXT_STYLE       = "style";
        // Unlike the FO presenter's literal underline, the decoration value here is an XPath
        // expression that reads text-decoration from $cls.
        mTEXT_DECOR       = "$cls/text-decoration/text()";  
        
        mColumnElement = "colgroup";
        mColumnWidthAttr = "width";
        mColumnSpanAttr = "span";
    }

    public String convertLength(String w)
    {
        return w;
    }
    
    public XMLDocument generateXsl(String matchName)
    {        
        attachCrosstabTemplates(matchName);
        mXslRoot.appendChild(makeCumulativeSumTemplate());
        XMLDocument xmlDoc = getXslDocument();
        return xmlDoc;
    }
        
    /**
     * Extends the base driver template with html, head, style, body, div and table elements. The
     * table receives the same variable chain as the FO variant, except that model-context comes
     * from $crstbl/Crosstab.
     */
    protected Element makeDriverTemplate(String matchName)
    {
        Element tmp = super.makeDriverTemplate(matchName);
        
        Element html = createElement("html");
        tmp.appendChild(html);
                             
        Element h = createElement("head");
        html.appendChild(h);
                          
        Element style = createElement("style");
        h.appendChild(style);
        
        Map<String, List<String>> prpMap = mModeler.getStylePropertyMap();
        // The CSS text starts with a word-wrap rule. Each usable map entry then appends its key
        // followed by all its values with no separator, so a key k with values a and b adds kab,
        // in the map's iteration order.
        String str = "div{word-wrap:break-word}";
        
        for( java.util.Map.Entry<String, List<String>>ent : prpMap.entrySet() )
        {
            String k = ent.getKey();
            List<String> vList = ent.getValue();
            // Entries with a null or empty key, or with no values, contribute nothing.
            if( k == null || k.length() == 0 || vList == null || vList.size() == 0 )
                continue;
            
            str += k;
            for( String v : ent.getValue() )
                str += v;            
        }
        ((XMLElement)style).addText(str);
            
        Element body = createElement("body");
        html.appendChild(body);

        Element div = createElement("div");
        body.appendChild(div);
        
        Element tbl = createElement("table");  
        
        String modelID = mModeler.getModelID();        
        // The table class is T followed by the model ID, so model ID 7 gives class T7.
        tbl.setAttribute("class", "T"+modelID);
        div.appendChild(tbl);
              
        String mr0 = "$model/" + TagDef.RCUBE[0];
        String cr0 = "$model/" + TagDef.CCUBE[0];
        final String mctx = "$model-context";
        tbl.appendChild(createVariable("model-context", "$crstbl/Crosstab"));                            
        tbl.appendChild(createVariable("model", mctx+"/tree-model"));
        tbl.appendChild(createVariable("decoration", mctx+"/tree-decoration"));
        tbl.appendChild(createVariable("Measure", "$decoration/measure-section"));
        tbl.appendChild(createVariable(TagDef.RCUBE[0], mr0));
        tbl.appendChild(createVariable(TagDef.CCUBE[0], cr0));            
    
        // No extra row level is added for table modelers here, unlike the FO presenter.
        int rowLoopCnt = mModeler.getRowLevelCount();            
        int colLoopCnt = mModeler.getColLevelCount();                         
        
        // Variables are appended before thead so the rows generated below fall within their XSLT
        // scope.
        generatePositionVariables(tbl, rowLoopCnt, true);            
        generatePositionVariables(tbl, colLoopCnt, false); 
        prepareColumnWidths(tbl);      
        
        Element thead = createElement("thead");
        tbl.appendChild(thead);
        // The table itself is passed as the body target, so body rows are placed directly in the
        // table after thead, without a tbody.
        populateTable(thead,tbl);       
        return tmp;
    }
    
    /**
     * Returns null; the HTML presenter supplies no data cell element.
     */
    Element createDataCell()
    {
        return null;
    }
}
