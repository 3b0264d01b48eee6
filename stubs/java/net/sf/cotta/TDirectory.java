// Stand-in for Cotta's TDirectory (net.sf.cotta), which no package registry serves: a folder, equal by path.
package net.sf.cotta;

import java.io.File;

public class TDirectory extends TEntry {

  TDirectory(File file) {
    super(file);
  }

  public TFile file(String name) {
    return new TFile(new File(_file, name));
  }

  public String name() {
    return _file.getName();
  }
}
