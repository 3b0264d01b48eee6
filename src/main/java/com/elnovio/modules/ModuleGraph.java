/*
 * Collects the modules of each imported modules.xml file into a graph keyed by module name. Every
 * importModules call must come before resolveLinks, because resolveLinks looks up each dependency
 * by name and fails on any name not yet imported. Once links exist, callers can look up modules,
 * list modules by file, or walk a module's dependencies breadth-first, either fully or with a
 * predicate.
 */
package com.elnovio.modules;

import com.elnovio.util.graph.UnidirectionalCyclicGraph;
import com.elnovio.util.graph.UnidirectionalCyclicGraph.Node;
import com.elnovio.util.graph.UnidirectionalCyclicGraphUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.cotta.TFile;

/**
 * The modules of every imported modules.xml file, linked by their module dependencies.
 */
public class ModuleGraph {

  private final UnidirectionalCyclicGraph<Module> _graph = new UnidirectionalCyclicGraph<Module>();
  /**
   * A later module with the same name replaces the earlier one in this map.
   */
  private final Map<String, Node<Module>> _nodes = new LinkedHashMap<String, Node<Module>>();
  private final Map<TFile, List<Module>> _modulesByFile = new LinkedHashMap<TFile, List<Module>>();

  public void importModules(ModulesNode modulesNode) {
    List<Module> modules = modulesNode.getModules();
    // Importing the same file again replaces its module list.
    _modulesByFile.put(modulesNode.getFile(), modules);
    for (Module module : modules) {
      _nodes.put(module.getName(), _graph.addNode(module));
    }
  }

  public void resolveLinks() {
    for (Node<Module> node : _nodes.values()) {
      for (Module.Dependency dependency : node.getValue().getModuleDependencies()) {
        Node<Module> dependencyNode = _nodes.get(dependency.getValue());
        if (dependencyNode == null) {
          throw new IllegalStateException("module " + node.getValue().getName() +
                                          " depends on undeclared module " + dependency.getValue());
        }
        // Links follow declaration order, and that order sets the order of breadth-first walks.
        node.addLink(dependencyNode);
      }
    }
  }

  public Module get(String name) {
    return getNode(name).getValue();
  }

  private Node<Module> getNode(String name) {
    Node<Module> node = _nodes.get(name);
    if (node == null) {
      throw new IllegalArgumentException("unknown module " + name);
    }
    return node;
  }

  public List<TFile> getModuleFiles() {
    // A copy, in import order.
    return new ArrayList<TFile>(_modulesByFile.keySet());
  }

  public List<Module> getModulesForModulesFile(TFile modulesFile) {
    List<Module> modules = _modulesByFile.get(modulesFile);
    // An unknown file gives an empty list rather than null.
    return modules != null ? new ArrayList<Module>(modules) : new ArrayList<Module>();
  }

  /**
   * The module, then every module reached through module dependencies, breadth-first, each once.
   */
  public List<Node<Module>> buildGraphPath(String name, UnidirectionalCyclicGraph.NodeLinkPredicate<Module> predicate) {
    return _graph.walkBreadthFirst(getNode(name), predicate);
  }

  /**
   * The modules of an app, topmost first.
   */
  public List<Module> buildModuleList(String name) {
    // A null predicate follows every link; in the test tree, ab-run gives ab-run, ab, pl-util,
    // pl-hidden, pl-lib, and the cycle back to ab stops because ab was already reached.
    return UnidirectionalCyclicGraphUtil.getNodeValues(buildGraphPath(name, null));
  }

  /**
   * Past the start module's own dependencies, follows only exported ones.
   */
  public static class NodeLinkPredicateForCompile implements UnidirectionalCyclicGraph.NodeLinkPredicate<Module> {
    public boolean accept(Node<Module> from, Node<Module> to, int depth) {
      // Depth 0 covers the start module's own links; from ab-run the walk gives ab, then pl-util
      // (exported), then pl-lib (exported), and skips pl-hidden, which ab does not export.
      if (depth == 0) {
        return true;
      }
      // The link is matched to its dependency by the target module's name.
      for (Module.Dependency dependency : from.getValue().getModuleDependencies()) {
        if (dependency.getValue().equals(to.getValue().getName()) && dependency.shouldBeExported()) {
          return true;
        }
      }
      return false;
    }
  }
}
