/*
 * Builds EpicVerifyManager objects for Dagger, which needs both the EpicManager and the
 * EpicDownloadManager. get() resolves those providers in that order and hands the values to
 * newInstance, which calls the constructor. Code that already holds both managers can call
 * newInstance itself and skip the providers. The two create overloads differ only in that one
 * wraps javax.inject providers with Providers.asDaggerProvider.
 */
package com.caltania.cmod.feature.stores.epic.service;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class EpicVerifyManager_Factory implements Factory<EpicVerifyManager> {
  private final Provider<EpicManager> epicManagerProvider;

  private final Provider<EpicDownloadManager> epicDownloadManagerProvider;

  public EpicVerifyManager_Factory(Provider<EpicManager> epicManagerProvider,
      Provider<EpicDownloadManager> epicDownloadManagerProvider) {
    this.epicManagerProvider = epicManagerProvider;
    this.epicDownloadManagerProvider = epicDownloadManagerProvider;
  }

  @Override
  public EpicVerifyManager get() {
    // Nothing is cached here, so each call builds a separate EpicVerifyManager even when the
    // providers return the same managers.
    return newInstance(epicManagerProvider.get(), epicDownloadManagerProvider.get());
  }

  public static EpicVerifyManager_Factory create(
      javax.inject.Provider<EpicManager> epicManagerProvider,
      javax.inject.Provider<EpicDownloadManager> epicDownloadManagerProvider) {
    return new EpicVerifyManager_Factory(Providers.asDaggerProvider(epicManagerProvider), Providers.asDaggerProvider(epicDownloadManagerProvider));
  }

  public static EpicVerifyManager_Factory create(Provider<EpicManager> epicManagerProvider,
      Provider<EpicDownloadManager> epicDownloadManagerProvider) {
    return new EpicVerifyManager_Factory(epicManagerProvider, epicDownloadManagerProvider);
  }

  public static EpicVerifyManager newInstance(EpicManager epicManager,
      EpicDownloadManager epicDownloadManager) {
    return new EpicVerifyManager(epicManager, epicDownloadManager);
  }
}
