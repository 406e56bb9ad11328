/*
 * Builds a per-platform index of release versions from configuration. For each platform, every
 * configured product version becomes a VersionInfo stored under the platform name, kept sorted by
 * product version and then platform version. The platform's previous branch name is recorded too.
 * A lookup by an unknown name returns an empty collection of versions, or null for the previous
 * branch.
 */
package com.elnovio.apidiff.version;

import com.elnovio.apidiff.config.ConfigMap;
import com.elnovio.apidiff.config.ConfigPlatform;
import com.elnovio.apidiff.config.ConfigProduct;
import com.elnovio.apidiff.config.ConfigVersion;
import com.elnovio.apidiff.shaded.com.google.common.collect.ComparisonChain;
import com.elnovio.apidiff.shaded.com.google.common.collect.ImmutableMultimap;
import com.elnovio.apidiff.shaded.com.google.common.collect.Maps;
import com.elnovio.apidiff.shaded.com.google.common.collect.Multimap;
import com.elnovio.apidiff.shaded.com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Map;

public class Releases {
  private final Multimap<String, VersionInfo> _branches;
  private final Map<String, String> _prevBranches;

  public Releases(ConfigMap config) {
    ImmutableMultimap.Builder<String, VersionInfo> branches = ImmutableMultimap.<String, VersionInfo>builder()
      .orderValuesBy(Ordering.natural());
    _prevBranches = Maps.newHashMap();
    for (ConfigPlatform platform : config.getPlatform()) {
      for (ConfigProduct product : platform.getProduct()) {
        for (ConfigVersion version : product.getVersion()) {
          branches.put(platform.getName(), new VersionInfo(product.getName(), version));
        }
      }
      // A later platform with the same name replaces the previous-branch entry, while its versions
      // add to those already stored.
      _prevBranches.put(platform.getName(), platform.getPrevious());
    }
    _branches = branches.build();
  }

  public String getPreviousBranch(String branch) {
    return _prevBranches.get(branch);
  }

  public Collection<VersionInfo> getVersions(String branch) {
    return _branches.get(branch);
  }

  public static class VersionInfo implements Comparable<VersionInfo> {
    private final ProductVersion _productVersion;
    private final Version _platformVersion;

    /**
     * The platform version is optional. A null config value leaves it null, and it then sorts
     * first in compareTo.
     */
    private VersionInfo(String productId, ConfigVersion config) {
      _productVersion = new ProductVersion(productId, config.getId());
      _platformVersion = config.getPlatformVersion() != null ? new Version(config.getPlatformVersion()) : null;
    }

    public ProductVersion getProductVersion() {
      return _productVersion;
    }

    public Version getPlatformVersion() {
      return _platformVersion;
    }

    /**
     * For "pl" this returns the platform version, which may be null. For this entry's own app it
     * returns the product version, and for any other code it returns null.
     */
    public Version getVersionOrNull(String product) {
      if (product.equals(ProductVersion.PL)) {
        return _platformVersion;
      }
      if (product.equals(_productVersion.getApp())) {
        return _productVersion.getVersion();
      }
      return null;
    }

    @Override
    public int compareTo(VersionInfo o) {
      return ComparisonChain.start()
        .compare(_productVersion, o._productVersion)
        .compare(_platformVersion, o._platformVersion, Ordering.natural().nullsFirst())
        .result();
    }
  }
}
