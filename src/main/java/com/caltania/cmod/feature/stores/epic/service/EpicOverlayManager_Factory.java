/*
 * Builds EpicOverlayManager objects for Dagger from an EpicManager and an EpicDownloadManager.
 * get() resolves the EpicManager provider and then the EpicDownloadManager provider, and passes
 * both values to newInstance, which runs the constructor. Code that already holds both managers
 * can call newInstance directly. Both create overloads return the same kind of factory, and one
 * wraps javax.inject providers first.
 */
package com.caltania.cmod.feature.stores.epic.service;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class EpicOverlayManager_Factory implements Factory<EpicOverlayManager> {
  private final Provider<EpicManager> epicManagerProvider;

  private final Provider<EpicDownloadManager> epicDownloadManagerProvider;

  public EpicOverlayManager_Factory(Provider<EpicManager> epicManagerProvider,
      Provider<EpicDownloadManager> epicDownloadManagerProvider) {
    this.epicManagerProvider = epicManagerProvider;
    this.epicDownloadManagerProvider = epicDownloadManagerProvider;
  }

  @Override
  public EpicOverlayManager get() {
    // Both providers are queried on every call, so whether the managers are shared depends on how
    // those providers are bound, not on this class.
    return newInstance(epicManagerProvider.get(), epicDownloadManagerProvider.get());
  }

  public static EpicOverlayManager_Factory create(
      javax.inject.Provider<EpicManager> epicManagerProvider,
      javax.inject.Provider<EpicDownloadManager> epicDownloadManagerProvider) {
    return new EpicOverlayManager_Factory(Providers.asDaggerProvider(epicManagerProvider), Providers.asDaggerProvider(epicDownloadManagerProvider));
  }

  public static EpicOverlayManager_Factory create(Provider<EpicManager> epicManagerProvider,
      Provider<EpicDownloadManager> epicDownloadManagerProvider) {
    return new EpicOverlayManager_Factory(epicManagerProvider, epicDownloadManagerProvider);
  }

  public static EpicOverlayManager newInstance(EpicManager epicManager,
      EpicDownloadManager epicDownloadManager) {
    return new EpicOverlayManager(epicManager, epicDownloadManager);
  }
}
