package com.google.firebase.n;

import java.util.concurrent.ThreadFactory;

/**
 * Stateless singleton that names the heartbeat executor's threads.
 */
final class c_2 implements ThreadFactory {
  private static final c_2 a = new c_2();

  private c_2() {
  }

  /**
   * Returns the shared instance; the class holds no state.
   */
  public static ThreadFactory a() {
    return a;
  }

  @Override
  public Thread newThread(Runnable runnable) {
    return d_2.access$300(runnable);
  }
}
