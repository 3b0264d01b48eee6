// Stand-in for Cotta's TFile (net.sf.cotta), which no package registry serves: a file, equal by path.
package net.sf.cotta;

import java.io.File;

public class TFile {

  private final File _file;

  TFile(File file) {
    _file = file;
  }

  public TDirectory parent() {
    return new TDirectory(_file.getParentFile());
  }

  public boolean exists() {
    return _file.exists();
  }

  public File toJavaFile() {
    return _file;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TFile && _file.equals(((TFile) o)._file);
  }

  @Override
  public int hashCode() {
    return _file.hashCode();
  }

  @Override
  public String toString() {
    return _file.getPath();
  }
}
