// Stand-in for the Gosu runtime's gw.lang.shell.Gosu, which no package registry serves: the program is run by
// Groovy's GroovyShell instead.
package gw.lang.shell;

import gw.lang.parser.exceptions.IEvaluationException;

import groovy.lang.GroovyShell;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

public class Gosu {

  // runs the program over a class loader of the classpath whose parent is this class's loader
  public static Object evalProgramOrExpression(List<File> classpath, String program) {
    try {
      URL[] urls = new URL[classpath.size()];
      for (int i = 0; i < urls.length; i++) {
        urls[i] = classpath.get(i).toURI().toURL();
      }
      ClassLoader loader = new URLClassLoader(urls, Gosu.class.getClassLoader());
      return new GroovyShell(loader).evaluate(program);
    } catch (MalformedURLException | RuntimeException e) {
      throw new EvaluationException(e);
    }
  }

  private static class EvaluationException extends IEvaluationException {
    EvaluationException(Throwable cause) {
      super(cause);
    }
  }
}
