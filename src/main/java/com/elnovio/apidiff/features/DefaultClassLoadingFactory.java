package com.elnovio.apidiff.features;

import java.util.Optional;

/**
 * Turns any failure of the wrapped loader into an empty Optional.
 */
public class DefaultClassLoadingFactory implements ClassLoadingFactory {

  private  DiffClassLoader diffClassLoader;

  public DefaultClassLoadingFactory(DiffClassLoader diffClassLoader) {
    this.diffClassLoader = diffClassLoader;
  }

  @Override
  public Optional<Class> attemptToLoadClass(String className) {
    try {
      // Optional.of throws on null, so a loader that returns null is also caught below and yields
      // empty.
      return Optional.of(diffClassLoader.loadClass(className));
    } catch (Throwable e) {
      // Class.forName may throw an Error (e.g. NoClassDefFoundError,
      // LinkageError) in addition to the checked ClassNotFoundException.
      return Optional.empty();
    }
  }


}
