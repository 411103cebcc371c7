/*
 * Declares the single hook used to inject dependencies into a UnifiedActivity.
 */
package com.caltania.cmod.app.shell;

public interface UnifiedActivity_GeneratedInjector {

    void injectUnifiedActivity(UnifiedActivity unifiedActivity);
}
