/*
 * Before each test, writes a small development tree into a fresh temporary folder: two modules.xml
 * folders, an app folder that apps leaves out, jars, sources, property files, classes folders and
 * a project file with run configurations. run prefixes the script environment task to the given
 * tasks, and runTarget writes them into target t of a new build.xml and executes it through Ant.
 * Everything printed or logged during a run is captured into _out for assertions, while read and
 * write reach files in the tree.
 */
package com.elnovio.ant;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.Ordering;

import gw.ant.ScriptEnv;

import groovy.lang.GroovyShell;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.StringJoiner;

import org.apache.oro.text.perl.Perl5Util;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.taskdefs.optional.perforce.P4Base;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Builds a small development tree in a temporary folder and runs the tasks in it through Ant, which loads them
 * from the antlib with the classpath that target/lib holds.
 */
public abstract class AntTreeSupport {

  /**
   * Prefixed to every run: the tree root is the temporary folder, the apps attribute names ab, and
   * the dirset matches platform, app-ab and app-px.
   */
  static final String SCRIPTENV = "<scriptenv rootdir='.' builddir='build' apps='ab'>" +
          "<dirset dir='.' includes='platform,app-*'/><classpath/></scriptenv>";

  /**
   * JUnit gives each test a new folder and removes it afterwards.
   */
  @TempDir
  protected File _root;
  // what the run printed and logged
  protected String _out = "";

  @BeforeEach
  void writeTree() throws IOException {
    // pl-lib depends back on ab, closing the cycle ab, pl-util, pl-lib, ab; pl-util's jardir
    // points into pl-lib's lib folder, and pl-hidden lives in folder hidden.
    write("platform/modules.xml", "<modules>\n" +
            "  <module name='pl-lib'>\n" +
            "    <dependency type='jar' exported='true'>lib/a.jar</dependency>\n" +
            "    <dependency>ab</dependency>\n" +
            "  </module>\n" +
            "  <module name='pl-util'>\n" +
            "    <dependency exported='true'>pl-lib</dependency>\n" +
            "    <dependency type='jardir' module='pl-lib'>lib</dependency>\n" +
            "  </module>\n" +
            "  <module name='pl-hidden' dir='hidden'/>\n" +
            "</modules>");
    // ab exports pl-util but not pl-hidden, and ab-run depends on ab.
    write("app-ab/modules.xml", "<modules target='ab-run'>\n" +
            "  <module name='ab'>\n" +
            "    <dependency exported='true'>pl-util</dependency>\n" +
            "    <dependency>pl-hidden</dependency>\n" +
            "    <dependency type='jar'>lib/ab.jar</dependency>\n" +
            "  </module>\n" +
            "  <module name='ab-run'><dependency>ab</dependency></module>\n" +
            "</modules>");
    write("app-px/modules.xml", "<modules target='px'><module name='px'/></modules>");
    // These two jars fill pl-lib/lib, which pl-util's jardir dependency expands.
    write("platform/pl-lib/lib/b.jar", "b");
    write("platform/pl-lib/lib/a.jar", "a");
    write("platform/pl-util/src/Util.java", "class Util {}");
    write("platform/pl-util/res/util.properties", "a=b");
    write("app-ab/ab/src/Ab.java", "class Ab {}");
    write("app-ab/ab/lib/ab.jar", "ab");
    write("app-ab/ab/etc/jetty.properties", "port.url=8080\nport.stop=8081\n");
    write("app-ab/ab-run/etc/jetty.properties", "port.url=9090\n");
    write("app-px/px/etc/jetty.properties", "port.url=8180\nport.stop=8181\n");
    // Classes folders are made for the modules of platform and app-ab only; px gets none.
    for (String module : new String[]{"platform/pl-lib", "platform/pl-util", "platform/hidden", "app-ab/ab", "app-ab/ab-run"}) {
      new File(_root, module + "/classes").mkdirs();
    }
    // A project file with three application run configurations, PX, AB Studio and AB, each with
    // empty parameters and working directory.
    write("All.ipr", "<?xml version='1.0' encoding='UTF-8'?>\n<project version='4'>\n" +
            "  <component name='ProjectDetails'><option name='projectName' value='x'/></component>\n" +
            "  <component name='ProjectModuleManager'><modules/></component>\n" +
            "  <component name='ProjectRootManager' version='2'/>\n" +
            "  <component name='ProjectRunConfigurationManager'>\n" + configuration("PX") + configuration("AB Studio") +
            configuration("AB") + "  </component>\n</project>\n");
  }

  private static String configuration(String name) {
    return "    <configuration name='" + name + "' type='Application'>\n" +
           "      <option name='PROGRAM_PARAMETERS' value=''/>\n" +
           "      <option name='WORKING_DIRECTORY' value=''/>\n" +
           "    </configuration>\n";
  }

  protected File write(String path, String content) throws IOException {
    File file = new File(_root, path);
    // Parent folders are created, so any path in the tree can be written.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  protected String read(String path) throws IOException {
    return new String(Files.readAllBytes(new File(_root, path).toPath()), StandardCharsets.UTF_8);
  }

  // runs the script environment, then the given tasks
  protected Project run(String tasks) throws IOException {
    return runTarget(SCRIPTENV + tasks);
  }

  protected BuildException fails(String tasks) {
    // The test fails unless a BuildException is thrown; the exception is returned so its message
    // can be checked.
    return assertThrows(BuildException.class, () -> run(tasks));
  }

  protected static String gosu(String program) {
    // CDATA lets the program contain < and & without escaping.
    return "<gosu><![CDATA[" + program + "]]></gosu>";
  }

  protected Project runTarget(String tasks) throws IOException {
    // build.xml is rewritten on each run; the taskdef loads the antlib resource from the classpath
    // that antlibClasspath builds.
    File buildFile = write("build.xml", "<project>" +
            "<taskdef resource='com/elnovio/ant/antlib.xml' classpath='" + antlibClasspath() + "' reverseloader='true'/>" +
            "<target name='t'>" + tasks + "</target></project>");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PrintStream capture = new PrintStream(bytes, true, StandardCharsets.UTF_8);
    PrintStream out = System.out;
    PrintStream err = System.err;
    // Redirecting the standard streams catches output that tasks print directly as well as what
    // the logger writes; both streams are restored in finally.
    System.setOut(capture);
    System.setErr(capture);
    try {
      Project project = new Project();
      DefaultLogger logger = new DefaultLogger();
      logger.setOutputPrintStream(capture);
      logger.setErrorPrintStream(capture);
      // INFO level leaves verbose and debug messages out of _out.
      logger.setMessageOutputLevel(Project.MSG_INFO);
      project.addBuildListener(logger);
      project.init();
      // The base folder is the temporary root, so relative paths such as rootdir='.' resolve
      // inside the tree.
      project.setBaseDir(_root);
      ProjectHelper.configureProject(project, buildFile);
      project.executeTarget("t");
      return project;
    } finally {
      System.setOut(out);
      System.setErr(err);
      // _out is set even when the target fails, so tests that use fails can inspect it too.
      _out = bytes.toString(StandardCharsets.UTF_8);
    }
  }

  // the project's classes and its runtime dependencies, as target/lib holds them
  private static String antlibClasspath() {
    StringJoiner classpath = new StringJoiner(File.pathSeparator);
    for (Class<?> c : new Class<?>[]{ScriptEnv.class, GroovyShell.class, Ordering.class, P4Base.class, Perl5Util.class}) {
      // Each class's code source is the jar or class folder that holds it, so the five classes
      // bring in their libraries.
      classpath.add(new File(c.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath());
    }
    return classpath.toString();
  }
}
