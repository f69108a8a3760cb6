package com.google.firebase.l.i;

import com.google.firebase.l.f_2;
import com.google.firebase.l.g_2;

import java.io.IOException;

/**
 * Stateless singleton that writes a String value unchanged as a primitive.
 */
final class b implements f_2 {
  private static final b a = new b();

  private b() {
  }

  /**
   * Returns the shared instance; the class holds no state.
   */
  public static f_2 b() {
    return a;
  }

  @Override
  public void a(Object obj, Object context) throws IOException {
    d_2.access$600((String) obj, (g_2) context);
  }
}
