/*
 * Builds GOGDownloadManager objects for Dagger from four providers: API client, manifest parser,
 * GOGManager and Context. get() asks every provider for a value in constructor order and passes
 * the values through newInstance to the constructor, so each call gives a new manager. Whether
 * those collaborators are shared with other objects depends entirely on what the supplied
 * providers return.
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
public final class GOGDownloadManager_Factory implements Factory<GOGDownloadManager> {
  // The fields keep providers rather than values, so nothing is fetched until get() runs, and each
  // get() asks them again.
  private final Provider<GOGApiClient> apiClientProvider;

  private final Provider<GOGManifestParser> parserProvider;

  private final Provider<GOGManager> gogManagerProvider;

  private final Provider<Context> contextProvider;

  public GOGDownloadManager_Factory(Provider<GOGApiClient> apiClientProvider,
      Provider<GOGManifestParser> parserProvider, Provider<GOGManager> gogManagerProvider,
      Provider<Context> contextProvider) {
    this.apiClientProvider = apiClientProvider;
    this.parserProvider = parserProvider;
    this.gogManagerProvider = gogManagerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public GOGDownloadManager get() {
    // Java evaluates arguments left to right, so the API client is requested first and the Context
    // last. A provider that throws stops the build before any later provider is asked.
    return newInstance(apiClientProvider.get(), parserProvider.get(), gogManagerProvider.get(), contextProvider.get());
  }

  public static GOGDownloadManager_Factory create(javax.inject.Provider<GOGApiClient> apiClientProvider,
      javax.inject.Provider<GOGManifestParser> parserProvider,
      javax.inject.Provider<GOGManager> gogManagerProvider,
      javax.inject.Provider<Context> contextProvider) {
    // Each javax.inject provider is adapted by Providers.asDaggerProvider, in parameter order, so
    // the result matches the other create overload.
    return new GOGDownloadManager_Factory(Providers.asDaggerProvider(apiClientProvider), Providers.asDaggerProvider(parserProvider), Providers.asDaggerProvider(gogManagerProvider), Providers.asDaggerProvider(contextProvider));
  }

  public static GOGDownloadManager_Factory create(Provider<GOGApiClient> apiClientProvider,
      Provider<GOGManifestParser> parserProvider, Provider<GOGManager> gogManagerProvider,
      Provider<Context> contextProvider) {
    return new GOGDownloadManager_Factory(apiClientProvider, parserProvider, gogManagerProvider, contextProvider);
  }

  public static GOGDownloadManager newInstance(GOGApiClient apiClient, GOGManifestParser parser,
      GOGManager gogManager, Context context) {
    return new GOGDownloadManager(apiClient, parser, gogManager, context);
  }
}
