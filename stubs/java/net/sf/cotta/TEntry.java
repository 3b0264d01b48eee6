// Part of the stand-in for Cotta (net.sf.cotta), which no package registry serves: what a file and a folder share.
package net.sf.cotta;

import java.io.File;

abstract class TEntry {

  final File _file;

  TEntry(File file) {
    _file = file;
  }

  public TDirectory parent() {
    return new TDirectory(_file.getParentFile());
  }

  public File toJavaFile() {
    return _file;
  }

  // equal by path
  @Override
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && _file.equals(((TEntry) o)._file);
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
