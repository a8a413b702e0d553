/*
 * Dagger provider for AppStateModule's DownloadManager binding. create wraps a module instance,
 * and each get call delegates to provideDownloadManager and refuses to hand out null.
 */
package com.telvorio.manager.inject;

import com.telvorio.manager.persist.DownloadManager;

import dagger.internal.Factory;

public final class AppStateModule_ProvideDownloadManagerFactory implements Factory<DownloadManager> {
  private final AppStateModule module;

  public AppStateModule_ProvideDownloadManagerFactory(AppStateModule module) {  
    this.module = module;
  }

  @Override
  public DownloadManager get() {  
    DownloadManager provided = module.provideDownloadManager();
    // A null result becomes a NullPointerException, since the provider method is not declared
    // @Nullable.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<DownloadManager> create(AppStateModule module) {  
    return new AppStateModule_ProvideDownloadManagerFactory(module);
  }
}
