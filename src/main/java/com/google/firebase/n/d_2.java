/*
 * Tells the platform whether an SDK-specific heartbeat, a global heartbeat, both or neither are
 * due for a caller tag, by asking g_2 storage with the current time. The storage sits behind a
 * Lazy provider, so obtaining it is deferred until getHeartBeatCode needs it. The component
 * declared in b() needs a Context and a set of HeartBeatConsumer, and its factory builds this
 * class through access$000.
 */
package com.google.firebase.n;

import android.content.Context;

import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class d_2 implements com.google.firebase.heartbeatinfo.HeartBeatInfo {

  private static final ThreadFactory c = c_2.a();

  private final Executor b_3;

  private com.google.firebase.inject.Provider<g_2> a_4;

  d_2(Context context, Set<com.google.firebase.heartbeatinfo.HeartBeatConsumer> set) {
    // At most one worker thread, idle threads ending after 30 seconds, and an unbounded queue so
    // tasks wait rather than being rejected.
    this(new Lazy(a.a(context)), set, new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue(), c));
  }

  public static com.google.firebase.components.Component<com.google.firebase.heartbeatinfo.HeartBeatInfo> b() {
    com.google.firebase.components.Component.Builder builder = com.google.firebase.components.Component.builder(com.google.firebase.heartbeatinfo.HeartBeatInfo.class);
    builder.add(Dependency.required(Context.class));
    builder.add(Dependency.setOf(com.google.firebase.heartbeatinfo.HeartBeatConsumer.class));
    builder.factory(b.b());
    return builder.build();
  }

  static com.google.firebase.heartbeatinfo.HeartBeatInfo access$000(com.google.firebase.components.ComponentContainer container) {
    return new d_2(container.get(Context.class), container.setOf(com.google.firebase.heartbeatinfo.HeartBeatConsumer.class));
  }

  static g_2 access$100(Context context) {
    return g_2.a(context);
  }

  static Thread access$300(Runnable runnable) {
    return new Thread(runnable, "heartbeat-information-executor");
  }

  @Override
  public com.google.firebase.heartbeatinfo.HeartBeatInfo.HeartBeat getHeartBeatCode(String str) {
    long currentTimeMillis = System.currentTimeMillis();
    // Both checks use the same timestamp; for example sdk true and global false gives SDK, and
    // both true gives COMBINED.
    boolean sdk = this.a_4.get().d(str, currentTimeMillis);
    boolean global = this.a_4.get().c(currentTimeMillis);
    return (sdk && global) ? HeartBeat.COMBINED : global ? HeartBeat.GLOBAL : sdk ? HeartBeat.SDK : HeartBeat.NONE;
  }

  d_2(com.google.firebase.inject.Provider<g_2> storage, Set<com.google.firebase.heartbeatinfo.HeartBeatConsumer> set, Executor executor) {
    this.a_4 = storage;
    this.b_3 = executor;
  }
}
