/*
 * Builds the file objects that the base task writes out. One root module file is created for each
 * directory with dependencies, then one project file for each .ipr file in the root directory, and
 * every project file receives that same list of root module files. Each module gets a single
 * module file built against the script environment's module graph.
 */
package com.elnovio.ant.idea;

import com.elnovio.ant.AbstractIDEFilesTask;
import com.elnovio.ant.util.P4AwareFile;
import com.elnovio.modules.Module;

import gw.ant.ScriptEnv;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IdeaFilesTask extends AbstractIDEFilesTask {

   @Override
   protected List<P4AwareFile> createRootLevelFiles(File rootDir) {
      List<P4AwareFile> files = new ArrayList<>();
      List<P4AwareFile> rootFiles = new ArrayList<>();
      for (File dirWithDeps : getDirsWithDeps())
         rootFiles.add(new ModuleGroupRootImlFile(dirWithDeps));
      // The root module files come before the project files in the returned list, and the list of
      // roots itself is also handed to each project file.
      files.addAll(rootFiles);
      for (File iprFile : getIprFiles(rootDir)) {
         // The match is on the exact file name. Only "PL.ipr" and "PF.ipr" get dedicated classes,
         // and every other .ipr file becomes an AllIprFile.
         if (iprFile.getName().equals("PL.ipr")) {
            files.add(new PLIprFile(iprFile, rootFiles));
         }
         else if (iprFile.getName().equals("PF.ipr")) {
            files.add(new PFIprFile(iprFile, rootFiles));
         }
         else {
            files.add(new AllIprFile(iprFile, rootFiles));
         }
      }
      return files;
   }

   @Override
   protected List<? extends P4AwareFile> createModuleFiles(Module module) {
      return Collections.singletonList(new ImlFile(module, ScriptEnv.get().getModuleGraph()));
   }

   @Override
   protected String getFilesDescription() {
      return "IDEA module files";
   }

   private File[] getIprFiles(File rootDir) {
      // The match is a case-sensitive suffix test on the name only.
      return rootDir.listFiles(new FilenameFilter() {
         public boolean accept(File dir, String name) {
            return name.endsWith(".ipr");
         }
      });
   }

}
