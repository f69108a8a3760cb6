/*
 * Collects per-class encoders and builds a DataEncoder that writes objects with them through e_2.
 * Each class sits in at most one of two maps, object encoders or value encoders, because
 * registering it in one removes it from the other. String, Boolean and Date value encoders are set
 * up at construction, and types with no entry reach a fallback that throws. The DataEncoder reads
 * the maps, the fallback and the null flag each time it encodes, so registrations and h() calls
 * made after f() still take effect.
 */
package com.google.firebase.l.i;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class d_2 implements com.google.firebase.encoders.config.EncoderConfig {
  /**
   * Default for unmatched types; it always ends in an EncodingException.
   */
  private static final com.google.firebase.encoders.ObjectEncoder<Object> e = a.b();
  private static final ValueEncoder<String> f = com.google.firebase.l.i.b.b();
  private static final ValueEncoder<Boolean> g = c_2.b();
  private static final b h = new b();

  private final Map<Class<?>, com.google.firebase.encoders.ObjectEncoder<?>> a_4 = new HashMap<>();

  private final Map<Class<?>, ValueEncoder<?>> b_3 = new HashMap<>();

  private com.google.firebase.encoders.ObjectEncoder<Object> c = d_2.e;

  private boolean d = false;

  // Writes dates as ISO-8601 strings in UTC.
  private static final class b implements ValueEncoder<Date> {

    private static final DateFormat a;

    static {
      // Locale.US keeps digits and separators fixed whatever the device locale; with UTC set
      // below, a Date at epoch plus 1500 ms formats as 1970-01-01T00:00:01.500Z.
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
      a = simpleDateFormat;
      simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void encode(Date date, ValueEncoderContext context) throws IOException {
      context.add(a.format(date));
    }
  }

  /**
   * Registered through m(), so these three classes start in the value-encoder map; calling l()
   * with the same class would move it to the object map.
   */
  public d_2() {
    m(String.class, f);
    m(Boolean.class, g);
    m(Date.class, h);
  }

  // Fallback used for types without a registered encoder.
  static void access$500(Object obj, com.google.firebase.encoders.ObjectEncoderContext context) {
    // getCanonicalName() can be null for anonymous or local classes, which then reads as "null" in
    // the message.
    throw new com.google.firebase.encoders.EncodingException("Couldn't find encoder for type " + obj.getClass().getCanonicalName());
  }

  static void access$600(String value, ValueEncoderContext context) throws IOException {
    context.add(value);
  }

  static void access$700(Boolean value, ValueEncoderContext context) throws IOException {
    context.add(value);
  }

  @Override
  public com.google.firebase.encoders.config.EncoderConfig registerEncoder(Class cls, com.google.firebase.encoders.ObjectEncoder encoder) {
    l(cls, encoder);
    return this;
  }

  @Override
  public com.google.firebase.encoders.config.EncoderConfig registerEncoder(Class cls, ValueEncoder encoder) {
    m(cls, encoder);
    return this;
  }

  public com.google.firebase.encoders.DataEncoder f() {
    return new com.google.firebase.encoders.DataEncoder() {
      @Override
      public void encode(Object obj, Writer writer) throws IOException {
        // A new e_2 is built per call, so nothing written in one call carries into the next.
        e_2 context = new e_2(writer, d_2.this.a_4, d_2.this.b_3, d_2.this.c, d_2.this.d);
        context.i(obj, false);
        context.r();
      }

      @Override
      public String encode(Object obj) {
        StringWriter stringWriter = new StringWriter();
        // Any IOException is dropped and the text written before it is returned, possibly empty.
        try {
          encode(obj, stringWriter);
        } catch (IOException unused) {
        }
        return stringWriter.toString();
      }
    };
  }

  public d_2 g(com.google.firebase.encoders.config.Configurator config) {
    config.configure(this);
    return this;
  }

  public d_2 h(boolean ignoreNullValues) {
    this.d = ignoreNullValues;
    return this;
  }

  /**
   * Registering a class here overrides any value encoder set for it; the last registration for a
   * class wins.
   */
  public <T> d_2 l(Class<T> cls, com.google.firebase.encoders.ObjectEncoder<? super T> encoder) {
    this.a_4.put(cls, encoder);
    this.b_3.remove(cls);
    return this;
  }

  public <T> d_2 m(Class<T> cls, ValueEncoder<? super T> encoder) {
    this.b_3.put(cls, encoder);
    this.a_4.remove(cls);
    return this;
  }
}
