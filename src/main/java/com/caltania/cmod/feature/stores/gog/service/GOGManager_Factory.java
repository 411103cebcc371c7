/*
 * Builds GOGManager objects for Dagger from a GOGGameDao, a Context, a GOGApiClient and a
 * GOGManifestParser. get() draws one value from each of the four providers and passes them to
 * newInstance, which calls the constructor, so every get() returns a new manager. GOGManager is
 * itself an input to the download, update and verify manager factories and to the service
 * injector. Each of those takes a Provider<GOGManager>, so how many managers exist follows from
 * how that provider is wired.
 */
package com.caltania.cmod.feature.stores.gog.service;

import android.content.Context;

import com.caltania.cmod.feature.stores.gog.api.GOGApiClient;
import com.caltania.cmod.feature.stores.gog.api.GOGManifestParser;
import com.caltania.cmod.feature.stores.gog.db.dao.GOGGameDao;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class GOGManager_Factory implements Factory<GOGManager> {
  // Providers are stored instead of instances, so the DAO and the other inputs are only obtained
  // when get() is called.
  private final Provider<GOGGameDao> gogGameDaoProvider;

  private final Provider<Context> contextProvider;

  private final Provider<GOGApiClient> gogContentApiClientProvider;

  private final Provider<GOGManifestParser> gogContentManifestParserProvider;

  public GOGManager_Factory(Provider<GOGGameDao> gogGameDaoProvider,
      Provider<Context> contextProvider, Provider<GOGApiClient> gogContentApiClientProvider,
      Provider<GOGManifestParser> gogContentManifestParserProvider) {
    this.gogGameDaoProvider = gogGameDaoProvider;
    this.contextProvider = contextProvider;
    this.gogContentApiClientProvider = gogContentApiClientProvider;
    this.gogContentManifestParserProvider = gogContentManifestParserProvider;
  }

  @Override
  public GOGManager get() {
    // Arguments follow the constructor order: DAO, Context, API client, parser. The providers are
    // called in that order, left to right.
    return newInstance(gogGameDaoProvider.get(), contextProvider.get(), gogContentApiClientProvider.get(), gogContentManifestParserProvider.get());
  }

  public static GOGManager_Factory create(javax.inject.Provider<GOGGameDao> gogGameDaoProvider,
      javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<GOGApiClient> gogContentApiClientProvider,
      javax.inject.Provider<GOGManifestParser> gogContentManifestParserProvider) {
    // Adapts the four javax.inject providers, keeping the parameter order, before they are stored.
    return new GOGManager_Factory(Providers.asDaggerProvider(gogGameDaoProvider), Providers.asDaggerProvider(contextProvider), Providers.asDaggerProvider(gogContentApiClientProvider), Providers.asDaggerProvider(gogContentManifestParserProvider));
  }

  public static GOGManager_Factory create(Provider<GOGGameDao> gogGameDaoProvider,
      Provider<Context> contextProvider, Provider<GOGApiClient> gogContentApiClientProvider,
      Provider<GOGManifestParser> gogContentManifestParserProvider) {
    return new GOGManager_Factory(gogGameDaoProvider, contextProvider, gogContentApiClientProvider, gogContentManifestParserProvider);
  }

  // Static entry that skips providers and calls the constructor directly with the four given
  // dependencies.
  public static GOGManager newInstance(GOGGameDao gogGameDao, Context context,
      GOGApiClient gogContentApiClient, GOGManifestParser gogContentManifestParser) {
    return new GOGManager(gogGameDao, context, gogContentApiClient, gogContentManifestParser);
  }
}
