package com.google.firebase.q;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide registry of library versions that are not registered as components.
 */
public class d_2 {
  private static final d_2 a = new d_2();

  private final Set<f_2> b_3 = new HashSet<>();

  d_2() {
  }

  public static d_2 a() {
    return a;
  }

  /**
   * Registers one library under its name and version.
   */
  public void c(String name, String version) {
    synchronized (b_3) {
      b_3.add(new f_2(name, version));
    }
  }

  /**
   * A copy of the registered versions, so a caller may iterate it while others register.
   */
  Set<f_2> b() {
    synchronized (b_3) {
      return Collections.unmodifiableSet(new HashSet<>(b_3));
    }
  }
}
