/*
 * Declares the single method that fills an EpicService's injected fields.
 */
package com.caltania.cmod.feature.stores.epic.service;

public interface EpicService_GeneratedInjector {
  void injectEpicService(EpicService epicService);
}
