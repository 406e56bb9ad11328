package com.elnovio.apidiff.util;

import com.elnovio.apidiff.shaded.com.google.common.collect.Maps;

import java.util.Map;

/**
 * Unsynchronized map with no eviction; each key is loaded at most once, even when the result is
 * null.
 */
public class Cache<K, V>
{

  public interface Loader<V, E extends Throwable>
  {
    V load() throws E;
  }

  public static <K, V> Cache<K, V> create()
  {
    return new Cache<K, V>();
  }

  private final Map<K, V> _map;

  private Cache()
  {
    _map = Maps.newHashMap();
  }

  public <E extends Throwable> V get( K key, Loader<V, E> loader ) throws E
  {
    // NOTE: Cannot rely on get(key) alone since null can be a valid value
    if (_map.containsKey(key))
    {
      return _map.get(key);
    }

    // If the loader throws, nothing is stored, so a later call for the key retries.
    V v = loader.load();
    _map.put(key, v);
    return v;
  }
}
