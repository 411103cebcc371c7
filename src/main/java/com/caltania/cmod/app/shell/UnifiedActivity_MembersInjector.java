/*
 * Fills a UnifiedActivity's dbProvider field with a lazy handle to the database. injectMembers
 * wraps the stored provider in DoubleCheck.lazy, so the database is obtained on the first get()
 * and that same instance is returned afterwards.
 */
package com.caltania.cmod.app.shell;

import com.caltania.cmod.app.db.PluviaDatabase;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class UnifiedActivity_MembersInjector implements MembersInjector<UnifiedActivity> {
  private final Provider<PluviaDatabase> dbProvider;

  public UnifiedActivity_MembersInjector(final Provider<PluviaDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  public static MembersInjector<UnifiedActivity> create(final Provider<PluviaDatabase> dbProvider) {
    return new UnifiedActivity_MembersInjector(dbProvider);
  }

  public static MembersInjector<UnifiedActivity> create(
      final javax.inject.Provider<PluviaDatabase> dbProvider) {
    // Wraps a javax.inject provider as a Dagger provider so both factories build the same
    // injector.
    return new UnifiedActivity_MembersInjector(Providers.asDaggerProvider(dbProvider));
  }

  @Override
  public void injectMembers(final UnifiedActivity instance) {
    // Each injection creates a new Lazy, so two activities never share one Lazy object.
    injectDbProvider(instance, DoubleCheck.lazy(dbProvider));
  }

  public static void injectDbProvider(final UnifiedActivity instance,
      final Lazy<PluviaDatabase> dbProvider) {
    instance.dbProvider = dbProvider;
  }
}
