package com.google.firebase.q;

/**
 * One library's name and version, as the user agent lists it.
 */
public final class f_2 {
  private final String a;

  private final String b_3;

  public f_2(String name, String version) {
    this.a = name;
    this.b_3 = version;
  }

  public String b() {
    return a;
  }

  public String c() {
    return b_3;
  }
}
