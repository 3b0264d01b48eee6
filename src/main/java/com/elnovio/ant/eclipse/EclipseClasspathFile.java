/*
 * Generates the text of an Eclipse .classpath file for one module, to sit in that module's folder.
 * generateContent builds the entries in a fixed order: source folders, the JRE container, the
 * plugin container for modules with a manifest, project references for module dependencies,
 * exported resource folders, jar entries, and finally the output folder. appendEntry writes each
 * entry as one tab-indented line.
 */
package com.elnovio.ant.eclipse;

import com.elnovio.ant.util.P4AwareFile;
import com.elnovio.ant.util.TasksUtil;
import com.elnovio.modules.DependencyType;
import com.elnovio.modules.Module;
import com.elnovio.util.FileUtil;

import gw.ant.ScriptEnv;

import java.io.File;
import java.io.IOException;

public class EclipseClasspathFile extends P4AwareFile {
  private final Module _module;

  public EclipseClasspathFile(Module module) {
    super(module.getDir(), ".classpath");
    _module = module;
  }

  @Override
  public String generateContent() throws IOException {
    StringBuilder content = new StringBuilder();
    content.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    content.append("<classpath>\n");
    // Source folders are the module's subfolders whose names fit the pattern of hyphen-joined
    // words ending in "src", such as "src" or "gen-src".
    for (File srcDir : TasksUtil.listMatchingDirs(_module.getDir(), "(\\w+-)*src")) {
      appendEntry(content, "src", srcDir.getName(), false);
    }
    appendEntry(content, "con", "org.eclipse.jdt.launching.JRE_CONTAINER", false);
    if (_module.isPlugin()) {
      appendEntry(content, "con", "org.eclipse.pde.core.requiredPlugins", false);
    }
    for (Module.Dependency dep : _module.getModuleDependencies()) {
      // Each module dependency becomes a project reference such as "/pl-util", keeping the
      // dependency's exported flag.
      appendEntry(content, "src", "/" + dep.getValue(), dep.shouldBeExported());
    }
    // Folders such as "res" are listed as exported library folders.
    for (File resDir : TasksUtil.listMatchingDirs(_module.getDir(), ".*res")) {
      appendEntry(content, "lib", resDir.getName(), true);
    }
    for (Module.JarDependency dep : _module.getJarDependencies()) {
      String relPath = dep.getRelPath();
      // A jar held by another module is rebased from this module's folder; for example, pl-util's
      // "lib" owned by pl-lib becomes "../pl-lib/lib".
      if (!dep.getParentModule().equals(_module.getName())) {
        File externalModuleDir = ScriptEnv.get().getModuleGraph().get(dep.getParentModule()).getDir();
        relPath = FileUtil.getRelativePath(_module.getDir(), externalModuleDir) + "/" + relPath;
      }
      // A jardir dependency gives one entry per .jar in its folder, so a folder holding a.jar and
      // b.jar gives two entries, each with the dependency's exported flag.
      if (dep.getType() == DependencyType.jardir) {
        for (File jar : TasksUtil.listMatchingFiles(new File(_module.getDir(), relPath), ".*\\.jar")) {
          appendEntry(content, "lib", relPath + "/" + jar.getName(), dep.shouldBeExported());
        }
      } else {
        appendEntry(content, "lib", relPath, dep.shouldBeExported());
      }
    }
    appendEntry(content, "output", "classes", false);
    content.append("</classpath>\n");
    return content.toString();
  }

  private static void appendEntry(StringBuilder content, String kind, String path, boolean exported) {
    // The exported attribute is written only when true, and before kind.
    content.append("\t<classpathentry").append(exported ? " exported=\"true\"" : "");
    content.append(" kind=\"").append(kind).append("\" path=\"").append(path).append("\"/>\n");
  }
}
