package oracle.xdo.template.online.model.util;

import oracle.xdo.template.online.model.api.IModelStateManager;
import oracle.xdo.template.online.model.api.INodeFactory;
import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * A public interface for creating nodes.
 * this interface extends INodeFactory
 * and provides methods to create DOM nodes.
 * @see IModelStateManager
 */
public interface IDomNodeFactory extends INodeFactory {
    /**
     * Associates a persistent state manager with the node Factory.
     * @see IModelStateManager
     * @param mod
     */
    public void setModelStateManager( IModelStateManager mod );
    /**
     * Creates a XDO DOM element node.
     * @param name tag name.
     * @return created element node.
     */
    public XMLElement createElement(String name);
    /**
     * @return The document node associated with the node factory.
     */
    public XDODocument getDocumentNode();
}
