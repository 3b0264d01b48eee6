/*
 * Generates the text of a module's .iml file, stored in the module directory as "<name>.iml". Each
 * call builds a fresh module tree from a template and fills in source folders, an exclude folder
 * and order entries. If the file already exists, it is parsed first so that its jar library
 * entries, matched by classes URL, can be reused together with any extra source roots they hold.
 * Order entries come in a fixed order: module dependencies, then resource directories, then jar
 * dependencies sorted by URL.
 */
package com.elnovio.ant.idea;

import com.elnovio.ant.util.P4AwareFile;
import com.elnovio.ant.util.TasksUtil;
import com.elnovio.modules.DependencyType;
import com.elnovio.modules.Module;
import com.elnovio.modules.ModuleGraph;
import com.elnovio.util.FileUtil;

import gw.xml.SimpleXMLNodeFactory;
import gw.xml.XMLParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;

public class ImlFile extends P4AwareFile {

   private final Module _module;
   private final ModuleGraph _depGraph;

   public ImlFile(Module module, ModuleGraph depGraph) {
      super(module.getDir(), module.getName() + ".iml");
      _module = module;
      _depGraph = depGraph;
   }

   public String generateContent() throws IOException {

      ImlNode.Module incumbentModuleNode;
      if (exists()) {
         SimpleXMLNodeFactory<ImlNode> imlNodeFactory = new SimpleXMLNodeFactory<>(ImlNode.NODE_CLASSES);
         // The factory builds typed ImlNode subclasses, so the root is cast to Module. The file
         // must therefore have a module root element.
         incumbentModuleNode = (ImlNode.Module) new XMLParser<ImlNode>(imlNodeFactory).parseFile(this);
      }
      else {
         // Null means there are no earlier entries to reuse.
         incumbentModuleNode = null;
      }

      // Everything except reused jar entries is rebuilt from the template on every call.
      ImlNode.Module moduleNode = ImlNode.Module.createDefault();

      // <content>

      File[] srcDirs = TasksUtil.listMatchingDirs(_module.getDir(), "(\\w+-)*src");

      // The pattern covers names such as "src" or "gs-src". Only the directory's name goes into
      // the URL, so each folder is addressed as a direct child of the module directory.
      for (File srcDir : srcDirs) {
         ImlNode.SourceFolder sourceFolderNode = new ImlNode.SourceFolder();
         sourceFolderNode.setUrl("file://$MODULE_DIR$/" + srcDir.getName());
         sourceFolderNode.setTestSource(false);
         moduleNode.getComponent().getContent().addSourceFolder(sourceFolderNode);
      }

      // String.matches needs a full match, so "pl-run" and "pl-studio-run" qualify but "plx-run"
      // does not. Such modules exclude their whole directory, and all others exclude only "dist".
      if (_module.getName().matches("\\w\\w-run") || _module.getName().matches("\\w\\w-studio-run")) {
         ImlNode.ExcludeFolder excludeFolderNode = new ImlNode.ExcludeFolder();
         excludeFolderNode.setUrl("file://$MODULE_DIR$");
         moduleNode.getComponent().getContent().addExcludeFolder(excludeFolderNode);
      }
      else {
         ImlNode.ExcludeFolder excludeFolderNode = new ImlNode.ExcludeFolder();
         excludeFolderNode.setUrl("file://$MODULE_DIR$/dist");
         moduleNode.getComponent().getContent().addExcludeFolder(excludeFolderNode);
      }

      // <orderEntry>
      List<ImlNode.OrderEntry> orderEntries = new OrderEntryPartitions(incumbentModuleNode).rebuildOrderEntries();
      moduleNode.getComponent().addOrderEntries(orderEntries);

      return moduleNode.asUTFString();
   }

   private class OrderEntryPartitions {
      /**
       * Maps the classes root URL of each old jar or jar-directory library entry to that entry.
       * When two entries share a URL, the later one wins.
       */
      Map<String, ImlNode.OrderEntry> _origJarOrderEntries = new HashMap<>();

      public OrderEntryPartitions(ImlNode.Module incumbentModuleNode) {
         if (incumbentModuleNode != null) {
            for (ImlNode.OrderEntry orderEntry : incumbentModuleNode.getComponent().getOrderEntries()) {
               if (orderEntry.getType().equals("module-library")) {
                  String classesRootUrl = orderEntry.getLibrary().getClasses().getRoot().getUrl();
                  if (orderEntry.getLibrary().getJarDirectory() != null || classesRootUrl.startsWith("jar://")) {
                     _origJarOrderEntries.put(classesRootUrl, orderEntry);
                  }
               }
            }
         }
      }

      /**
       * This order is the order the entries appear in the output.
       */
      public List<ImlNode.OrderEntry> rebuildOrderEntries() {
         List<ImlNode.OrderEntry> list = new ArrayList<>();
         addModuleOrderEntries(list);
         addResourceOrderEntries(list);
         addJarOrderEntries(list);
         return list;
      }

      private void addModuleOrderEntries(List<ImlNode.OrderEntry> list) {
         // Each module dependency becomes a "module" entry whose exported flag follows the
         // dependency.
         for (Module.Dependency dep : _module.getModuleDependencies()) {
            ImlNode.OrderEntry orderEntry = new ImlNode.OrderEntry("module");
            orderEntry.setModuleName(dep.getValue());
            orderEntry.setExported(dep.shouldBeExported());
            list.add(orderEntry);
         }
      }

      private void addResourceOrderEntries(List<ImlNode.OrderEntry> list) {
         // Every matching directory, such as "res" or "gs-res", becomes an exported library with a
         // file URL.
         for (File resDir : TasksUtil.listMatchingDirs(_module.getDir(), ".*res")) {
            ImlNode.OrderEntry orderEntry = ImlNode.OrderEntry.createDefaultModuleLibrary();
            orderEntry.setExported(true);
            orderEntry.getLibrary().getClasses().getRoot().setUrl("file://$MODULE_DIR$/" + resDir.getName());
            list.add(orderEntry);
         }
      }

      private void addJarOrderEntries(List<ImlNode.OrderEntry> list) {
         List<ImlNode.OrderEntry> jarOrderEntries = new ArrayList<>();
         for (Module.JarDependency dep : _module.getJarDependencies()) {
            String relPath;
            String moduleContainingJar = dep.getParentModule();
            // A jar in another module is reached through the path from this module's directory to
            // that module's directory. For example, if that path is "../b" and the jar is
            // "lib/x.jar", the result is "../b/lib/x.jar".
            if (moduleContainingJar.equals(_module.getName())) {
               relPath = dep.getRelPath();
            }
            else {
               File externalModuleDir = _depGraph.get(moduleContainingJar).getDir();
               relPath = FileUtil.getRelativePath(_module.getDir(), externalModuleDir) + "/" + dep.getRelPath();
            }
            boolean isDir = dep.getType() == DependencyType.jardir;
            String url = isDir ? ("file://$MODULE_DIR$/" + relPath) : ("jar://$MODULE_DIR$/" + relPath + "!/");
            ImlNode.OrderEntry orderEntryNode = _origJarOrderEntries.get(url);
            if (orderEntryNode == null) {
               orderEntryNode = ImlNode.OrderEntry.createDefaultModuleLibrary();
            }
            jarOrderEntries.add(orderEntryNode);
            // A reused node still has its exported flag and classes URL overwritten from the
            // current dependency.
            orderEntryNode.setExported(dep.shouldBeExported());
            orderEntryNode.getLibrary().getClasses().getRoot().setUrl(url);
            if (isDir) {
               // setJarDirectory replaces any earlier jarDirectory, and the new one is
               // non-recursive.
               orderEntryNode.getLibrary().setJarDirectory(new ImlNode.JarDirectory());
               orderEntryNode.getLibrary().getJarDirectory().setUrl(url);
               orderEntryNode.getLibrary().getJarDirectory().setRecursive("false");
            }

            List<ImlNode.Root> sourcesRoots = new ArrayList<>();
            for (ImlNode.Root root : orderEntryNode.getLibrary().getSources().getRoots()) {
               // Source roots not named like "gw-...-src.zip" are kept as they are. Matching roots
               // are dropped so the calls below can re-add them, but a matching root outside
               // $EXTSRC$ or $MODULE_DIR$ fails the build.
               if (!root.getUrl().matches(".*/gw-[\\w-]*-src.zip!/")) {
                  sourcesRoots.add(root);
               }
               else if (!root.getUrl().startsWith("jar://$EXTSRC$/") && !root.getUrl().startsWith("jar://$MODULE_DIR$/")) {
                  throw new BuildException("[" + ImlFile.this + "] illegal machine-specific source path: \"" + root.getUrl() + "\"");
               }
            }
            // The filtered list replaces every child of SOURCES.
            orderEntryNode.getLibrary().getSources().setRoots(sourcesRoots);

            if (isDir) {
               File jarDir = new File(_module.getDir(), relPath);
               // For a jar directory, each listed jar gets its own source zip lookup, for example
               // "lib/x.jar" becomes "lib/x-src.zip".
               for (File jar : TasksUtil.listMatchingFiles(jarDir, ".*\\.jar")) {
                  addGwSourceZip(orderEntryNode, relPath + "/" + jar.getName());
               }
            }
            else {
               addGwSourceZip(orderEntryNode, relPath);
            }
         }
         Collections.sort(jarOrderEntries, new Comparator<ImlNode.OrderEntry>() {
            public int compare(ImlNode.OrderEntry o1, ImlNode.OrderEntry o2) {
               return o1.getLibrary().getClasses().getRoot().getUrl().compareTo(o2.getLibrary().getClasses().getRoot().getUrl());
            }
         });
         list.addAll(jarOrderEntries);
      }

      private void addGwSourceZip(ImlNode.OrderEntry orderEntryNode, String jarRelPath) {
         // Only a trailing ".jar" is replaced: "lib/a.jar" becomes "lib/a-src.zip".
         String sourceZipRelPath = jarRelPath.replaceAll("\\.jar$", "-src.zip");
         // A source root is added only when the zip exists relative to the module directory.
         if (new File(_module.getDir(), sourceZipRelPath).exists()) {
            ImlNode.Root sourceRoot = new ImlNode.Root();
            orderEntryNode.getLibrary().getSources().addChild(sourceRoot);
            sourceRoot.setUrl("jar://$MODULE_DIR$/" + sourceZipRelPath + "!/");
         }
      }
   }

}
