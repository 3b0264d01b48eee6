/*
 * Parses a modules.xml file into a tree of ModulesNode elements and records the file on the root
 * node. getModules then builds a Module for each module child, resolving its folder against the
 * file's folder.
 */
package com.elnovio.modules;

import gw.xml.AbstractXMLNode;
import gw.xml.XMLNodeFactory;
import gw.xml.XMLParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import net.sf.cotta.TFile;
import net.sf.cotta.TFileFactory;

import org.xml.sax.Attributes;

/**
 * An element of a modules.xml file; the root element knows the file it was read from.
 */
public class ModulesNode extends AbstractXMLNode<ModulesNode> {

  private TFile _file;

  public static ModulesNode fromFile(File file) {
    File absoluteFile = file.getAbsoluteFile();
    // Making the path absolute gives a bare name such as "modules.xml" a parent folder.
    return fromFile(TFileFactory.physicalDir(absoluteFile.getParentFile()).file(absoluteFile.getName()));
  }

  public static ModulesNode fromFile(TFile file) {
    // Every element becomes a plain ModulesNode; the parser gives it its name afterwards.
    XMLNodeFactory<ModulesNode> factory = new XMLNodeFactory<ModulesNode>() {
      public ModulesNode createNode(QName qname, ModulesNode parent, Attributes attributes) {
        return new ModulesNode();
      }
    };
    ModulesNode modulesNode = new XMLParser<ModulesNode>(factory).parseFile(file.toJavaFile());
    // Only the returned root gets the file, and getModules needs it to resolve folders.
    modulesNode._file = file;
    return modulesNode;
  }

  public TFile getFile() {
    return _file;
  }

  /**
   * The app's topmost module.
   */
  public String getTarget() {
    return getAttributeValue("target");
  }

  public List<Module> getModules() {
    List<Module> modules = new ArrayList<Module>();
    for (ModulesNode moduleNode : getChildList(new QName("module"))) {
      // Each call builds new Module objects.
      modules.add(new Module(_file.parent(), moduleNode));
    }
    return modules;
  }
}
