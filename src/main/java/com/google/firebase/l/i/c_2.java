package com.google.firebase.l.i;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;

/**
 * Stateless singleton that writes a Boolean value as a JSON boolean.
 */
final class c_2 implements ValueEncoder {
  private static final c_2 a = new c_2();

  private c_2() {
  }

  /**
   * Returns the shared instance; the class holds no state.
   */
  public static ValueEncoder b() {
    return a;
  }

  @Override
  public void encode(Object obj, Object context) throws IOException {
    d_2.access$700((Boolean) obj, (ValueEncoderContext) context);
  }
}
