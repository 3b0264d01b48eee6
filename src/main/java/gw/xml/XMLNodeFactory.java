/*
 * Makes the node for each element the parser starts; parent is null for the root.
 */
package gw.xml;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;

public interface XMLNodeFactory<T> {

  T createNode(QName qname, T parent, Attributes attributes);
}
