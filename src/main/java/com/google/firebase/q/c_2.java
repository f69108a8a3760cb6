/*
 * Builds a user-agent string of name/version pairs: the injected f_2 set is joined once at
 * construction, and the entries from registrar d_2.a() are joined again on each getUserAgent call
 * and appended after a space.
 */
package com.google.firebase.q;

import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements com.google.firebase.platforminfo.UserAgentPublisher {

  private final String a;

  private final d_2 b_3;

  c_2(Set<f_2> set, d_2 registrar) {
    this.a = d(set);
    this.b_3 = registrar;
  }

  public static com.google.firebase.components.Component<com.google.firebase.platforminfo.UserAgentPublisher> b() {
    com.google.firebase.components.Component.Builder builder = com.google.firebase.components.Component.builder(com.google.firebase.platforminfo.UserAgentPublisher.class);
    builder.add(Dependency.setOf(f_2.class));
    builder.factory(b.b());
    return builder.build();
  }

  static com.google.firebase.platforminfo.UserAgentPublisher access$000(com.google.firebase.components.ComponentContainer container) {
    return new c_2(container.setOf(f_2.class), d_2.a());
  }

  // Joins the entries as "name/version", separated by spaces.
  private static String d(Set<f_2> set) {
    StringBuilder sb = new StringBuilder();
    Iterator<f_2> iterator = set.iterator();
    while (iterator.hasNext()) {
      f_2 libraryVersion = iterator.next();
      sb.append(libraryVersion.b());
      sb.append('/');
      sb.append(libraryVersion.c());
      // The space goes only between entries, so a/1 and b/2 give "a/1 b/2" and an empty set gives
      // ""; order follows the set's iterator.
      if (iterator.hasNext()) {
        sb.append(' ');
      }
    }
    return sb.toString();
  }

  @Override
  public String getUserAgent() {
    // With no registrar entries the cached string is returned as is, avoiding a trailing space.
    if (this.b_3.b().isEmpty()) {
      return this.a;
    }
    return this.a + ' ' + d(this.b_3.b());
  }
}
