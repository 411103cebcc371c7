/*
 * Declares the single hook through which a GOGService instance receives its injected dependencies.
 */
package com.caltania.cmod.feature.stores.gog.service;

public interface GOGService_GeneratedInjector {
  void injectGOGService(GOGService gOGService);
}
