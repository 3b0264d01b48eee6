/*
 * Per-module .p4ignore in the module directory, whose content is always the entries classes and
 * dist, one per line.
 */
package com.elnovio.ant.eclipse;

import com.elnovio.ant.util.P4AwareFile;
import com.elnovio.modules.Module;

public class EclipseP4IgnoreFile extends P4AwareFile {

  public EclipseP4IgnoreFile(Module module) {
    super(module.getDir(), ".p4ignore");
  }

  @Override
  public String generateContent() {
    return "classes\n" +
           "dist\n";
  }
}
