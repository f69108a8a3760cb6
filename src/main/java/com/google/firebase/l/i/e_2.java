/*
 * Turns an object graph into JSON through a JsonWriter. i picks a writer for each value in a fixed
 * order: a registered object encoder for the exact runtime class, then a registered value encoder,
 * then the built-in JSON types, and last the fallback encoder. Object encoders call back into the
 * named add methods, and each of those writes a field name and then recurses through i. Value
 * encoders call the unnamed add methods. Call r after the last value so the output is flushed
 * through to the Writer.
 */
package com.google.firebase.l.i;

import android.util.Base64;
import android.util.JsonWriter;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * The context of one encode: writes values as JSON through a JsonWriter, objects with the fields
 * their encoder adds, and hands any type without an encoder to the fallback.
 */
final class e_2 implements ObjectEncoderContext, ValueEncoderContext {

  /**
   * Wraps the caller's Writer; r flushes it.
   */
  private final JsonWriter a;

  /**
   * Looked up by exact runtime class, so a subclass does not match its parent's encoder.
   */
  private final Map<Class<?>, ObjectEncoder<?>> b;

  private final Map<Class<?>, ValueEncoder<?>> c;

  /**
   * Takes any object that has no encoder and is not one of the built-in types.
   */
  private final ObjectEncoder<Object> d;

  /**
   * When set, only add(String, Object) leaves out a null field, name included; nulls in arrays,
   * collections and primitive fields are still written.
   */
  private final boolean e;

  e_2(Writer writer, Map<Class<?>, ObjectEncoder<?>> objectEncoders,
      Map<Class<?>, ValueEncoder<?>> valueEncoders, ObjectEncoder<Object> fallback,
      boolean ignoreNullValues) {
    this.a = new JsonWriter(writer);
    this.b = objectEncoders;
    this.c = valueEncoders;
    this.d = fallback;
    this.e = ignoreNullValues;
  }

  /**
   * Writes obj as one JSON value. With inline set, an object's fields go into the object being
   * written instead of a new one.
   */
  @SuppressWarnings("unchecked")
  e_2 i(Object obj, boolean inline) throws IOException {
    // A null is written as JSON null even when null fields are skipped, since that skip happens in
    // add before i is reached.
    if (obj == null) {
      a.nullValue();
      return this;
    }
    // An object encoder wins over a value encoder registered for the same class.
    ObjectEncoder<Object> objectEncoder = (ObjectEncoder<Object>) b.get(obj.getClass());
    if (objectEncoder != null) {
      return k(objectEncoder, obj, inline);
    }
    ValueEncoder<Object> valueEncoder = (ValueEncoder<Object>) c.get(obj.getClass());
    if (valueEncoder != null) {
      valueEncoder.encode(obj, this);
      return this;
    }
    // These built-in cases apply only when no encoder is registered for the class, so a registered
    // encoder overrides, for example, how Strings are written.
    if (obj instanceof Number) {
      a.value((Number) obj);
    } else if (obj instanceof Boolean) {
      a.value((Boolean) obj);
    } else if (obj instanceof String) {
      a.value((String) obj);
    } else if (obj instanceof byte[]) {
      // byte[] is tested before the general array case so it becomes one Base64 string, not an
      // array of numbers.
      add((byte[]) obj);
    } else if (obj.getClass().isArray()) {
      a.beginArray();
      // Array.get boxes primitive elements, so int[]{1, 2} is written as [1,2] through the Number
      // branch.
      for (int n = 0; n < Array.getLength(obj); n++) {
        i(Array.get(obj, n), false);
      }
      a.endArray();
    } else if (obj instanceof Collection) {
      a.beginArray();
      for (Object element : (Collection<?>) obj) {
        i(element, false);
      }
      a.endArray();
    } else if (obj instanceof Map) {
      a.beginObject();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
        // Keys go through String.valueOf, so a null key becomes "null"; values go through add, so
        // null values are dropped when e is set.
        add(String.valueOf(entry.getKey()), entry.getValue());
      }
      a.endObject();
    } else {
      return k(d, obj, inline);
    }
    return this;
  }

  /**
   * Unless inline is set, wraps the encoder's fields in braces; with inline set, the fields join
   * the object already open, so inline(x) inside an encoder merges x's fields with the caller's.
   */
  private e_2 k(ObjectEncoder<Object> encoder, Object obj, boolean inline) throws IOException {
    if (!inline) {
      a.beginObject();
    }
    encoder.encode(obj, this);
    if (!inline) {
      a.endObject();
    }
    return this;
  }

  void r() throws IOException {
    a.flush();
  }

  @Override
  public ObjectEncoderContext add(String name, Object obj) throws IOException {
    if (obj == null && e) {
      return this;
    }
    a.name(name);
    return i(obj, false);
  }

  @Override
  public ObjectEncoderContext add(String name, double value) throws IOException {
    a.name(name).value(value);
    return this;
  }

  @Override
  public ObjectEncoderContext add(String name, int value) throws IOException {
    a.name(name).value(value);
    return this;
  }

  @Override
  public ObjectEncoderContext add(String name, long value) throws IOException {
    a.name(name).value(value);
    return this;
  }

  @Override
  public ObjectEncoderContext add(String name, boolean value) throws IOException {
    a.name(name).value(value);
    return this;
  }

  @Override
  public ObjectEncoderContext add(FieldDescriptor field, Object obj) throws IOException {
    return add(field.getName(), obj);
  }

  @Override
  public ObjectEncoderContext add(FieldDescriptor field, float value) throws IOException {
    // A float is widened to double before it is written.
    return add(field.getName(), (double) value);
  }

  @Override
  public ObjectEncoderContext add(FieldDescriptor field, double value) throws IOException {
    return add(field.getName(), value);
  }

  @Override
  public ObjectEncoderContext add(FieldDescriptor field, int value) throws IOException {
    return add(field.getName(), value);
  }

  @Override
  public ObjectEncoderContext add(FieldDescriptor field, long value) throws IOException {
    return add(field.getName(), value);
  }

  @Override
  public ObjectEncoderContext add(FieldDescriptor field, boolean value) throws IOException {
    return add(field.getName(), value);
  }

  @Override
  public ObjectEncoderContext inline(Object obj) throws IOException {
    return i(obj, true);
  }

  @Override
  public ObjectEncoderContext nested(String name) {
    // Every nested call throws, so any encoder that asks for a nested context fails the whole
    // encode.
    throw new EncodingException("Nested contexts are not supported: " + name);
  }

  @Override
  public ObjectEncoderContext nested(FieldDescriptor field) {
    return nested(field.getName());
  }

  @Override
  public ValueEncoderContext add(String value) throws IOException {
    a.value(value);
    return this;
  }

  @Override
  public ValueEncoderContext add(float value) throws IOException {
    a.value(value);
    return this;
  }

  @Override
  public ValueEncoderContext add(double value) throws IOException {
    a.value(value);
    return this;
  }

  @Override
  public ValueEncoderContext add(int value) throws IOException {
    a.value(value);
    return this;
  }

  @Override
  public ValueEncoderContext add(long value) throws IOException {
    a.value(value);
    return this;
  }

  @Override
  public ValueEncoderContext add(boolean value) throws IOException {
    a.value(value);
    return this;
  }

  @Override
  public ValueEncoderContext add(byte[] value) throws IOException {
    if (value == null) {
      a.nullValue();
    } else {
      // NO_WRAP keeps the Base64 text on one line with no line breaks.
      a.value(Base64.encodeToString(value, Base64.NO_WRAP));
    }
    return this;
  }
}
