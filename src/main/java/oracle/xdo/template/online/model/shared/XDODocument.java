package oracle.xdo.template.online.model.shared;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import oracle.xdo.template.online.common.XDOLoggerManager;
import oracle.xdo.template.online.model.api.IModelStateManager;
import oracle.xdo.template.online.model.util.XDONodeInterface;
import oracle.xdo.template.online.model.util.XDOVisitor;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/***
 * A shared component of Template and Page object Model.
 * Extends XMLDocument, implements XDONodeInterface.
 *
 */
public class XDODocument extends oracle.xml.parser.v2.XMLDocument
                                implements XDONodeInterface {

    /**
     * Static, so every document logs through the one logger for this package name.
     */
    protected static Logger sLog =
      XDOLoggerManager.getLogger
        ("oracle.xdo.template.online.model.shared");
  
    private Object mObj;

    /**
     * Package-private; this class never changes it, so it stays 0 unless set from within the
     * package.
     */
    int mLevel = 0;

    IModelStateManager mMdl;
    /***
     * User Object to store designer metadata.
     * @param obj to be stored in a node.
     */
    public void setUserObject( Object obj ) {
        mObj = obj;
    }
    /***
     * @return the stored user object in a node.
     */
    public Object getUserObject() {
        return mObj;
    }

    /***
     * @return the xpath node level.
     */
    public int getNodeLevel() {
        return mLevel;
    }
    
    /**
     * Callback for visiting a document node; an XDOVisitor passed to accept must also implement
     * this interface.
     */
    public interface Visitor {
        public void visit(Document doc);
    }
    
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
    
    /**
     * Visitor pattern.
     */
    public void accept(XDOVisitor vs) {
        // Throws ClassCastException when the visitor does not also implement XDODocument.Visitor.
        accept((Visitor)vs);
    }

    /***
     * @return the model state manager associated with the current node.
     */
    public IModelStateManager getModelStateManager() {
        return mMdl;
    }

    /***
     * Constructor.
     * @param mdl IModelStateManager
     */
    public XDODocument( IModelStateManager mdl ) {
        super();
        mMdl = mdl;
        // The static map is filled once when the class is initialized, before any lookup.
    }

    /**
     * Keys are boxed Short values, so lookups must box a short too; an Integer key would never
     * match.
     */
    private static Map sNodeTypeMap = new HashMap();

    static {
        initNodeTypeMap();
    }

    private static void initNodeTypeMap() {
        sNodeTypeMap.put(new Short( Node.ELEMENT_NODE),"ELEMENT_NODE");
        sNodeTypeMap.put(new Short( Node.ATTRIBUTE_NODE),"ATTRIBUTE_NODE");
        sNodeTypeMap.put(new Short( Node.TEXT_NODE),"TEXT_NODE");
        sNodeTypeMap.put(new Short( Node.CDATA_SECTION_NODE),"CDATA_SECTION_NODE");
        sNodeTypeMap.put(new Short( Node.ENTITY_REFERENCE_NODE),
                         "ENTITY_REFERENCE_NODE");
        sNodeTypeMap.put(new Short( Node.ENTITY_NODE),"ENTITY_NODE");
        sNodeTypeMap.put(new Short( Node.PROCESSING_INSTRUCTION_NODE ),
                         "PROCESSING_INSTRUCTION_NODE");
        sNodeTypeMap.put(new Short( Node.COMMENT_NODE),"COMMENT_NODE");
        sNodeTypeMap.put(new Short( Node.DOCUMENT_NODE),"DOCUMENT_NODE");
        sNodeTypeMap.put(new Short( Node.DOCUMENT_TYPE_NODE),
                         "DOCUMENT_TYPE_NODE");
        sNodeTypeMap.put(new Short( Node.DOCUMENT_FRAGMENT_NODE),
                         "DOCUMENT_FRAGMENT_NODE");
        sNodeTypeMap.put(new Short( Node.NOTATION_NODE),"NOTATION_NODE");
        sNodeTypeMap.put(new Short( Node.NOTATION_NODE),"NOTATION_NODE");
    }

    /***
     * @return a string corresponding to node type name.
     */
    public static String getNodeTypeName( short nodeType ) {
        // Any type not in the map logs a warning and returns null, which appears as "null" when
        // concatenated into a message.
        String tyName = (String) sNodeTypeMap.get(new Short(nodeType));
        if ( tyName == null || tyName.length() == 0 ) {
            sLog.warning( "Unsupported node type: " + nodeType );
        }
        return tyName;
    }

    /***
     * Make node based on node type.
     * @param type
     * @param namespace
     * @param qname
     * @return a new node.
     */
    public XMLNode createNodeFromType(short type, String namespace , String qname ) {

        // Both branches build the node the same way. The listed types are the ones this model
        // expects, and any other type only adds a warning.
        switch ( type ) {
        case Node.ELEMENT_NODE :
        case Node.ATTRIBUTE_NODE :
        case Node.TEXT_NODE :
        case Node.COMMENT_NODE :
        case Node.DOCUMENT_FRAGMENT_NODE : {
                return super.createNodeFromType(type,namespace,qname);
            }
        default : {
                sLog.warning( "Unexpected node type: " +
                              getNodeTypeName(type));
                return super.createNodeFromType(type,namespace,qname);
            }
        }
    }

}
