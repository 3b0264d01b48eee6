/*
 * Builds a module from one module element of a modules.xml file. It reads the name, the folder,
 * the test flag and the dependencies, and sorts the dependencies into module dependencies and jar
 * dependencies by their type. The getters hand out the module's own lists rather than copies.
 * Modules order by name.
 */
package com.elnovio.modules;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import net.sf.cotta.TDirectory;
import net.sf.cotta.TFileFactory;

/**
 * A module declared in a modules.xml file; its folder is relative to that file's folder.
 */
public class Module implements Comparable<Module> {

  private final String _name;
  private final TDirectory _root;
  private final boolean _testSource;
  private final List<Dependency> _moduleDependencies = new ArrayList<Dependency>();
  private final List<JarDependency> _jarDependencies = new ArrayList<JarDependency>();

  Module(TDirectory modulesFileDir, ModulesNode moduleNode) {
    _name = moduleNode.getAttributeValue("name");
    String dir = moduleNode.getAttributeValue("dir");
    // Without a dir attribute, the folder takes the module's name; pl-hidden with dir='hidden'
    // resolves to platform/hidden.
    _root = TFileFactory.physicalDir(new File(modulesFileDir.toJavaFile(), dir != null ? dir : _name));
    // Only the exact text "true" sets the flag, and an absent attribute gives false; the exported
    // flag below follows the same rule.
    _testSource = "true".equals(moduleNode.getAttributeValue("test"));
    for (ModulesNode dependencyNode : moduleNode.getChildList(new QName("dependency"))) {
      String typeName = dependencyNode.getAttributeValue("type");
      // A missing type means a module dependency, and a type name outside the enum makes valueOf
      // throw IllegalArgumentException.
      DependencyType type = typeName != null ? DependencyType.valueOf(typeName) : DependencyType.module;
      // The text is trimmed so that padding around it does not spoil the later match against
      // module names.
      String value = dependencyNode.getText().trim();
      boolean exported = "true".equals(dependencyNode.getAttributeValue("exported"));
      if (type == DependencyType.module) {
        _moduleDependencies.add(new Dependency(value, exported, type));
      } else {
        String parentModule = dependencyNode.getAttributeValue("module");
        // Without a module attribute, the jar belongs to this module; "lib/a.jar" in pl-lib gets
        // pl-lib as its parent.
        _jarDependencies.add(new JarDependency(value, exported, type, parentModule != null ? parentModule : _name));
      }
    }
  }

  public String getName() {
    return _name;
  }

  public File getDir() {
    return _root.toJavaFile();
  }

  public TDirectory getRoot() {
    return _root;
  }

  public File getManifestFile() {
    return new File(getDir(), "META-INF/MANIFEST.MF");
  }

  /**
   * A module counts as a plugin exactly when META-INF/MANIFEST.MF exists in its folder.
   */
  public boolean isPlugin() {
    return getManifestFile().exists();
  }

  public boolean isTestSource() {
    return _testSource;
  }

  public List<Dependency> getModuleDependencies() {
    return _moduleDependencies;
  }

  public List<JarDependency> getJarDependencies() {
    return _jarDependencies;
  }

  @Override
  public int compareTo(Module other) {
    // Ordering uses only the name, in case-sensitive String order.
    return _name.compareTo(other._name);
  }

  @Override
  public String toString() {
    return _name;
  }

  /**
   * The value is a module name for module dependencies and a path for jar dependencies.
   */
  public static class Dependency {
    private final String _value;
    private final boolean _exported;
    private final DependencyType _type;

    Dependency(String value, boolean exported, DependencyType type) {
      _value = value;
      _exported = exported;
      _type = type;
    }

    public String getValue() {
      return _value;
    }

    public boolean shouldBeExported() {
      return _exported;
    }

    public DependencyType getType() {
      return _type;
    }
  }

  public static class JarDependency extends Dependency {
    private final String _parentModule;

    /**
     * The path is stored as the inherited value, which getRelPath returns.
     */
    JarDependency(String relPath, boolean exported, DependencyType type, String parentModule) {
      super(relPath, exported, type);
      _parentModule = parentModule;
    }

    /**
     * The module whose folder holds the jar or jar folder.
     */
    public String getParentModule() {
      return _parentModule;
    }

    public String getRelPath() {
      return getValue();
    }
  }
}
