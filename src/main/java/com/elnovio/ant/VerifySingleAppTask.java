/*
 * Ant task that fails the build unless the gw.app project property holds exactly one value. An
 * unset property, or any value containing a comma such as "ab,cd", is rejected.
 */
package com.elnovio.ant;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class VerifySingleAppTask extends Task {
  public void execute() throws BuildException {
    String propVal = getProject().getProperty("gw.app");

    // Check to make sure multiple apps are not specified
    if (propVal == null) {
      throw new BuildException("the gw.app property is undefined");
    } else if (propVal.indexOf(',') >= 0) {
      throw new BuildException("only one app can be specified by the gw.app property in order to run the target " + getOwningTarget());
    }
  }
}
