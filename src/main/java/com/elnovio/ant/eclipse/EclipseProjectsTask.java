/*
 * Eclipse flavour of the IDE-files task: it adds no root-level files. Each module gets a .project,
 * a classpath file and a .p4ignore, plus its manifest with gw. bundles stripped when the module is
 * a plugin.
 */
package com.elnovio.ant.eclipse;

import com.elnovio.ant.AbstractIDEFilesTask;
import com.elnovio.ant.util.P4AwareFile;
import com.elnovio.modules.Module;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EclipseProjectsTask extends AbstractIDEFilesTask {

  @Override
  protected List<P4AwareFile> createRootLevelFiles(File rootDir) {
    return Collections.emptyList();
  }

  @Override
  protected List<P4AwareFile> createModuleFiles(Module module) {
    List<P4AwareFile> files = new ArrayList<P4AwareFile>();
    files.add(new EclipseProjectFile(module));
    files.add(new EclipseClasspathFile(module));
    files.add(new EclipseP4IgnoreFile(module));

    if (module.isPlugin()) {
      files.add(new EclipsePluginManifestFile(module));
    }

    return files;
  }

  @Override
  protected String getFilesDescription() {
    // Appears in the out-of-sync build failure message.
    return "Eclipse project files";
  }

}
