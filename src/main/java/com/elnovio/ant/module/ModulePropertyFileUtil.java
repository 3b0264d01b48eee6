package com.elnovio.ant.module;

import com.elnovio.modules.Module;
import com.elnovio.util.ExceptionUtil;

import gw.ant.ScriptEnv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

/*
 * These methods read properties from etc/jetty.properties and etc/memory.properties.
 */
public class ModulePropertyFileUtil {
  private static String JETTY_PROPERTIES_RELATIVE_PATH = "etc/jetty.properties";
  private static String MEM_PROPERTIES_RELATIVE_PATH = "etc/memory.properties";

  /**
   * This method looks up the property in the topmost module's etc/jetty.properties.
   */
  public static String getTopmostJettyProperty(String key) {
    return getTopmostProperty(JETTY_PROPERTIES_RELATIVE_PATH, key);
  }

  /**
   * This method looks up the property in the topmost module's etc/memory.properties.
   */
  public static String getTopmostMemoryProperty(String key) {
    return getTopmostProperty(MEM_PROPERTIES_RELATIVE_PATH, key);
  }

  private static String getTopmostProperty(String relativePath, String key) {
    // The order of the module list decides which module's file wins.
    List<Module> modules = ScriptEnv.get().getModuleGraph().buildModuleList(ScriptEnv.get().getModulesNode(ScriptEnv.get().getApp()).getTarget());
    // the first module in the list that defines the key wins
    for(Module mod : modules) {
      Properties props = readFromPropertiesFile(new File(mod.getDir(), relativePath));
      // containsKey means a key defined with an empty value still stops the search.
      if(props.containsKey(key)) {
        return props.getProperty(key);
      }
    }
  
    // Null when no module's file defines the key, including when none has the file.
    return null;
  }
  
  /**
   * This method looks up the property in the specified module's etc/jetty.properties.
   */
  public static String getAppModuleJettyProperty(String xx, String key) {
    return getAppModuleProperty(xx, JETTY_PROPERTIES_RELATIVE_PATH, key);
  }

  private static String getAppModuleProperty(String xx, String relativePath, String key) {
    // A missing file yields an empty set, so the result is null for any key.
    Properties props = readFromPropertiesFile(new File(ScriptEnv.get().getModuleGraph().get(xx).getDir(), relativePath));
    return props.getProperty(key);
  }

  /**
   * A missing file yields empty properties; one that vanishes before it is opened does too. Other
   * read errors are rethrown unchecked.
   */
  private static Properties readFromPropertiesFile(File file) {
    Properties props = new Properties();
    if (file.exists()) {
      FileInputStream ins = null;
      try {
        ins = new FileInputStream(file);
        props.load(ins);
      } catch (FileNotFoundException e) {
        return props;
      } catch (IOException e) {
        ExceptionUtil.throwUnchecked(e);
      } finally {
        if (ins != null) {
          try {
            ins.close();
          } catch (IOException e) {
            ExceptionUtil.throwUnchecked(e);
          }
        }
      }
    }
    return props;
  }
}
