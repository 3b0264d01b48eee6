/*
 * Configures IprFile for the PF project. It uses the All.ipr template next to the output file and
 * only modules.xml files whose directory is app-pf. The project is named "PF", and it keeps no run
 * configurations.
 */
package com.elnovio.ant.idea;

import com.elnovio.ant.util.P4AwareFile;

import gw.xml.XMLNodePredicate;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.sf.cotta.TFile;

public class PFIprFile extends IprFile {

  public PFIprFile(File file, List<P4AwareFile> rootFiles) {
    super(file, rootFiles);
  }

  protected IdeaXMLNode parse() throws IOException {
    return IdeaXMLNode.fromFile(new File(getParentFile(), "All.ipr"));
  }

  protected boolean includeModulesFile(TFile moduleFile) {
    return moduleFile.parent().name().equals("app-pf");
  }

  protected List<IdeaXMLNode> filterRunConfigurations(IdeaXMLNode projectRunConfigurationManagerNode) {
    List<IdeaXMLNode> filteredRunConfigurations = projectRunConfigurationManagerNode.findAll(new XMLNodePredicate<IdeaXMLNode>() {
      public boolean accept(IdeaXMLNode node) {
        // The predicate rejects every node, so the run configuration manager ends up empty.
        return false;
      }
    });
    return filteredRunConfigurations;
  }

  protected String getProjectName() {
    return "PF";
  }


}
