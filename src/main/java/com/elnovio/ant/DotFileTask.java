/*
 * Ant task that keeps one Graphviz modules.dot file per application module group under rootdir,
 * with no per-module files. The graph for each group is built from the module graph entries of
 * that group's modules.xml.
 */
package com.elnovio.ant;

import com.elnovio.ant.util.P4AwareFile;
import com.elnovio.modules.Module;

import gw.ant.ScriptEnv;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.cotta.TFile;
import net.sf.cotta.TFileFactory;

public class DotFileTask extends AbstractIDEFilesTask {

  @Override
  protected List<? extends P4AwareFile> createRootLevelFiles(File rootDir) {
    List<DotFile> files = new ArrayList<DotFile>();
    // Only names of exactly "app-" plus two word characters pass, because matches needs the whole
    // name: "app-pc" qualifies, "app-pcx" does not. The directory must also hold a modules.xml.
    for (File appModuleGroup : rootDir.listFiles()) {
      if (appModuleGroup.isDirectory() && appModuleGroup.getName().matches("app-\\w\\w")
          && new File(appModuleGroup, "modules.xml").exists()) {
        files.add(new DotFile(appModuleGroup, "modules.dot"));
      }
    }
    return files;
  }

  @Override
  protected List<? extends P4AwareFile> createModuleFiles(Module module) {
    // Nothing is written per module; all output lives at the group level.
    return Collections.emptyList();
  }

  @Override
  protected String getFilesDescription() {
    return "Graphviz dot file";
  }

  private class DotFile extends P4AwareFile {
    private TFile _modulesFile;

    private DotFile(File moduleGroupDir, String filename) {
      super(moduleGroupDir, filename);
      // Points at the group's modules.xml, which generateContent uses as the key into the module
      // graph.
      _modulesFile = TFileFactory.physicalDir(moduleGroupDir).file("modules.xml");
    }

    @Override
    protected String generateContent() throws IOException {
      StringBuilder sb = new StringBuilder();
      sb.append("digraph G {\n");

      // Each module contributes one edge per dependency, in list order.
      List<Module> moduleList = ScriptEnv.get().getModuleGraph().getModulesForModulesFile(_modulesFile);
      for (Module module : moduleList) {
        for (Module.Dependency dep : module.getModuleDependencies()) {
          // A module "a" depending on "b" yields the line   "a" -> "b";   inside the digraph
          // block.
          sb.append("  \"").append(module.getName()).append("\" -> \"").append(dep.getValue()).append("\";\n");
        }
      }
      sb.append("}\n");

      return sb.toString();
    }
  }
}
