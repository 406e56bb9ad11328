/*
 * Resolves a class by name, with the result wrapped in an Optional.
 */
package com.elnovio.apidiff.features;

import java.util.Optional;

public interface ClassLoadingFactory {

  Optional<Class> attemptToLoadClass(String className);
}
