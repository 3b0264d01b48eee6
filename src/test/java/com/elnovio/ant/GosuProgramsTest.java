/*
 * Runs Gosu program text through Ant builds and checks what comes back: printed output, an error
 * message, properties the program sets, and the global.js and CSS files it generates under
 * build/resources. Each test turns program text into a task with gosu(...), passes it to run or
 * fails, and then inspects _out, a project property or a file read back from the tree. MODULES is
 * a program prefix that binds env and modules, the module list built for ab-run, which GenerateJS
 * and GenerateCSS take as input.
 */
package com.elnovio.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;

class GosuProgramsTest extends AntTreeSupport {

  /**
   * The trailing newline keeps the appended statement on a line of its own, and both defs must
   * stay so the appended code can use env and modules.
   */
  private static final String MODULES = "def env = gw.ant.ScriptEnv.get()\n" +
          "def modules = env.moduleGraph.buildModuleList('ab-run')\n";

  @Test
  void gosuRunsItsProgram() throws IOException {
    run(gosu("print('sum ' + (2 + 3))"));
    // Passing _out as the message prints the whole build log when the check fails.
    assertTrue(_out.contains("sum 5"), _out);
  }

  @Test
  void gosuRethrowsABuildExceptionCause() {
    // The message is compared exactly, so the BuildException thrown inside the program must
    // surface with its own message, not wrapped in other text.
    assertEquals("stop here", fails(gosu("throw new org.apache.tools.ant.BuildException('stop here')")).getMessage());
  }

  @Test
  void topmostJettyPropertyComesFromTheFirstModuleOfTheAppThatDefinesIt() throws IOException {
    Project project = run(gosu("import com.elnovio.ant.module.ModulePropertyFileUtil\n" +
            "def project = gw.ant.ScriptEnv.get().project\n" +
            "project.setProperty('url', ModulePropertyFileUtil.getTopmostJettyProperty('port.url'))\n" +
            "project.setProperty('stop', ModulePropertyFileUtil.getTopmostJettyProperty('port.stop'))"));
    // Each key is looked up on its own, so one assertion pins the value found for one key.
    assertEquals("9090", project.getProperty("url"));
    assertEquals("8081", project.getProperty("stop"));
  }

  @Test
  void generateJSTakesEachFileFromTheFirstModuleAndStripsComments() throws IOException {
    // b.js exists in both ab-run and ab; the expected output keeps only ab-run's copy, the first
    // module in the list built for ab-run.
    write("app-ab/ab-run/webresources/javascript/global/b.js", "// run's\nvar b = 'run';\n");
    write("app-ab/ab/webresources/javascript/global/b.js", "var b = 'ab';\n");
    write("platform/pl-util/webresources/javascript/global/a.js", "/* util */ var a = 1;\n");
    run(gosu(MODULES + "new com.elnovio.ant.module.GenerateJS(env.project, env.buildDir).gen(modules)"));
    assertEquals("///////////////////////////////////////////////////////////\n// BEGIN a.js\n var a = 1;\n\n" +
                 "///////////////////////////////////////////////////////////\n// BEGIN b.js\n\nvar b = 'run';\n\n",
                 read("build/resources/javascript/global.js"));
  }

  @Test
  void generateCSSLetsExtColoursWinAndSkipsAnUpToDateFile() throws IOException {
    write("app-ab/ab/webresources/blue/css/gw.css", "body { color: MAIN; background: BACK; }\n");
    write("app-ab/ab/webresources/blue/css/css-colors.properties", "MAIN=black\nBACK=white\n");
    // css-colors.properties gives MAIN=black and BACK=white; this ext file in pl-util overrides
    // only MAIN.
    File ext = write("platform/pl-util/webresources/blue/css/css-colors_ext.properties", "MAIN=red\n");
    String generate = gosu(MODULES + "new com.elnovio.ant.module.GenerateCSS(env.project, env.buildDir).gen(modules)");
    run(generate);
    // Trace: MAIN becomes red from the ext file, BACK stays white from the base file.
    assertEquals("body { color: red; background: white; }\n", read("build/resources/blue/css/trans.css"));
    assertTrue(new File(_root, "build/resources/blue/css/print_trans.css").exists());

    // Overwriting the output with a marker shows whether the next run regenerates it; since the
    // output is now newer than every input, it is left as "kept".
    File trans = write("build/resources/blue/css/trans.css", "kept\n");
    run(generate);
    assertEquals("kept\n", read("build/resources/blue/css/trans.css"));
    // Moving the ext file's time 10 seconds past the output's makes an input newer, so the next
    // run must regenerate trans.css.
    ext.setLastModified(trans.lastModified() + 10000);
    run(generate);
    assertEquals("body { color: red; background: white; }\n", read("build/resources/blue/css/trans.css"));
  }
}
