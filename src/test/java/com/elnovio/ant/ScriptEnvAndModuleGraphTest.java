/*
 * Checks what the script environment sets up and how the module graph is read: the dev root and
 * build dir properties, where modules.xml is looked up, refusal of a root path with spaces, and
 * the class path buildpath produces for compile and for runtime. buildPath runs buildpath for
 * ab-run and strips the root prefix, so expected paths are relative to the tree.
 */
package com.elnovio.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;
import org.junit.jupiter.api.Test;

class ScriptEnvAndModuleGraphTest extends AntTreeSupport {

  @Test
  void scriptEnvSetsTheDevRootAndBuildDirProperties() throws IOException {
    // An empty task list is enough, because both properties are set while the environment is
    // created.
    Project project = run("");
    assertEquals(_root.getCanonicalPath(), project.getProperty("gw.devroot.dir"));
    assertEquals(new File(_root.getCanonicalFile(), "build").getPath(), project.getProperty("gw.devbuild.dir"));
  }

  @Test
  void modulesFileIsTheAppBuildsElseTheDevTreesAndMustExist() throws IOException {
    // No modules file exists for zz, so the lookup fails.
    BuildException e = fails(gosu("gw.ant.ScriptEnv.get().getModulesFile('zz')"));
    assertTrue(e.getMessage().contains("could not find the modules.xml file"), e.getMessage());

    // Inside the with block, project and getModulesFile resolve on the ScriptEnv, and .path stores
    // the file as a path string.
    String lookUp = gosu("gw.ant.ScriptEnv.get().with { project.setProperty('mf', getModulesFile('ab').path) }");
    assertEquals(new File(_root.getCanonicalFile(), "app-ab/modules.xml").getPath(), run(lookUp).getProperty("mf"));
    write("modules/modules.xml", "<modules/>");
    // Once modules/modules.xml exists, it is returned instead of app-ab's file.
    assertEquals(new File(_root.getCanonicalFile(), "modules/modules.xml").getPath(), run(lookUp).getProperty("mf"));
  }

  @Test
  void scriptEnvRefusesARootPathWithSpaces() throws IOException {
    new File(_root, "my root").mkdirs();
    BuildException e = assertThrows(BuildException.class, () ->
            runTarget("<scriptenv rootdir='my root' builddir='build' apps='ab'><dirset dir='.' includes='platform'/></scriptenv>"));
    assertTrue(e.getMessage().startsWith("Spaces not supported in the working directory path"), e.getMessage());
  }

  @Test
  void buildPathForCompileFollowsOnlyExportedLinksPastTheDirectDependencies() throws IOException {
    // For compile the list leaves out ab-run's own classes, ab.jar, pl-lib's b.jar and
    // platform/hidden, keeping only the entries the test name ties to exported links.
    assertEquals(Arrays.asList("app-ab/ab/classes", "platform/pl-util/classes", "platform/pl-util/res",
                               "platform/pl-lib/classes", "platform/pl-lib/lib/a.jar"),
                 buildPath("true"));
  }

  @Test
  void buildPathForRuntimeTakesEveryModuleOnceThroughTheCycle() throws IOException {
    // For runtime the list starts with ab-run and takes each module once, hidden and b.jar
    // included, even though the graph has a cycle; pl-lib's classes come last.
    assertEquals(Arrays.asList("app-ab/ab-run/classes", "app-ab/ab/classes", "app-ab/ab/lib/ab.jar",
                               "platform/pl-util/classes", "platform/pl-util/res", "platform/pl-lib/lib/a.jar",
                               "platform/pl-lib/lib/b.jar", "platform/hidden/classes", "platform/pl-lib/classes"),
                 buildPath("false"));
  }

  private List<String> buildPath(String forCompile) throws IOException {
    Project project = run("<buildpath modules='ab-run' forcompile='" + forCompile + "' pathid='p'/>");
    List<String> paths = new ArrayList<>();
    for (String path : ((Path) project.getReference("p")).list()) {
      // Removes the canonical root and its separator, so "<root>/app-ab/ab/classes" becomes
      // "app-ab/ab/classes".
      paths.add(path.substring(_root.getCanonicalPath().length() + 1));
    }
    return paths;
  }

  @Test
  void moduleGraphRefusesUnknownAndUndeclaredModules() throws IOException {
    BuildException e = fails("<buildpath modules='nope' pathid='p'/>");
    assertTrue(e.getMessage().contains("unknown module nope"), e.getMessage());

    write("app-zz/modules.xml", "<modules><module name='zz'><dependency>gone</dependency></module></modules>");
    // Even an empty task list fails, so the undeclared dependency is caught when the module files
    // are loaded.
    e = fails("");
    assertTrue(e.getMessage().contains("module zz depends on undeclared module gone"), e.getMessage());
  }
}
