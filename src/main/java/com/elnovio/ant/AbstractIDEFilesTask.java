/*
 * Ant task base that, for each IDE file a subclass describes, either writes it or verifies it,
 * depending on the genfiles attribute. execute handles the root-level files under rootdir first.
 * It then walks every modules file in the script environment's module graph and, for each module
 * listed there, the files the subclass builds. An out-of-sync result during verification becomes a
 * build failure naming the subclass's file description.
 */
package com.elnovio.ant;

import com.elnovio.ant.util.DepsFileOutOfSyncException;
import com.elnovio.ant.util.P4AwareFile;
import com.elnovio.modules.Module;

import gw.ant.ScriptEnv;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;

import net.sf.cotta.TFile;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public abstract class AbstractIDEFilesTask extends Task {
  private File _rootDir;
  /**
   * Defaults to false, so the task verifies unless genfiles is set.
   */
  private boolean _genFiles = false;

  public void setRootdir(File rootDir) {
    _rootDir = rootDir;
  }

  public void setGenfiles(boolean genfiles) {
    _genFiles = genfiles;
  }

  public void execute() {
    try {
      // Root-level files come before any module group, so a root-level failure stops the run
      // before any module is touched.
      for (P4AwareFile rootLevelFile : createRootLevelFiles(_rootDir)) {
        doFile(rootLevelFile);
      }
      for (TFile modulesFile : ScriptEnv.get().getModuleGraph().getModuleFiles()) {
        doModuleGroup(modulesFile);
      }
    } catch (DepsFileOutOfSyncException e) {
      // Turns the first out-of-sync file into a BuildException, which ends the loop without
      // visiting the remaining files.
      throw new BuildException("modules.xml file is out of sync with " +
                               getFilesDescription() + " - " + e.getMessage() + " - " +
                               "did you perhaps modify this file, or modules.xml, without running gen-ide?" );
    } catch (IOException e) {
      throw new BuildException(e);
    }
  }

  /**
   * Keeps only subdirectories of rootdir that contain a modules.xml; listFiles yields null when
   * rootdir is not a readable directory.
   */
  public final File[] getDirsWithDeps() {
    return _rootDir.listFiles(new FileFilter() {
      @Override
      public boolean accept(File dir) {
        return dir.isDirectory() && new File(dir, "modules.xml").exists();
      }
    });
  }

  protected abstract List<? extends P4AwareFile> createRootLevelFiles(File rootDir);
  protected abstract List<? extends P4AwareFile> createModuleFiles(Module module);

  /**
   * Custom task implementors need to provide a short description of the
   * IDE project files that this task generates, e.g. "Eclipse .project files".
   */
  protected abstract String getFilesDescription();

  private void doModuleGroup(TFile modulesFile) throws IOException, DepsFileOutOfSyncException {
    for (Module module : ScriptEnv.get().getModuleGraph().getModulesForModulesFile(modulesFile)) {
      log((_genFiles ? "creating" : "verifying") + " module " + module.getName() + (module.isPlugin() ? " (plugin)" : ""), Project.MSG_VERBOSE);
      // Creates the module directory in both modes, so generated files have a parent to go into.
      module.getDir().mkdirs();
      for (P4AwareFile file : createModuleFiles(module)) {
        doFile(file);
      }
    }
  }

  private void doFile(P4AwareFile file) throws IOException, DepsFileOutOfSyncException {
    if (_genFiles) {
      file.writeFile();
    }
    else {
      file.verifyFile();
    }
  }
}
