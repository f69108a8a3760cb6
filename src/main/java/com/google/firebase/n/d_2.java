package com.google.firebase.n;

import android.content.Context;

import com.google.firebase.components.q;
import com.google.firebase.components.w;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Reports heartbeat state from storage; the executor is held but not used in this class.
 */
public class d_2 implements f_2 {

  private static final ThreadFactory c = c_2.a();

  private final Executor b_3;

  private com.google.firebase.o.b<g_2> a_4;

  d_2(Context context, Set<e_2> set) {
    // Core size 0, max 1, unbounded queue: tasks run one at a time on a single thread that ends
    // after 30 idle seconds.
    this(new w(a.a(context)), set, new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue(), c));
  }

  /**
   * Component definition: needs a Context and the set of e_2 entries.
   */
  public static com.google.firebase.components.d_2<f_2> b() {
    com.google.firebase.components.d_2.b builder = com.google.firebase.components.d_2.a(f_2.class);
    builder.b(q.i(Context.class));
    builder.b(q.j(e_2.class));
    builder.e(b.b());
    return builder.c();
  }

  static f_2 access$000(com.google.firebase.components.e_2 container) {
    return new d_2(container.a(Context.class), container.d(e_2.class));
  }

  static g_2 access$100(Context context) {
    return g_2.a(context);
  }

  static Thread access$300(Runnable runnable) {
    return new Thread(runnable, "heartbeat-information-executor");
  }

  @Override
  public f_2.a a(String str) {
    // One timestamp feeds both checks, so they judge the same instant.
    long currentTimeMillis = System.currentTimeMillis();
    boolean sdk = this.a_4.get().d(str, currentTimeMillis);
    boolean global = this.a_4.get().c(currentTimeMillis);
    // Both true gives COMBINED, only global gives GLOBAL, only sdk gives SDK, neither gives NONE.
    return (sdk && global) ? f_2.a.COMBINED : global ? f_2.a.GLOBAL : sdk ? f_2.a.SDK : f_2.a.NONE;
  }

  d_2(com.google.firebase.o.b<g_2> storage, Set<e_2> set, Executor executor) {
    this.a_4 = storage;
    this.b_3 = executor;
  }
}
