package com.elnovio.util;

public class ExceptionUtil {

  // rethrow unchecked exceptions as they are, wrap checked ones
  public static void throwUnchecked(Throwable t) {
    if (t instanceof RuntimeException) {
      throw (RuntimeException) t;
    }
    if (t instanceof Error) {
      throw (Error) t;
    }
    // Checked throwables are wrapped with the original as cause; the method never returns
    // normally.
    throw new RuntimeException(t);
  }
}
