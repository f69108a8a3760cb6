/*
 * A single shared object encoder that hands every object to d_2's fallback, which throws an
 * EncodingException naming the object's class.
 */
package com.google.firebase.l.i;

final class a implements com.google.firebase.encoders.ObjectEncoder {
  private static final a a = new a();

  private a() {
  }

  public static com.google.firebase.encoders.ObjectEncoder b() {
    return a;
  }

  @Override
  public void encode(Object obj, Object context) {
    d_2.access$500(obj, (com.google.firebase.encoders.ObjectEncoderContext) context);
    throw null;
  }
}
