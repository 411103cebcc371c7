/*
 * Supplies GOGManifestParser objects through the no-argument constructor. The factory holds no
 * state, so create() always returns one shared factory, while get() still builds a new parser on
 * each call.
 */
package com.caltania.cmod.feature.stores.gog.api;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class GOGManifestParser_Factory implements Factory<GOGManifestParser> {
  @Override
  public GOGManifestParser get() {
    return newInstance();
  }

  public static GOGManifestParser_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static GOGManifestParser newInstance() {
    return new GOGManifestParser();
  }

  // The holder class is initialized by the JVM on the first create() call, which makes the shared
  // factory lazy and thread-safe without locking.
  private static final class InstanceHolder {
    static final GOGManifestParser_Factory INSTANCE = new GOGManifestParser_Factory();
  }
}
