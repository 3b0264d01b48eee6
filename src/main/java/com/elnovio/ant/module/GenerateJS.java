/*
 * Concatenates the .js files found directly in each module's webresources/javascript/global
 * directory into one resources/javascript/global.js under destDir. If several modules provide the
 * same file path, the copy from the first module in the list is used. global.js is rewritten only
 * when it is missing or a chosen source is newer. Files are written sorted by name, ignoring case,
 * each behind a banner. I/O and null-pointer failures are rethrown as a BuildException.
 */
package com.elnovio.ant.module;

import com.elnovio.modules.Module;
import com.elnovio.util.FileUtil;

import gw.util.StreamUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.filters.StripJavaComments;

public class GenerateJS {

  private final Project _project;
  private final File    _destDir;
  private boolean _stripComments = true;

  public GenerateJS(Project project, File destDir) {
    _project = project;
    _destDir = destDir;
  }

  public void gen(List<Module> modules) {
    Writer writer = null;
    try {
      File global = new File(_destDir, "resources/javascript/global.js");

      // When global.js is missing, checkFiles stays false, which forces a full rebuild.
      long globalDate = -1;
      boolean checkFiles = false;
      if ( global.exists() ) {
        checkFiles = true;
        globalDate = global.lastModified();
      }

      // a linked hash map keeps the copy from the first module that provides each file path
      LinkedHashMap<String, File> fileMap = new LinkedHashMap<String, File>();
      for (Module module : modules) {
        for (String jsFilePath : getModuleJSFiles(module)) {
          File file = new File(module.getDir(), jsFilePath);
          // the same file path may come from several modules - so only add one
          // copy of the file and drop the rest
          if ( !fileMap.containsKey(jsFilePath) ) {
            // compare dates
            if ( checkFiles ) {
              // Once a source is newer, checkFiles stays false for good. Only the first copy of
              // each path is compared. For example, global.js at time 100 and a source at 150
              // trigger a rebuild.
              if ( globalDate < file.lastModified() ) {
                checkFiles = false;
              }
            }
            fileMap.put(jsFilePath, file);
          }
        }
      }

      if ( !checkFiles ) {
        // ensure that sorting by name is done here
        List<File> fileList = new ArrayList<File>(fileMap.values());
        Collections.sort(fileList,  new Comparator<File>() {
          public int compare(File o1, File o2) {
            return o1.getName().compareToIgnoreCase(o2.getName());
          }
        });

        // instead of accumulating the file handles all day -- at max we will use
        // one extra file handle beyond the sources

        _project.log("Combining " + fileList.size() + " JavaScript files into " + global,  Project.MSG_INFO);
        // Creates missing parent directories. The FileOutputStream below then truncates any
        // previous content.
        createFile(global);
        writer = new BufferedWriter(StreamUtil.getOutputStreamWriter(new FileOutputStream(global)));
        for (File file : fileList) {
          _project.log("Appending JavaScript file " + file + " to " + global, Project.MSG_DEBUG);
          writer.write("///////////////////////////////////////////////////////////\n");
          writer.write("// BEGIN " + file.getName() + "\n");
          concat(file, writer);
        }
      } else {
        System.out.println("JavaScript files are up to date - nothing to copy");
      }

    }
    catch (NullPointerException | IOException e) {
      throw new BuildException(e);
    } finally {
      try {
        StreamUtil.close(writer);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Only files directly inside the directory are taken, not its subdirectories. The returned
   * relative paths become the keys that detect duplicates across modules.
   */
  private List<String> getModuleJSFiles(Module module) {
    List<String> jsFiles = new ArrayList<String>();
    // add all files in the webresources/javascript/global directory
    String partialPath = "webresources/javascript/global";
    File  jsGlobalDir = new File(module.getDir(), partialPath);
    if ( jsGlobalDir.exists() && jsGlobalDir.isDirectory() ) {
      for ( File file : jsGlobalDir.listFiles() )
        if ( FileUtil.isFile(file) && file.getName().endsWith(".js") ) {
          jsFiles.add(partialPath + "/" + file.getName());
        }
    }
    return jsFiles;
  }

  private void createFile(File file) throws IOException {
    File parent = file.getParentFile();
    parent.mkdirs();
    file.createNewFile();
  }

  private void concat(File sourceFile, Writer destFileWriter) throws IOException {
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(StreamUtil.getInputStreamReader(new FileInputStream(sourceFile)));

      // _stripComments is never reassigned in this class, so the comment-stripping branch is the
      // one taken.
      if ( _stripComments ) {
        StripJavaComments stripJavaComments = new StripJavaComments(reader);
        int c = -1;
        while((c = stripJavaComments.read()) != -1) {
          destFileWriter.write(c);
        }
        destFileWriter.write('\n');
      } else {
        String line;
        while ((line = reader.readLine()) != null) {
          destFileWriter.write(line + "\n");
        }
      }
    } finally {
      StreamUtil.close(reader);
    }
  }
}
