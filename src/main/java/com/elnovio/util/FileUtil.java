/*
 * Reads and writes whole files as UTF-8 text, computes slash-separated relative paths, and walks a
 * folder tree, handing each file to a FileBlock.
 */
package com.elnovio.util;

import com.elnovio.commons.file.FileBlock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileUtil {

  public static Reader getFileReader(File file) throws IOException {
    // The caller must close the reader.
    return new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
  }

  public static String readFile(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  public static void write(File file, String content) throws IOException {
    // The file is created, or truncated and overwritten.
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
  }

  public static boolean isFile(File file) {
    return file.isFile();
  }

  // the path of "to" relative to the directory "from", separated by '/'
  public static String getRelativePath(File from, File to) {
    // Normalizing both paths keeps "." and ".." segments out of the result; platform/pl-util to
    // platform/pl-lib gives "../pl-lib".
    Path fromPath = from.toPath().toAbsolutePath().normalize();
    Path toPath = to.toPath().toAbsolutePath().normalize();
    // Using '/' on every platform keeps the result usable in the slash-joined paths of .classpath
    // entries.
    return fromPath.relativize(toPath).toString().replace(File.separatorChar, '/');
  }

  // run the block for each file (not directory) in the tree under dir
  public static void eachFileInTree(File dir, FileBlock block) {
    File[] files = dir.listFiles();
    // listFiles returns null for a path that is not a readable folder, so such a path is skipped
    // silently.
    if (files != null) {
      for (File file : files) {
        if (file.isDirectory()) {
          eachFileInTree(file, block);
        } else {
          block.run(file);
        }
      }
    }
  }
}
