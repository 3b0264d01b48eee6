/*
 * Strips graph nodes down to their values, which ModuleGraph uses to turn a walk into a module
 * list; the result is a new list.
 */
package com.elnovio.util.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UnidirectionalCyclicGraphUtil {

  // the values of the nodes, in order
  public static <T> List<T> getNodeValues(Collection<UnidirectionalCyclicGraph.Node<T>> nodes) {
    List<T> values = new ArrayList<T>();
    for (UnidirectionalCyclicGraph.Node<T> node : nodes) {
      values.add(node.getValue());
    }
    return values;
  }
}
