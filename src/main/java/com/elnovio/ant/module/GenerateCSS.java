/*
 * Combines each skin's CSS files, found across modules, into trans.css and print_trans.css under
 * destDir/resources/<skin>/css, then substitutes color tokens from properties files. gen walks
 * each module's webresources tree for directories named css and derives a skin name from each
 * path. CSSReplacementData groups these directories per skin in CSSSkinData, and each CSSSkinData
 * writes its own files. An IOException is rethrown as a BuildException.
 */
package com.elnovio.ant.module;

import com.elnovio.ant.util.TasksUtil;
import com.elnovio.modules.Module;

import gw.util.StreamUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Replace;

public class GenerateCSS {

  private final Project _project;
  private final File    _destDir;

  public GenerateCSS(Project project, File destDir) {
    _project = project;
    _destDir = destDir;
  }

  /**
   * Module order matters: each skin keeps only the first gw.css, print.css and print_ext.css met
   * in this loop.
   */
  public void gen(List<Module> modules) {
    try {
      CSSReplacementData cssData = new CSSReplacementData();
      for (Module module : modules) {
        buildDataStructures(cssData, module);
      }
      cssData.createCSSFiles(_destDir);
    } catch (IOException e) {
      throw new BuildException(e);
    }
  }

  /**
   * If a skin name cannot be derived from a directory's path, the directory is reported on
   * standard output and skipped, and the other directories still load.
   */
  private void buildDataStructures(CSSReplacementData cssData, Module module) {
    File[] cssDirs = findCssDirs(getWebresourceRoot(module));
    for (File cssDir : cssDirs) {
      try {
        String skinName = getSkinFromCSSPath(module, cssDir.getAbsolutePath());
        cssData.addCSSDir(cssDir, skinName);
      } catch (Exception e) {
        System.out.println("Invalid CSS directory " + cssDir.getAbsolutePath() + ":  please delete the directory");
      }
    }
  }

  private File getWebresourceRoot(Module module) {
    return new File(module.getDir(), "webresources");
  }

  private String getSkinFromCSSPath(Module module, String path) {
    File root = getWebresourceRoot(module);
    String relativePath = getRelativePath(root, new File(path));
    return getSkinNameFromRelativePath(relativePath);
  }

  /**
   * Drops the leading separator and the trailing "/css". For example, "/blue/css" (length 9) gives
   * substring(1,5) = "blue", and "/a/b/css" gives "a/b". A css directory directly under the root
   * gives "/css", where substring(1,0) throws. The caller catches that.
   */
  private String getSkinNameFromRelativePath(String relativePath) {
    return relativePath.substring(1, relativePath.length() - 4);
  }

  /**
   * A module without a webresources directory yields an empty array.
   */
  private File[] findCssDirs(File rootDir) {
    List<File> dirs = new ArrayList<File>();
    if (rootDir.exists()) {
      findCssDirs(rootDir, dirs);
    }
    return dirs.toArray(new File[dirs.size()]);
  }

  /**
   * Recursion stops at a directory named css, so css directories nested inside another css
   * directory are not collected.
   */
  private void findCssDirs(File rootDir, List<File> dirs) {
    File[] files = rootDir.listFiles();
    for (File file : files) {
      if (file.isDirectory()) {
        if (file.getName().equals("css")) {
          dirs.add(file);
        } else {
          findCssDirs(file, dirs);
        }

      }
    }
  }

  /**
   * Canonical paths resolve links and ".." before the base prefix is cut off. The child must lie
   * under the base, and the result keeps its leading separator.
   */
  private String getRelativePath(File baseDir, File childDir) {
    try {
      String basePath = baseDir.getCanonicalPath();
      String childPath = childDir.getCanonicalPath();
      return childPath.substring(basePath.length());
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The HashMap means the order in which skins are written is not defined.
   */
  private class CSSReplacementData {
    // map of skin name -> CSSSkinData
    private Map<String, CSSSkinData> _skinData = new HashMap<String, CSSSkinData>();

    /**
     * The entry for a skin is created the first time one of its directories is seen.
     */
    public void addCSSDir(File cssDir, String skinName) {
      CSSSkinData data = _skinData.get(skinName);
      if (data == null) {
        data = new CSSSkinData(skinName);
        _skinData.put(skinName, data);
      }
      data.addSourceDirectory(cssDir);
    }

    /**
     * An IOException from one skin stops the remaining skins from being written.
     */
    public void createCSSFiles(File destDir) throws IOException {
      Iterator<CSSSkinData> iterator = _skinData.values().iterator();
      while(iterator.hasNext()) {
        CSSSkinData skin = iterator.next();
        skin.createCSSFiles(destDir);
      }
    }
  }

  /**
   * The base-file lists hold at most one file. The ext and properties lists hold one file from
   * each directory that has one.
   */
  private class CSSSkinData {
    private String _skinName;
    private List<File> _gwFiles = new ArrayList<File>();
    private List<File> _gwExtFiles = new ArrayList<File>();
    private List<File> _printFiles = new ArrayList<File>();
    private List<File> _printExtFiles = new ArrayList<File>();
    private List<File> _propertiesFiles = new ArrayList<File>();
    private List<File> _propertiesExtFiles = new ArrayList<File>();

    public CSSSkinData(String skinName) {
      _skinName = skinName;
    }

    public void addSourceDirectory(File cssDir) {
      // only the first gw.css, print.css and print_ext.css are picked up;
      // gw_ext.css and the color properties files are collected from every directory
      addFileIfExists(cssDir, "gw.css", _gwFiles, false);
      addFileIfExists(cssDir, "gw_ext.css", _gwExtFiles, true);
      addFileIfExists(cssDir, "print.css", _printFiles, false);
      addFileIfExists(cssDir, "print_ext.css", _printExtFiles, false);
      addFileIfExists(cssDir, "css-colors.properties", _propertiesFiles, true);
      addFileIfExists(cssDir, "css-colors_ext.properties", _propertiesExtFiles, true);
    }

    /**
     * With append false, a file is added only while the list is still empty, so the first existing
     * file wins.
     */
    private void addFileIfExists(File cssDir, String name, List<File> list, boolean append) {
      File f = new File(cssDir, name);
      if (f.exists() && (append || list.isEmpty())) {
        list.add(f);
      }
    }

    /**
     * A skin without any gw.css produces nothing, even if it has print.css. Ext files are appended
     * after the base file, so their rules come later in the output. print_trans.css is written
     * even when it has no sources, and is then empty.
     */
    private void createCSSFiles(File destRoot) throws IOException {
      if (!_gwFiles.isEmpty()) {
        _gwFiles.addAll(_gwExtFiles);
        createCSSFile(destRoot, "trans.css", _gwFiles);
        _printFiles.addAll(_printExtFiles);
        createCSSFile(destRoot, "print_trans.css", _printFiles);
      }
    }

    /**
     * The combined file is rebuilt only when it is missing or stale. A stale file is deleted and
     * created again.
     */
    private void createCSSFile(File destRoot, String fileName, Collection<File> sourceFiles) throws IOException {
      File dest = new File(destRoot, "resources/" + _skinName + "/css/" + fileName);
      if (dest.exists()) {
        if ( isUpToDate(dest, sourceFiles)) {
          return;
        } else {
          dest.delete();
        }
      }

      createFile(dest);
      _project.log("Combining " + (sourceFiles.size() + 1) + " files into " + dest, Project.MSG_INFO);
      _project.log("Creating " + dest + " from sources " + sourceFiles + " and colors defined in " + _propertiesFiles, Project.MSG_DEBUG);

      // The writer is closed in the finally block, before the color replacement runs, so the
      // Replace task edits complete content.
      Writer writer = null;
      try {
        writer = StreamUtil.getOutputStreamWriter(new FileOutputStream(dest));
       
        // concatenate
        for (File sourceFile : sourceFiles) {
          concat(sourceFile, writer);
        }
      } finally {
        StreamUtil.close(writer);
      }

      // replace colors
      replaceCSSFile(destRoot, fileName);
    }

    /**
     * Returns false as soon as any source or properties file is newer than the destination. Equal
     * timestamps count as up to date.
     */
    private boolean isUpToDate(File destFile, Collection<File> sourceFiles) {
      long destModificationTime = destFile.lastModified();
      for (File f : sourceFiles) {
        if (f.lastModified() > destModificationTime) {
          return false;
        }
      }
      for (File f : _propertiesFiles) {
        if (f.lastModified() > destModificationTime) {
          return false;
        }
      }
      for (File f : _propertiesExtFiles) {
        if (f.lastModified() > destModificationTime) {
          return false;
        }
      }
      return true;
    }

    /**
     * mkdirs creates any missing resources/<skin>/css directories before the empty file is
     * created.
     */
    private void createFile(File file) throws IOException {
      File parent = file.getParentFile();
      parent.mkdirs();
      file.createNewFile();
    }

    /**
     * Each line is rewritten with "\n", so line endings become "\n" and the last line always ends
     * with one.
     */
    private void concat(File sourceFile, Writer destFileWriter) throws IOException {
      BufferedReader reader = null;
      try {
        reader = new BufferedReader(StreamUtil.getInputStreamReader(new FileInputStream(sourceFile)));
       
        String line;
        while ((line = reader.readLine()) != null) {
          destFileWriter.write(line + "\n");
        }
      } finally {
        StreamUtil.close(reader);
      }
    }

    /**
     * Ext files are applied first: once a token is replaced with an ext value, the generic pass no
     * longer finds that token. For example, if ext maps X to red and generic maps X to blue, the
     * result is red.
     */
    private void replaceCSSFile(File destRoot, String fileName) {
      File dest = new File(destRoot, "resources/" + _skinName + "/css/" + fileName);

      // order the files so that ext overrides generic
      for (File propertiesFile : _propertiesExtFiles) {
        replaceValuesOnFile(dest, propertiesFile);
      }
      for (File propertiesFile : _propertiesFiles) {
        replaceValuesOnFile(dest, propertiesFile);
      }
    }

    /**
     * Runs Ant's Replace task with the properties file as a token-to-value map, editing the
     * destination file in place.
     */
    private void replaceValuesOnFile(File destFile, File propertiesFile) {
      Replace replaceTask = TasksUtil.initTask(_project, new Replace(), "replace-values");
      replaceTask.setFile(destFile);
      replaceTask.setReplaceFilterFile(propertiesFile);
      replaceTask.execute();
    }
  }
}
