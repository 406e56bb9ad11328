/*
 * Abstracts loading a class by name and calling a static method by type and method name.
 */
package com.elnovio.apidiff.api;

/**
 * Provide ClassLoader and reflection functionality
 */
public interface ReflectionInvoker {

  public Class<?> loadClass(String className) throws ClassNotFoundException;

  public Object invokeStatic(String type, String method, Object ... args) throws Exception;

}
