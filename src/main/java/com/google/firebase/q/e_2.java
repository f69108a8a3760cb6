package com.google.firebase.q;

public final class e_2 {
  /**
   * Returns null when the class is absent at runtime, so callers must handle null.
   */
  public static String a() {
    try {
      return h.a.f.toString();
    } catch (NoClassDefFoundError unused) {
      return null;
    }
  }
}
