/*
 * Builds EpicManager objects for Dagger from an EpicGameDao and an Android Context. get() resolves
 * both providers, DAO first, and hands the values to newInstance, which calls the constructor. The
 * two create overloads differ only in that one accepts javax.inject providers and wraps each with
 * Providers.asDaggerProvider.
 */
package com.caltania.cmod.feature.stores.epic.service;

import android.content.Context;

import com.caltania.cmod.feature.stores.epic.db.dao.EpicGameDao;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class EpicManager_Factory implements Factory<EpicManager> {
  private final Provider<EpicGameDao> epicGameDaoProvider;

  private final Provider<Context> contextProvider;

  public EpicManager_Factory(Provider<EpicGameDao> epicGameDaoProvider,
      Provider<Context> contextProvider) {
    this.epicGameDaoProvider = epicGameDaoProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public EpicManager get() {
    // Argument order must match newInstance(EpicGameDao, Context), and every call builds a new
    // EpicManager because nothing is cached here.
    return newInstance(epicGameDaoProvider.get(), contextProvider.get());
  }

  public static EpicManager_Factory create(javax.inject.Provider<EpicGameDao> epicGameDaoProvider,
      javax.inject.Provider<Context> contextProvider) {
    // Each javax.inject provider is wrapped on its own, keeping the DAO-then-Context parameter
    // order.
    return new EpicManager_Factory(Providers.asDaggerProvider(epicGameDaoProvider), Providers.asDaggerProvider(contextProvider));
  }

  public static EpicManager_Factory create(Provider<EpicGameDao> epicGameDaoProvider,
      Provider<Context> contextProvider) {
    return new EpicManager_Factory(epicGameDaoProvider, contextProvider);
  }

  public static EpicManager newInstance(EpicGameDao epicGameDao, Context context) {
    return new EpicManager(epicGameDao, context);
  }
}
