/*
 * Generates a module group's root .iml, named after the group directory and placed inside it. The
 * file excludes the directories of the group's top-level modules.
 */
package com.elnovio.ant.idea;

import com.elnovio.ant.util.P4AwareFile;
import com.elnovio.modules.Module;

import gw.ant.ScriptEnv;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import net.sf.cotta.TDirectory;
import net.sf.cotta.TFileFactory;

public class ModuleGroupRootImlFile extends P4AwareFile {

  private final TDirectory _dirWithDeps;

  /**
   * The directory must contain the modules.xml read by generateContent; e.g. a directory named
   * platform yields platform/platform.iml.
   */
  public ModuleGroupRootImlFile(File dirWithDeps) {
    super(dirWithDeps, dirWithDeps.getName() + ".iml");
    _dirWithDeps = TFileFactory.physicalDir(dirWithDeps);
  }

  @Override
  protected String generateContent() throws IOException {
    ImlNode.Module moduleNode = ImlNode.Module.createDefault();
    List<Module> modules = ScriptEnv.get().getModuleGraph().getModulesForModulesFile(_dirWithDeps.file("modules.xml"));
    // Sorting fixes the order of the exclude folders, so the output is the same between runs.
    Collections.sort(modules);
    for (Module module : modules) {
      // Top level module groups are the ones to exclude since they get linked to their module groups .iml files
      if (module.getRoot().parent().equals(_dirWithDeps)) {
        ImlNode.ExcludeFolder excludeFolder = new ImlNode.ExcludeFolder();
        // The excluded URL uses the module name, relative to the .iml's own directory.
        excludeFolder.setUrl("file://$MODULE_DIR$/" + module.getName());
        moduleNode.getComponent().getContent().addExcludeFolder(excludeFolder);
      }
    }
    return moduleNode.asUTFString();
  }
}
