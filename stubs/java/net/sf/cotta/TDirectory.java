// Stand-in for Cotta's TDirectory (net.sf.cotta), which no package registry serves: a folder, equal by path.
package net.sf.cotta;

import java.io.File;

public class TDirectory {

  private final File _file;

  TDirectory(File file) {
    _file = file;
  }

  public TFile file(String name) {
    return new TFile(new File(_file, name));
  }

  public TDirectory parent() {
    return new TDirectory(_file.getParentFile());
  }

  public String name() {
    return _file.getName();
  }

  public File toJavaFile() {
    return _file;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TDirectory && _file.equals(((TDirectory) o)._file);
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
