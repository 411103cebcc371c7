/*
 * Builds GOGUpdateManager objects for Dagger from five providers: the download manager,
 * GOGManager, API client, manifest parser and Context. get() asks each provider once, in
 * constructor order, and passes the results through newInstance to the constructor, so every call
 * builds a new update manager. GOGDownloadManager is itself built from a GOGManager, an API client
 * and a parser. The update manager can therefore receive those types both directly and inside the
 * download manager, and whether they are the same objects depends on the providers supplied.
 */
package com.caltania.cmod.feature.stores.gog.service;

import android.content.Context;

import com.caltania.cmod.feature.stores.gog.api.GOGApiClient;
import com.caltania.cmod.feature.stores.gog.api.GOGManifestParser;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class GOGUpdateManager_Factory implements Factory<GOGUpdateManager> {
  // The fields hold providers, so neither the download manager nor the other inputs are produced
  // until get() is called.
  private final Provider<GOGDownloadManager> gogDownloadManagerProvider;

  private final Provider<GOGManager> gogManagerProvider;

  private final Provider<GOGApiClient> apiClientProvider;

  private final Provider<GOGManifestParser> parserProvider;

  private final Provider<Context> contextProvider;

  public GOGUpdateManager_Factory(Provider<GOGDownloadManager> gogDownloadManagerProvider,
      Provider<GOGManager> gogManagerProvider, Provider<GOGApiClient> apiClientProvider,
      Provider<GOGManifestParser> parserProvider, Provider<Context> contextProvider) {
    this.gogDownloadManagerProvider = gogDownloadManagerProvider;
    this.gogManagerProvider = gogManagerProvider;
    this.apiClientProvider = apiClientProvider;
    this.parserProvider = parserProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public GOGUpdateManager get() {
    // Providers are called left to right: the download manager first and the Context last.
    return newInstance(gogDownloadManagerProvider.get(), gogManagerProvider.get(), apiClientProvider.get(), parserProvider.get(), contextProvider.get());
  }

  public static GOGUpdateManager_Factory create(
      javax.inject.Provider<GOGDownloadManager> gogDownloadManagerProvider,
      javax.inject.Provider<GOGManager> gogManagerProvider,
      javax.inject.Provider<GOGApiClient> apiClientProvider,
      javax.inject.Provider<GOGManifestParser> parserProvider,
      javax.inject.Provider<Context> contextProvider) {
    // Each of the five javax.inject providers is adapted with Providers.asDaggerProvider, in
    // parameter order, so the factory matches one built by the other overload.
    return new GOGUpdateManager_Factory(Providers.asDaggerProvider(gogDownloadManagerProvider), Providers.asDaggerProvider(gogManagerProvider), Providers.asDaggerProvider(apiClientProvider), Providers.asDaggerProvider(parserProvider), Providers.asDaggerProvider(contextProvider));
  }

  public static GOGUpdateManager_Factory create(Provider<GOGDownloadManager> gogDownloadManagerProvider,
      Provider<GOGManager> gogManagerProvider, Provider<GOGApiClient> apiClientProvider,
      Provider<GOGManifestParser> parserProvider, Provider<Context> contextProvider) {
    return new GOGUpdateManager_Factory(gogDownloadManagerProvider, gogManagerProvider, apiClientProvider, parserProvider, contextProvider);
  }

  // Static path that calls the constructor directly with dependencies already in hand and involves
  // no provider.
  public static GOGUpdateManager newInstance(GOGDownloadManager gogDownloadManager,
      GOGManager gogManager, GOGApiClient apiClient, GOGManifestParser parser, Context context) {
    return new GOGUpdateManager(gogDownloadManager, gogManager, apiClient, parser, context);
  }
}
