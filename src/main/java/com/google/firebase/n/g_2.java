package com.google.firebase.n;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Heartbeat storage: remembers in SharedPreferences when each SDK's heartbeat and the global one
 * were last sent, so that each is sent at most once a day.
 */
class g_2 {
  private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

  private static final String GLOBAL = "fire-global";

  private static g_2 a;

  private final SharedPreferences b;

  private g_2(Context context) {
    this.b = context.getSharedPreferences("FirebaseAppHeartBeat", Context.MODE_PRIVATE);
  }

  static synchronized g_2 a(Context context) {
    if (a == null) {
      a = new g_2(context);
    }
    return a;
  }

  // Due when nothing is stored under the key or the stored time is at least a day older; a due
  // heartbeat stores millis.
  private synchronized boolean e(String key, long millis) {
    if (b.contains(key) && millis - b.getLong(key, 0) < DAY_MILLIS) {
      return false;
    }
    b.edit().putLong(key, millis).apply();
    return true;
  }

  boolean d(String tag, long millis) {
    return e(tag, millis);
  }

  boolean c(long millis) {
    return e(GLOBAL, millis);
  }
}
