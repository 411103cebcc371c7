/*
 * Builds EpicUpdateManager objects for Dagger from an EpicManager and an EpicDownloadManager.
 * get() resolves the two providers in that order and passes the values to newInstance, which runs
 * the constructor, so every get() returns a new EpicUpdateManager. The javax.inject create
 * overload wraps both providers with Providers.asDaggerProvider, and the other overload stores
 * them as given.
 */
package com.caltania.cmod.feature.stores.epic.service;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class EpicUpdateManager_Factory implements Factory<EpicUpdateManager> {
  private final Provider<EpicManager> epicManagerProvider;

  private final Provider<EpicDownloadManager> epicDownloadManagerProvider;

  public EpicUpdateManager_Factory(Provider<EpicManager> epicManagerProvider,
      Provider<EpicDownloadManager> epicDownloadManagerProvider) {
    this.epicManagerProvider = epicManagerProvider;
    this.epicDownloadManagerProvider = epicDownloadManagerProvider;
  }

  @Override
  public EpicUpdateManager get() {
    // The EpicManager provider is resolved before the download one, so if it throws, the second
    // provider is never queried.
    return newInstance(epicManagerProvider.get(), epicDownloadManagerProvider.get());
  }

  public static EpicUpdateManager_Factory create(
      javax.inject.Provider<EpicManager> epicManagerProvider,
      javax.inject.Provider<EpicDownloadManager> epicDownloadManagerProvider) {
    return new EpicUpdateManager_Factory(Providers.asDaggerProvider(epicManagerProvider), Providers.asDaggerProvider(epicDownloadManagerProvider));
  }

  public static EpicUpdateManager_Factory create(Provider<EpicManager> epicManagerProvider,
      Provider<EpicDownloadManager> epicDownloadManagerProvider) {
    return new EpicUpdateManager_Factory(epicManagerProvider, epicDownloadManagerProvider);
  }

  public static EpicUpdateManager newInstance(EpicManager epicManager,
      EpicDownloadManager epicDownloadManager) {
    return new EpicUpdateManager(epicManager, epicDownloadManager);
  }
}
