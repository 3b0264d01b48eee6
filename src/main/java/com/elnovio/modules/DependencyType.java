package com.elnovio.modules;

/**
 * The type attribute of a modules.xml dependency.
 */
public enum DependencyType {
  /**
   * valueOf reads these names, so the type attribute must match one exactly, case included.
   */
  module, jar, jardir
}
