package com.elnovio.ant.util;

import com.elnovio.ant.P4Add;
import com.elnovio.util.FileUtil;
import com.elnovio.util.diff.lcs.LineBasedLCS;

import gw.ant.ScriptEnv;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.taskdefs.optional.perforce.P4Base;
import org.apache.tools.ant.taskdefs.optional.perforce.P4Edit;

/**
 * Extends java.io.File to include P4 interaction.  If you can create the contents of a file programmatically then you can
 * use this class to reduce the number of file system interactions.
 */
public abstract class P4AwareFile extends File {


  /**
   * A similar constructor to the parent class except that this variant requires a file parent.
   * @param parent The parent directory.
   * @param path The path of the file relative to the parent.
   */
  protected P4AwareFile(File parent, String path) {
    super(parent, path);
  }

  /**
   * Wraps a regular file as a P4AwareFile.
   * @param file the file object to wrap.
   */
  protected P4AwareFile(File file) {
    // Keeps the absolute path, so a relative input is resolved against the current working
    // directory at wrap time.
    super(file.getAbsolutePath());
  }

  /**
   * Implement this method to provide the content to inspect against or to write to the filesystem.
   * @return the content.
   * @throws IOException If the content could not be generated.
   */
  protected abstract String generateContent() throws IOException;

  /**
   * Write the file on the local file system and in p4 as specified with 'generateContent()' by the implementing class.
   * @throws IOException If it has difficulty writing the file.
   */
  public void writeFile() throws IOException {
    String content;

    // Any generation failure, checked or not, is rethrown unchecked, so the declared IOException
    // only comes from reading, writing or p4.
    try {
      content = generateContent();
    }
    catch (Exception e) {
      throw new RuntimeException("Error writing " + getName(), e);
    }

    // Null content means there is nothing to produce; the file is left alone and p4 is not called.
    if (content == null) {
      return;
    } else if (exists()) {
      // Unchanged files are neither opened for edit nor rewritten.
      if (stringDiffersFromFile(content, false)) {
        System.out.println("p4 edit " + this);
        // The p4 edit runs before the write because Perforce normally keeps synced files read-only
        // until they are opened.
        run(new P4Edit(), this);
        FileUtil.write(this, content);
      }
    } else {
      // A new file has to exist on disk before p4 add can pick it up.
      FileUtil.write(this, content);
      System.out.println("p4 add " + this);
      run(new P4Add(), this);
    }
  }

  /**
   * Computes the content of the file and compares it against the file on the file system.
   * @throws IOException If it has difficulty reading the file.
   * @throws DepsFileOutOfSyncException If the written out file and generated file differ.
   */
  public void verifyFile() throws IOException, DepsFileOutOfSyncException {
    String content = generateContent();

    // Null content passes verification without the file ever being read, even if it does not
    // exist.
    if (content != null && stringDiffersFromFile(content, true)) {
        throw new DepsFileOutOfSyncException("generated content differs from existing file " + getAbsolutePath());
      }
    }

  /**
   * Determine if a string value differs from the file.
   * @param expectedContent The generated in memory content provided by the implementing class
   * @param showDiff Whether to display a the difference or not.
   * @return Whether the file content differs from the generated content.
   * @throws IOException Throws an exception if the file could not be read.
   */
  private boolean stringDiffersFromFile(String expectedContent, boolean showDiff) throws IOException {
    if (expectedContent == null) {
      throw new NullPointerException("expectedContent shouldn't be null");
    }

    String actualContent = FileUtil.readFile(this);

    // Exact comparison, so differences only in whitespace or line endings still count.
    if (!expectedContent.equals(actualContent)) {
      if (showDiff) {
        System.out.println("  ============ " + this + " ============");
        showDiff(expectedContent, actualContent);
      }

      return true;
    }
    return false;
  }


  /**
   * Computes a line-based longest common subsequence and displays the diff.
   * @param expectedContent The expected content (from memory).
   * @param actualContent The actual content (from disk).
   */
  private void showDiff(String expectedContent, String actualContent) {
    // split drops trailing empty strings, so content that differs only in trailing newlines is
    // reported as differing yet may show no changed lines.
    String[] expectedContentLines = expectedContent.split("\n");
    String[] actualContentLines = actualContent.split("\n");
    new LineBasedLCS(expectedContentLines, actualContentLines).showDiff(System.err);
  }


  /**
   * Runs the P4 task against the given file.
   * @param p4 the p4 task to execute.
   * @param file the file to run it against
   * @throws IOException if there is a problem getting the canonical path.
   */
  public static void run(P4Base p4, File file) throws IOException {
    // Needs ScriptEnv to have executed already, otherwise get() throws; the task is registered
    // under the name "p4" and initialised before it is configured.
    TasksUtil.initTask(ScriptEnv.get().getProject(), p4, "p4").init();
    p4.setView(file.getCanonicalPath());
    p4.execute();
  }

}
