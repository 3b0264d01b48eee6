package com.elnovio.util.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A directed graph that may have cycles; its nodes hold values and link to other nodes in the order the links
 * were added.
 */
public class UnidirectionalCyclicGraph<T> {

  /**
   * The graph keeps no list of nodes; callers must hold each returned node and link them.
   */
  public Node<T> addNode(T value) {
    return new Node<T>(value);
  }

  /**
   * The start node, then every node reached through the links that the predicate (if any) accepts,
   * breadth-first, each node once.
   */
  public List<Node<T>> walkBreadthFirst(Node<T> start, NodeLinkPredicate<T> predicate) {
    // the nodes reached so far, in the order reached, with their distance from the start node
    Map<Node<T>, Integer> depths = new LinkedHashMap<Node<T>, Integer>();
    Deque<Node<T>> queue = new ArrayDeque<Node<T>>();
    // Nodes are marked when queued, not when left, so cycles and shared targets are queued only
    // once.
    depths.put(start, 0);
    queue.add(start);
    while (!queue.isEmpty()) {
      Node<T> from = queue.remove();
      int depth = depths.get(from);
      for (Node<T> to : from.getLinks()) {
        // The predicate is asked only for unreached targets; a node behind a rejected link can
        // still be reached through another.
        if (!depths.containsKey(to) && (predicate == null || predicate.accept(from, to, depth))) {
          depths.put(to, depth + 1);
          queue.add(to);
        }
      }
    }
    // The map keeps the order reached, so the list begins with the start node.
    return new ArrayList<Node<T>>(depths.keySet());
  }

  public static class Node<T> {
    private final T _value;
    private final List<Node<T>> _links = new ArrayList<Node<T>>();

    private Node(T value) {
      _value = value;
    }

    public T getValue() {
      return _value;
    }

    /**
     * The stored list; links are walked in the order addLink added them.
     */
    public List<Node<T>> getLinks() {
      return _links;
    }

    public void addLink(Node<T> to) {
      _links.add(to);
    }
  }

  public interface NodeLinkPredicate<T> {
    /**
     * Whether to follow the link from one node to another; depth is the number of links from the start node
     * to the node the link leaves.
     */
    boolean accept(Node<T> from, Node<T> to, int depth);
  }
}
