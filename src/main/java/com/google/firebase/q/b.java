/*
 * b() hands out the one instance built when the class loads, and create keeps no state of its own:
 * it returns whatever c_2.access$000 builds from the container.
 */
package com.google.firebase.q;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * Stateless singleton factory of the user agent component.
 */
final class b implements ComponentFactory {
  private static final b a = new b();

  /**
   * A private constructor leaves the static field as the only instance.
   */
  private b() {
  }

  public static ComponentFactory b() {
    return a;
  }

  @Override
  public Object create(ComponentContainer container) {
    return c_2.access$000(container);
  }
}
