/*
 * Builds the content of an IDEA project (.ipr) file by editing a template node tree that a
 * subclass parses, then serializing it as a UTF string. generateContent sets the project name and
 * drops any ProjectKey component. It then rebuilds the module list from the root .iml files and
 * the module graph. Finally it replaces the run configurations with the subclass's filtered set,
 * after sorting and rewriting them. Subclasses choose the template, which modules.xml files count,
 * which run configurations survive and the project name.
 */
package com.elnovio.ant.idea;

import com.elnovio.ant.module.ModulePropertyFileUtil;
import com.elnovio.ant.util.P4AwareFile;
import com.elnovio.modules.Module;
import com.elnovio.util.FileUtil;

import gw.ant.ScriptEnv;
import gw.xml.XMLNodePredicate;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import net.sf.cotta.TDirectory;
import net.sf.cotta.TFile;
import net.sf.cotta.TFileFactory;

public abstract class IprFile extends P4AwareFile {

  /**
   * Root .iml files of module groups, read on every call to fillModulesNode; each one is listed
   * only when the modules.xml beside it passes includeModulesFile.
   */
  private final List<P4AwareFile> _rootFiles;

  public IprFile(File file, List<P4AwareFile> rootFiles) {
    super(file);
    _rootFiles = rootFiles;
  }

  /**
   * The returned tree must hold ProjectDetails, ProjectModuleManager (with a modules child) and
   * ProjectRunConfigurationManager components, since generateContent uses those lookups directly.
   */
  protected abstract IdeaXMLNode parse() throws IOException;
  /**
   * Decides, for each modules.xml file, whether its modules and any root .iml beside it enter the
   * module list.
   */
  protected abstract boolean includeModulesFile(TFile modulesFile);
  /**
   * Called while the manager still holds its original children; the returned list is what gets
   * sorted, edited and re-added.
   */
  protected abstract List<IdeaXMLNode> filterRunConfigurations(IdeaXMLNode projectRunConfigurationManagerNode);
  protected abstract String getProjectName();

  @Override
  public final String generateContent() throws IOException {

    IdeaXMLNode node = parse();

    // rename the project
    IdeaXMLNode projectDetailsNode = node.findFirst(new XMLNodePredicate<IdeaXMLNode>() {
      public boolean accept(IdeaXMLNode candidate) {
        return "component".equals(candidate.getElementName()) && "ProjectDetails".equals(candidate.getAttributeValue("name"));
      }
    });
    IdeaXMLNode projectNameNode = projectDetailsNode.findFirst(new XMLNodePredicate<IdeaXMLNode>() {
      public boolean accept(IdeaXMLNode candidate) {
        return "option".equals(candidate.getElementName()) && "projectName".equals(candidate.getAttributeValue("name"));
      }
    });
    // The projectName option's value becomes the subclass's name, e.g. "PL".
    projectNameNode.setAttributeValue("value", getProjectName());

    IdeaXMLNode projectKeyNode = node.findFirst(new XMLNodePredicate<IdeaXMLNode>() {
      public boolean accept(IdeaXMLNode ideaXMLNode) {
        return "component".equals(ideaXMLNode.getElementName()) && "ProjectKey".equals(ideaXMLNode.getAttributeValue("name"));
      }
    });
    // ProjectKey is optional: it is removed when present, and otherwise the tree is left as is.
    if(projectKeyNode != null) {
      node.removeChildElement(projectKeyNode);
    }


    // Edit the modules declarations to include all relevant .iml files
    IdeaXMLNode projectModuleManagerNode = node.findFirst(new XMLNodePredicate<IdeaXMLNode>() {
      public boolean accept(IdeaXMLNode candidate) {
        return "component".equals(candidate.getElementName()) && "ProjectModuleManager".equals(candidate.getAttributeValue("name"));
      }
    });

    IdeaXMLNode modulesNode = projectModuleManagerNode.getChildElement(new QName("modules"));

    fillModulesNode(modulesNode);

    // Parse and replace the run/debug configurations
    IdeaXMLNode projectRunConfigurationManagerNode = node.findFirst(new XMLNodePredicate<IdeaXMLNode>() {
      public boolean accept(IdeaXMLNode candidate) {
        return "component".equals(candidate.getElementName()) && "ProjectRunConfigurationManager".equals(candidate.getAttributeValue("name"));
      }
    });


    // Filtering reads the manager's current children, so it must run before they are cleared
    // below, or nothing would be found.
    List<IdeaXMLNode> filteredRunConfigurations = filterRunConfigurations(projectRunConfigurationManagerNode);


    projectRunConfigurationManagerNode.getChildren().clear();

    sortAndEditRunConfigurations(filteredRunConfigurations);    // transformations (ports and parameters) happen after filtering

    // Nodes are re-added in the sorted order, so the output lists run configurations
    // alphabetically by name.
    for (IdeaXMLNode runConfiguration : filteredRunConfigurations) {
      projectRunConfigurationManagerNode.addChild(runConfiguration);
    }

    return node.asUTFString();
  }

  /**
   * Sorts the list in place by its name attribute, using case-sensitive String order. It then
   * rewrites program parameters and working directory only for configurations whose name fits the
   * pattern below; all others keep their original options.
   */
  private void sortAndEditRunConfigurations(List<IdeaXMLNode> filteredRunConfigurations) {
    // sort and set correct ports
    Collections.sort(filteredRunConfigurations, new Comparator<IdeaXMLNode>() {
      public int compare(IdeaXMLNode o1, IdeaXMLNode o2) {
        return o1.getAttributeValue("name").compareTo(o2.getAttributeValue("name"));
      }
    });

    for (IdeaXMLNode configuration : filteredRunConfigurations) {
      String name = configuration.getAttributeValue("name");
      // Must match the whole name: two word characters, optionally followed by " Studio". "PX"
      // gives group 1 "PX" and no group 2, "PX Studio" gives group 2 " Studio", and "All" does not
      // match.
      Pattern pat = Pattern.compile("(\\w\\w)( Studio)?");
      Matcher matcher = pat.matcher(name);
      if (matcher.matches()) {
        // The lowercased code names the app directory, e.g. "PX" becomes "px", which gives
        // "app-px/modules.xml".
        String xx = matcher.group(1).toLowerCase();
        IdeaXMLNode progParams = configuration.findFirst(new XMLNodePredicate<IdeaXMLNode>() {
          public boolean accept(IdeaXMLNode candidate) {
            return "option".equals(candidate.getElementName()) && "PROGRAM_PARAMETERS".equals(candidate.getAttributeValue("name"));
          }
        });
        // Without the Studio suffix the parameters launch the server, with ports read from that
        // app's jetty properties. E.g. with port.url 8080 and port.stop 8081 this gives
        // "-modulesFile app-px/modules.xml -appName px -port 8080 -stopPort 8081 -stopKey gwdev".
        // A non-integer property makes parseInt throw NumberFormatException.
        if (matcher.group(2) == null) {
          int port = Integer.parseInt(ModulePropertyFileUtil.getAppModuleJettyProperty(xx, "port.url"));
          int stopPort = Integer.parseInt(ModulePropertyFileUtil.getAppModuleJettyProperty(xx, "port.stop"));
          progParams.setAttributeValue("value",
                  "-modulesFile app-" + xx + "/modules.xml " +
                  "-appName " + xx + " " +
                  "-port " + port + " " +
                  "-stopPort " + stopPort + " " +
                  "-stopKey gwdev");
        } else {
          // The Studio variant takes no ports and points -studioDir at app-<xx>/<xx>-studio-run,
          // e.g. app-px/px-studio-run.
          progParams.setAttributeValue("value",
                  "-modulesFile app-" + xx + "/modules.xml " +
                  "-studioDir app-" + xx + "/" + xx + "-studio-run " +
                  "-gwdev");
        }
        IdeaXMLNode workingDir = configuration.findFirst(new XMLNodePredicate<IdeaXMLNode>() {
          public boolean accept(IdeaXMLNode candidate) {
            return "option".equals(candidate.getElementName()) && "WORKING_DIRECTORY".equals(candidate.getAttributeValue("name"));
          }
        });
        // Both variants run from the project root.
        workingDir.setAttributeValue("value", "file://$PROJECT_DIR$");
      }


    }

  }

  /**
   * Clears the modules node and refills it from two sources merged into one map, so entries come
   * out sorted by file name.
   */
  private void fillModulesNode(IdeaXMLNode modulesNode) {
    modulesNode.getChildren().clear();
    // Keys compare only by the part of the name before the first dot, so "pl.iml" and "pl.x.iml"
    // are the same key. A later put for such a key keeps the first File and replaces only its
    // group.
    Map<File, String> imlFiles = new TreeMap<File, String>(new Comparator<File>() {
      public int compare(File o1, File o2) {
        String name1 = o1.getName().substring(0, o1.getName().indexOf('.'));
        String name2 = o2.getName().substring(0, o2.getName().indexOf('.'));
        return name1.compareTo(name2);
      }
    });

    for (P4AwareFile rootFile : _rootFiles) {
      // The root file's own directory decides inclusion through its modules.xml, and that
      // directory's name becomes the group.
      TDirectory moduleGroupDir = TFileFactory.physicalDir(rootFile.getParentFile());
      if (includeModulesFile(moduleGroupDir.file("modules.xml"))) {
        imlFiles.put(rootFile, rootFile.getParentFile().getName());   // for some reason, we don't store <Project>/<modulegroup>.iml files in the modules.xml file
      }
    }

    // Each modules.xml known to the module graph that passes the subclass filter contributes one
    // .iml per module, at <module root>/<module name>.iml.
    for (TFile modulesFile : ScriptEnv.get().getModuleGraph().getModuleFiles()) {
      if (includeModulesFile(modulesFile)) {
        for (Module module : ScriptEnv.get().getModuleGraph().getModulesForModulesFile(modulesFile)) {
          File moduleImlFile = new File(module.getRoot().toJavaFile(), module.getName() + ".iml");
          // The group is the name of the directory holding the module root, i.e. the iml's
          // grandparent.
          imlFiles.put(moduleImlFile, moduleImlFile.getParentFile().getParentFile().getName()); // for some reason, the <Project>/<modulegroup>/ xx.modulefile file has the <modulegroup> name, not the project group (e.g. pl)
        }
      }
    }


    for (Map.Entry<File, String> imlFile : imlFiles.entrySet()) {
      // Paths are made relative to the directory holding this .ipr, so the entries resolve against
      // $PROJECT_DIR$.
      String relativePath = FileUtil.getRelativePath(getParentFile(), imlFile.getKey());

      IdeaXMLNode moduleNode = new IdeaXMLNode(new QName("module"));
      moduleNode.setAttributeValue("fileurl", "file://$PROJECT_DIR$/" + relativePath);
      moduleNode.setAttributeValue("filepath", "$PROJECT_DIR$/" + relativePath);
      moduleNode.setAttributeValue("group", imlFile.getValue());

      modulesNode.addChild(moduleNode);
    }
  }

}
