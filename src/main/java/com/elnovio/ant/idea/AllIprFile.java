/*
 * Project file variant that parses itself as a plain XML tree and takes modules only from a fixed
 * set of module group directories. It keeps every run configuration and takes the project name
 * from its own file name.
 */
package com.elnovio.ant.idea;

import com.elnovio.ant.util.P4AwareFile;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.xml.namespace.QName;

import net.sf.cotta.TFile;

public class AllIprFile extends IprFile {

   public AllIprFile(File baseDir, List<P4AwareFile> rootFiles) {
      super(baseDir, rootFiles);
   }

   @Override
   protected IdeaXMLNode parse() throws IOException {
      return IdeaXMLNode.fromFile(this);
   }

   @Override
   protected boolean includeModulesFile(TFile modulesFile) {
      String moduleGroup = modulesFile.parent().name();
      return moduleGroup.equals("platform") ||
             moduleGroup.equals("app-ab")  ||
             moduleGroup.equals("app-bc")  ||
             moduleGroup.equals("app-cc")  ||
             moduleGroup.equals("app-pc")  ||
             moduleGroup.equals("app-ph")  ||
             moduleGroup.equals("app-th")  ||
             moduleGroup.equals("app-px");
   }

   @Override
   protected List<IdeaXMLNode> filterRunConfigurations(IdeaXMLNode projectRunConfigurationManagerNode) {
      // No filtering: every configuration child of the manager node is kept.
      return projectRunConfigurationManagerNode.getChildList(new QName("configuration"));
   }

   @Override
   protected String getProjectName() {
      String filename = getName();
      // A file name such as "All.ipr" gives the project name "All". Any other suffix is an error.
      if (!filename.endsWith(".ipr"))
         throw new IllegalStateException("filename expected to end with \".ipr\", but was " + filename);
      return filename.substring(0, filename.length() - ".ipr".length());
   }
}
