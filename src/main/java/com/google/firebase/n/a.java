package com.google.firebase.n;

import android.content.Context;

import com.google.firebase.inject.Provider;

/**
 * Provider of the heartbeat storage of one Context.
 */
final class a implements Provider {
  private final Context a;

  private a(Context context) {
    this.a = context;
  }

  public static Provider a(Context context) {
    return new a(context);
  }

  @Override
  public Object get() {
    return d_2.access$100(a);
  }
}
