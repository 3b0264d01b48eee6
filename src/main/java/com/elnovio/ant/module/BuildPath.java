/*
 * Builds an Ant Path of classes directories, res directories and jar files for a comma-separated
 * list of modules and the modules their graph paths reach. executeImpl splits the names, unions
 * each module's graph path in first-seen order, and then lets addModuleClasses and addModuleJars
 * add each module's entries. The compile flag decides which entries a module contributes. execute
 * stores the result in the task's project under the path id, while forTarget returns it directly
 * using the project and graph from ScriptEnv. executeImpl sets _targetModules before the add
 * methods run, because isTarget reads it.
 */
package com.elnovio.ant.module;

import com.elnovio.ant.util.ModuleCompilationUtil;
import com.elnovio.ant.util.TasksUtil;
import com.elnovio.modules.DependencyType;
import com.elnovio.modules.Module;
import com.elnovio.modules.ModuleGraph;
import com.elnovio.util.StringUtil;
import com.elnovio.util.graph.UnidirectionalCyclicGraph;
import com.elnovio.util.graph.UnidirectionalCyclicGraphUtil;

import gw.ant.ScriptEnv;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

public class BuildPath extends Task {

  /**
   * Builds a path without registering any reference, so no path id is needed.
   */
  public static Path forTarget(String modules, boolean forCompile) {
    BuildPath buildPath = new BuildPath();
    buildPath.setModules(modules);
    buildPath.setForcompile(forCompile);
    return buildPath.executeImpl(ScriptEnv.get().getProject(), ScriptEnv.get().getModuleGraph());
  }

  private String _modules;
  private String _pathId;
  private boolean _forCompile = false;
  private Set<String> _targetModules;

  /**
   * A comma separated list of module names.
   */
  public void setModules(String modules) {
    _modules = modules;
  }

  public void setPathid(String pathId) {
    _pathId = pathId;
  }

  public void setForcompile(boolean forCompile) {
    _forCompile = forCompile;
  }

  /**
   * The path is registered under _pathId, so setModules and setPathid must be called before this
   * runs.
   */
  public void execute() {
    ModuleGraph moduleGraph = ScriptEnv.get().getModuleGraph();
    Path path = executeImpl(getProject(), moduleGraph);
    getProject().addReference(_pathId, path);
  }

  private Path executeImpl(Project antProject, ModuleGraph moduleGraph) {
    Path path = new Path(antProject);
    List<String> targetModules = Arrays.asList(StringUtil.tokenize(_modules, ','));
    // Left null for runtime paths, so only compile paths pass a link predicate to buildGraphPath.
    ModuleGraph.NodeLinkPredicateForCompile compile = null;
    if (isForCompile()) {
      compile = new ModuleGraph.NodeLinkPredicateForCompile();
    }

    // A LinkedHashSet keeps each node once, at the position where it was first met. For example,
    // target paths [x,a] and [x,y,b] give [x,a,y,b].
    LinkedHashSet<UnidirectionalCyclicGraph.Node<Module>> orderedUnion =
            new LinkedHashSet<UnidirectionalCyclicGraph.Node<Module>>();
    for (String targetModule : targetModules) {
      orderedUnion.addAll(moduleGraph.buildGraphPath(targetModule, compile));
    }

    // Assigned before the loop below because isTarget, called from both add methods, reads it.
    _targetModules = new HashSet<String>(targetModules);
    Collection<Module> modules = UnidirectionalCyclicGraphUtil.getNodeValues(orderedUnion);
    for (Module module : modules) {
      addModuleClasses(path, module);
      addModuleJars(moduleGraph, path, module);
    }
    return path;
  }

  /**
   * Runtime paths get every module's output. Compile paths leave out the target modules' own
   * directories. For example, compiling "a" that depends on "x" adds x's classes and res, but not
   * a's.
   */
  private void addModuleClasses(Path path, Module module) {
    if (isForRuntime() || !isTarget(module)) {
      File classesDir = ModuleCompilationUtil.getClassesDir(module);
      // Directories that do not exist are skipped rather than added.
      if (classesDir.exists()) {
        path.createPathElement().setLocation(classesDir);
      }

      File resDir = new File(module.getDir(), "res");
      if (resDir.exists()) {
        path.createPathElement().setLocation(resDir);
      }
    }
  }

  private void addModuleJars(ModuleGraph graph, Path path, Module module) {
    // Target modules and every runtime module add all their jars. For compile, dependency modules
    // add only jars marked as exported. Dependency types other than jar and jardir add nothing.
    boolean includeNonExportedJars = isForRuntime() || isTarget(module);
    List<Module.JarDependency> jarDeps = module.getJarDependencies();
    for (Module.JarDependency jarDep : jarDeps) {
      if (includeNonExportedJars || jarDep.shouldBeExported()) {
        // The relative path is resolved against the directory of the module that declares the jar,
        // looked up by name in the graph.
        File jarParentModuleDir = graph.get(jarDep.getParentModule()).getDir();
        if (jarDep.getType() == DependencyType.jar) {
          path.createPathElement().setLocation(new File(jarParentModuleDir, jarDep.getRelPath()));
        } else if (jarDep.getType() == DependencyType.jardir) {
          File jarDir = new File(jarParentModuleDir, jarDep.getRelPath());
          File[] jars = TasksUtil.listMatchingFiles(jarDir, ".*\\.jar");
          // The jars are sorted by file name, so their order on the path does not depend on the
          // order in which the directory listing returns them.
          Arrays.sort(jars, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
              return o1.getName().compareTo(o2.getName());
            }
          });
          for (File jar : jars) {
            path.createPathElement().setLocation(jar);
          }
        }
      }
    }
  }

  private boolean isTarget(Module module) {
    return _targetModules.contains(module.getName());
  }

  private boolean isForRuntime() {
    return !isForCompile();
  }

  private boolean isForCompile() {
    return _forCompile;
  }
}
