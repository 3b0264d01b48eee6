/*
 * Works out where a module's compiled classes and distribution output go, choosing between the
 * module's own directory and the shared build directory based on an Ant property.
 */
package com.elnovio.ant.util;

import com.elnovio.modules.Module;

import gw.ant.ScriptEnv;

import java.io.File;

public class ModuleCompilationUtil {
  public static File getClassesDir(Module module) {
    final String outside = ScriptEnv.get().getProject().getProperty("gw.build.modules.outside");
    // Only the exact string "true" moves output outside; an unset property or any other value
    // keeps it under the module directory.
    if ("true".equals(outside)) {
      // Test and production modules of the same name are kept apart, e.g. test module core maps to
      // <build>/modules/classes/test/core.
      String prodOrTest = module.isTestSource() ? "test" : "production";
      return new File(ScriptEnv.get().getBuildDir(), "modules/classes/" + prodOrTest + "/" + module.getName());
    }
    return new File(module.getDir(), "classes");
  }

  public static File getDistDir(Module module) {
    final String outside = ScriptEnv.get().getProject().getProperty("gw.build.modules.outside");
    if ("true".equals(outside)) {
      return new File(ScriptEnv.get().getBuildDir(), "modules/dist/" + module.getName());
    }
    return new File(module.getDir(), "dist");
  }

}
