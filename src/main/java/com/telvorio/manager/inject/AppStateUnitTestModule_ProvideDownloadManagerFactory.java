/*
 * Dagger provider for AppStateUnitTestModule's DownloadManager binding. create wraps the module,
 * and each get call delegates to provideDownloadManager and refuses a null result.
 */
package com.telvorio.manager.inject;

import com.telvorio.manager.persist.DownloadManager;

import dagger.internal.Factory;

public final class AppStateUnitTestModule_ProvideDownloadManagerFactory implements Factory<DownloadManager> {
  private final AppStateUnitTestModule module;

  public AppStateUnitTestModule_ProvideDownloadManagerFactory(AppStateUnitTestModule module) {  
    this.module = module;
  }

  @Override
  public DownloadManager get() {  
    DownloadManager provided = module.provideDownloadManager();
    // The test module's provideDownloadManager always returns null, so this branch throws every
    // time get runs.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<DownloadManager> create(AppStateUnitTestModule module) {  
    return new AppStateUnitTestModule_ProvideDownloadManagerFactory(module);
  }
}
