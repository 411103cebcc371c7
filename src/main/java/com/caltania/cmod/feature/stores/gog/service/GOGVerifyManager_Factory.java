/*
 * Builds GOGVerifyManager objects for Dagger from providers of a GOGDownloadManager, a GOGManager
 * and a Context. get() requests one value from each, in that order, and passes them to
 * newInstance, which calls the constructor, so every call produces a new verify manager. Unlike
 * the update manager factory, it receives neither an API client nor a parser directly.
 */
package com.caltania.cmod.feature.stores.gog.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class GOGVerifyManager_Factory implements Factory<GOGVerifyManager> {
  // The fields store providers, so both managers are only obtained when get() runs, and each get()
  // asks for them again.
  private final Provider<GOGDownloadManager> gogDownloadManagerProvider;

  private final Provider<GOGManager> gogManagerProvider;

  private final Provider<Context> contextProvider;

  public GOGVerifyManager_Factory(Provider<GOGDownloadManager> gogDownloadManagerProvider,
      Provider<GOGManager> gogManagerProvider, Provider<Context> contextProvider) {
    this.gogDownloadManagerProvider = gogDownloadManagerProvider;
    this.gogManagerProvider = gogManagerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public GOGVerifyManager get() {
    return newInstance(gogDownloadManagerProvider.get(), gogManagerProvider.get(), contextProvider.get());
  }

  public static GOGVerifyManager_Factory create(
      javax.inject.Provider<GOGDownloadManager> gogDownloadManagerProvider,
      javax.inject.Provider<GOGManager> gogManagerProvider,
      javax.inject.Provider<Context> contextProvider) {
    // Adapts the three javax.inject providers with Providers.asDaggerProvider, keeping the
    // parameter order.
    return new GOGVerifyManager_Factory(Providers.asDaggerProvider(gogDownloadManagerProvider), Providers.asDaggerProvider(gogManagerProvider), Providers.asDaggerProvider(contextProvider));
  }

  public static GOGVerifyManager_Factory create(
      Provider<GOGDownloadManager> gogDownloadManagerProvider, Provider<GOGManager> gogManagerProvider,
      Provider<Context> contextProvider) {
    return new GOGVerifyManager_Factory(gogDownloadManagerProvider, gogManagerProvider, contextProvider);
  }

  // Static, so a verify manager can be built from two managers and a Context already in hand
  // without any provider.
  public static GOGVerifyManager newInstance(GOGDownloadManager gogDownloadManager,
      GOGManager gogManager, Context context) {
    return new GOGVerifyManager(gogDownloadManager, gogManager, context);
  }
}
