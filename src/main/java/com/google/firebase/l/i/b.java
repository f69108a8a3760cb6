/*
 * A single shared value encoder for strings: it casts the object to String and has d_2 add it to
 * the context unchanged.
 */
package com.google.firebase.l.i;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;

final class b implements ValueEncoder {
  private static final b a = new b();

  private b() {
  }

  public static ValueEncoder b() {
    return a;
  }

  @Override
  public void encode(Object obj, Object context) throws IOException {
    d_2.access$600((String) obj, (ValueEncoderContext) context);
  }
}
