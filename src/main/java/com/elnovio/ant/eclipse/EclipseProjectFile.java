/*
 * Builds the Eclipse .project XML for a module in its directory. The output depends only on the
 * module name and whether the module is a plugin. Every module gets the Java builder and nature.
 * Plugin modules also get the PDE manifest and schema builders and the plugin nature.
 */
package com.elnovio.ant.eclipse;

import com.elnovio.ant.util.P4AwareFile;
import com.elnovio.modules.Module;

import java.io.IOException;

public class EclipseProjectFile extends P4AwareFile {
  private final Module _module;

  public EclipseProjectFile(Module module) {
    super(module.getDir(), ".project");
    _module = module;
  }

  @Override
  public String generateContent() throws IOException {
    boolean isPlugin = _module.isPlugin();

    StringBuilder content = new StringBuilder();
    content.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    content.append("<projectDescription>\n");
    // The module name becomes the Eclipse project name, inserted without XML escaping.
    content.append("\t<name>").append(_module.getName()).append("</name>\n");
    content.append("\t<comment></comment>\n");
    // Writes an empty referenced-projects list; dependencies are not expressed here.
    content.append("\t<projects>\n").append("\t</projects>\n");
    content.append("\t<buildSpec>\n");
    // The Java builder is always the first build command.
    content.append("\t\t<buildCommand>\n");
    content.append("\t\t\t<name>org.eclipse.jdt.core.javabuilder</name>\n");
    content.append("\t\t\t<arguments>\n");
    content.append("\t\t\t</arguments>\n");
    content.append("\t\t</buildCommand>\n");
    // The PDE builders come after the Java builder, manifest builder first, then schema builder.
    if (isPlugin) {
      content.append("\t\t<buildCommand>\n");
      content.append("\t\t\t<name>org.eclipse.pde.ManifestBuilder</name>\n");
      content.append("\t\t\t<arguments>\n");
      content.append("\t\t\t</arguments>\n");
      content.append("\t\t</buildCommand>\n");
      content.append("\t\t<buildCommand>\n");
      content.append("\t\t\t<name>org.eclipse.pde.SchemaBuilder</name>\n");
      content.append("\t\t\t<arguments>\n");
      content.append("\t\t\t</arguments>\n");
      content.append("\t\t</buildCommand>\n");
    }
    content.append("\t</buildSpec>\n");
    content.append("\t<natures>\n");
    content.append("\t\t<nature>org.eclipse.jdt.core.javanature</nature>\n");
    // A plugin module ends up with two natures, the Java one listed first.
    if (isPlugin) {
      content.append("\t\t<nature>org.eclipse.pde.PluginNature</nature>\n");
    }
    content.append("\t</natures>\n");
    content.append("</projectDescription>\n");
    return content.toString();
  }
}
