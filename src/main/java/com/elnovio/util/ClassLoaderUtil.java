package com.elnovio.util;

public class ClassLoaderUtil {

  // the class loader that loaded the given class
  public static ClassLoader getMyClassLoader(Class<?> cls) {
    // Null for classes the bootstrap class loader loaded.
    return cls.getClassLoader();
  }
}
