/*
 * Drives the ideafiles, eclipseprojects and dotfile tasks over the module tree under _root. Each
 * test first runs a task with genfiles='true' to write files, checks their text, and then runs the
 * same task with genfiles='false', which must pass against what was just written or, when a file
 * was edited in between, fail with a BuildException. New files show up in _out as "[p4] <path> -
 * opened for add" lines, with the canonical path.
 */
package com.elnovio.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.junit.jupiter.api.Test;

class IdeFilesTasksTest extends AntTreeSupport {

  @Test
  void ideaFilesAreWrittenOpenedForAddAndThenVerify() throws IOException {
    run("<ideafiles rootdir='.' genfiles='true'/>");
    assertTrue(_out.contains("[p4] " + _root.getCanonicalPath() + "/app-ab/ab/ab.iml - opened for add"), _out);
    String ab = read("app-ab/ab/ab.iml");
    // Paths in the module file are written relative to $MODULE_DIR$, so the file does not depend
    // on where the tree sits.
    assertTrue(ab.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<module relativePaths=\"true\""), ab);
    assertTrue(ab.contains("    <output url=\"file://$MODULE_DIR$/classes\" />\n"), ab);
    assertTrue(ab.contains("      <sourceFolder url=\"file://$MODULE_DIR$/src\" isTestSource=\"false\" />\n"), ab);
    // One contains spanning both lines pins the order: pl-util comes first and is marked exported
    // with an empty value, pl-hidden follows without the attribute.
    assertTrue(ab.contains("    <orderEntry type=\"module\" module-name=\"pl-util\" exported=\"\" />\n" +
                           "    <orderEntry type=\"module\" module-name=\"pl-hidden\" />\n"), ab);
    assertTrue(ab.endsWith("</module>\n\n"), ab);
    // pl-util's jar directory points into the sibling module pl-lib and is not recursive.
    assertTrue(read("platform/pl-util/pl-util.iml").contains(
            "        <jarDirectory url=\"file://$MODULE_DIR$/../pl-lib/lib\" recursive=\"false\" />\n"));
    // The app-level module file excludes the nested ab-run folder, so its files are not claimed
    // twice.
    assertTrue(read("app-ab/app-ab.iml").contains("      <excludeFolder url=\"file://$MODULE_DIR$/ab-run\" />\n"));

    // Passes only if no exception is thrown, that is, only if the files just generated match what
    // verification expects.
    run("<ideafiles rootdir='.' genfiles='false'/>");
  }

  @Test
  void iprFilesListTheirModulesAndRunConfigurationsWithJettyPorts() throws IOException {
    // PL.ipr and PF.ipr start empty and are filled by the run, while All.ipr is read without
    // having been written here first.
    write("PL.ipr", "");
    write("PF.ipr", "");
    run("<ideafiles rootdir='.' genfiles='true'/>");
    String all = read("All.ipr");
    assertTrue(all.contains("<option name=\"projectName\" value=\"All\" />"), all);
    assertTrue(all.contains("<module fileurl=\"file://$PROJECT_DIR$/app-ab/ab/ab.iml\" " +
                            "filepath=\"$PROJECT_DIR$/app-ab/ab/ab.iml\" group=\"app-ab\" />"), all);
    assertTrue(all.contains("<component name=\"ProjectRootManager\" version=\"2\" />"), all);
    // The AB run configuration must precede AB Studio in All.ipr.
    assertTrue(all.indexOf("name=\"AB\"") < all.indexOf("name=\"AB Studio\""), all);
    assertTrue(all.contains("value=\"-modulesFile app-ab/modules.xml -appName ab -port 8080 -stopPort 8081 -stopKey gwdev\""), all);
    assertTrue(all.contains("value=\"-modulesFile app-ab/modules.xml -studioDir app-ab/ab-studio-run -gwdev\""), all);
    // px gets its own ports, 8180 and 8181, next to ab's 8080 and 8081.
    assertTrue(all.contains("-appName px -port 8180 -stopPort 8181"), all);
    assertTrue(all.contains("<option name=\"WORKING_DIRECTORY\" value=\"file://$PROJECT_DIR$\" />"), all);

    String pl = read("PL.ipr");
    assertTrue(pl.contains("value=\"PL\""), pl);
    // PL holds platform and px modules and run configurations, none from app-ab.
    assertTrue(pl.contains("platform/pl-util/pl-util.iml") && pl.contains("app-px/px/px.iml"), pl);
    assertFalse(pl.contains("app-ab"), pl);
    assertTrue(pl.contains("name=\"PX\"") && !pl.contains("name=\"AB"), pl);
    String pf = read("PF.ipr");
    // PF gets no modules and no run configurations, written as self-closed elements.
    assertTrue(pf.contains("value=\"PF\"") && pf.contains("<modules />"), pf);
    assertTrue(pf.contains("<component name=\"ProjectRunConfigurationManager\" />"), pf);

    run("<ideafiles rootdir='.' genfiles='false'/>");
  }

  @Test
  void imlFileKeepsAJarEntrysRootsButRefusesAMachineSpecificSourcePath() throws IOException {
    run("<ideafiles rootdir='.' genfiles='true'/>");
    String ab = read("app-ab/ab/ab.iml");
    // Fills the empty JAVADOC and SOURCES placeholders with one root each, so the next run shows
    // whether hand-added roots survive.
    write("app-ab/ab/ab.iml", ab.replace("<JAVADOC />", "<JAVADOC><root url=\"http://docs/ab\" /></JAVADOC>")
            .replace("<SOURCES />", "<SOURCES><root url=\"jar://$MODULE_DIR$/lib/ab-sources.jar!/\" /></SOURCES>"));
    run("<ideafiles rootdir='.' genfiles='true'/>");
    ab = read("app-ab/ab/ab.iml");
    // The kept root is rewritten with the file's indentation, one element per line.
    assertTrue(ab.contains("        <JAVADOC>\n          <root url=\"http://docs/ab\" />\n        </JAVADOC>\n"), ab);
    assertTrue(ab.contains("<root url=\"jar://$MODULE_DIR$/lib/ab-sources.jar!/\" />"), ab);

    write("app-ab/ab/ab.iml", ab.replace("$MODULE_DIR$/lib/ab-sources.jar", "/home/me/gw-ab-src.zip"));
    BuildException e = fails("<ideafiles rootdir='.' genfiles='false'/>");
    assertTrue(e.getMessage().endsWith("illegal machine-specific source path: \"jar:///home/me/gw-ab-src.zip!/\""), e.getMessage());
  }

  @Test
  void eclipseProjectsAreWrittenAndPluginManifestsLoseTheirGwBundles() throws IOException {
    // Require-Bundle spans two lines, with " org.eclipse.ui" as a continuation line.
    String manifest = "Manifest-Version: 1.0\nBundle-SymbolicName: pl.util\nRequire-Bundle: gw.core,\n org.eclipse.ui\n";
    write("platform/pl-util/META-INF/MANIFEST.MF", manifest);
    String plainManifest = "Manifest-Version: 1.0\nRequire-Bundle: org.eclipse.ui,\n org.eclipse.core\n";
    write("platform/pl-lib/META-INF/MANIFEST.MF", plainManifest);
    run("<eclipseprojects rootdir='.' genfiles='true'/>");

    assertTrue(_out.contains("/platform/pl-util/.classpath - opened for add"), _out);
    // Exact .classpath: source folder, JRE and plugin containers, pl-lib as an exported project,
    // res as an exported lib, pl-lib's two jars and the classes output.
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<classpath>\n" +
                 "\t<classpathentry kind=\"src\" path=\"src\"/>\n" +
                 "\t<classpathentry kind=\"con\" path=\"org.eclipse.jdt.launching.JRE_CONTAINER\"/>\n" +
                 "\t<classpathentry kind=\"con\" path=\"org.eclipse.pde.core.requiredPlugins\"/>\n" +
                 "\t<classpathentry exported=\"true\" kind=\"src\" path=\"/pl-lib\"/>\n" +
                 "\t<classpathentry exported=\"true\" kind=\"lib\" path=\"res\"/>\n" +
                 "\t<classpathentry kind=\"lib\" path=\"../pl-lib/lib/a.jar\"/>\n" +
                 "\t<classpathentry kind=\"lib\" path=\"../pl-lib/lib/b.jar\"/>\n" +
                 "\t<classpathentry kind=\"output\" path=\"classes\"/>\n</classpath>\n",
                 read("platform/pl-util/.classpath"));
    assertTrue(read("platform/pl-util/.project").contains("<nature>org.eclipse.pde.PluginNature</nature>"));
    assertTrue(read("app-ab/ab/.classpath").contains("\t<classpathentry kind=\"lib\" path=\"lib/ab.jar\"/>\n"));
    assertEquals("classes\ndist\n", read("app-ab/ab/.p4ignore"));
    // Dropping gw.core also removes its line break and the continuation indent, leaving
    // "Require-Bundle: org.eclipse.ui" on one line; a manifest with no gw bundle stays byte for
    // byte the same.
    assertEquals(manifest.replace("gw.core,\n org.eclipse.ui", "org.eclipse.ui"), read("platform/pl-util/META-INF/MANIFEST.MF"));
    assertEquals(plainManifest, read("platform/pl-lib/META-INF/MANIFEST.MF"));

    run("<eclipseprojects rootdir='.' genfiles='false'/>");
  }

  @Test
  void dotFileIsWrittenAndVerifyShowsTheChangedLines() throws IOException {
    run("<dotfile rootdir='.' genfiles='true'/>");
    String dot = read("app-ab/modules.dot");
    // One line per dependency edge, each indented by two spaces.
    assertEquals("digraph G {\n  \"ab\" -> \"pl-util\";\n  \"ab\" -> \"pl-hidden\";\n  \"ab-run\" -> \"ab\";\n}\n", dot);

    // Changes one edge and adds an extra newline after the closing brace, so verification must
    // fail.
    write("app-ab/modules.dot", dot.replace("\"ab-run\" -> \"ab\"", "\"ab-run\" -> \"x\"").replace("}", "}\n"));
    BuildException e = fails("<dotfile rootdir='.' genfiles='false'/>");
    assertTrue(e.getMessage().startsWith("modules.xml file is out of sync with Graphviz dot file"), e.getMessage());
    // The diff printed to the log starts at the first "============" separator.
    String diff = _out.substring(_out.indexOf("============"));
    // "+" marks the generated line and "-" the line in the file, each followed by the line's own
    // indent.
    assertTrue(diff.contains("\n+   \"ab-run\" -> \"ab\";\n-   \"ab-run\" -> \"x\";\n"), diff);
    // Unchanged lines are not shown, and the extra newline after the brace does not bring "}" into
    // the diff.
    assertFalse(diff.contains("pl-util") || diff.contains("}"), diff);
  }
}
