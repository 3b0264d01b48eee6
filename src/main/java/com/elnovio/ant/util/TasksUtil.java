/*
 * Helpers for writing Ant tasks. They provide attribute checks that fail the build with a
 * BuildException naming the attribute, directory listings filtered by regex and sorted by path, a
 * recursive file collector, and attachment of tasks and components to a project. listMatchingDirs
 * relies on getFilesInTree to drop directories that have no files anywhere below them.
 */
package com.elnovio.ant.util;

import com.google.common.base.Functions;
import com.google.common.collect.Ordering;
import com.elnovio.commons.file.FileBlock;
import com.elnovio.util.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectComponent;
import org.apache.tools.ant.Task;

// common utility functions useful for implementing tasks
public class TasksUtil {

  // validate that a path exists and is the right kind of file
  public static void validateFile(File file, String attrName, boolean isDirectory) throws BuildException {
    // The checks run in order, so a null attribute is reported as unset before its existence or
    // kind is tested.
    if (file == null) {
      throw new BuildException("attribute " + attrName + " must be set");
    }

    if (!file.exists()) {
      throw new BuildException("path " + file + " specified for " + attrName + " does not exist");
    }

    if (isDirectory && !file.isDirectory()) {
      throw new BuildException("path " + file + " specified for " + attrName + " must be a directory");
    }
    if (!isDirectory && !FileUtil.isFile(file)) {
      throw new BuildException("path " + file + " specified for " + attrName + " must be a file");
    }
  }

  public static void validateString(String strAttr, String attrName) {
    if (strAttr == null) {
      throw new BuildException("attribute \"" + attrName + "\" must be set");
    }
  }

  // list non-empty sub-directories of a directory which match the given regex
  public static File[] listMatchingDirs(File dir, final String regex) {
    File[] matchingDirs = dir.listFiles(new FileFilter() {
      @Override
      public boolean accept(File file) {
        // matches() requires the whole name to match the regex, not just part of it, and the tree
        // walk runs last so only directories that pass the cheaper checks are scanned.
        return file.isDirectory() &&
                file.getName().matches(regex) &&
                getFilesInTree(file).size() > 0;
      }
    });

    // guard against listFiles returning null
    if (matchingDirs == null) {
      matchingDirs = new File[0];
    }

    // Sorting by the path string gives an order that does not depend on listFiles; it is plain
    // string order, so "m10" comes before "m2".
    Arrays.sort(matchingDirs, Ordering.natural().onResultOf(Functions.toStringFunction()));

    return matchingDirs;
  }

  // list files within a directory which match the given regex
  public static File[] listMatchingFiles(File dir, final String regex) {
    File[] matchingFiles = dir.listFiles(new FileFilter() {
      @Override
      public boolean accept(File file) {
        return FileUtil.isFile(file) && file.getName().matches(regex);
      }
    });

    // guard against listFiles returning null
    if (matchingFiles == null) {
      matchingFiles = new File[0];
    }

    // Uses the same path-string ordering as listMatchingDirs, so callers get both kinds of listing
    // in a consistent order.
    Arrays.sort(matchingFiles, Ordering.natural().onResultOf(Functions.toStringFunction()));

    return matchingFiles;
  }

  // get list of files in directory tree
  public static List<File> getFilesInTree(File dir) {
    final List<File> files = new ArrayList<File>();
    // Each file the walk visits is appended in visit order; if the walk visits nothing, the
    // returned list is empty.
    FileUtil.eachFileInTree(dir, new FileBlock() {
      public void run(File file) {
        files.add(file);
      }
    });
    return files;
  }

  /**
   * Attaches the task to the project and sets the name Ant uses for it, returning the same
   * instance so a caller can create, initialize and use it in one expression.
   */
  public static final <T extends Task> T initTask(Project project, T task, String taskName) {
    initComponent(project, task);
    task.setTaskName(taskName);
    return task;
  }

  public static final <T extends ProjectComponent> T initComponent(Project project, T comp) {
    comp.setProject(project);
    return comp;
  }

}
