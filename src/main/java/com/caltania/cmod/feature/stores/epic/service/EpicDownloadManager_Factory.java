/*
 * Builds EpicDownloadManager objects for Dagger. get() asks the stored EpicManager provider for a
 * value and passes it to newInstance, which calls the constructor, so each get() yields a new
 * EpicDownloadManager.
 */
package com.caltania.cmod.feature.stores.epic.service;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class EpicDownloadManager_Factory implements Factory<EpicDownloadManager> {
  /**
   * Read only inside get(), so the EpicManager is resolved at each call and not when the factory
   * is built.
   */
  private final Provider<EpicManager> epicManagerProvider;

  public EpicDownloadManager_Factory(Provider<EpicManager> epicManagerProvider) {
    this.epicManagerProvider = epicManagerProvider;
  }

  @Override
  public EpicDownloadManager get() {
    return newInstance(epicManagerProvider.get());
  }

  public static EpicDownloadManager_Factory create(
      javax.inject.Provider<EpicManager> epicManagerProvider) {
    return new EpicDownloadManager_Factory(Providers.asDaggerProvider(epicManagerProvider));
  }

  public static EpicDownloadManager_Factory create(Provider<EpicManager> epicManagerProvider) {
    return new EpicDownloadManager_Factory(epicManagerProvider);
  }

  public static EpicDownloadManager newInstance(EpicManager epicManager) {
    return new EpicDownloadManager(epicManager);
  }
}
