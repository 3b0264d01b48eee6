/*
 * Tests one node during a findFirst or findAll search of a tree.
 */
package gw.xml;

public interface XMLNodePredicate<T> {

  boolean accept(T node);
}
