package oracle.xdo.template.online.model.shared;

import oracle.xdo.template.online.model.api.Elem;
import oracle.xdo.template.online.model.util.XDONodeInterface;
import oracle.xdo.template.online.model.util.XDOVisitor;
import oracle.xml.parser.v2.XMLElement;

/**
 * A shared component of Template and Page object Model.
 * Extends XMLElement, implements XDONodeInterface, Elem.
 *
 */
public class XDOElement extends oracle.xml.parser.v2.XMLElement
    implements XDONodeInterface , Elem  {

    /**
     * Designer metadata; this class only stores it and hands it back as is.
     */
    private Object mObj;


    //any user defined id in template; for traceability.
    private int mSeqId = 0;
    /***
     * @return the sequence number.
     */
    public int getSeqId() {
        // 0 when the element was built with the three-argument constructor.
        return mSeqId;
    }
    /***
     * Constant type that indicates a generic node.
     * @see Elem
     */
    public static final int DOM_TYPE = 1000;
    /***
     * Constant type that indicates an XSL node.
     */
    public static final int XSL_TYPE = 2000;
    /***
     * Constant type that indicates an FO node.
     */
    public static final int FO_TYPE = 3000;

    /**
     * Callback for visiting elements.
     */
    public interface Visitor {
        public void visit(XDOElement elem);
    }

    /**
     * The visitor must implement XDOElement.Visitor or the cast throws ClassCastException. The
     * visit is not passed on to children here.
     */
    public void accept(XDOVisitor vs) {
        ((Visitor)vs).visit(this);
    }
    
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
     * Constructor.
     * @param doc owner document
     * @param namespace element namespace
     * @param qname element QName.
     */
    public XDOElement( XDODocument doc,
                       String namespace,
                       String qname
      ) {
        super(doc,namespace,qname);
    }

    public Elem.Type getType( String elemName ) {
        // Looks up the element name in the shared Elem table; the cast assumes every value stored
        // there is an Elem.Type.
        return (Elem.Type) Elem.mMap.get(elemName);
    }

    /**
     * XPath level
     */
    int mLevel = 0;

    /***
     * @return the xpath node level.
     */
    public int getNodeLevel() {
        return mLevel;
    }
    
    /***
     * Constructor.
     * @param doc owner document
     * @param namespace node namespace
     * @param qname node QName
     * @param id user defined sequence id. This will help in mapping Page elements to Template elements,
     *           especially when elements are found in Page but not in Template, and can be
     *           visualized as seperate elements.
     */
    public XDOElement( XDODocument doc,
                       String namespace,
                       String qname,
                       int id
      ) {
        super(doc,namespace,qname);
        mSeqId = id;
    }

   /***
     * Sets sort field.
     */
    public void setSortField( String field ) {
        mSortField = field;
    }

   /***
    * Sets sort direction.
    */
    public void setSortDirection( String direction ) {
        mSortDirection = direction;
    }

   /***
     * Sets sort type.
     */
    public void setSortType( String type ) {
        mSortType = type;
    }

  /***
     * Sets predicate.
     */
    public void setPredicate( String predicate ) {
        mPredicate = predicate;
    }
    
    public String getPredicate() {
        return mPredicate;
    }
    /***
     * Returns sort field.
     */
    public String getSortField() {
        return mSortField;
    }

   /***
     * Returns sort direction.
     */
    public String getSortDirection() {
        return mSortDirection;
    }

  /***
     * Returns sort type.
     */
    public String getSortType() {
        return mSortType;
    }
    
    /**
     * Sort and predicate settings start null and are only stored and returned; nothing here checks
     * their values.
     */
    private String mSortField = null;
    private String mSortDirection = null;
    private String mSortType = null;

    private String mPredicate = null;

    @Override
    public String toString() {
        // Tag name only, so elements with the same tag look identical in logs or debug views.
        return super.getTagName();
    }
}
