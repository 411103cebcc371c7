/*
 * Builds GOGApiClient objects for Dagger from two providers, one for an Android Context and one
 * for GOGManifestParser. get() pulls one value from each provider and passes both to newInstance,
 * which calls the constructor, so every get() yields a new client.
 */
package com.caltania.cmod.feature.stores.gog.api;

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
public final class GOGApiClient_Factory implements Factory<GOGApiClient> {
  private final Provider<Context> contextProvider;

  private final Provider<GOGManifestParser> parserProvider;

  public GOGApiClient_Factory(Provider<Context> contextProvider,
      Provider<GOGManifestParser> parserProvider) {
    this.contextProvider = contextProvider;
    this.parserProvider = parserProvider;
  }

  @Override
  public GOGApiClient get() {
    return newInstance(contextProvider.get(), parserProvider.get());
  }

  public static GOGApiClient_Factory create(javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<GOGManifestParser> parserProvider) {
    // Wraps the javax.inject providers with Providers.asDaggerProvider so that both create
    // overloads end up storing the same Provider type.
    return new GOGApiClient_Factory(Providers.asDaggerProvider(contextProvider), Providers.asDaggerProvider(parserProvider));
  }

  public static GOGApiClient_Factory create(Provider<Context> contextProvider,
      Provider<GOGManifestParser> parserProvider) {
    return new GOGApiClient_Factory(contextProvider, parserProvider);
  }

  // Static, so a client can be built from a Context and parser already in hand without going
  // through any provider.
  public static GOGApiClient newInstance(Context context, GOGManifestParser parser) {
    return new GOGApiClient(context, parser);
  }
}
