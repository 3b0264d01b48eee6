/*
 * Configures IprFile for the PL project from the All.ipr template beside the output file. It takes
 * modules from the app-px and platform groups and names the project "PL".
 */
package com.elnovio.ant.idea;

import com.elnovio.ant.util.P4AwareFile;

import gw.xml.XMLNodePredicate;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.sf.cotta.TFile;

public class PLIprFile extends IprFile {

  public PLIprFile(File file, List<P4AwareFile> rootFiles) {
    super(file, rootFiles);
  }

  @Override
  protected IdeaXMLNode parse() throws IOException {
    return IdeaXMLNode.fromFile(new File(getParentFile(), "All.ipr"));
  }

  @Override
  protected boolean includeModulesFile(TFile modulesFile) {
    // The group is the name of the directory holding the modules.xml file.
    String moduleGroup = modulesFile.parent().name();
    return moduleGroup.equals("app-px") || moduleGroup.equals("platform");
  }

  @Override
  protected List<IdeaXMLNode> filterRunConfigurations(IdeaXMLNode projectRunConfigurationManagerNode) {
    List<IdeaXMLNode> filteredRunConfigurations = projectRunConfigurationManagerNode.findAll(new XMLNodePredicate<IdeaXMLNode>() {
      public boolean accept(IdeaXMLNode node) {
        // Only configurations named exactly "PX" or "PX Studio" are kept. Both fit IprFile's
        // two-letter pattern, so they receive the px server and Studio parameters.
        return "PX".equals(node.getAttributeValue("name")) || "PX Studio".equals(node.getAttributeValue("name"));
      }
    });
    return filteredRunConfigurations;
  }

  protected String getProjectName() {
    return "PL";
  }

}
