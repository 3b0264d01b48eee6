// Stand-in for Cotta's TFile (net.sf.cotta), which no package registry serves: a file, equal by path.
package net.sf.cotta;

import java.io.File;

public class TFile extends TEntry {

  TFile(File file) {
    super(file);
  }

  public boolean exists() {
    return _file.exists();
  }
}
