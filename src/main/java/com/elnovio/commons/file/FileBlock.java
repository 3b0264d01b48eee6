package com.elnovio.commons.file;

import java.io.File;

/**
 * A block of code run once for each file.
 */
public interface FileBlock {

  /**
   * eachFileInTree passes only entries that are not directories.
   */
  void run(File file);
}
