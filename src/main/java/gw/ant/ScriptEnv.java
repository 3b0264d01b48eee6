/*
 * Ant task that sets up shared build state: the dev root and build directories, the list of apps,
 * a classpath, and a module graph read from modules.xml files in the nested dirset. Ant fills the
 * fields through the setters and nested elements. Then execute() canonicalizes the directories,
 * publishes them as the Ant properties gw.devroot.dir and gw.devbuild.dir, builds the graph, and
 * only afterwards registers this task as the static instance returned by get(). AppIterator lets
 * per-app work run one app at a time by setting the current app.
 */
package gw.ant;

import com.elnovio.modules.ModuleGraph;
import com.elnovio.modules.ModulesNode;
import com.elnovio.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.sf.cotta.TDirectory;
import net.sf.cotta.TFile;
import net.sf.cotta.TFileFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.DirSet;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.resources.FileResource;

/**
 * Sets up the script environment.
 */
public class ScriptEnv extends Task {

  /**
   * Stays null until execute() completes; a later execution replaces it.
   */
  private static ScriptEnv _instance = null;

  private List<String> _validApps;
  private String _currentApp;
  private Path _classpath;
  private File _rootDir;
  private File _buildDir;

  private ModuleGraph _moduleGraph;
  private DirSet _moduleGroups;

  public static ScriptEnv get() {
    if (_instance != null) {
      return _instance;
    } else {
      throw new IllegalStateException("script environment not yet initialized");
    }
  }


  public void setApps(String apps) {
    // A comma-separated value such as "a,b" becomes two apps; spaces around the commas are kept as
    // part of the names.
    _validApps = Arrays.asList(apps.split(","));
  }
  public void addDirset(DirSet dirset) {
    _moduleGroups = dirset;
  }

  public Path createClasspath() {
    // The root path is created on the first call, and each call adds a new nested path inside it
    // and returns that nested path.
    if (_classpath == null) {
      _classpath = new Path(getProject());
    }
    return _classpath.createPath();
  }

  public void setRootDir(File rootDir) {
    _rootDir = rootDir;
  }

  public void setBuildDir(File buildDir) {
    _buildDir = buildDir;
  }


  public String getApp() {
    // With one app configured, that app is always returned; otherwise the app last handed out by
    // AppIterator.next() is used.
    if (_validApps.size() == 1) {
      return _validApps.get(0);
    } else if (_currentApp != null) {
      return _currentApp;
    } else {
      throw new IllegalStateException("this operation will work for only a single app at a time");
    }
  }

  public AppIterator getApps() {
    return new AppIterator();
  }

  public File getRootDir() {
    return _rootDir;
  }

  public File getBuildDir() {
    return _buildDir;
  }

  public File getTmpDir() {
    return new File(_rootDir, "tmp");
  }

  public File getModulesFile() {
    return getModulesFile(getApp());
  }

  public File getModulesFile(String app) {
    return getModulesFile(getRootDir(), app);
  }

  /**
   * Prefers modules/modules.xml under the root and falls back to app-<app>/modules.xml, e.g. app
   * cc gives app-cc/modules.xml.
   */
  public File getModulesFile(File rootDir, String app) {
    File appBuildModulesFile = new File(rootDir, "modules/modules.xml");
    if (FileUtil.isFile(appBuildModulesFile)) {
      return appBuildModulesFile;
    } else {
      File devEnvModulesFile = new File(rootDir, "app-" + app + "/modules.xml");
      if (FileUtil.isFile(devEnvModulesFile)) {
        return devEnvModulesFile;
      } else {
        throw new IllegalStateException(
            "could not find the modules.xml file, tried " +
                appBuildModulesFile.getPath() + " and " + devEnvModulesFile.getPath());
      }
    }
  }

  public ModulesNode getModulesNode(String app) {
    return ModulesNode.fromFile(getModulesFile(app));
  }

  public ModulesNode getModulesNode(File rootDir, String app) {
    return ModulesNode.fromFile(getModulesFile(rootDir, app));
  }

  public ModuleGraph getModuleGraph() {
    return _moduleGraph;
  }

  public File getProductPropertiesFile(String moduleName) {
    return new File(getModuleGraph().get(moduleName).getDir(), "product.properties");
  }

  public Path getClasspath() {
    return _classpath;
  }


  @Override
  public void execute() {
    _rootDir = canonicalFile(_rootDir);

    // This is checked after canonicalizing, so a relative path or link that resolves to a path
    // containing a space is also rejected.
    if (_rootDir.getPath().contains(" ")) {
      throw new BuildException("Spaces not supported in the working directory path \"" + _rootDir.getPath() + "\"");
    }

    _buildDir = canonicalFile(_buildDir);

    getProject().setProperty("gw.devroot.dir", _rootDir.getPath());
    getProject().setProperty("gw.devbuild.dir", _buildDir.getPath());

    log("Dev root (Ant property gw.devroot.dir): " + _rootDir);

    _moduleGraph = moduleGraph(_moduleGroups);

    // Set last, so if any step above throws, get() keeps failing or keeps returning the previous
    // instance.
    _instance = this;
  }

  private static File canonicalFile(File file) {
    try {
      return file.getCanonicalFile();
    } catch (IOException e) {
      throw new BuildException("could not get canonical path for " + file, e);
    }
  }

  private static ModuleGraph moduleGraph(DirSet moduleGroups) {
    final ModuleGraph moduleGraph = new ModuleGraph();

    Iterator it = moduleGroups.iterator();

    while(it.hasNext()) {
      FileResource fr = (FileResource) it.next();
      File file = fr.getFile();
      file = canonicalFile(file);
      TDirectory moduleGroupDir = TFileFactory.physicalDir(file);
      TFile modulesFile = moduleGroupDir.file("modules.xml");
      // Directories without a modules.xml are skipped rather than treated as errors.
      if (modulesFile.exists()) {
        moduleGraph.importModules(ModulesNode.fromFile(modulesFile));
      }
    }

    // Runs once, after all groups are imported, so resolving sees every imported module.
    moduleGraph.resolveLinks();
    return moduleGraph;
  }


  public class AppIterator implements Iterator<String> {

    private Iterator<String> _delegateIterator;

    public AppIterator() {
      _delegateIterator = _validApps.iterator();
    }

    @Override
    public boolean hasNext() {
      return _delegateIterator.hasNext();
    }

    @Override
    public String next() {
      // Stores the app in the enclosing ScriptEnv so that getApp() and the methods built on it use
      // it until the next call; it stays set after iteration ends.
      _currentApp = _delegateIterator.next();
      System.out.println("current app: " + _currentApp);
      return _currentApp;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
}
