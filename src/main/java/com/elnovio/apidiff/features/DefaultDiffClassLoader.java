/*
 * Resolves names through Class.forName, which also initializes the loaded class.
 */
package com.elnovio.apidiff.features;

public class DefaultDiffClassLoader implements DiffClassLoader {

  @Override
  public Class loadClass(String className) throws ClassNotFoundException {
    return Class.forName(className);
  }
}
