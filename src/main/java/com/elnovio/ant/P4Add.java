package com.elnovio.ant;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.optional.perforce.P4Base;
import org.apache.tools.ant.taskdefs.optional.perforce.SimpleP4OutputHandler;

/**
 * Opens the files of its view in Perforce for add, as P4Edit opens them for edit.
 */
public class P4Add extends P4Base {

  public void execute() throws BuildException {
    // Without a view, p4 add would get no file arguments, so the task fails before running
    // Perforce.
    if (P4View == null) {
      throw new BuildException("No view specified to add");
    }
    execP4Command("-s add " + P4CmdOpts + " " + P4View, new SimpleP4OutputHandler(this));
  }
}
