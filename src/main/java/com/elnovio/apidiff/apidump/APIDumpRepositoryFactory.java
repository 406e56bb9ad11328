/*
 * Both overloads build an APIDumpRepository_P4 for the given root, one also passing a repository
 * version; the private constructor blocks instantiation.
 */
package com.elnovio.apidiff.apidump;

/**
 * Factory for APIDumpRepository's.
 */
public class APIDumpRepositoryFactory {
  private APIDumpRepositoryFactory() {
  }

  public static APIDumpRepository getFactory(String root, String repoVersion) {
    return new APIDumpRepository_P4(root, repoVersion);
  }

  public static APIDumpRepository getFactory(String root) {
    return new APIDumpRepository_P4(root);
  }
}
