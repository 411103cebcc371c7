/*
 * Fills the four manager fields of a GOGService by assigning them directly rather than through its
 * constructor. injectMembers pulls one value from each provider and hands it to a static setter,
 * in the order GOGManager, download, verify and update manager. Each setter writes exactly one
 * field. Because the setters assign the fields directly, those fields in GOGService must be
 * visible from this package, and the service is only fully wired after injectMembers has run.
 */
package com.caltania.cmod.feature.stores.gog.service;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class GOGService_MembersInjector implements MembersInjector<GOGService> {
  // Providers are held rather than values, so each injectMembers call asks them again.
  private final Provider<GOGManager> gogManagerProvider;

  private final Provider<GOGDownloadManager> gogDownloadManagerProvider;

  private final Provider<GOGVerifyManager> gogVerifyManagerProvider;

  private final Provider<GOGUpdateManager> gogUpdateManagerProvider;

  public GOGService_MembersInjector(Provider<GOGManager> gogManagerProvider,
      Provider<GOGDownloadManager> gogDownloadManagerProvider,
      Provider<GOGVerifyManager> gogVerifyManagerProvider,
      Provider<GOGUpdateManager> gogUpdateManagerProvider) {
    this.gogManagerProvider = gogManagerProvider;
    this.gogDownloadManagerProvider = gogDownloadManagerProvider;
    this.gogVerifyManagerProvider = gogVerifyManagerProvider;
    this.gogUpdateManagerProvider = gogUpdateManagerProvider;
  }

  public static MembersInjector<GOGService> create(Provider<GOGManager> gogManagerProvider,
      Provider<GOGDownloadManager> gogDownloadManagerProvider,
      Provider<GOGVerifyManager> gogVerifyManagerProvider,
      Provider<GOGUpdateManager> gogUpdateManagerProvider) {
    return new GOGService_MembersInjector(gogManagerProvider, gogDownloadManagerProvider, gogVerifyManagerProvider, gogUpdateManagerProvider);
  }

  // Takes javax.inject providers and adapts each with Providers.asDaggerProvider, then builds the
  // same injector as the other overload.
  public static MembersInjector<GOGService> create(
      javax.inject.Provider<GOGManager> gogManagerProvider,
      javax.inject.Provider<GOGDownloadManager> gogDownloadManagerProvider,
      javax.inject.Provider<GOGVerifyManager> gogVerifyManagerProvider,
      javax.inject.Provider<GOGUpdateManager> gogUpdateManagerProvider) {
    return new GOGService_MembersInjector(Providers.asDaggerProvider(gogManagerProvider), Providers.asDaggerProvider(gogDownloadManagerProvider), Providers.asDaggerProvider(gogVerifyManagerProvider), Providers.asDaggerProvider(gogUpdateManagerProvider));
  }

  @Override
  public void injectMembers(GOGService instance) {
    // Assignments happen one at a time, so a provider that throws here leaves every field after it
    // unset.
    injectGogManager(instance, gogManagerProvider.get());
    injectGogDownloadManager(instance, gogDownloadManagerProvider.get());
    injectGogVerifyManager(instance, gogVerifyManagerProvider.get());
    injectGogUpdateManager(instance, gogUpdateManagerProvider.get());
  }

  // The static setters let one field be set on its own, without any provider. Each overwrites
  // whatever value the field already held.
  public static void injectGogManager(GOGService instance, GOGManager gogManager) {
    instance.gogManager = gogManager;
  }

  public static void injectGogDownloadManager(GOGService instance,
      GOGDownloadManager gogDownloadManager) {
    instance.gogDownloadManager = gogDownloadManager;
  }

  public static void injectGogVerifyManager(GOGService instance,
      GOGVerifyManager gogVerifyManager) {
    instance.gogVerifyManager = gogVerifyManager;
  }

  public static void injectGogUpdateManager(GOGService instance,
      GOGUpdateManager gogUpdateManager) {
    instance.gogUpdateManager = gogUpdateManager;
  }
}
