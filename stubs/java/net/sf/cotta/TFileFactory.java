// Stand-in for Cotta's TFileFactory (net.sf.cotta), which no package registry serves: physical files only.
package net.sf.cotta;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public class TFileFactory {

  public static TDirectory physicalDir(File dir) {
    try {
      return new TDirectory(dir.getCanonicalFile());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
