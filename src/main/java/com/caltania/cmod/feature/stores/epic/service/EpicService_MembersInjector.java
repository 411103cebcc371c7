/*
 * Fills the five manager fields of an EpicService that already exists and does not construct it.
 * injectMembers takes one value from each stored provider in a fixed order: EpicManager, download,
 * verify, update, overlay. It assigns each value through the matching static inject method, which
 * writes the field directly. The static methods can also be called alone to set one field, so the
 * fields they write must stay non-private and in this package.
 */
package com.caltania.cmod.feature.stores.epic.service;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class EpicService_MembersInjector implements MembersInjector<EpicService> {
  private final Provider<EpicManager> epicManagerProvider;

  private final Provider<EpicDownloadManager> epicDownloadManagerProvider;

  private final Provider<EpicVerifyManager> epicVerifyManagerProvider;

  private final Provider<EpicUpdateManager> epicUpdateManagerProvider;

  private final Provider<EpicOverlayManager> epicOverlayManagerProvider;

  public EpicService_MembersInjector(Provider<EpicManager> epicManagerProvider,
      Provider<EpicDownloadManager> epicDownloadManagerProvider,
      Provider<EpicVerifyManager> epicVerifyManagerProvider,
      Provider<EpicUpdateManager> epicUpdateManagerProvider,
      Provider<EpicOverlayManager> epicOverlayManagerProvider) {
    this.epicManagerProvider = epicManagerProvider;
    this.epicDownloadManagerProvider = epicDownloadManagerProvider;
    this.epicVerifyManagerProvider = epicVerifyManagerProvider;
    this.epicUpdateManagerProvider = epicUpdateManagerProvider;
    this.epicOverlayManagerProvider = epicOverlayManagerProvider;
  }

  /**
   * Works the same as the constructor. The result is typed as MembersInjector, so callers depend
   * only on injectMembers.
   */
  public static MembersInjector<EpicService> create(Provider<EpicManager> epicManagerProvider,
      Provider<EpicDownloadManager> epicDownloadManagerProvider,
      Provider<EpicVerifyManager> epicVerifyManagerProvider,
      Provider<EpicUpdateManager> epicUpdateManagerProvider,
      Provider<EpicOverlayManager> epicOverlayManagerProvider) {
    return new EpicService_MembersInjector(epicManagerProvider, epicDownloadManagerProvider, epicVerifyManagerProvider, epicUpdateManagerProvider, epicOverlayManagerProvider);
  }

  /**
   * Accepts javax.inject providers and wraps each with Providers.asDaggerProvider before
   * construction. The five parameters keep the same order.
   */
  public static MembersInjector<EpicService> create(
      javax.inject.Provider<EpicManager> epicManagerProvider,
      javax.inject.Provider<EpicDownloadManager> epicDownloadManagerProvider,
      javax.inject.Provider<EpicVerifyManager> epicVerifyManagerProvider,
      javax.inject.Provider<EpicUpdateManager> epicUpdateManagerProvider,
      javax.inject.Provider<EpicOverlayManager> epicOverlayManagerProvider) {
    return new EpicService_MembersInjector(Providers.asDaggerProvider(epicManagerProvider), Providers.asDaggerProvider(epicDownloadManagerProvider), Providers.asDaggerProvider(epicVerifyManagerProvider), Providers.asDaggerProvider(epicUpdateManagerProvider), Providers.asDaggerProvider(epicOverlayManagerProvider));
  }

  /**
   * A second call overwrites all five fields with whatever the providers return on that call.
   */
  @Override
  public void injectMembers(EpicService instance) {
    // Fields are set in provider-list order. If a provider's get() throws, the fields before it
    // are already assigned and the ones after it stay unset.
    injectEpicManager(instance, epicManagerProvider.get());
    injectEpicDownloadManager(instance, epicDownloadManagerProvider.get());
    injectEpicVerifyManager(instance, epicVerifyManagerProvider.get());
    injectEpicUpdateManager(instance, epicUpdateManagerProvider.get());
    injectEpicOverlayManager(instance, epicOverlayManagerProvider.get());
  }

  /**
   * Plain field write with no null check, so a null epicManager is stored as is.
   */
  public static void injectEpicManager(EpicService instance, EpicManager epicManager) {
    instance.epicManager = epicManager;
  }

  public static void injectEpicDownloadManager(EpicService instance,
      EpicDownloadManager epicDownloadManager) {
    instance.epicDownloadManager = epicDownloadManager;
  }

  public static void injectEpicVerifyManager(EpicService instance,
      EpicVerifyManager epicVerifyManager) {
    instance.epicVerifyManager = epicVerifyManager;
  }

  public static void injectEpicUpdateManager(EpicService instance,
      EpicUpdateManager epicUpdateManager) {
    instance.epicUpdateManager = epicUpdateManager;
  }

  public static void injectEpicOverlayManager(EpicService instance,
      EpicOverlayManager epicOverlayManager) {
    instance.epicOverlayManager = epicOverlayManager;
  }
}
