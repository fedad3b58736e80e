/*
 * Replacement for the XMLNode type of an outside XML parser library that no package registry
 * serves.  Marker interface of the nodes of this small DOM layer built on Apache Xerces.
 */
package oracle.xml.parser.v2;

import org.w3c.dom.Node;

/**
 * Every node made by XMLDocument's factories (elements, texts, fragments, documents) is an XMLNode.
 */
public interface XMLNode extends Node
{
}
