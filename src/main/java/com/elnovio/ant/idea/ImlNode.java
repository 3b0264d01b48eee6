/*
 * Typed XML nodes for the elements of a module file. Each subclass returns its element name from
 * getDefaultQName and exposes typed getters and setters over its children and attributes.
 * Templates for a new module and a new module library are parsed from strings with a factory built
 * from NODE_CLASSES, and ImlFile parses existing files the same way. Child lookups go by class, so
 * the tree must hold these subclasses, not plain nodes.
 */
package com.elnovio.ant.idea;

import gw.xml.SimpleXMLNodeFactory;
import gw.xml.XMLParser;

import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

public abstract class ImlNode extends IdeaXMLNode {

   /**
    * The factory built from this list is what lets parsed nodes be cast to Module or OrderEntry,
    * as createDefault and ImlFile do.
    */
   static final List<Class<? extends ImlNode>> NODE_CLASSES = Arrays.asList(
      Module.class,
      Component.class,
      Content.class,
      SourceFolder.class,
      ExcludeFolder.class,
      OrderEntry.class,
      Library.class,
      Classes.class,
      Javadoc.class,
      Sources.class,
      JarDirectory.class,
      Root.class);

   protected ImlNode() {
   }

   public static class Module extends ImlNode {

      public static Module createDefault() {
         // The template sets the output directories to "classes", the content root to the module
         // directory, and adds the inherited JDK and source folder entries. ImlFile adds its own
         // content children and order entries to this tree.
         String def = "" +
                 "<module relativePaths=\"true\" type=\"JAVA_MODULE\" version=\"4\">\n" +
                 "  <component name=\"NewModuleRootManager\" inherit-compiler-output=\"false\">\n" +
                 "    <output url=\"file://$MODULE_DIR$/classes\" />" +
                          "    <output-test url=\"file://$MODULE_DIR$/classes\" />" +
                          "    <exclude-output />\n" +
                 "    <content url=\"file://$MODULE_DIR$\" />" +
                          "    <orderEntry type=\"inheritedJdk\" />\n" +
                 "    <orderEntry type=\"sourceFolder\" forTests=\"false\" />\n" +
                 "  </component>\n" +
                 "</module>\n";
         XMLParser<ImlNode> parser = new XMLParser<>(new SimpleXMLNodeFactory<ImlNode>(NODE_CLASSES));
         // The template's root is <module>, so the cast holds.
         return (Module) parser.parseString(def, "template");
      }

      public QName getDefaultQName() {
         return new QName("module");
      }

      public Component getComponent() {
         return getChildElement(Component.class);
      }
   }
   public static class Component extends ImlNode {

      public QName getDefaultQName() {
         return new QName("component");
      }

      public Content getContent() {
         return getChildElement(Content.class);
      }

      public List<OrderEntry> getOrderEntries() {
         return getChildList(OrderEntry.class);
      }

      /**
       * Entries are added one by one in list order.
       */
      public void addOrderEntries(List<OrderEntry> orderEntries) {
         for (OrderEntry orderEntry : orderEntries)
            addChild(orderEntry);
      }
   }
   public static class Content extends ImlNode {

      public QName getDefaultQName() {
         return new QName("content");
      }

      public List<SourceFolder> getSourceFolders() {
         return getChildList(SourceFolder.class);
      }

      public void addSourceFolder(SourceFolder sourceFolder) {
         addChild(sourceFolder);
      }

      public List<ExcludeFolder> getExcludeFolders() {
         return getChildList(ExcludeFolder.class);
      }

      public void addExcludeFolder(ExcludeFolder excludeFolder) {
         addChild(excludeFolder);
      }
   }
   public static class SourceFolder extends ImlNode {
      public static final String URL = "url";
      public static final String IS_TEST_SOURCE = "isTestSource";

      public QName getDefaultQName() {
         return new QName("sourceFolder");
      }

      public void setUrl(String url) {
         setAttributeValue(URL, url);
      }

      public void setTestSource(boolean isTestSource) {
         // The value is written as "true" or "false".
         setAttributeValue(IS_TEST_SOURCE, Boolean.toString(isTestSource));
      }
   }
   public static class ExcludeFolder extends ImlNode {
      public static final String URL = "url";

      public QName getDefaultQName() {
         return new QName("excludeFolder");
      }
      
      public void setUrl(String url) {
         setAttributeValue(URL, url);
      }
   }
   public static class OrderEntry extends ImlNode {
      private static final String EXPORTED = "exported";
      private static final String MODULE_NAME = "module-name";
      private static final String TYPE = "type";

      public static OrderEntry createDefaultModuleLibrary() {
         // The template gives empty CLASSES, JAVADOC and SOURCES children. Classes.getRoot creates
         // the root lazily, so callers can set a URL on it straight away.
         String def = "" +
                 "<orderEntry type=\"module-library\">\n" +
                 "      <library>\n" +
                 "        <CLASSES />\n" +
                 "        <JAVADOC />\n" +
                 "        <SOURCES />\n" +
                 "      </library>\n" +
                 "    </orderEntry>\n";
         XMLParser<ImlNode> parser = new XMLParser<>(new SimpleXMLNodeFactory<ImlNode>(NODE_CLASSES));
         return (OrderEntry) parser.parseString(def, "template");
      }

      public OrderEntry() {
      }

      public OrderEntry(String type) {
         this();
         setAttributeValue(TYPE, type);
      }

      public QName getDefaultQName() {
         return new QName("orderEntry");
      }

      public Library getLibrary() {
         return getChildElement(Library.class);
      }

      public String getType() {
         return getAttributeValue(TYPE);
      }

      public void setExported(boolean exported) {
         // Export is marked by an empty-valued attribute. False passes null rather than "false".
         setAttributeValue(EXPORTED, exported ? "" : null);
      }
      
      public void setModuleName(String moduleName) {
         setAttributeValue(MODULE_NAME, moduleName);
      }
   }
   public static class Library extends ImlNode {

      public QName getDefaultQName() {
         return new QName("library");
      }

      public Classes getClasses() {
         return getChildElement(Classes.class);
      }

      public Javadoc getJavadoc() {
         return getChildElement(Javadoc.class);
      }

      public Sources getSources() {
         return getChildElement(Sources.class);
      }

      public JarDirectory getJarDirectory() {
         return getChildElement(JarDirectory.class);
      }

      public void setJarDirectory(JarDirectory jarDirNode) {
         // Removing the old child first leaves at most one jarDirectory when this setter is used.
         if (getJarDirectory() != null)
            removeChildElement(getJarDirectory());
         addChild(jarDirNode);
      }
   }
   public static class Classes extends ImlNode {

      public QName getDefaultQName() {
         return new QName("CLASSES");
      }

      public Root getRoot() {
         Root root = getChildElement(Root.class);
         // A missing root is created and attached, so getRoot never returns null and the
         // template's empty CLASSES can take a URL.
         if (root == null) {
            root = new Root();
            addChild(root);
         }
         return root;
      }
   }
   public static class Javadoc extends ImlNode {

      public QName getDefaultQName() {
         return new QName("JAVADOC");
      }
   }
   public static class Sources extends ImlNode {

      public QName getDefaultQName() {
         return new QName("SOURCES");
      }

      public List<Root> getRoots() {
         return getChildList(Root.class);
      }

      public void setRoots(List<Root> roots) {
         // Every child of SOURCES is cleared, not only root elements, before the given roots are
         // added in order.
         getChildren().clear();
         for (Root root : roots) {
            addChild(root);
         }
      }
   }
   public static class Root extends ImlNode {
      private static final String URL = "url";

      public QName getDefaultQName() {
         return new QName("root");
      }

      public String getUrl() {
         return getAttributeValue(URL);
      }

      public void setUrl(String url) {
         setAttributeValue(URL, url);
      }
   }
   public static class JarDirectory extends ImlNode {
      private static final String URL = "url";
      private static final String RECURSIVE = "recursive";

      public QName getDefaultQName() {
         return new QName("jarDirectory");
      }

      public void setUrl(String url) {
         setAttributeValue(URL, url);
      }

      /**
       * The value is passed as text, for example "false" from ImlFile.
       */
      public void setRecursive(String recursive) {
         setAttributeValue(RECURSIVE, recursive);
      }
   }
}
