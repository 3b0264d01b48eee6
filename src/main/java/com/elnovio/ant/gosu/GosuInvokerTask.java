/*
 * Runs a Gosu program or expression given as the Ant task's nested text, with a classpath built
 * from the loader that loaded Gosu plus the script environment's classpath. Text is collected
 * first through addText, and execute then builds the classpath and evaluates.
 */
package com.elnovio.ant.gosu;

import com.elnovio.util.ClassLoaderUtil;

import gw.ant.ScriptEnv;
import gw.lang.parser.exceptions.IEvaluationException;
import gw.lang.shell.Gosu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class GosuInvokerTask extends Task {
  private static final String EMPTY_EXPRESSION = "";
  private String _expression = EMPTY_EXPRESSION;

  /**
   * Ant may call this several times, and each chunk is appended after Ant property references in
   * it are replaced.
   */
  public void addText(String expr) {
    this._expression += getProject().replaceProperties(expr);
  }

  @Override
  public void execute() throws BuildException {
    // String concatenation in addText replaces this reference, so the check holds only when no
    // text was ever added.
    if (_expression == EMPTY_EXPRESSION) {
      throw new BuildException("no expression to evaluate");
    }

    final List<File> existingPathElements = new ArrayList<>();

    final ClassLoader classLoader = ClassLoaderUtil.getMyClassLoader(Gosu.class);
    // The classpath can only be read from an AntClassLoader, so any other loader ends the build.
    if (!(classLoader instanceof AntClassLoader)) {
      throw new BuildException("expected to " + Gosu.class.getName() + " to be in an " + AntClassLoader.class.getSimpleName());
    }
    final AntClassLoader antClassLoader = (AntClassLoader) classLoader;
    // The classpath string is split on the platform separator, so "a.jar:b.jar" on Unix gives two
    // entries. Unlike the script entries below, these are added without checking that they exist.
    final String[] classpath = antClassLoader.getClasspath().split(System.getProperty("path.separator"));
    for (String pathElement : classpath) {
      existingPathElements.add(new File(pathElement));
    }

    // Also add the script environment's classpath entries that exist on disk
    for (String pathElement : ScriptEnv.get().getClasspath().list()) {
      if (new File(pathElement).exists()) {
        existingPathElements.add(new File(pathElement));
      }
    }

    try {
      Gosu.evalProgramOrExpression(existingPathElements, _expression);
    } catch (IEvaluationException e) {
      // A BuildException raised inside the script is rethrown unwrapped, so Ant reports the
      // script's own failure. Any other evaluation error propagates unchanged.
      if (e.getCause() != null) {
        if (e.getCause() instanceof BuildException) {
          throw (BuildException) e.getCause();
        }
      }
      throw e;
    } catch (Exception e) {
      // Any other failure is wrapped so Ant sees a BuildException.
      throw new BuildException(e);
    }
  }
}
