/*
 * Turns a class name into a Class or throws ClassNotFoundException.
 */
package com.elnovio.apidiff.features;

public interface DiffClassLoader {

  Class loadClass(String className) throws ClassNotFoundException;
}
